/*
 * Loads one project section into a sub-pipeline: the id comes from the section name, the location
 * key is resolved against the section's own location and parsed as a parameterized pipeline, and
 * each parameter that pipeline uses gets its description and default from the section. Loading and
 * parsing failures come back as problems rather than being thrown.
 */
package nz.org.telbero.engine.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

import nz.org.telbero.config.ConfigSection;
import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.Identified;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ExpressionParser;
import nz.org.telbero.rl.ast.ParameterToken;

/**
 * A sub-pipeline that a project declares in a {@code [subpipeline <id>]} section: {@code location} names the
 * pipeline file, {@code description} says what it does, and {@code param.<name>} and {@code param.<name>.description}
 * give its parameters' defaults and descriptions.
 */
public class IdentifiedSubpipeline implements Identified {

    /**
     * The trailing space is part of the prefix, so for a section named `subpipeline flood` the id
     * is `flood`.
     */
    public static final String SECTION_PREFIX = "subpipeline ";

    @Getter private final String id;
    private final String description;
    @Getter private final Subpipeline subpipeline;

    public IdentifiedSubpipeline(String id, String description, Subpipeline subpipeline) {
        this.id = id;
        this.description = description;
        this.subpipeline = subpipeline;
    }

    /**
     * The locale is not used; every locale gets the same text.
     */
    public String getDescription(Locale locale) {
        return description;
    }

    /**
     * Reads the sub-pipeline that the section declares.
     */
    public static ResultOrProblems<IdentifiedSubpipeline> load(Engine engine, ConfigSection section) {
        String id = section.getName().substring(SECTION_PREFIX.length());
        Map<String, List<String>> keys = section.toMultiMap();
        Optional<String> location = first(keys, "location");
        if (location.isEmpty()) {
            // Without a location nothing else in the section is read.
            return ResultOrProblems.failed(GeneralProblems.get().required("location"));
        }
        try {
            return ExpressionParser.parseParameterizedPipeline(
                    engine.getResourceFactory().load(section.getLocation().resolve(location.get())))
                    .map(pipeline -> {
                        List<PipelineParameter> parameters = new ArrayList<>();
                        // Only parameters that occur in the pipeline are looked up; param keys
                        // naming any other parameter are ignored.
                        for (ParameterToken token : pipeline.getUniqueParameters()) {
                            String name = token.getValue();
                            // A missing description becomes an empty string, while a missing
                            // default stays empty so the parameter reports having none.
                            parameters.add(new PipelineParameter(name, first(keys, "param." + name + ".description").orElse(""),
                                    first(keys, "param." + name).map(ExpressionParser::parseString)));
                        }
                        return new IdentifiedSubpipeline(id, first(keys, "description").orElse(""),
                                new Subpipeline(section.getLocation().resolve(location.get()), pipeline, parameters));
                    });
        } catch (TelberoException e) {
            // A failure to load the file or parse it becomes a caught problem.
            return ResultOrProblems.failed(Problems.caught(e));
        }
    }

    private static Optional<String> first(Map<String, List<String>> keys, String key) {
        List<String> values = keys.get(key);
        // Only the first value of a repeated key counts; a missing key or one with no values gives
        // empty.
        return values == null || values.isEmpty() ? Optional.empty() : Optional.of(values.get(0));
    }
}
