/*
 * Realizing types the lambda body once, with the coverage's member type as the type of its value
 * parameter. It builds a function that wraps each coverage it gets in Mapped. Mapped computes
 * nothing up front: it hands the envelope, reference system and grid to the source coverage, and
 * runs the shared realized body on each value only as it is read.
 */
package nz.org.telbero.defaults.function;

import java.util.ArrayList;
import java.util.List;

import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.data.coverage.DatasetCoverage;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.function.geometry.SampleCoverage;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.rl.ScopedLambdaExpression;
import nz.org.telbero.engine.types.CoverageType;
import nz.org.telbero.engine.types.LambdaType;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.rl.ast.FunctionCall;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * {@code map_coverage(coverage, value -> ...)}: a coverage whose values are the lambda's of the coverage's values,
 * e.g. {@code map_coverage(depths, d -> d * 100)}.  Where the coverage has no value, or the lambda gives null, the
 * new one has none.
 */
public class MapCoverage extends BaseRealizableFunction {

    public MapCoverage() {
        super(ArgumentList.fromArray(new FunctionArgument("coverage", new CoverageType(Nullable.ANYTHING)),
                new FunctionArgument("function", new LambdaType("value"))), new CoverageType(Types.ANYTHING));
    }

    @Override
    protected TelberoFunction build(RealizationContext context, FunctionCall functionCall, List<Type> givenTypes)
            throws ProblemException {
        // The type of the lambda's value comes from SampleCoverage.memberType of the coverage
        // type. getOrThrow throws a problem when the function argument is absent, which build
        // declares.
        RealizedExpression body = ScopedLambdaExpression.realizeBody(context, "function",
                arguments.getRequiredArgument(functionCall, "function").getOrThrow().getExpression(), givenTypes.get(1),
                SampleCoverage.memberType(givenTypes.get(0)));
        // The first argument's type is the declared coverage of any nullable value, not the given
        // one. The result's member type is the body's result type.
        return TelberoFunction.create(this, List.of(getArgumentTypes().get(0), givenTypes.get(1)),
                new CoverageType(body.getResultType()),
                args -> new Mapped((TypedCoverage) args.get(0), (ScopedLambdaExpression) args.get(1), body));
    }

    /**
     * Holds the source coverage, the runtime lambda and the realized body, and stores no values of
     * its own.
     */
    private static final class Mapped implements TypedCoverage {

        private final TypedCoverage coverage;
        private final ScopedLambdaExpression lambda;
        private final RealizedExpression body;

        Mapped(TypedCoverage coverage, ScopedLambdaExpression lambda, RealizedExpression body) {
            this.coverage = coverage;
            this.lambda = lambda;
            this.body = body;
        }

        /**
         * Matches the CoverageType that build declares as the result.
         */
        @Override
        public Type getType() {
            return body.getResultType();
        }

        @Override
        public CoordinateReferenceSystem getCoordinateReferenceSystem() {
            return coverage.getCoordinateReferenceSystem();
        }

        @Override
        public ReferencedEnvelope getEnvelope() {
            return coverage.getEnvelope();
        }

        /**
         * The grid is the source's, so cells line up with it even though the values differ.
         */
        @Override
        public DatasetCoverage getGrid() {
            return coverage.getGrid();
        }

        /**
         * A null value skips the lambda, so the lambda never sees null.
         */
        private Object map(Object value) {
            return value == null ? null : lambda.call(body, value);
        }

        @Override
        public Object evaluate(Point point) {
            return map(coverage.evaluate(point));
        }

        /**
         * Parts whose mapped value is null are dropped, so there can be fewer parts than the
         * source gives. Their geometries are passed on as they are.
         */
        @Override
        public List<Pair<Geometry, Object>> evaluateIntersection(Geometry geometry) {
            List<Pair<Geometry, Object>> mapped = new ArrayList<>();
            for (Pair<Geometry, Object> part : coverage.evaluateIntersection(geometry)) {
                Object value = map(part.getRight());
                if (value != null) {
                    mapped.add(Pair.of(part.getLeft(), value));
                }
            }
            return mapped;
        }
    }
}
