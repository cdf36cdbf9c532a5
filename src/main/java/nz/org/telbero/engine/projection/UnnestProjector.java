package nz.org.telbero.engine.projection;

import java.util.List;

import lombok.Getter;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Struct.StructMember;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.PropertyAccess;

/**
 * Gives a tuple for each element of a list attribute, such as {@code unnest(items)}: the tuple as it is, with the
 * element in place of the list (or added after the other members when the list is nested, {@code unnest(a.items)}
 * adding {@code items}).  An empty or null list gives no tuples.
 */
public class UnnestProjector implements FlatProjector {

    @Getter private final Struct sourceType;
    @Getter private final Struct projectedType;
    private final RealizedExpression list;
    private final StructMember element;

    private UnnestProjector(Struct sourceType, Struct projectedType, RealizedExpression list, StructMember element) {
        this.sourceType = sourceType;
        this.projectedType = projectedType;
        this.list = list;
        this.element = element;
    }

    /**
     * A projector of tuples of the given type, or the problems with the attribute, which must be a list.
     */
    public static ResultOrProblems<UnnestProjector> realize(Struct sourceType, PropertyAccess attribute,
            ExpressionRealizer realizer) {
        return realizer.realize(sourceType, attribute).flatMap(realized -> {
            RSList listType = realized.getResultType().findAllowNull(RSList.class).orElse(null);
            if (listType == null) {
                return ResultOrProblems.failed(
                        TypeProblems.get().mismatch(attribute.toSource(), "a list", realized.getResultType()));
            }
            List<nz.org.telbero.dsl.Token> identifiers = attribute.getIdentifiers();
            String name = identifiers.get(identifiers.size() - 1).getValue();
            Struct.StructBuilder builder = Struct.builder();
            boolean replaced = false;
            for (StructMember member : sourceType.getMembers()) {
                boolean isList = member.getKey().equals(name) && identifiers.size() == 1 && attribute.getReceiver().isEmpty();
                builder.add(member.getKey(), isList ? listType.getMemberType() : member.getType());
                replaced |= isList;
            }
            if (!replaced) {
                builder.add(name, listType.getMemberType());
            }
            return builder.buildOr().map(projected ->
                    new UnnestProjector(sourceType, projected, realized, projected.getMember(name).get()));
        });
    }

    @Override
    public TupleIterator apply(Tuple tuple) {
        List<?> elements = (List<?>) list.evaluate(tuple);
        if (elements == null) {
            return TupleIterator.EMPTY;
        }
        Object[] values = tuple.unsafeValues();
        return TupleIterator.wrappedAndMapped(elements.iterator(), value -> {
            Tuple projected = new Tuple(projectedType);
            System.arraycopy(values, 0, projected.unsafeValues(), 0, values.length);
            projected.set(element, value);
            return projected;
        });
    }
}
