package nz.org.telbero.engine.types;

/**
 * A type whose values are geometries: {@link #internalType()} is the JTS geometry class.
 */
public interface GeomType extends Type {
}
