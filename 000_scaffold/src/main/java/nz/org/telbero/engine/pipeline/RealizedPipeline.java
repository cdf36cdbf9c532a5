// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.pipeline;

public class RealizedPipeline {
  public ExecutionContext getContext() {
    throw new UnsupportedOperationException();
  }
}
