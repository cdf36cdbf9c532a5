/*
 * Turns one value into a relation: a grid coverage becomes one tuple per cell that holds a value,
 * and a list becomes one tuple per element. realize looks at the type of the single argument, with
 * nullability stripped, and picks a branch that fixes the tuple type before any value is seen. The
 * built function then calls cellRelation or listRelation on the value at each evaluation.
 * cellRelation gathers its cells into a list of tuples and hands it to listRelation, which wraps
 * any list in a Relation.
 */
package nz.org.telbero.engine.function.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;

import nz.org.telbero.engine.ArgsProblems;
import nz.org.telbero.engine.SRIDSet;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.data.coverage.Dataset2D;
import nz.org.telbero.engine.data.coverage.DatasetCoverage;
import nz.org.telbero.engine.function.ArgumentList;
import nz.org.telbero.engine.function.BaseRealizableFunction;
import nz.org.telbero.engine.function.FunctionArgument;
import nz.org.telbero.engine.function.TelberoFunction;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.rl.RealizationContext;
import nz.org.telbero.engine.types.CoverageType;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.RelationType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.FunctionCall;

/**
 * {@code to_relation(list)}: the elements of a list as the tuples of a relation, such as the input of a pipeline,
 * e.g. {@code input(relation: to_relation([{id: 1}, {id: 2}]))}; elements that are not structs are the member
 * {@code value} of theirs.  {@code to_relation(coverage)}: the cells of a grid coverage that hold a value, as
 * {@code {geometry, value}}, the geometry the cell's polygon.
 */
public class ToRelation extends BaseRealizableFunction {

    public ToRelation() {
        // The argument is declared as anything and the result as any relation; realize narrows
        // both from the type actually given.
        super(ArgumentList.fromArray(new FunctionArgument("value", Types.ANYTHING)), RelationType.WILD);
    }

    @Override
    public ResultOrProblems<TelberoFunction> realize(RealizationContext context, FunctionCall functionCall,
            List<Type> givenTypes) {
        // Exactly one argument is accepted; to_relation() and to_relation(a, b) both fail and
        // report the count given.
        if (givenTypes.size() != 1) {
            return ResultOrProblems.failed(ArgsProblems.get().wrongNumber(1, givenTypes.size()));
        }
        // Stripping nullability lets a nullable coverage or list take the same branch as its plain
        // type.
        Type given = Nullable.strip(givenTypes.get(0));
        Optional<CoverageType> coverage = given.find(CoverageType.class);
        // Coverages are tried first, and a list is looked for only when no coverage type is found.
        if (coverage.isPresent()) {
            Struct type = Struct.of("geometry", Types.GEOMETRY, "value", Nullable.of(coverage.get().getMemberType()));
            // The SRID set is read once here, so that each evaluation can get a geometry factory
            // for the grid's own reference system.
            SRIDSet sridSet = context.getProject().getSridSet();
            return ResultOrProblems.of(TelberoFunction.create(this, List.of(given), new RelationType(type),
                    args -> cellRelation(type, sridSet, args.get(0))));
        }
        return given.find(RSList.class).map(list -> {
            // structs records whether the elements are already structs, so listRelation can use
            // them as tuples instead of wrapping each one with the element as its value.
            Struct type = list.getMemberType().asStruct();
            boolean structs = list.getMemberType().find(Struct.class).isPresent();
            return ResultOrProblems.of(TelberoFunction.create(this, List.of(list), new RelationType(type),
                    args -> listRelation(type, structs, (List<?>) args.get(0))));
        }).orElseGet(() -> ResultOrProblems.failed(ArgsProblems.mismatch(arguments.get(0), givenTypes.get(0))));
    }

    /**
     * The cells of a grid coverage that hold a value, as polygons, row by row from the north-west.
     */
    private Relation cellRelation(Struct type, SRIDSet sridSet, Object value) {
        // The type only promises a coverage, and only a grid has cells, so any other coverage
        // fails at evaluation with a type problem.
        if (!(value instanceof DatasetCoverage)) {
            throw new TelberoException(TypeProblems.get().mismatch("The coverage", "a grid's", value));
        }
        DatasetCoverage grid = (DatasetCoverage) value;
        Dataset2D dataset = grid.getDataset();
        Envelope envelope = grid.getEnvelope();
        GeometryFactory factory = sridSet.getGeometryFactory(grid.getCoordinateReferenceSystem());
        // The envelope is split evenly over the dataset: an envelope 100 wide over 4 columns gives
        // cells 25 wide, so column 2 spans minX + 50 to minX + 75.
        double cellWidth = envelope.getWidth() / dataset.getWidth();
        double cellHeight = envelope.getHeight() / dataset.getHeight();
        List<Tuple> cells = new ArrayList<>();
        for (int row = 0; row < dataset.getHeight(); row++) {
            for (int column = 0; column < dataset.getWidth(); column++) {
                double west = envelope.getMinX() + column * cellWidth;
                // Rows count down from the north edge, so row 0 spans maxY - cellHeight to maxY.
                double north = envelope.getMaxY() - row * cellHeight;
                Object cell = dataset.getValue(column, row);
                // Cells without a value give no tuple, so the relation can hold fewer than width
                // times height tuples.
                if (cell != null) {
                    cells.add(Tuple.ofValues(type, factory.toGeometry(new Envelope(west, west + cellWidth, north - cellHeight,
                            north)), cell));
                }
            }
        }
        // The cells are already tuples of type, so they are passed as structs and not wrapped a
        // second time.
        return listRelation(type, true, cells);
    }

    private Relation listRelation(Struct type, boolean structs, List<?> elements) {
        return new Relation() {
            @Override
            public Struct getType() {
                return type;
            }

            @Override
            public TupleIterator iterator() {
                // Each call makes a new iterator over the same list, so the relation can be read
                // more than once.
                return TupleIterator.wrappedAndMapped(elements.iterator(),
                        element -> structs ? (Tuple) element : Tuple.ofValues(type, element));
            }

            @Override
            public String getSourceInformation() {
                return "to_relation";
            }
        };
    }
}
