/*
 * Checks the type set's rules for assigning one type to another without conversion, the coercers
 * it offers between equivalent numeric types, lazy resolution of linked types, and the standard
 * types the registry holds by name. Each test works on its own TypeSet field, as JUnit builds a
 * new test instance per method.
 */
package nz.org.telbero.engine.typeset;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;
import org.locationtech.jts.geom.MultiPolygon;

import nz.org.telbero.engine.types.MultiGeom;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeRegistry;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.types.WithinRange;

public class TypeSetTest {

    TypeSet typeSet = new TypeSet();

    @Test
    public void assignableTypesNeedNoConversion() {
        Type named = typeSet.add("named", Types.INTEGER);
        // Non-null into nullable is allowed; the reverse is not.
        assertTrue(typeSet.isAssignable(Types.INTEGER, Nullable.of(Types.INTEGER)));
        assertTrue(typeSet.isAssignable(Nullable.of(Types.INTEGER), Nullable.of(Types.INTEGER)));
        assertFalse(typeSet.isAssignable(Nullable.of(Types.INTEGER), Types.INTEGER));
        assertTrue(typeSet.isAssignable(Struct.of("a", Types.TEXT), Types.ANYTHING));
        // ANYTHING accepts a struct but not a nullable type.
        assertFalse(typeSet.isAssignable(Nullable.of(Types.TEXT), Types.ANYTHING));
        // A named type and its underlying type assign both ways.
        assertTrue(typeSet.isAssignable(named, Types.INTEGER));
        assertTrue(typeSet.isAssignable(Types.INTEGER, named));
        // A range fits its base type, but the base may hold values outside the range.
        assertTrue(typeSet.isAssignable(new WithinRange(Types.INTEGER, 0, 1), Types.INTEGER));
        assertFalse(typeSet.isAssignable(Types.INTEGER, new WithinRange(Types.INTEGER, 0, 1)));
        assertTrue(typeSet.isAssignable(Types.POINT, Types.GEOMETRY));
        assertFalse(typeSet.isAssignable(Types.GEOMETRY, new MultiGeom(MultiPolygon.class)));
        // Structs assign member by member and need matching keys; list element types are checked
        // the same way.
        assertTrue(typeSet.isAssignable(Struct.of("a", Types.INTEGER), Struct.of("a", Nullable.of(Types.INTEGER))));
        assertFalse(typeSet.isAssignable(Struct.of("a", Types.INTEGER), Struct.of("b", Types.INTEGER)));
        assertTrue(typeSet.isAssignable(RSList.create(Types.POINT), RSList.create(Types.GEOMETRY)));
        // Integer to floating is not an assignment; it needs the coercer tested below.
        assertFalse(typeSet.isAssignable(Types.INTEGER, Types.FLOATING));
    }

    @Test
    public void numbersHaveEquivalenceCoercersToFloatingAndDecimal() {
        assertThat(typeSet.findEquivalenceCoercer(Types.INTEGER, Types.FLOATING).get().apply(2L), equalTo(2.0D));
        assertThat(typeSet.findEquivalenceCoercer(Types.FLOATING, Nullable.of(Types.DECIMAL)).get().apply(0.5D),
                equalTo(new BigDecimal("0.5")));
        // Between nullable numeric types, null maps to null.
        assertThat(typeSet.findEquivalenceCoercer(Nullable.of(Types.INTEGER), Nullable.of(Types.FLOATING)).get()
                .apply(null), equalTo(null));
        // No coercer is offered where values could be lost or where null could reach a non-null
        // type.
        assertTrue(typeSet.findEquivalenceCoercer(Types.FLOATING, Types.INTEGER).isEmpty());
        assertTrue(typeSet.findEquivalenceCoercer(Nullable.of(Types.INTEGER), Types.FLOATING).isEmpty());
        assertTrue(typeSet.findEquivalenceCoercer(Types.TEXT, Types.FLOATING).isEmpty());
        // The same type gets a coercer that returns its input.
        assertThat(typeSet.findEquivalenceCoercer(Types.TEXT, Types.TEXT).get().apply("x"), equalTo("x"));
    }

    @Test
    public void linkedTypesFindTheirTypeWhenUsed() {
        // The link is made before later exists and resolves on use, so coercing throws
        // MissingTypeException until later is added.
        LinkedType linked = typeSet.getLinkedType("later");
        assertThrows(MissingTypeException.class, () -> linked.coerce("1"));
        typeSet.add("later", Types.INTEGER);
        assertThat(linked.coerce("1"), equalTo(1L));
        assertThat(linked.getUnwrappedType(), sameInstance(Types.INTEGER));
    }

    @Test
    public void theRegistryHoldsTheStandardTypesByTheirNames() {
        TypeRegistry registry = new TypeRegistry();
        TypeRegistry.addDefaults(registry);
        for (Type type : new Type[] {Types.TEXT, Types.INTEGER, Types.FLOATING, Types.DECIMAL, Types.BOOLEAN,
                Types.DATE, Types.ANYTHING, Types.GEOMETRY, Types.POINT}) {
            // Each standard type is registered under its toString name and wraps that same
            // instance.
            IdentifiedType identified = registry.get(type.toString());
            assertThat(identified.getUnderlyingType(), sameInstance(type));
        }
    }
}
