package nz.org.telbero.engine.pipeline;

import java.util.Optional;

import lombok.Getter;

import nz.org.telbero.rl.ast.Expression;

/**
 * A {@code $name} parameter of a sub-pipeline, with the description and default its project section gives.
 */
public class PipelineParameter {

    @Getter private final String name;
    @Getter private final String description;
    private final Optional<Expression> defaultValue;

    public PipelineParameter(String name, String description, Optional<Expression> defaultValue) {
        this.name = name;
        this.description = description;
        this.defaultValue = defaultValue;
    }

    public boolean hasDefaultValue() {
        return defaultValue.isPresent();
    }

    /**
     * The default value, or null when the parameter has none.
     */
    public Expression getValue() {
        return defaultValue.orElse(null);
    }
}
