package nz.org.telbero.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nz.org.telbero.problem.Problems;

import org.apache.sis.referencing.CommonCRS;
import org.apache.sis.util.Utilities;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultEngineeringCRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.geotools.referencing.crs.DefaultProjectedCRS;
import org.geotools.referencing.wkt.Formattable;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.PrecisionModel;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.EngineeringCRS;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;
import org.opengis.util.FactoryException;

/**
 * The coordinate reference systems of a project's geometries, each under the number that its JTS geometries carry
 * as their SRID: the EPSG code of a system that EPSG defines as it is, axis order included, and a number past the
 * EPSG codes for any other.  A geometry's x is the first axis of its system and y the second.
 */
public class SRIDSet {

    /**
     * EPSG:4326 as EPSG defines it, latitude first.
     */
    public static final CoordinateReferenceSystem EPSG4326_LATLON = formattable(CommonCRS.WGS84.geographic());

    /**
     * WGS 84 with longitude first.
     */
    public static final CoordinateReferenceSystem EPSG4326_LONLAT = DefaultGeographicCRS.WGS84;

    private static final int FIRST_OTHER_SRID = 900_000_000;

    private final Map<Integer, CoordinateReferenceSystem> crsBySrid = new HashMap<>();
    private final Map<CoordinateReferenceSystem, Integer> sridByCrs = new HashMap<>();
    private int nextSrid = FIRST_OTHER_SRID;
    private final Map<Integer, GeometryFactory> geometryFactories = new ConcurrentHashMap<>();
    private final Map<List<Integer>, MathTransform> transforms = new ConcurrentHashMap<>();

    /**
     * The system of the SRID: one this set numbered, or else the EPSG system of that code.
     *
     * @throws TelberoException if there is none
     */
    public synchronized CoordinateReferenceSystem get(int srid) {
        try {
            return lookup(srid);
        } catch (FactoryException e) {
            throw new TelberoException(Problems.caught(e));
        }
    }

    /**
     * The SRID of the system, which is numbered when it is new to this set.
     */
    public synchronized int get(CoordinateReferenceSystem crs) {
        Integer srid = sridByCrs.get(crs);
        if (srid == null) {
            try {
                Integer code = CRS.lookupEpsgCode(crs, false);
                if (code != null && Utilities.equalsIgnoreMetadata(lookup(code), crs)) {
                    sridByCrs.put(crs, code);
                    return code;
                }
            } catch (FactoryException e) {
                // not one of the EPSG data's systems: numbered below
            }
            srid = nextSrid++;
            register(srid, crs);
        }
        return srid;
    }

    public CoordinateReferenceSystem get(Geometry geometry) {
        return get(geometry.getSRID());
    }

    /**
     * A factory of geometries in the system, which carry its SRID.
     */
    public GeometryFactory getGeometryFactory(CoordinateReferenceSystem crs) {
        return geometryFactories.computeIfAbsent(get(crs), srid -> new GeometryFactory(new PrecisionModel(), srid));
    }

    /**
     * The transform of coordinates in the system of the first SRID to the system of the second.
     */
    public MathTransform getReprojectionTransform(int sourceSrid, int targetSrid) {
        return transforms.computeIfAbsent(List.of(sourceSrid, targetSrid), key -> {
            try {
                return org.apache.sis.referencing.CRS.findOperation(get(sourceSrid), get(targetSrid), null)
                        .getMathTransform();
            } catch (FactoryException e) {
                throw new TelberoException(Problems.caught(e));
            }
        });
    }

    /**
     * The geometry in the system of the SRID: itself when it is there already.
     */
    public Geometry reproject(Geometry geometry, int srid) {
        if (geometry.getSRID() == srid) {
            return geometry;
        }
        return reproject(geometry, getReprojectionTransform(geometry.getSRID(), srid), get(geometry), get(srid));
    }

    /**
     * A copy of the geometry, which is in the source system, with its coordinates transformed to the target system.
     */
    public Geometry reproject(Geometry geometry, MathTransform transform, CoordinateReferenceSystem sourceCrs,
            CoordinateReferenceSystem targetCrs) {
        Geometry reprojected = getGeometryFactory(targetCrs).createGeometry(geometry);
        if (transform.isIdentity()) {
            return reprojected;
        }
        TransformException[] failure = new TransformException[1];
        double[] point = new double[2];
        reprojected.apply(new CoordinateSequenceFilter() {
            @Override
            public void filter(CoordinateSequence sequence, int i) {
                point[0] = sequence.getX(i);
                point[1] = sequence.getY(i);
                try {
                    transform.transform(point, 0, point, 0, 1);
                } catch (TransformException e) {
                    failure[0] = e;
                }
                sequence.setOrdinate(i, 0, point[0]);
                sequence.setOrdinate(i, 1, point[1]);
            }

            @Override
            public boolean isDone() {
                return failure[0] != null;
            }

            @Override
            public boolean isGeometryChanged() {
                return true;
            }
        });
        if (failure[0] != null) {
            throw new TelberoException(
                    GeometryProblems.get().cannotReproject(geometry, sourceCrs, targetCrs, Problems.caught(failure[0])));
        }
        return reprojected;
    }

    private CoordinateReferenceSystem lookup(int srid) throws FactoryException {
        CoordinateReferenceSystem crs = crsBySrid.get(srid);
        return crs != null ? crs : register(srid, CRS.decode("EPSG:" + srid));
    }

    /**
     * Numbers the system, whose form in this set is {@link Formattable}.
     */
    private CoordinateReferenceSystem register(int srid, CoordinateReferenceSystem crs) {
        CoordinateReferenceSystem formattable = formattable(crs);
        crsBySrid.put(srid, formattable);
        sridByCrs.put(crs, srid);
        sridByCrs.put(formattable, srid);
        return formattable;
    }

    private static CoordinateReferenceSystem formattable(CoordinateReferenceSystem crs) {
        if (crs instanceof Formattable) {
            return crs;
        } else if (crs instanceof GeographicCRS) {
            return new DefaultGeographicCRS((GeographicCRS) crs);
        } else if (crs instanceof ProjectedCRS) {
            return new DefaultProjectedCRS((ProjectedCRS) crs);
        } else if (crs instanceof EngineeringCRS) {
            return new DefaultEngineeringCRS((EngineeringCRS) crs);
        }
        return crs;
    }
}
