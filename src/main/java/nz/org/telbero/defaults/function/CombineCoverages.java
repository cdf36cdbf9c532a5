/*
 * Realizes combine_coverages. build checks that the argument is a non-empty struct whose members
 * are all coverages. It returns a function that wraps the given coverages, in member order, in a
 * Combined coverage. Each value of Combined is a struct with one nullable member per input
 * coverage. Combined evaluates every coverage at a point, or splits a geometry coverage by
 * coverage, and gives null where every member is null. It uses the first coverage's reference
 * system, and the project's SRIDSet reprojects the envelopes into it.
 */
package nz.org.telbero.defaults.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.geo.GeometryUtils;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.CoverageType;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.util.Pair;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * {@code combine_coverages({flood: ..., wind: ...})}: the coverages that are the struct's members as one coverage,
 * in the reference system of the first, whose values are structs of their values, each null where its coverage has
 * none.  Where none of them has a value, the combined coverage has none.
 */
public class CombineCoverages extends BaseRealizableFunction {

    public CombineCoverages() {
        // The declared argument type is only an empty struct, so realize and build do the real
        // type checks.
        super(ArgumentList.fromArray(new FunctionArgument("coverages", Struct.EMPTY_STRUCT)),
                new CoverageType(Types.ANYTHING));
    }

    /**
     * Takes a struct of any coverages, which the declared argument type can not say.
     */
    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        // A wrong count fails before build looks at any type.
        if (givenTypes.size() != 1) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(1, givenTypes.size()));
        }
        return ProblemException.catching(() -> build(context, functionCall, givenTypes));
    }

    @Override
    protected TelberoFunction build(RealizationContext context, FunctionCall functionCall, List<Type> givenTypes)
            throws ProblemException {
        // An empty struct is rejected, so coverages[0] always exists in Combined.
        Struct given = givenTypes.get(0).find(Struct.class).filter(struct -> struct.size() > 0)
                .orElseThrow(() -> new ProblemException(ArgsProblems.mismatch(arguments.get(0), givenTypes.get(0))));
        Struct.StructBuilder builder = Struct.builder();
        for (Struct.StructMember member : given.getMembers()) {
            CoverageType coverage = member.getType().find(CoverageType.class)
                    .orElseThrow(() -> new ProblemException(ArgsProblems.mismatch(arguments.get(0), given)));
            // Each member is nullable because a coverage may have no value at a given place.
            builder.add(member.getKey(), Nullable.of(coverage.getMemberType()));
        }
        Struct type = builder.buildOr().get();
        // The SRIDSet is taken once at realization and shared by every Combined this function
        // creates.
        SRIDSet sridSet = context.getProject().getSridSet();
        return TelberoFunction.create(this, List.of(given), new CoverageType(type), args -> {
            List<Object> coverages = ((Tuple) args.get(0)).getValues();
            // The tuple's values follow the struct's member order, so coverages[i] lines up with
            // member i of type.
            return new Combined(type, coverages.toArray(new TypedCoverage[0]), sridSet);
        });
    }

    private static final class Combined implements TypedCoverage {

        private final Struct type;
        private final TypedCoverage[] coverages;
        private final SRIDSet sridSet;

        Combined(Struct type, TypedCoverage[] coverages, SRIDSet sridSet) {
            this.type = type;
            this.coverages = coverages;
            this.sridSet = sridSet;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public CoordinateReferenceSystem getCoordinateReferenceSystem() {
            return coverages[0].getCoordinateReferenceSystem();
        }

        /**
         * The envelope of the coverages' envelopes, in the system of the first.
         */
        @Override
        public ReferencedEnvelope getEnvelope() {
            // All envelopes are reprojected into the SRID of the first coverage's system.
            int srid = sridSet.get(getCoordinateReferenceSystem());
            Envelope all = new Envelope();
            for (TypedCoverage coverage : coverages) {
                ReferencedEnvelope envelope = coverage.getEnvelope();
                // A coverage without an envelope adds nothing to the union.
                if (envelope != null) {
                    // Each envelope becomes a geometry in its own system, is reprojected to srid,
                    // and its bounding envelope is added.
                    all.expandToInclude(sridSet.reproject(sridSet.getGeometryFactory(envelope.getCoordinateReferenceSystem())
                            .toGeometry(envelope), srid).getEnvelopeInternal());
                }
            }
            return new ReferencedEnvelope(all.getMinX(), all.getMaxX(), all.getMinY(), all.getMaxY(),
                    getCoordinateReferenceSystem());
        }

        private Tuple tuple(Object[] values) {
            // When every value is null the result is null, meaning the combined coverage has no
            // value there.
            return Arrays.stream(values).allMatch(Objects::isNull) ? null : Tuple.ofValues(type, values);
        }

        @Override
        public Object evaluate(Point point) {
            Object[] values = new Object[coverages.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = coverages[i].evaluate(point);
            }
            return tuple(values);
        }

        /**
         * The geometry cut by the parts each coverage gives in turn, with their values; the rest of a part that a
         * coverage gives no value keeps the values it had.
         */
        @Override
        public List<Pair<Geometry, Object>> evaluateIntersection(Geometry geometry) {
            // Starts with the whole geometry and no values; pass i splits every part by coverage
            // i.
            List<Pair<Geometry, Object[]>> parts = List.of(Pair.of(geometry, new Object[coverages.length]));
            for (int i = 0; i < coverages.length; i++) {
                List<Pair<Geometry, Object[]>> cut = new ArrayList<>();
                for (Pair<Geometry, Object[]> part : parts) {
                    Geometry rest = part.getLeft();
                    for (Pair<Geometry, Object> found : coverages[i].evaluateIntersection(part.getLeft())) {
                        // Each piece gets its own copy of its part's values, so sibling pieces do
                        // not share an array when slot i is set.
                        Object[] values = part.getRight().clone();
                        values[i] = found.getRight();
                        cut.add(Pair.of(found.getLeft(), values));
                        // Takes the found piece out of what is left of the part. ofDimension keeps
                        // only pieces of the part's own dimension, so a polygon does not keep
                        // stray lines or points.
                        rest = GeometryUtils.ofDimension(rest.difference(found.getLeft()), part.getLeft().getDimension());
                    }
                    if (!rest.isEmpty()) {
                        // The uncovered rest keeps its earlier values, with slot i still null.
                        cut.add(Pair.of(rest, part.getRight()));
                    }
                }
                parts = cut;
            }
            List<Pair<Geometry, Object>> found = new ArrayList<>();
            for (Pair<Geometry, Object[]> part : parts) {
                // Parts where every coverage gave null are dropped. For example, with two
                // coverages and a polygon that only the first covers in part, the part the first
                // does not cover holds two nulls and is left out.
                Tuple tuple = tuple(part.getRight());
                if (tuple != null) {
                    found.add(Pair.of(part.getLeft(), tuple));
                }
            }
            return found;
        }
    }
}
