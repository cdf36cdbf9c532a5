package nz.org.telbero.engine.bind;

import nz.org.telbero.engine.Identified;
import nz.org.telbero.engine.IdentifiedCollection;
import nz.org.telbero.engine.NoSuchObjectException;
import nz.org.telbero.engine.agg.AggregateFunctionPrototype;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Binds text, an id, to the project's object of that id among those of the expected kind, such as a function or a
 * model template; or to the prototype of the engine's aggregate function of that id.
 */
public class IdentifiedBinder extends BaseBinder {

    @Override
    public boolean canBind(Class<?> sourceType, Class<?> targetType) {
        return sourceType == String.class
                && (Identified.class.isAssignableFrom(targetType) || targetType == AggregateFunctionPrototype.class);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> ResultOrProblems<T> bindValue(BindingContext context, Object sourceValue, Class<T> targetType) {
        String id = ((String) sourceValue).trim();
        if (targetType == AggregateFunctionPrototype.class) {
            return lookup(context.getEngine().getAggregateFunctions(), id)
                    .map(function -> targetType.cast(new AggregateFunctionPrototype(function)));
        }
        try {
            return lookup(context.getProject().getCollectionByClass((Class) targetType), id).map(targetType::cast);
        } catch (NoSuchObjectException e) {
            return ResultOrProblems.failed(ParamProblems.get().noBindingAvailable(String.class, targetType));
        }
    }

    private static <T extends Identified> ResultOrProblems<T> lookup(IdentifiedCollection<T> collection, String id) {
        return collection.getOr(id).map(ResultOrProblems::of).orElseGet(() -> ResultOrProblems.failed(
                GeneralProblems.get().noSuchObjectExists(id, collection.getCollectionClass())));
    }
}
