package nz.org.telbero.engine;

import java.nio.file.Path;

import nz.org.telbero.engine.problem.ProblemFactory;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.Problems;

/**
 * Problems with files on the local file system.
 */
public interface FileProblems extends ProblemFactory {

    static FileProblems get() {
        return Problems.get(FileProblems.class);
    }

    Problem cantWriteTo(Path path);
}
