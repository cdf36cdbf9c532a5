/*
 * Realizes an enlarge step. realize checks that the distance expression is numeric, turns the type
 * of every geometry member of the input struct into the general geometry type while keeping its
 * reference system, and fails when no member is a geometry. apply evaluates the distance once per
 * tuple and puts the buffer of each recorded geometry in place of that geometry among the tuple's
 * values. The projected type and the geometry members are fixed at realization and used by every
 * call to apply.
 */
package nz.org.telbero.engine.projection;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.rl.ExpressionRealizer;
import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.GeomType;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Referenced;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Struct.StructMember;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeProblems;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;
import nz.org.telbero.rl.ast.Expression;

import org.locationtech.jts.geom.Geometry;

/**
 * Enlarges the geometries of each tuple by a distance, in the units of their reference system: every geometry
 * attribute becomes its buffer, the area within the distance of it.  A null geometry or distance gives null.
 */
public class EnlargeProjector implements Projector {

    @Getter private final Struct sourceType;
    @Getter private final Struct projectedType;
    private final RealizedExpression distance;
    /**
     * Source members holding geometries; their indexes fit the projected values too, because the
     * projected struct keeps the same members in the same order.
     */
    private final List<StructMember> geometries;

    private EnlargeProjector(Struct sourceType, Struct projectedType, RealizedExpression distance,
            List<StructMember> geometries) {
        this.sourceType = sourceType;
        this.projectedType = projectedType;
        this.distance = distance;
        this.geometries = geometries;
    }

    /**
     * A projector of tuples of the given type, which must have a geometry, or the problems with the distance, which
     * must be a number.
     */
    public static ResultOrProblems<EnlargeProjector> realize(Struct sourceType, Expression distance,
            ExpressionRealizer realizer) {
        return realizer.realize(sourceType, distance).flatMap(realized -> {
            if (!realized.getResultType().isNumeric()) {
                return ResultOrProblems.failed(
                        TypeProblems.get().mismatch(distance.toSource(), Types.FLOATING, realized.getResultType()));
            }
            Struct.StructBuilder builder = Struct.builder();
            List<StructMember> geometries = new ArrayList<>();
            for (StructMember member : sourceType.getMembers()) {
                Type type = member.getType();
                // findAllowNull also matches a nullable geometry, so optional geometry members are
                // enlarged as well.
                if (type.findAllowNull(GeomType.class).isPresent()) {
                    geometries.add(member);
                    // A specific geometry type becomes the general one, since a buffer of a point
                    // is a polygon; a referenced point stays referenced with the same crs.
                    type = type.findAllowNull(Referenced.class).<Type>map(r -> Referenced.of(Types.GEOMETRY, r.getCrs()))
                            .orElse(Types.GEOMETRY);
                    // Either a nullable geometry or a nullable distance can give null, so either
                    // makes the new type nullable.
                    type = member.getType().isNullable() || realized.getResultType().isNullable() ? Nullable.of(type) : type;
                }
                builder.add(member.getKey(), type);
            }
            if (geometries.isEmpty()) {
                return ResultOrProblems.failed(TypeProblems.get().mismatch("input", Types.GEOMETRY, sourceType));
            }
            // Building the struct can report its own problems, which are returned in place of a
            // projector.
            return builder.buildOr().map(projected -> new EnlargeProjector(sourceType, projected, realized, geometries));
        });
    }

    @Override
    public Tuple apply(Tuple tuple) {
        // Evaluated once per tuple, so the distance may vary between tuples but is the same for
        // all geometries of one tuple.
        Number by = (Number) distance.evaluate(tuple);
        Object[] values = tuple.toArray();
        for (StructMember member : geometries) {
            Geometry geometry = (Geometry) values[member.getIndex()];
            if (geometry == null || by == null) {
                values[member.getIndex()] = null;
            } else {
                // The buffer is in the geometry's coordinate units, e.g. 10 around a point in
                // metres gives a round polygon of radius 10; a negative distance shrinks areas.
                Geometry enlarged = geometry.buffer(by.doubleValue());
                // Set explicitly so that the result keeps the input's SRID.
                enlarged.setSRID(geometry.getSRID());
                values[member.getIndex()] = enlarged;
            }
        }
        return Tuple.ofValues(projectedType, values);
    }
}
