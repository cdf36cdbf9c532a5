package nz.org.telbero.engine.types;

import org.locationtech.jts.geom.GeometryCollection;

import lombok.EqualsAndHashCode;

/**
 * Geometries that are collections of one kind, such as multi-polygons.
 */
@EqualsAndHashCode(callSuper = true)
public class MultiGeom extends Geom {

    public MultiGeom(Class<? extends GeometryCollection> geometryClass) {
        super(geometryClass);
    }
}
