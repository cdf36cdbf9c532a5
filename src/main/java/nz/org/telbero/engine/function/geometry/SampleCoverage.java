package nz.org.telbero.engine.function.geometry;

import java.util.List;
import java.util.stream.Collectors;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.CoverageType;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Referenced;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.rl.ast.FunctionCall;

import org.locationtech.jts.geom.Geometry;

/**
 * {@code sample(geometry, coverage)}: every value of the coverage over the geometry, as a list of
 * {@code {geometry, sampled}}, the part of the geometry that meets each cell with a value and the cell's value (for
 * a point, the value at the point).  The geometry may be in any reference system: it is reprojected into the
 * coverage's, and the parts are in its own.
 */
public class SampleCoverage extends BaseRealizableFunction {

    public SampleCoverage() {
        this(RSList.create(Types.ANYTHING));
    }

    protected SampleCoverage(Type returnType) {
        super(ArgumentList.fromArray(new FunctionArgument("geometry", Types.GEOMETRY),
                new FunctionArgument("coverage", new CoverageType(Nullable.ANYTHING))), returnType);
    }

    @Override
    protected TelberoFunction build(RealizationContext context, FunctionCall functionCall, List<Type> givenTypes) {
        Struct sampled = Struct.of("geometry", geometryType(givenTypes.get(0)), "sampled", memberType(givenTypes.get(1)));
        return TelberoFunction.create(this, getArgumentTypes(), RSList.create(sampled), args ->
                ((TypedCoverage) args.get(1)).evaluateIntersection((Geometry) args.get(0)).stream()
                        .map(part -> Tuple.ofValues(sampled, part.getLeft(), part.getRight())).collect(Collectors.toList()));
    }

    /**
     * The type of the values of a coverage of the given type.
     */
    public static Type memberType(Type coverageType) {
        return Nullable.strip(coverageType).find(CoverageType.class).map(CoverageType::getMemberType)
                .orElse(Types.ANYTHING);
    }

    /**
     * A geometry in the reference system of the given geometry type, when it has one.
     */
    public static Type geometryType(Type given) {
        return given.findAllowNull(Referenced.class).<Type>map(r -> Referenced.of(Types.GEOMETRY, r.getCrs()))
                .orElse(Types.GEOMETRY);
    }
}
