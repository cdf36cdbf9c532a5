package nz.org.telbero.engine.bind;

import nz.org.telbero.engine.data.Bookmark;
import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Binds text, the id of one of the project's bookmarks or a location, to the bookmark's data, such as the relation a
 * step reads, and marks the bookmark as used by the execution.
 */
public class ResolvedBookmarkBinder extends BaseBinder {

    private final ExecutionContext executionContext;

    public ResolvedBookmarkBinder(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    @Override
    public boolean canBind(Class<?> sourceType, Class<?> targetType) {
        return sourceType == String.class && targetType == Relation.class;
    }

    @Override
    public <T> ResultOrProblems<T> bindValue(BindingContext context, Object sourceValue, Class<T> targetType) {
        Bookmark bookmark = Bookmark.lookup((String) sourceValue, context);
        executionContext.markUsed(bookmark);
        return context.getEngine().getBookmarkResolvers().resolve(bookmark, context, targetType);
    }
}
