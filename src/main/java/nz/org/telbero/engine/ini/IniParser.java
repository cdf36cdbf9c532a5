package nz.org.telbero.engine.ini;

import java.io.IOException;
import java.io.InputStream;

import org.ini4j.Config;
import org.ini4j.Ini;

/**
 * Reads settings files with ini4j, keeping repeated sections and repeated keys.
 */
public class IniParser {

    public static Ini parse(InputStream in) throws IOException {
        Config config = new Config();
        config.setMultiSection(true);
        config.setMultiOption(true);
        Ini ini = new Ini();
        ini.setConfig(config);
        try (in) {
            ini.load(in);
        }
        return ini;
    }
}
