package nz.org.telbero.engine.rl;

import lombok.Value;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.rl.ast.Lambda;

/**
 * The value of a lambda given as an argument: the lambda and the values of the scope it was written in, which its
 * expression may use beside its arguments.  A function given one realizes the lambda's expression against
 * {@link nz.org.telbero.engine.types.ScopedLambdaType#buildCallingScopeType} and evaluates it against
 * {@link #buildCallingScope(Struct, Object[])}.
 */
@Value
public class ScopedLambdaExpression {

  Lambda expression;
  Tuple scope;

  /**
   * A tuple of the calling scope type: the argument values first, in order, then the values of the scope's members
   * of the same keys.
   */
  public Tuple buildCallingScope(Struct callingScopeType, Object[] args) {
    Tuple calling = new Tuple(callingScopeType);
    for (int i = 0; i < args.length; i++) {
      calling.set(callingScopeType.getMembers().get(i), args[i]);
    }
    for (int i = args.length; i < callingScopeType.size(); i++) {
      Struct.StructMember member = callingScopeType.getMembers().get(i);
      scope.getStruct().getMember(member.getKey()).ifPresent(m -> calling.set(member, scope.fetch(m)));
    }
    return calling;
  }
}
