package nz.org.telbero.engine.output;

import java.util.Optional;

import lombok.Value;

import nz.org.telbero.engine.types.Struct;

/**
 * What a sink stores: the output's name, the type of its tuples and the format, when one is given.
 */
@Value
public class SinkParameters {
    String name;
    Struct type;
    Optional<Format> format;
}
