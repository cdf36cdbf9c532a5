package nz.org.telbero.engine.spi;

import java.util.List;

/**
 * A plugin feature that adds commands to the command line: each is a picocli command object.
 */
public interface HasCliCommands {

    List<Object> getCommands();
}
