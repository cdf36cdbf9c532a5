package nz.org.telbero.engine.function.geometry;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

import nz.org.telbero.engine.GeometryProblems;
import nz.org.telbero.engine.Project;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.coverage.TypedCoverage;
import nz.org.telbero.engine.data.coverage.NearestNeighbourCoverage;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.ExpensiveResource;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.geo.NearestNeighbourIndex;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.CoverageType;
import nz.org.telbero.engine.types.GeomType;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Referenced;
import nz.org.telbero.engine.types.RelationType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.rl.ast.FunctionCall;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * {@code relation_to_coverage(relation)}: the relation's tuples as a coverage, indexed by their geometry (the first
 * geometry member, which must be in a known reference system): a point's value is a tuple whose geometry meets it.
 * The index is built when the coverage is first sampled, once for each relation.
 */
public class ToTypedCoverage extends BaseRealizableFunction {

    public ToTypedCoverage() {
        super(ArgumentList.fromArray(new FunctionArgument("relation", RelationType.WILD)),
                new CoverageType(Types.ANYTHING));
    }

    @Override
    protected TelberoFunction build(RealizationContext context, FunctionCall functionCall, List<Type> givenTypes)
            throws ProblemException {
        Struct type = relationType(givenTypes.get(0));
        return TelberoFunction.create(this, getArgumentTypes(), new CoverageType(type),
                coverages(context.getProject(), type)::apply);
    }

    /**
     * The tuple type of a relation of the given type.
     */
    static Struct relationType(Type given) {
        return Nullable.strip(given).find(RelationType.class).map(RelationType::getMemberType)
                .flatMap(member -> member.find(Struct.class)).orElse(Struct.EMPTY_STRUCT);
    }

    /**
     * The first geometry member of the type.
     *
     * @throws ProblemException when it has none
     */
    static Struct.StructMember geometryMember(Struct type) throws ProblemException {
        return type.getMembers().stream().filter(m -> m.getType().findAllowNull(GeomType.class).isPresent()).findFirst()
                .orElseThrow(() -> new ProblemException(GeometryProblems.get().notReferenced(type)));
    }

    /**
     * The coverage of each relation of the type that the function is given, made once for each.
     *
     * @throws ProblemException when the type has no geometry member in a known reference system
     */
    static Function<List<Object>, TypedCoverage> coverages(Project project, Struct type) throws ProblemException {
        Struct.StructMember member = geometryMember(type);
        CoordinateReferenceSystem crs = member.getType().findAllowNull(Referenced.class).map(Referenced::getCrs)
                .orElseThrow(() -> new ProblemException(GeometryProblems.get().notReferenced(member.getType())));
        Map<Relation, TypedCoverage> made = Collections.synchronizedMap(new WeakHashMap<>());
        return args -> made.computeIfAbsent((Relation) args.get(0), relation -> {
            NearestNeighbourIndex index = new NearestNeighbourIndex(member, 0);
            return new NearestNeighbourCoverage(new ExpensiveResource<>(project.getProblemSink(),
                    "an index of " + relation.getSourceInformation(), () -> {
                        try (Stream<Tuple> tuples = relation.stream()) {
                            tuples.forEach(index::insert);
                        }
                        return index;
                    }), type, crs, project.getSridSet());
        });
    }
}
