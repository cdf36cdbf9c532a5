/*
 * Declares the csv format: its id, extension and media type, that it streams and has no spatial
 * part, and how its writer is made.
 */
package nz.org.telbero.engine.output;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Comma separated values, written by {@link CsvWriter}; geometries as WKT.
 */
public class CsvFormat implements Format {

    @Override
    public String getId() {
        return "csv";
    }

    @Override
    public String getExtension() {
        return "csv";
    }

    @Override
    public String getMediaType() {
        return "text/csv";
    }

    @Override
    public Set<Characteristics> getCharacteristics() {
        return EnumSet.of(Characteristics.STREAMABLE, Characteristics.NON_SPATIAL);
    }

    @Override
    public ResultOrProblems<? extends FormatOptions> buildOptions(Map<String, List<?>> arguments,
            BindingContext context, Struct optionsFromArgs) {
        // No argument sets anything here, so every build gives default options.
        return ResultOrProblems.of(new FormatOptions());
    }

    @Override
    public Optional<WriterConstructor> getWriterConstructor() {
        // The writer is made from the context's problem sink and the handle alone; the tuple type
        // and the options are not passed on.
        return Optional.of((context, type, handle, options) ->
                ResultOrProblems.of(new CsvWriter(context.getProblemSink(), handle)));
    }
}
