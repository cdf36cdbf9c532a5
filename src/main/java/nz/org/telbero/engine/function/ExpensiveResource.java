package nz.org.telbero.engine.function;

import java.util.function.Supplier;

import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.engine.problem.SeverityLevel;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.Problems;

/**
 * A value that is costly to make, such as an index over a whole file: it is made the first time it is asked for,
 * once however many threads ask, and the user is told when that starts.
 */
public class ExpensiveResource<T> {

  interface LocalProblems extends ProblemFactory {
    @SeverityLevel(Problem.Severity.INFO)
    Problem building(String name);
  }

  private final ProblemSink problemSink;
  private final String name;
  private final Supplier<T> supplier;
  private volatile T value;

  public ExpensiveResource(ProblemSink problemSink, String name, Supplier<T> supplier) {
    this.problemSink = problemSink;
    this.name = name;
    this.supplier = supplier;
  }

  public T get() {
    if (value == null) {
      synchronized (this) {
        if (value == null) {
          problemSink.log(Problems.get(LocalProblems.class).building(name));
          value = supplier.get();
        }
      }
    }
    return value;
  }

  @Override
  public String toString() {
    return "ExpensiveResource(" + name + ")";
  }
}
