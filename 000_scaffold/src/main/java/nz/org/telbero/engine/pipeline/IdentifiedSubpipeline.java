// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.pipeline;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import nz.org.telbero.engine.Identified;

public interface IdentifiedSubpipeline extends Identified {
  interface Subpipeline {
    List<PipelineParameter> getParameters();

    URI getLocation();
  }

  String getDescription(Locale locale);

  Subpipeline getSubpipeline();
}
