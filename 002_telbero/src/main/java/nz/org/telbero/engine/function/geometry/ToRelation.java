package nz.org.telbero.engine.function.geometry;

import java.util.List;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.RelationType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code to_relation(list)}: the elements of a list as the tuples of a relation, such as the input of a pipeline,
 * e.g. {@code input(relation: to_relation([{id: 1}, {id: 2}]))}; elements that are not structs are the member
 * {@code value} of theirs.
 */
public class ToRelation extends BaseRealizableFunction {

  public ToRelation() {
    super(ArgumentList.fromArray(new FunctionArgument("value", Types.ANYTHING)), RelationType.WILD);
  }

  @Override
  public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
      List<Type> givenTypes) {
    if (givenTypes.size() != 1) {
      return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(1, givenTypes.size()));
    }
    Type given = Nullable.strip(givenTypes.get(0));
    return given.find(RSList.class).map(list -> {
      Struct type = list.getMemberType().asStruct();
      boolean structs = list.getMemberType().find(Struct.class).isPresent();
      return ResultOrProblems.of(TelberoFunction.create(this, List.of(list), new RelationType(type),
          args -> listRelation(type, structs, (List<?>) args.get(0))));
    }).orElseGet(() -> ResultOrProblems.failed(ArgsProblems.mismatch(arguments.get(0), givenTypes.get(0))));
  }

  private Relation listRelation(Struct type, boolean structs, List<?> elements) {
    return new Relation() {
      @Override
      public Struct getType() {
        return type;
      }

      @Override
      public TupleIterator iterator() {
        return TupleIterator.wrappedAndMapped(elements.iterator(),
            element -> structs ? (Tuple) element : Tuple.ofValues(type, element));
      }

      @Override
      public String getSourceInformation() {
        return "to_relation";
      }
    };
  }
}
