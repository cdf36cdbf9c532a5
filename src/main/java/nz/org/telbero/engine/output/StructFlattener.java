package nz.org.telbero.engine.output;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Struct.StructMember;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.rl.ast.PropertyAccess;
import nz.org.telbero.rl.TokenTypes;

import org.locationtech.jts.geom.Geometry;

/**
 * Flattens a struct into its leaf members, in order, for outputs that are tables of columns: a member of a nested
 * struct is keyed by the path to it, such as {@code a.b}.
 */
public class StructFlattener {

    /**
     * A leaf member of a struct: its column's key and type, and the path to it.
     */
    public static class StructMapping {
        @Getter private final String key;
        @Getter private final Type type;
        @Getter private final PropertyAccess accessExpression;
        private final List<StructMember> path;

        StructMapping(List<StructMember> path, PropertyAccess accessExpression) {
            this.path = path;
            this.accessExpression = accessExpression;
            this.key = path.stream().map(StructMember::getKey).collect(Collectors.joining("."));
            this.type = path.get(path.size() - 1).getType();
        }

        /**
         * The member's value in the tuple, null where it or a struct on the path to it is.
         */
        public Object getValue(Tuple tuple) {
            Object value = tuple;
            for (StructMember member : path) {
                if (value == null) {
                    return null;
                }
                value = ((Tuple) value).fetch(member);
            }
            return value;
        }
    }

    private StructFlattener() {
    }

    public static List<StructMapping> flatten(Struct struct) {
        List<StructMapping> mappings = new ArrayList<>();
        flatten(struct, new ArrayList<>(), null, mappings);
        return mappings;
    }

    /**
     * The first mapping whose member holds geometries, or null.
     */
    public static StructMapping firstGeometry(List<StructMapping> mappings) {
        return mappings.stream().filter(m -> Geometry.class.isAssignableFrom(m.getType().internalType())).findFirst()
                .orElse(null);
    }

    private static void flatten(Struct struct, List<StructMember> parents, PropertyAccess parent,
            List<StructMapping> mappings) {
        for (StructMember member : struct.getMembers()) {
            List<StructMember> path = new ArrayList<>(parents);
            path.add(member);
            PropertyAccess access = parent == null
                    ? new PropertyAccess(Optional.empty(), List.of(TokenTypes.identToken(member.getKey())))
                    : parent.and(member.getKey());
            Optional<Struct> nested = member.getType().findAllowNull(Struct.class);
            if (nested.isPresent()) {
                flatten(nested.get(), path, access, mappings);
            } else {
                mappings.add(new StructMapping(path, access));
            }
        }
    }
}
