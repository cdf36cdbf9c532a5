package nz.org.telbero.engine.output;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import nz.org.telbero.engine.Identified;
import nz.org.telbero.engine.bind.BindingContext;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * A format to output results into. This forms part of the read/write extension
 * system.
 *
 * When the user requests a pipeline output, they provide a Reference and
 * a file path/name. These are used to find the Format and Format specific
 * options to use to create the TelberoWriter. The build options are passed
 * to the newWriter method of the writerConstructor. The exact options
 * used will depend on the Format.
 */
public interface Format extends Identified {

    /**
     * Empty base type for format-specific options. A format with options of its own subclasses
     * this and reports the subclass from getWriterOptionsClass.
     */
    class FormatOptions {

    }

    /**
     * Flags describing what a format can do, returned as a set by getCharacteristics.
     */
    enum Characteristics {
        STREAMABLE,

        MULTIPLE_FILES,

        /**
         * Indicates the format uses a protocol server like upload/download
         */
        PROTOCOL_BASED,

        NON_SPATIAL
    }

    /**
     * The default extension to use for this format.
     *
     * Use an empty string to indicate file format hasn't been determined yet
     * (multiple outputFormats). We assume the output format is in the path
     * name if there is an extension with this string. For ScapePackage, this
     * would match to _rsk
     */
    String getExtension();

    /**
     * Return the HTTP/MIME media type this format uses, or null if unknown
     */
    String getMediaType();

    /**
     * A format may return any combination of Characteristics, including none.
     */
    Set<Characteristics> getCharacteristics();

    /**
     * Expected type of arguments to {@link #buildOptions(Map, BindingContext, Struct)}
     */
    default Class<? extends FormatOptions> getWriterOptionsClass() {
        // Formats that take no options of their own keep this default, the empty base class.
        return FormatOptions.class;
    };

    /**
     * Helper that gives context to build the options for this format.
     */
    ResultOrProblems<? extends FormatOptions> buildOptions(Map<String, List<?>> arguments, BindingContext context, Struct optionsFromArgs);

    /**
     * Ordered list of parameters the format requires to produce output.
     */
    default List<String> getRequiredOptions(BindingContext context) {
        // By default a format requires no parameters.
        return Collections.emptyList();
    }

    /**
     * The constructor used to create a TelberoWriter.
     */
    Optional<WriterConstructor> getWriterConstructor();

}
