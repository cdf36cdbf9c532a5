package nz.org.telbero.engine.output;

import java.util.Optional;

import lombok.Data;
import lombok.NonNull;

import nz.org.telbero.rl.ast.PipelineDeclaration;

/**
 * Options for outputting a PipelineInstance (e.g. a Scape Package artefact). The reference
 * cannot be null, and the other options may or may not depending on whether
 * the reference is a named (a file in the workspace), or is a file
 * specified by the user.
 */
@Data
public class PipelineOutputOptions {

    private String reference;
    
    private boolean replace;
    
    private boolean checksum;
    
    /**
     * Never null. It stays empty until a format is set.
     */
    private Optional<Format> format = Optional.empty();
    
    private Optional<PipelineDeclaration> pipelineDeclaration = Optional.empty();

    public PipelineOutputOptions(@NonNull String reference) {
        this.reference = reference;
    }

    /**
     * Replaces the Lombok setter so that a null format becomes Optional.empty() instead of being
     * stored as null.
     */
    public void setFormat(Format newFormat) {
        format = Optional.ofNullable(newFormat);
    }
}
