// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.pipeline;

import nz.org.telbero.engine.Identified;

public interface Step extends Identified {
}
