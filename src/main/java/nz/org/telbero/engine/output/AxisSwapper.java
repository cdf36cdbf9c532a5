package nz.org.telbero.engine.output;

import java.net.URI;
import java.util.Optional;

import lombok.Getter;

import nz.org.telbero.problem.ProblemSink;
import nz.org.telbero.problem.Problems;

import org.apache.sis.referencing.crs.AbstractCRS;
import org.apache.sis.referencing.cs.AxesConvention;
import org.apache.sis.util.Utilities;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.util.AffineTransformation;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Puts geometries whose reference system gives the northing (or latitude) first into the same system with the
 * easting (or longitude) first, which is how files such as shapefiles store x and y.
 */
public class AxisSwapper {

  private static final AffineTransformation SWAP = new AffineTransformation(0, 1, 0, 1, 0, 0);

  /**
   * The system with the easting first.
   */
  @Getter private final CoordinateReferenceSystem newCrs;

  private AxisSwapper(CoordinateReferenceSystem newCrs) {
    this.newCrs = newCrs;
  }

  /**
   * A swapper when the system's first axis is not the easting, else empty.
   *
   * @param storedAt where the geometries go, named when the system can not be put in that order
   */
  public static Optional<AxisSwapper> getForceXY(CoordinateReferenceSystem crs, URI storedAt,
      ProblemSink problemSink) {
    try {
      CoordinateReferenceSystem xy = AbstractCRS.castOrCopy(crs).forConvention(AxesConvention.RIGHT_HANDED);
      return Utilities.equalsIgnoreMetadata(xy, crs) ? Optional.empty() : Optional.of(new AxisSwapper(xy));
    } catch (RuntimeException e) {
      problemSink.log(Problems.foundWith(storedAt == null ? crs.getName() : storedAt, Problems.caught(e)));
      return Optional.empty();
    }
  }

  /**
   * A copy of the geometry with its x and y swapped.
   */
  public Geometry swapAxis(Geometry geometry) {
    return SWAP.transform(geometry);
  }
}
