package nz.org.telbero.ini;

import java.util.List;

import lombok.Value;

/**
 * The sections of an INI file, in file order, repeats included.
 */
@Value
public class IniFile {
    List<Section> sections;
}
