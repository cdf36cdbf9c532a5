package nz.org.telbero.engine.geo;

import java.util.ArrayList;
import java.util.List;

import javax.measure.Unit;
import javax.measure.quantity.Angle;
import javax.measure.quantity.Length;

import org.apache.sis.measure.Units;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFilter;
import org.apache.sis.referencing.CommonCRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.GeodeticCRS;

/**
 * Measures in the units of coordinate reference systems, and parts of geometries.
 */
public final class GeometryUtils {

  private GeometryUtils() {
  }

  /**
   * The distance in metres in the units of the system's first axis: for angles, the angle that the distance spans
   * along the equator of the system's ellipsoid.
   */
  public static double toCrsUnits(double metres, CoordinateReferenceSystem crs) {
    Unit<?> unit = crs.getCoordinateSystem().getAxis(0).getUnit();
    if (Units.isAngular(unit)) {
      double radius = (crs instanceof GeodeticCRS ? ((GeodeticCRS) crs).getDatum() : CommonCRS.WGS84.datum())
          .getEllipsoid().getSemiMajorAxis();
      return Units.RADIAN.getConverterTo(unit.asType(Angle.class)).convert(metres / radius);
    }
    return Units.METRE.getConverterTo(unit.asType(Length.class)).convert(metres);
  }

  /**
   * The parts of the geometry of the dimension, such as the areas where two areas meet without the lines where they
   * only touch: empty when there are none.
   */
  public static Geometry ofDimension(Geometry geometry, int dimension) {
    List<Geometry> parts = new ArrayList<>();
    geometry.apply((GeometryFilter) part -> {
      if (!(part instanceof GeometryCollection) && !part.isEmpty() && part.getDimension() == dimension) {
        parts.add(part);
      }
    });
    return geometry.getFactory().buildGeometry(parts);
  }
}
