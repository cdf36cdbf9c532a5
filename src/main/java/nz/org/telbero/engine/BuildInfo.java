package nz.org.telbero.engine;

import lombok.Value;

/**
 * The version of the engine, read from the manifest of the jar it was loaded from.
 */
@Value
public class BuildInfo {

    public static final BuildInfo UNKNOWN = new BuildInfo("unknown");

    String version;

    public static BuildInfo getBuildInfo() {
        String version = BuildInfo.class.getPackage().getImplementationVersion();
        return version == null ? UNKNOWN : new BuildInfo(version);
    }
}
