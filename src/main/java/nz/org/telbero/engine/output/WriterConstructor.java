package nz.org.telbero.engine.output;

import java.util.Optional;

import nz.org.telbero.engine.pipeline.ExecutionContext;
import nz.org.telbero.engine.resource.CreateHandle;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Builds a TelberoWriter for a Format. Failures are returned as problems in the result, not
 * thrown. formatSpecificOptions may be empty, so implementations must handle both the present and
 * the absent case.
 */
public interface WriterConstructor {

    /**
     * Create a TelberoWriter. The context may contain useful information for creating
     * a writer, and this gives access to filesystems and other utility facilities, e.g. MapXml.
     *
     * This method should return Result (or Problems if the writer could not be created).
     * This might be because the format constructor does not support all of the options,
     * or some required option is missing or invalid.
     *
     * The supplied options are the format-independent options, e.g.
     * replace/checksum/fileSystem; the formatSpecificOptions is the mechanism (a handle)
     * that Formats can use to create a writer - this is its only argument, and
     * allows the upcall to build the format-specific options and gives a way
     * to get at the formatSpecificOptions specified.
     *
     */
    ResultOrProblems<? extends TelberoWriter> newWriter(ExecutionContext context, Struct formatIndependentOptions, CreateHandle createWriterIn, Optional<? extends Format.FormatOptions> formatSpecificOptions);


}
