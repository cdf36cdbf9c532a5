package nz.org.telbero.engine.types;

import java.util.List;

import nz.org.telbero.engine.IdentifiedCollection;
import nz.org.telbero.engine.typeset.IdentifiedType;
import nz.org.telbero.engine.typeset.TypeSet;

/**
 * The engine's types by id: the names that type expressions may use.
 */
public class TypeRegistry extends IdentifiedCollection.Base<IdentifiedType> {

    public TypeRegistry() {
        super(IdentifiedType.class);
    }

    /**
     * Registers the standard types of {@link Types}, each under its type expression ({@code text},
     * {@code integer}, ...).
     */
    public static void addDefaults(TypeRegistry registry) {
        TypeSet standard = new TypeSet();
        for (Type type : List.of(Types.TEXT, Types.INTEGER, Types.FLOATING, Types.DECIMAL, Types.BOOLEAN, Types.DATE,
                Types.ANYTHING, Types.GEOMETRY, Types.POINT)) {
            registry.add(standard.add(type.toString(), type));
        }
    }
}
