package nz.org.telbero.config.ini4j;

import java.net.URI;

import nz.org.telbero.config.Config;
import nz.org.telbero.config.ini.IniConfig;
import nz.org.telbero.engine.resource.ResourceFactory;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * The default project config loader.  It reads the files the way {@link IniConfig} does, imports and auto-import
 * included.
 */
public class Ini4jConfig {

    public static ResultOrProblems<? extends Config> load(URI location, ResourceFactory factory) {
        return IniConfig.load(location, factory);
    }
}
