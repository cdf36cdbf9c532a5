// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.pipeline;

import nz.org.telbero.rl.ast.Expression;

public interface PipelineParameter {
  String getName();

  String getDescription();

  boolean hasDefaultValue();

  Expression getValue();
}
