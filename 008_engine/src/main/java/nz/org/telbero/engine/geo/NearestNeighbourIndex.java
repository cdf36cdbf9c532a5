package nz.org.telbero.engine.geo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.types.Struct;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.index.strtree.STRtree;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Tuples indexed by the geometry of one of their members, all in one reference system, to find the tuple nearest a
 * geometry within a distance, or those whose geometries meet it.  Every tuple is inserted before the first query.
 */
public class NearestNeighbourIndex {

  private final Struct.StructMember geometryMember;
  /**
   * How far from a geometry a tuple can be found, in the units of the reference system.
   */
  @Getter private final double maxDistance;
  private final STRtree tree = new STRtree();

  public NearestNeighbourIndex(Struct.StructMember geometryMember, double maxDistance) {
    this.geometryMember = geometryMember;
    this.maxDistance = maxDistance;
  }

  /**
   * An index of geometries in the reference system that finds them up to the given metres away.
   */
  public static NearestNeighbourIndex metricMaxDistance(Struct.StructMember geometryMember, SRIDSet sridSet,
      CoordinateReferenceSystem crs, double metres) {
    return new NearestNeighbourIndex(geometryMember, GeometryUtils.toCrsUnits(metres, crs));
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
    Tuple nearest = (Tuple) tree.nearestNeighbour(geometry.getEnvelopeInternal(), geometry,
        (one, other) -> geometryOf(one.getItem()).distance(geometryOf(other.getItem())));
    return geometryOf(nearest).distance(geometry) <= maxDistance ? nearest : null;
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
