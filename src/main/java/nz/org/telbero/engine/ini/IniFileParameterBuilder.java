/*
 * Turns the values of one ini section into a parameter template: it starts from a named project
 * template when one is given, and each key that is present overrides that template. Only the first
 * value of a repeated key is read. An unknown template name or property keyword fails the build
 * with a ProblemException.
 */
package nz.org.telbero.engine.ini;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.bind.ParameterProperties;
import nz.org.telbero.engine.bind.ParameterProperty;
import nz.org.telbero.engine.bind.ParameterTemplate;
import nz.org.telbero.engine.problem.GeneralProblems;
import nz.org.telbero.problem.ProblemException;

/**
 * Builds a {@link ParameterTemplate} from ini keys: {@code template} (a project parameter template to start from),
 * {@code label}, {@code description}, {@code properties} (a comma separated list such as {@code bookmark} or
 * {@code numeric}), {@code bookmark-template} and {@code default}.
 */
public class IniFileParameterBuilder {

    public static final List<String> KEYS =
            List.of("template", "label", "description", "properties", ParameterProperties.BOOKMARK_TEMPLATE, "default");

    private final Project project;

    public IniFileParameterBuilder(Project project) {
        this.project = project;
    }

    public ParameterTemplate build(Map<String, List<String>> config) throws ProblemException {
        Optional<String> base = first(config, "template");
        // Without a template key the build starts from the empty template; a name the project does
        // not hold is a problem, not an empty result.
        ParameterTemplate template = base.isEmpty() ? ParameterTemplate.EMPTY
                : project.getParameterTemplates().getOr(base.get()).orElseThrow(() -> new ProblemException(
                        GeneralProblems.get().noSuchObjectExists(base.get(), ParameterTemplate.class)));
        Set<ParameterProperty> properties = new HashSet<>(template.getProperties());
        // Keywords add to the base template's properties: properties = bookmark, numeric splits on
        // the comma and trims to bookmark and numeric, and a repeated keyword collapses in the
        // set.
        for (String keyword : first(config, "properties").map(p -> p.split(",")).orElse(new String[0])) {
            properties.add(ParameterProperties.parse(keyword.trim()).orElseThrow(() -> new ProblemException(
                    GeneralProblems.get().notAnOption(keyword.trim(), "properties", ParameterProperties.getKeywords()))));
        }
        Optional<String> bookmarkTemplate = first(config, ParameterProperties.BOOKMARK_TEMPLATE);
        if (bookmarkTemplate.isPresent()) {
            properties.add(ParameterProperties.bookmarkTemplate(bookmarkTemplate.get()));
        }
        return template
                .withLabel(first(config, "label").or(template::getLabel))
                .withDescription(first(config, "description").or(template::getDescription))
                .withDefaultValue(first(config, "default").map(d -> (Object) d).or(() -> template.getDefaultValue()))
                .withProperties(Set.copyOf(properties));
    }

    private Optional<String> first(Map<String, List<String>> config, String key) {
        List<String> values = config.get(key);
        // A key that is absent or has no values reads as empty.
        return values == null || values.isEmpty() ? Optional.empty() : Optional.of(values.get(0));
    }
}
