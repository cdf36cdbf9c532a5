/*
 * Resolves a directory bookmark into a single coverage. It builds a tile bookmark for each file,
 * sorted by path, and resolves those that the coverage file resolver accepts as coverages.
 * Problems from all tiles are gathered. Having no tiles, or tiles in different reference systems,
 * is an error. The Mosaic then answers a point from the first tile in path order that has a value
 * for the point and whose east and south edges the point isn't on. It falls back to a value on an
 * edge. Type, reference system and sort order all come from the tiles, the first tile setting type
 * and system.
 */
package nz.org.telbero.engine.defaults.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.sis.util.Utilities;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Puntal;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.data.BaseBookmarkResolver;
import nz.org.telbero.engine.data.Bookmark;
import nz.org.telbero.engine.data.BookmarkProblems;
import nz.org.telbero.engine.data.coverage.CoverageFileBookmarkResolver;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;

/**
 * Reads a directory of grid files (format mosaic) as one coverage: each GeoTIFF and ESRI ASCII grid in it, read as a
 * coverage bookmark with the mosaic's other settings, such as its {@code crs}.  The grids must share a reference
 * system.  A point on the edge between two grids is in the one to its south or east, as between the cells of one.
 */
public class MosaicCoverageResolver extends BaseBookmarkResolver<CoverageFileBookmarkResolver.Parameters> {

    /**
     * Each grid file is resolved by this resolver as its own coverage bookmark.
     */
    private final CoverageFileBookmarkResolver grids;

    public MosaicCoverageResolver(Engine engine) {
        super(engine);
        grids = new CoverageFileBookmarkResolver(engine);
    }

    @Override
    protected Map<String, String> getExtensionsToFormats() {
        return Map.of("mosaic", "mosaic");
    }

    @Override
    protected ResultOrProblems<TypedCoverage> build(CoverageFileBookmarkResolver.Parameters parameters) {
        Bookmark bookmark = parameters.getBookmark();
        // listFiles gives null when the location isn't a readable directory. That case is turned
        // into an empty array and reported below as holding no grids.
        File[] files = getBookmarkedPath(parameters).toFile().listFiles();
        List<TypedCoverage> tiles = new ArrayList<>();
        List<Problem> problems = new ArrayList<>();
        files = files == null ? new File[0] : files;
        // Sorting by path fixes the tile order, which decides which tile answers when several have
        // a value for a point.
        Arrays.sort(files);
        for (File file : files) {
            // Each tile copies the mosaic's options so that settings such as crs carry over. The
            // mosaic format is dropped, and location points at the single file.
            Map<String, List<?>> options = new LinkedHashMap<>(bookmark.getOptions());
            options.remove("format");
            options.put("location", List.of(file.toURI().toString()));
            Bookmark tile = new Bookmark(bookmark.getId(), bookmark.getRelativeTo(), options);
            // Files the grid resolver won't take are skipped without a problem.
            if (grids.canResolve(tile)) {
                // Each tile's problems are collected even when it resolves. A tile is added only
                // when it yields a coverage.
                grids.resolve(tile, parameters.getBindingContext(), TypedCoverage.class).addProblemsTo(problems)
                        .ifPresent(tiles::add);
            }
        }
        String location = parameters.getLocation().toString();
        if (tiles.isEmpty()) {
            problems.add(BookmarkProblems.get().notAGrid(location, "mosaic", "it holds no grid files"));
        } else if (!tiles.stream().allMatch(t -> Utilities.equalsIgnoreMetadata(t.getCoordinateReferenceSystem(),
                tiles.get(0).getCoordinateReferenceSystem()))) {
            problems.add(BookmarkProblems.get().notAGrid(location, "mosaic", "its grids are in different systems"));
        }
        // Only errors fail the mosaic. Warnings are returned with it.
        return Problem.hasErrors(problems) ? ResultOrProblems.failed(problems)
                : ResultOrProblems.of(new Mosaic(tiles, parameters.getProject().getSridSet()), problems);
    }

    /**
     * The grids' values, each where it has one.
     */
    static class Mosaic implements TypedCoverage {

        private final List<TypedCoverage> tiles;
        private final SRIDSet sridSet;
        private final int srid;
        private final ReferencedEnvelope envelope;

        /**
         * The SRID of the first tile's system is kept for reprojecting points in evaluate.
         */
        Mosaic(List<TypedCoverage> tiles, SRIDSet sridSet) {
            this.tiles = tiles;
            this.sridSet = sridSet;
            this.srid = sridSet.get(getCoordinateReferenceSystem());
            ReferencedEnvelope first = tiles.get(0).getEnvelope();
            // The envelope starts as a copy of the first tile's bounds, in the mosaic's system,
            // and grows to cover each tile's bounds.
            this.envelope = new ReferencedEnvelope(first.getMinX(), first.getMaxX(), first.getMinY(), first.getMaxY(),
                    getCoordinateReferenceSystem());
            tiles.forEach(tile -> envelope.expandToInclude(tile.getEnvelope()));
        }

        @Override
        public Type getType() {
            return tiles.get(0).getType();
        }

        @Override
        public CoordinateReferenceSystem getCoordinateReferenceSystem() {
            return tiles.get(0).getCoordinateReferenceSystem();
        }

        @Override
        public ReferencedEnvelope getEnvelope() {
            return envelope;
        }

        /**
         * The value of the grid that holds the point, not on its east or south edge; else of one whose edge it is on.
         */
        @Override
        public Object evaluate(Point point) {
            // The point is reprojected only to compare it with tile bounds. Each tile evaluates
            // the original point.
            Point inMosaic = (Point) sridSet.reproject(point, srid);
            Object onEdge = null;
            for (TypedCoverage tile : tiles) {
                Object value = tile.evaluate(point);
                ReferencedEnvelope bounds = tile.getEnvelope();
                // A value counts directly only when x is below the tile's east edge and y is above
                // its south edge. With tiles A (x 0 to 10) and B (x 10 to 20) and a point at x 10,
                // A's value is set aside and B answers, if B has a value there.
                if (value != null && inMosaic.getX() < bounds.getMaxX() && inMosaic.getY() > bounds.getMinY()) {
                    return value;
                }
                // Keeps the first non-null value found on an edge, which is returned when no tile
                // holds the point away from its east and south edges.
                onEdge = onEdge == null ? value : onEdge;
            }
            return onEdge;
        }

        @Override
        public List<Pair<Geometry, Object>> evaluateIntersection(Geometry geometry) {
            List<Pair<Geometry, Object>> found = new ArrayList<>();
            // Points are evaluated one at a time so the edge rule picks one tile each. Points with
            // no value are left out.
            if (geometry instanceof Puntal) {
                for (int i = 0; i < geometry.getNumGeometries(); i++) {
                    Object value = evaluate((Point) geometry.getGeometryN(i));
                    if (value != null) {
                        found.add(Pair.of(geometry.getGeometryN(i), value));
                    }
                }
            } else {
                // Other geometries collect pieces from every tile in order.
                tiles.forEach(tile -> found.addAll(tile.evaluateIntersection(geometry)));
            }
            return found;
        }
    }
}
