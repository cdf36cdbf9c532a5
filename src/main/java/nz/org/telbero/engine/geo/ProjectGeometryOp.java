package nz.org.telbero.engine.geo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

import nz.org.telbero.engine.GeometryProblems;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.problem.Problems;

import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

/**
 * Given a geometry, of any type, reproject it into an automatically selected projected CRS. The projection can be
 * applied to multiple geometries in the same SRID to ensure they all end up in the same projected CRS.
 */
@RequiredArgsConstructor
public class ProjectGeometryOp {
    private final SRIDSet sridSet;

    /**
     * Non-static so that each instance can use the outer sridSet and apply.
     */
    @Value
    @NonFinal
    public class Projected {
        /** The input geometry */
        Geometry source;
        /** The CRS of the input geometry */
        CoordinateReferenceSystem sourceCrs;
        /** The equivalent geometry in projected CRS */
        Geometry projected;
        /** The projected CRS */
        CoordinateReferenceSystem projectedCrs;
        /** May be null if the source geometry was already a projected CRS */
        MathTransform projectedToSource;


        /**
         * Convert the projected geometry back into the SRID of the original data set.
         */
        public Geometry toSourceCrs(Geometry geom) {
            // A null transform means the source was already projected, so the geometry is in the
            // source CRS.
            if (projectedToSource == null) {
                return geom;
            }
            return sridSet.reproject(geom, projectedToSource, projectedCrs, sourceCrs);
        }

        /**
         * Given another geometry, reproject it into the original SRID of the input geometry and then into a
         * projected CRS of its own. This does _not_ reproject the transformed geometries into the same CRS as each
         * other.
         */
        public Geometry projectAlso(Geometry geom) {
            // Going back to the source SRID first lets apply pick a fresh CRS from this geometry's
            // own centroid.
            Geometry reprojected = sridSet.reproject(geom, source.getSRID());
            List<Projected> projectedGeom = apply(reprojected);
            // apply builds a one-element list on every path, so any other size is unexpected.
            if (projectedGeom.size() != 1) {
                throw new TelberoException("Internal error reprojecting single geometry");
            }
            return projectedGeom.get(0).getProjected();
        }

    }

    /**
     * Given any kind of geometry, reproject it into an automatic transverse mercator CRS based on the location of the
     * input geometry's centroid, with a scaling factor of 0.9996. If the geometry's SRID is already a projected CRS
     * then no transformation is needed.
     *
     * The result is always a List of Projected objects matching the input, and so will always have at least one
     * element.
     */
    public List<Projected> apply(Geometry geom) {

        CoordinateReferenceSystem crs = sridSet.get(geom);
        if (crs instanceof ProjectedCRS) {
            // we're already on a projected CRS so no projection is needed
            return Arrays.asList(new Projected(geom, crs, geom, crs, null));
        }

        // reproject the centroid to lat/lon so we can get its coordinates
        Point centroid = sridSet.reproject(geom.getCentroid(), sridSet.get(SRIDSet.EPSG4326_LATLON)).getCentroid();

        // Declared outside the try so the TransformException handler can name the target CRS in
        // its problem.
        CoordinateReferenceSystem autoCrs = null;
        // X is read as latitude and Y as longitude, which assumes the EPSG:4326 CRS from the SRID
        // set orders its axes latitude first.
        double latitude = centroid.getX();
        double longitude = centroid.getY();
        // The AUTO2:42001 code takes scale factor, then longitude, then latitude, so the argument
        // order differs from the variable order above.
        try {
            // generate a CRS for an automatic transverse mercator projection tuned to the centroid
            autoCrs = CRS.decode(String.format(Locale.ROOT, "AUTO2:42001,0.9996,%f,%f", longitude, latitude));

            // the inverse of this transform is kept to convert the projected geometry back
            MathTransform transform = sridSet.getReprojectionTransform(geom.getSRID(), sridSet.get(autoCrs));
            // The inverse is kept so that toSourceCrs can map results back without decoding the
            // CRS again.
            return Arrays
                    .asList(new Projected(geom, crs, sridSet.reproject(geom, transform, crs, autoCrs), autoCrs, transform.inverse()));

        } catch (TransformException e) {
            throw new TelberoException(GeometryProblems.get().cannotReproject(geom, crs, autoCrs, Problems.caught(e)));
        } catch (NoSuchAuthorityCodeException e) {
            // this means a crs with the code above does not exist
            throw new TelberoException(GeometryProblems.get().autoProjectionNotFound(latitude, longitude));
        } catch (FactoryException e) {
            // Only other factory failures arrive here; NoSuchAuthorityCodeException is a subclass
            // of FactoryException, so its catch must stay ahead of this one.
            throw new TelberoException(Problems.caught(e));
        }

    }

}
