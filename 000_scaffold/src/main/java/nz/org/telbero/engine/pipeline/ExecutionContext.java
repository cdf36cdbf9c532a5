// SCAFFOLD: a placeholder that holds only what the build needs until its issue writes the real class.
package nz.org.telbero.engine.pipeline;

import java.nio.file.Path;

import nz.org.telbero.problem.ProblemSink;

public interface ExecutionContext extends AutoCloseable {
  Path getTempDirectory();

  ProblemSink getProblemSink();
}
