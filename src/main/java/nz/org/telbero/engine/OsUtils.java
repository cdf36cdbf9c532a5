package nz.org.telbero.engine;

/**
 * Facts about the operating system the engine runs on.
 */
public class OsUtils {

    public static final String LINE_SEPARATOR = System.lineSeparator();

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static boolean isLinux() {
        return OS_NAME.contains("linux");
    }

    public static boolean isWindows() {
        return OS_NAME.contains("windows");
    }
}
