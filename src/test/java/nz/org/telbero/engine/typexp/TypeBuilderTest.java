/*
 * Checks that TypeBuilder turns text type expressions into engine types, and that each type's
 * toString is an expression the builder reads back to an equal type. Each test instance gets one
 * builder, backed by a fresh TypeRegistry with its defaults and by the typeSet field. Because the
 * builder shares that TypeSet, a type a test adds to it can then be found by name in expressions.
 * Bad input is checked for its exception class and for the position the message reports.
 */
package nz.org.telbero.engine.typexp;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.assertThrows;

import org.apache.sis.referencing.CommonCRS;
import org.junit.Test;

import nz.org.telbero.engine.types.CoverageType;
import nz.org.telbero.engine.types.Enumeration;
import nz.org.telbero.engine.types.LambdaType;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.Referenced;
import nz.org.telbero.engine.types.RelationType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeRegistry;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.types.WithinRange;
import nz.org.telbero.engine.types.WithinSet;
import nz.org.telbero.engine.typeset.MissingTypeException;
import nz.org.telbero.engine.typeset.TypeSet;

public class TypeBuilderTest {

    TypeSet typeSet = new TypeSet();
    /**
     * This must be declared after typeSet, because newBuilder reads that field and field
     * initialisers run in the order they are written; if the two were swapped, the builder would
     * get a null set.
     */
    TypeBuilder builder = newBuilder();

    private TypeBuilder newBuilder() {
        TypeRegistry registry = new TypeRegistry();
        TypeRegistry.addDefaults(registry);
        return new TypeBuilder(registry, typeSet);
    }

    @Test
    public void aStructExpressionBuildsTheStruct() throws Exception {
        assertThat(builder.build("struct(a: text, b: nullable(integer))"),
                equalTo(Struct.of("a", Types.TEXT, "b", Nullable.of(Types.INTEGER))));
        // Whitespace around a name is ignored, and a plain name gives back the shared constant
        // itself rather than an equal copy.
        assertThat(builder.build(" floating "), sameInstance(Types.FLOATING));
    }

    @Test
    public void typesWriteExpressionsThatBuildThemAgain() throws Exception {
        // The named entry lets the struct below have a member whose type comes from the type set,
        // so the round trip also covers lookup in the set.
        Type named = typeSet.add("asset:simple", Types.TEXT);
        // The cases cover a member name with a space, the empty struct, nesting, a CRS, a range
        // with an open lower bound and a set value containing a quote.
        Type[] types = {
                Struct.of("a", Types.TEXT, "b c", Nullable.of(Types.INTEGER), "d", Struct.EMPTY_STRUCT, "e", named),
                RSList.create(Nullable.of(Types.POINT)), new RelationType(Struct.of("g", Types.GEOMETRY)),
                new CoverageType(Types.FLOATING), RelationType.WILD, Referenced.of(Types.POINT, CommonCRS.WGS84.geographic()),
                new WithinRange(Types.INTEGER, 0, 255), new WithinRange(Types.FLOATING, null, -0.5),
                new WithinSet(Types.TEXT, new Object[] {"it's", "b"}), new Enumeration("low", "high"),
                new LambdaType("lhs", "rhs"), Types.DECIMAL, Types.BOOLEAN, Types.DATE, Types.ANYTHING};
        for (Type type : types) {
            // The type's text is used as the assertion reason, so a failure names the type that
            // did not survive the round trip.
            assertThat(type.toString(), builder.build(type.toString()), equalTo(type));
        }
        assertThat(Struct.of("b c", Types.TEXT).toString(), equalTo("struct('b c': text)"));
        assertThat(Referenced.of(Types.POINT, CommonCRS.WGS84.geographic()).toString(),
                equalTo("referenced(point, 'EPSG:4326')"));
    }

    @Test
    public void badExpressionsAreReportedWithWhereTheyWentWrong() {
        // Positions count characters from zero: in "struct(a text)" the 't' of text is at index 9,
        // where the colon was due.
        assertThat(assertThrows(TypeBuildingException.class, () -> builder.build("struct(a text)")).getMessage(),
                containsString("Expected ':' at 9"));
        assertThat(assertThrows(TypeBuildingException.class, () -> builder.build("list(text")).getMessage(),
                containsString("Expected ')' at the end"));
        // In "text text", the second word starts at index 5, after four letters and a space.
        assertThat(assertThrows(TypeBuildingException.class, () -> builder.build("text text")).getMessage(),
                containsString("Expected end of expression at 5"));
        assertThat(assertThrows(TypeBuildingException.class, () -> builder.build("list(#)")).getMessage(),
                containsString("Unexpected character at 5"));
        assertThat(assertThrows(TypeBuildingException.class, () -> builder.build("tuple(text)")).getMessage(),
                containsString("No type 'tuple(..)'"));
        assertThat(assertThrows(TypeBuildingException.class, () -> builder.build("struct(a: text, a: text)"))
                .getMessage(), containsString("a"));
        // Range bounds must be numbers, so a quoted bound is rejected.
        assertThrows(TypeBuildingException.class, () -> builder.build("range(integer, 'x', 1)"));
        assertThrows(TypeBuildingException.class, () -> builder.build("referenced(point, 'NOPE:1')"));
        // An unknown bare name is reported as MissingTypeException carrying the id, not as
        // TypeBuildingException.
        assertThat(assertThrows(MissingTypeException.class, () -> builder.build("struct(a: hazard)"))
                .getMissingTypeId(), equalTo("hazard"));
    }
}
