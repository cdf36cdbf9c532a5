package nz.org.telbero.engine.resource;

import java.net.URI;

import lombok.Value;

/**
 * Text that stands as a resource, such as a pipeline given in a project file rather than in a file of its own.
 */
@Value
public class StringResource implements Resource {

  URI location;
  String contentAsString;

  /**
   * Text that the engine made itself, named for messages about it.
   */
  public static StringResource internal(String name, String text) {
    return new StringResource(URI.create("internal:" + name), text);
  }
}
