package nz.org.telbero.engine;

import java.util.function.Supplier;

import com.google.common.base.Suppliers;

import lombok.Getter;

import nz.org.telbero.engine.resource.Resource;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * An entry of an {@link IdentifiedCollection}: an id, where it was declared, and the object, loaded when first asked
 * for.
 */
public class Reference<T> {

    @Getter private final String id;
    @Getter private final Resource source;
    private final Supplier<ResultOrProblems<T>> result;

    public Reference(String id, Resource source, Supplier<ResultOrProblems<T>> loader) {
        this.id = id;
        this.source = source;
        this.result = Suppliers.memoize(loader::get);
    }

    public ResultOrProblems<T> getResult() {
        return result.get();
    }

    @Override
    public String toString() {
        return String.format("Reference(%s)", id);
    }
}
