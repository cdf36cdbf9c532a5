package nz.org.telbero.engine.function;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import nz.org.telbero.engine.Identified;
import nz.org.telbero.engine.types.Type;

/**
 * A function that a project knows by its id, which expressions call it by.
 */
public interface IdentifiedFunction extends TelberoFunction, Identified {

  /**
   * What a function is for, to group functions in documentation.
   */
  enum Category {
    UNASSIGNED,
    STRINGS,
    MATHS,
    LANGUAGE,
    MISC,
    GEOMETRY_PROCESSING,
    RISK_MODELLING,
    RISK_METRICS
  }

  @Override
  String getId();

  String getDescription();

  /**
   * Where the function comes from, e.g. the file it was loaded from.
   */
  String getSource();

  default Category getCategory() {
    return Category.UNASSIGNED;
  }

  /**
   * The arguments, named {@code arg1}, {@code arg2}, ... after their position unless the function names them.
   */
  default ArgumentList getArguments() {
    List<Type> types = getArgumentTypes();
    return new ArgumentList(IntStream.range(0, types.size())
        .mapToObj(i -> new FunctionArgument("arg" + (i + 1), types.get(i)))
        .collect(Collectors.toList()));
  }
}
