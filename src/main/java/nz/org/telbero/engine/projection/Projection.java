package nz.org.telbero.engine.projection;

/**
 * How a model's output tuples are projected; {@link #IDENTITY} leaves them as they are.
 */
public interface Projection {

    Projection IDENTITY = new Projection() {
    };
}
