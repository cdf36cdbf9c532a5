package nz.org.telbero.config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.resource.Resource;
import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.Problems;

/**
 * Reads values of a project's config.
 */
public class ConfigUtils {

    /**
     * The resources that the key lists in the sections that the filter accepts, each value a location relative to the
     * file that lists it.  Locations that can not be loaded are left out, with their problems sent to the sink.
     */
    public static List<Resource> getResources(Project project, ProblemSink problemSink,
            Predicate<ConfigSection> sectionFilter, String key) {
        List<Resource> resources = new ArrayList<>();
        for (ConfigSection section : project.getConfig().getAll()) {
            if (!sectionFilter.test(section)) {
                continue;
            }
            for (String location : section.toMultiMap().getOrDefault(key, List.of())) {
                try {
                    resources.add(project.getEngine().getResourceFactory().load(section.getLocation().resolve(location)));
                } catch (TelberoException | IllegalArgumentException e) {
                    problemSink.log(Problems.foundWith(String.format("%s = %s in [%s]", key, location, section.getName()),
                            Problems.caught(e)));
                }
            }
        }
        return resources;
    }
}
