package nz.org.telbero.engine.geo;

import java.util.ArrayList;
import java.util.List;

import javax.measure.UnitConverter;
import javax.measure.quantity.Angle;

import lombok.Getter;

import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.types.Struct;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.apache.sis.geometry.DirectPosition2D;
import org.apache.sis.measure.Units;
import org.apache.sis.referencing.GeodeticCalculator;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.index.strtree.STRtree;
import org.locationtech.jts.operation.distance.DistanceOp;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.cs.AxisDirection;
import org.opengis.referencing.cs.CoordinateSystemAxis;

/**
 * Tuples indexed by the geometry of one of their members, all in one reference system, to find the tuple nearest a
 * geometry within a distance, or those whose geometries meet it.  Every tuple is inserted before the first query.
 */
public class NearestNeighbourIndex {

  private final Struct.StructMember geometryMember;
  /**
   * How far from a geometry a tuple can be found, in the units of the reference system, or in metres where the
   * index has a geographic system.
   */
  @Getter private final double maxDistance;
  /**
   * The geographic system whose ellipsoid distances are measured on, else null for distances in the plane.
   */
  private final CoordinateReferenceSystem geographicCrs;
  private final STRtree tree = new STRtree();

  public NearestNeighbourIndex(Struct.StructMember geometryMember, double maxDistance) {
    this(geometryMember, maxDistance, null);
  }

  private NearestNeighbourIndex(Struct.StructMember geometryMember, double maxDistance,
      CoordinateReferenceSystem geographicCrs) {
    this.geometryMember = geometryMember;
    this.maxDistance = maxDistance;
    this.geographicCrs = geographicCrs;
  }

  /**
   * An index of geometries in the reference system that finds the nearest up to the given metres away, measured on
   * the ellipsoid where the system is geographic.
   */
  public static NearestNeighbourIndex metricMaxDistance(Struct.StructMember geometryMember, SRIDSet sridSet,
      CoordinateReferenceSystem crs, double metres) {
    return crs instanceof GeographicCRS ? new NearestNeighbourIndex(geometryMember, metres, crs)
        : new NearestNeighbourIndex(geometryMember, GeometryUtils.toCrsUnits(metres, crs));
  }

  /**
   * Adds the tuple, unless its geometry is null.
   */
  public void insert(Tuple tuple) {
    Geometry geometry = (Geometry) tuple.fetch(geometryMember);
    if (geometry != null) {
      tree.insert(geometry.getEnvelopeInternal(), tuple);
    }
  }

  /**
   * The tuple whose geometry is nearest the geometry, if it is no farther than the maximum distance, else null.
   */
  public Tuple query(Geometry geometry) {
    if (tree.isEmpty()) {
      return null;
    }
    if (geographicCrs == null) {
      Tuple nearest = (Tuple) tree.nearestNeighbour(geometry.getEnvelopeInternal(), geometry,
          (one, other) -> geometryOf(one.getItem()).distance(geometryOf(other.getItem())));
      return geometryOf(nearest).distance(geometry) <= maxDistance ? nearest : null;
    }
    GeodeticCalculator calculator = GeodeticCalculator.create(geographicCrs);
    Tuple nearest = null;
    double nearestMetres = maxDistance;
    for (Object item : tree.query(reach(geometry.getEnvelopeInternal()))) {
      Coordinate[] points = DistanceOp.nearestPoints(geometryOf(item), geometry);
      calculator.setStartPoint(new DirectPosition2D(points[0].x, points[0].y));
      calculator.setEndPoint(new DirectPosition2D(points[1].x, points[1].y));
      double metres = calculator.getGeodesicDistance();
      if (metres <= nearestMetres) {
        nearest = (Tuple) item;
        nearestMetres = metres;
      }
    }
    return nearest;
  }

  /**
   * The envelope widened by at least the maximum distance: in latitude by the angle it spans along a meridian where
   * its curvature is least (under 1.01 times the equator's radius), and in longitude by that angle along the
   * parallel nearest a pole that it reaches.
   */
  private Envelope reach(Envelope envelope) {
    CoordinateSystemAxis first = geographicCrs.getCoordinateSystem().getAxis(0);
    boolean latitudeFirst = first.getDirection() == AxisDirection.NORTH || first.getDirection() == AxisDirection.SOUTH;
    UnitConverter toRadians = first.getUnit().asType(Angle.class).getConverterTo(Units.RADIAN);
    double latitudeReach = GeometryUtils.toCrsUnits(maxDistance, geographicCrs) * 1.01;
    double poleward = latitudeReach + (latitudeFirst ? Math.max(-envelope.getMinX(), envelope.getMaxX())
        : Math.max(-envelope.getMinY(), envelope.getMaxY()));
    double cosine = Math.cos(Math.min(toRadians.convert(poleward), Math.PI / 2));
    double longitudeReach = cosine <= 0 ? Double.POSITIVE_INFINITY : latitudeReach / cosine;
    Envelope reach = new Envelope(envelope);
    reach.expandBy(latitudeFirst ? latitudeReach : longitudeReach, latitudeFirst ? longitudeReach : latitudeReach);
    return reach;
  }

  /**
   * The tuples whose geometries meet the geometry, in no set order.
   */
  public List<Tuple> intersecting(Geometry geometry) {
    List<Tuple> found = new ArrayList<>();
    for (Object item : tree.query(geometry.getEnvelopeInternal())) {
      if (geometryOf(item).intersects(geometry)) {
        found.add((Tuple) item);
      }
    }
    return found;
  }

  /**
   * The geometry of an indexed tuple, or the geometry itself.
   */
  public Geometry geometryOf(Object item) {
    return item instanceof Tuple ? (Geometry) ((Tuple) item).fetch(geometryMember) : (Geometry) item;
  }

  /**
   * The envelope of all the geometries, null when there are none.
   */
  public Envelope getEnvelope() {
    return tree.isEmpty() ? null : (Envelope) tree.getRoot().getBounds();
  }
}
