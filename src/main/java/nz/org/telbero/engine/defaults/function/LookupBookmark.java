/*
 * Realizes bookmark(...) by reading the data at realization time. The first argument, a constant
 * text, is looked up as a bookmark id or location; when an options argument is given, its non-null
 * members replace the bookmark's options of the same name in a new bookmark. The engine's bookmark
 * resolvers then read the data, its type is worked out from the kind of object returned, and the
 * function ignores its arguments and yields that object. Any ProblemException thrown along the way
 * becomes a failed result.
 */
package nz.org.telbero.engine.defaults.function;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.data.Bookmark;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.lookup.LookupTable;
import nz.org.telbero.engine.lookup.LookupTableType;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.rl.RealizableFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.CoverageType;
import nz.org.telbero.engine.types.RelationType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.util.FunctionCallOptions;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code bookmark(id)}: the data of the project's bookmark with the id, or of the location it gives when no bookmark
 * has that id; {@code bookmark(id, {location: 'other.csv'})} reads it with the given settings in place of the
 * bookmark's.  The data is read when the call is realized, and the call stands for it.
 */
public class LookupBookmark implements RealizableFunction {

    /**
     * Arguments are fetched by name from this list, and its order sets which call position is the
     * bookmark and which holds the options.
     */
    @Getter
    private final ArgumentList arguments = ArgumentList.fromArray(
            FunctionArgument.required("bookmark", Types.TEXT),
            FunctionArgument.optional(FunctionCallOptions.ARGUMENT_NAME, Types.ANYTHING));

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        return ProblemException.catching(() -> {
            BindingContext bindingContext = context.getBindingContext();
            String idOrLocation = (String) arguments.getConstant(context, functionCall, "bookmark", Types.TEXT);
            Bookmark bookmark = Bookmark.lookup(idOrLocation, bindingContext);
            // More than one given type means the options argument is present.
            if (givenTypes.size() > 1) {
                // The options must be a constant struct, and they are fetched as a tuple.
                Tuple given = (Tuple) arguments.getConstant(context, functionCall, FunctionCallOptions.ARGUMENT_NAME,
                        Struct.EMPTY_STRUCT);
                // The bookmark's options are copied in their order so the bookmark itself is left
                // unchanged. Each given value is wrapped in a one-element list, e.g. {location:
                // 'other.csv'} replaces the location option with ['other.csv'], while a null
                // member leaves the bookmark's own value.
                Map<String, List<?>> options = new LinkedHashMap<>(bookmark.getOptions());
                given.getStruct().getMembers().stream().filter(m -> given.fetch(m) != null)
                        .forEach(m -> options.put(m.getKey(), List.of(given.fetch(m))));
                // The rebuilt bookmark keeps the id and is placed relative to the binding
                // context's location.
                bookmark = new Bookmark(bookmark.getId(), bindingContext.getRelativeTo(), options);
            }
            // getOrThrow turns resolution problems into an exception, which the surrounding
            // catching turns back into a failed result.
            Object data = context.getProject().getEngine().getBookmarkResolvers()
                    .resolve(bookmark, bindingContext, Object.class).getOrThrow();
            // Relations, lookup tables and coverages get their matching types; any other data is
            // typed as anything.
            Type type = data instanceof Relation ? new RelationType(((Relation) data).getType())
                    : data instanceof LookupTable ? new LookupTableType(((LookupTable) data).getKeyType(),
                            ((LookupTable) data).getValueType())
                    : data instanceof TypedCoverage ? new CoverageType(((TypedCoverage) data).getType()) : Types.ANYTHING;
            return TelberoFunction.create(this, givenTypes, type, args -> data);
        });
    }

    @Override
    public String toString() {
        return "bookmark";
    }
}
