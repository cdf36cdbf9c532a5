/*
 * Builds the geometry builtins as two lists, predicates and value functions, each entry a Spatial
 * that wraps a Body lambda and is registered under its name. When a call is realized, Spatial
 * resolves any constant crs argument once through the Apache SIS CRS registry and works out the
 * result type. It then returns a TelberoFunction whose evaluation passes the project's SRIDSet,
 * that reference system and the argument values to the body. Measures and buffers project the
 * geometry with ProjectGeometryOp, work on the projected copy and convert between metres and
 * projected units with GeometryUtils.toCrsUnits. Predicates reproject their second geometry into
 * the first geometry's SRID before testing.
 */
package nz.org.telbero.engine.rl;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.ToDoubleFunction;

import lombok.Getter;

import nz.org.telbero.engine.Engine;
import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.IdentifiedFunction;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.geo.GeometryUtils;
import nz.org.telbero.engine.geo.ProjectGeometryOp;
import nz.org.telbero.engine.types.GeomType;
import nz.org.telbero.engine.types.Referenced;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.rl.ast.FunctionCall;

import org.apache.sis.referencing.CRS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

/**
 * Functions of geometries.  Predicates {@code intersects(geometry, other)}, {@code contains(geometry, other)} and
 * {@code within(geometry, other)}, which reproject the other geometry into the first's reference system.  Functions
 * {@code area(geometry)} in square metres, {@code length(geometry)} and {@code buffer(geometry, distance)} in metres,
 * each worked out in a projection of the geometry in metres; {@code centroid(geometry)}; and
 * {@code reproject(geometry, crs)}, {@code create_point(x, y, crs)} and {@code geom_from_wkt(wkt, crs)}, whose crs
 * is a constant code such as {@code 'EPSG:2193'}.  A geometry's x is its system's first axis: for EPSG:4326 the
 * latitude, so {@code create_point(lat, long, 'EPSG:4326')}.
 */
public class GeometryFunctions {

    /**
     * Shared as the only argument of the single-geometry functions and as the first argument of
     * every predicate and of buffer and reproject.
     */
    private static final FunctionArgument GEOMETRY = new FunctionArgument("geometry", Types.GEOMETRY);
    /**
     * Its name, crs, is what Spatial.build looks for to decide whether to resolve a reference
     * system, so any function whose argument list lacks it is realized with a null crs.
     */
    private static final FunctionArgument CRS_CODE = new FunctionArgument("crs", Types.TEXT);

    /**
     * Each predicate takes geometry and other and returns a boolean from the JTS test named by its
     * method reference.
     */
    @Getter private final List<IdentifiedFunction> predicates = List.of(
            predicate(Geometry::intersects).builtin("intersects", IdentifiedFunction.Category.GEOMETRY_PROCESSING),
            predicate(Geometry::contains).builtin("contains", IdentifiedFunction.Category.GEOMETRY_PROCESSING),
            predicate(Geometry::within).builtin("within", IdentifiedFunction.Category.GEOMETRY_PROCESSING));

    /**
     * Each body reads args by position in the order of its argument list, so reordering a
     * FunctionArgument list means changing the indices in its lambda too.
     */
    @Getter private final List<IdentifiedFunction> functions = List.of(
            new Spatial(ArgumentList.fromArray(GEOMETRY), Types.FLOATING,
                    (sridSet, crs, args) -> metric(sridSet, (Geometry) args.get(0), Geometry::getArea, 2))
                    .builtin("area", IdentifiedFunction.Category.GEOMETRY_PROCESSING),
            new Spatial(ArgumentList.fromArray(GEOMETRY), Types.FLOATING,
                    (sridSet, crs, args) -> metric(sridSet, (Geometry) args.get(0), Geometry::getLength, 1))
                    .builtin("length", IdentifiedFunction.Category.GEOMETRY_PROCESSING),
            new Spatial(ArgumentList.fromArray(GEOMETRY, new FunctionArgument("distance", Types.FLOATING)), Types.GEOMETRY,
                    (sridSet, crs, args) -> buffer(sridSet, (Geometry) args.get(0), (Double) args.get(1)))
                    .builtin("buffer", IdentifiedFunction.Category.GEOMETRY_PROCESSING),
            new Spatial(ArgumentList.fromArray(GEOMETRY), Types.POINT,
                    (sridSet, crs, args) -> ((Geometry) args.get(0)).getCentroid())
                    .builtin("centroid", IdentifiedFunction.Category.GEOMETRY_PROCESSING),
            new Spatial(ArgumentList.fromArray(GEOMETRY, CRS_CODE), Types.GEOMETRY,
                    (sridSet, crs, args) -> sridSet.reproject((Geometry) args.get(0), sridSet.get(crs)))
                    .builtin("reproject", IdentifiedFunction.Category.GEOMETRY_PROCESSING),
            new Spatial(ArgumentList.fromArray(new FunctionArgument("x", Types.FLOATING),
                    new FunctionArgument("y", Types.FLOATING), CRS_CODE), Types.POINT,
                    (sridSet, crs, args) -> sridSet.getGeometryFactory(crs)
                            .createPoint(new Coordinate((Double) args.get(0), (Double) args.get(1))))
                    .builtin("create_point", IdentifiedFunction.Category.GEOMETRY_PROCESSING),
            new Spatial(ArgumentList.fromArray(new FunctionArgument("wkt", Types.TEXT), CRS_CODE), Types.GEOMETRY,
                    (sridSet, crs, args) -> fromWkt(sridSet, crs, (String) args.get(0)))
                    .builtin("geom_from_wkt", IdentifiedFunction.Category.GEOMETRY_PROCESSING));

    public GeometryFunctions(Engine engine) {
    }

    /**
     * The body of a geometry function, given the project's reference systems and the system its crs argument names.
     */
    private interface Body {
        /**
         * Args come in argument list order; crs is null unless the function declares a crs
         * argument.
         */
        Object call(SRIDSet sridSet, CoordinateReferenceSystem crs, List<Object> args);
    }

    /**
     * A function realized in a project, whose reference systems it works in.  A geometry result is in the system of the
     * crs argument, or else of the first argument.
     */
    private static final class Spatial extends BaseRealizableFunction {

        private final Body body;

        Spatial(ArgumentList arguments, Type returnType, Body body) {
            super(arguments, returnType);
            this.body = body;
        }

        /**
         * The crs code is read as a constant of the call and resolved here, once per realization
         * rather than once per evaluation. An unknown code's FactoryException becomes a
         * ProblemException, so it is reported while the call is realized.
         */
        @Override
        protected TelberoFunction build(RealizationContext context, FunctionCall functionCall, List<Type> givenTypes)
                throws ProblemException {
            SRIDSet sridSet = context.getProject().getSridSet();
            CoordinateReferenceSystem crs = null;
            // For example, create_point(x, y, 'EPSG:2193') resolves EPSG:2193 here, while
            // area(geometry) has no crs argument and keeps a null crs.
            if (arguments.find(CRS_CODE.getName()).isPresent()) {
                String code = (String) arguments.getConstant(context, functionCall, CRS_CODE.getName(), Types.TEXT);
                try {
                    crs = CRS.forCode(code);
                } catch (FactoryException e) {
                    throw new ProblemException(Problems.caught(e));
                }
            }
            // Only geometry results are given a reference system: the crs argument's if there is
            // one, else the one the first given type carries. For example, centroid of a geometry
            // referenced in EPSG:2193 gives a point referenced in EPSG:2193. Floating and boolean
            // results keep the declared type.
            Type resultType = getReturnType();
            if (resultType instanceof GeomType) {
                resultType = crs != null ? Referenced.of(resultType, crs) : givenTypes.get(0).findAllowNull(Referenced.class)
                        .<Type>map(referenced -> Referenced.of(getReturnType(), referenced.getCrs())).orElse(resultType);
            }
            // Copied because crs is reassigned above, and the lambda below can capture only an
            // effectively final local.
            CoordinateReferenceSystem callCrs = crs;
            return TelberoFunction.create(this, getArgumentTypes(), resultType, args -> body.call(sridSet, callCrs, args));
        }
    }

    private static Spatial predicate(BiPredicate<Geometry, Geometry> test) {
        return new Spatial(ArgumentList.fromArray(GEOMETRY, new FunctionArgument("other", Types.GEOMETRY)), Types.BOOLEAN,
                (sridSet, crs, args) -> {
                    Geometry geometry = (Geometry) args.get(0);
                    // Only the other geometry is reprojected, into the first geometry's SRID, so
                    // the test compares both in the first's system.
                    return test.test(geometry, sridSet.reproject((Geometry) args.get(1), geometry.getSRID()));
                });
    }

    /**
     * The measure of the geometry, in metres to the given power.
     */
    private static double metric(SRIDSet sridSet, Geometry geometry, ToDoubleFunction<Geometry> measure, int power) {
        // Uses the first result of the projection. toCrsUnits(1, ...) is the number of projected
        // units in one metre, so dividing by its power converts the measure to metres. For
        // example, if it is 2, a projected area of 8 gives 8 / 2^2 = 2 square metres.
        ProjectGeometryOp.Projected projected = new ProjectGeometryOp(sridSet).apply(geometry).get(0);
        return measure.applyAsDouble(projected.getProjected())
                / Math.pow(GeometryUtils.toCrsUnits(1, projected.getProjectedCrs()), power);
    }

    private static Geometry buffer(SRIDSet sridSet, Geometry geometry, double metres) {
        // The distance is converted from metres to projected units before buffering, and
        // toSourceCrs brings the buffered geometry back into the input's system.
        ProjectGeometryOp.Projected projected = new ProjectGeometryOp(sridSet).apply(geometry).get(0);
        return projected.toSourceCrs(
                projected.getProjected().buffer(GeometryUtils.toCrsUnits(metres, projected.getProjectedCrs())));
    }

    private static Geometry fromWkt(SRIDSet sridSet, CoordinateReferenceSystem crs, String wkt) {
        try {
            // Parsing with the crs's geometry factory gives the geometry that system. A
            // ParseException is wrapped in an unchecked TelberoException, so bad text fails when
            // the function is evaluated, not when it is realized.
            return new WKTReader(sridSet.getGeometryFactory(crs)).read(wkt);
        } catch (ParseException e) {
            throw new TelberoException(Problems.caught(e));
        }
    }
}
