/*
 * Checks how each type's coerce turns an incoming value into its own representation: text into
 * numbers, booleans, dates and geometries, numbers between numeric kinds, lists element by element
 * and structs by key. Values that cannot be represented throw CoercionException naming the target
 * type. Null passes only through Nullable.
 */
package nz.org.telbero.engine.types;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.locationtech.jts.geom.Point;

import nz.org.telbero.engine.Tuple;

public class CoercionTest {

    @Test
    public void textIsCoercedToNumbersBooleansAndDates() {
        // Surrounding spaces are trimmed, and integers come back as Long.
        assertThat(Types.INTEGER.coerce(" 12 "), equalTo(12L));
        assertThat(Types.FLOATING.coerce("1.5"), equalTo(1.5D));
        assertThat(Types.DECIMAL.coerce("0.10"), equalTo(new BigDecimal("0.10")));
        assertThat(Types.BOOLEAN.coerce("TRUE"), equalTo(true));
        // A bare date is read as midnight UTC, one day after the epoch: 24 × 3600 × 1000 =
        // 86,400,000 ms.
        assertThat(((java.util.Date) Types.DATE.coerce("1970-01-02")).getTime(), equalTo(86_400_000L));
        // 01:00 at offset +01:00 is the epoch itself, so the offset is applied.
        assertThat(((java.util.Date) Types.DATE.coerce("1970-01-01T01:00:00+01:00")).getTime(), equalTo(0L));
        assertThat(Types.TEXT.coerce(12L), equalTo("12"));
    }

    @Test
    public void numbersConvertBetweenTypesWhenNoValueIsLost() {
        assertThat(Types.INTEGER.coerce(7), equalTo(7L));
        // 3.0 has no fraction, so it converts; 3.5 below is refused.
        assertThat(Types.INTEGER.coerce(3.0D), equalTo(3L));
        assertThat(Types.FLOATING.coerce(2L), equalTo(2.0D));
        // the decimal of a double is the one it prints as
        assertThat(Types.DECIMAL.coerce(0.1D), equalTo(new BigDecimal("0.1")));
        assertThat(Types.DECIMAL.coerce(5L), equalTo(new BigDecimal(5)));
    }

    @Test
    public void valuesThatDoNotFitAreRefused() {
        // Each row pairs a type with a value it must refuse: 99999999999999999999 exceeds the
        // range of a long, a polygon is not a point, and POINT (1 is unfinished WKT.
        for (Object[] refused : new Object[][] {{Types.INTEGER, 3.5D}, {Types.INTEGER, "abc"}, {Types.INTEGER, true},
                {Types.INTEGER, "99999999999999999999"}, {Types.FLOATING, "x"}, {Types.BOOLEAN, "yes"},
                {Types.DATE, "yesterday"}, {Types.POINT, "POLYGON ((0 0, 1 0, 1 1, 0 0))"}, {Types.GEOMETRY, "POINT (1"}}) {
            CoercionException e = assertThrows(CoercionException.class, () -> ((Type) refused[0]).coerce(refused[1]));
            // The exception names the type that refused the value.
            assertThat(e.getType(), equalTo(refused[0]));
        }
    }

    @Test
    public void nullIsAValueOfNullableTypesOnly() {
        // Each kind of type here, including struct, list and Enumeration, rejects null until
        // wrapped in Nullable.
        for (Type type : List.of(Types.TEXT, Types.INTEGER, Types.ANYTHING, Types.GEOMETRY, Struct.of("a", Types.TEXT),
                RSList.create(Types.TEXT), new Enumeration("a"))) {
            assertThrows(CoercionException.class, () -> type.coerce(null));
            assertThat(Nullable.of(type).coerce(null), nullValue());
        }
        assertThat(Nullable.of(Types.INTEGER).coerce("5"), equalTo(5L));
        // A range over a nullable type lets null through without checking the bounds.
        assertThat(new WithinRange(Nullable.of(Types.INTEGER), 0, 9).coerce(null), nullValue());
    }

    @Test
    public void listsAreCoercedElementByElement() {
        assertThat(RSList.create(Types.INTEGER).coerce(Arrays.asList("1", 2)), equalTo(List.of(1L, 2L)));
        // An Object array is accepted as a list too, and the nullable element type keeps null.
        assertThat(RSList.create(Nullable.of(Types.TEXT)).coerce(new Object[] {1L, null}),
                equalTo(Arrays.asList("1", null)));
        assertThrows(CoercionException.class, () -> RSList.create(Types.INTEGER).coerce("1"));
        // One bad element fails the whole list.
        assertThrows(CoercionException.class, () -> RSList.create(Types.INTEGER).coerce(List.of("x")));
    }

    @Test
    public void structsAreCoercedFromMapsAndTuplesByKey() {
        Struct inner = Struct.of("x", Types.FLOATING);
        Struct struct = Struct.of("a", Types.INTEGER, "b", Nullable.of(Types.TEXT), "c", inner);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("c", Map.of("x", "1.5"));
        map.put("a", "3");

        // The map lists c before a, out of member order; the missing nullable b becomes null, and
        // the nested map becomes an inner tuple.
        Tuple tuple = (Tuple) struct.coerce(map);
        assertThat(tuple, equalTo(Tuple.ofValues(struct, 3L, null, Tuple.ofValues(inner, 1.5D))));
        assertThat(struct.coerce(tuple), equalTo(tuple));

        Struct other = Struct.of("c", inner, "b", Nullable.of(Types.TEXT), "a", Types.TEXT);
        // Members are matched by key rather than position, and a becomes the text "3".
        assertThat(other.coerce(tuple), equalTo(Tuple.ofValues(other, Tuple.ofValues(inner, 1.5D), null, "3")));
        // a missing member that is not nullable, and a key that is not a member
        assertThrows(CoercionException.class, () -> struct.coerce(Map.of("c", Map.of("x", 1))));
        assertThrows(CoercionException.class, () -> inner.coerce(Map.of("x", 1, "y", 2)));
    }

    @Test
    public void geometryIsCoercedFromWkt() {
        assertThat(Types.POINT.coerce("POINT (1 2)"), instanceOf(Point.class));
        assertThat(Types.GEOMETRY.coerce("POINT (1 2)"), instanceOf(Point.class));
        // Coercing a point to text gives its WKT back.
        assertThat(Types.TEXT.coerce(Types.POINT.coerce("POINT (1 2)")), equalTo("POINT (1 2)"));
        assertThat(Referenced.of(Types.POINT, null).coerce("POINT (1 2)"), instanceOf(Point.class));
    }

    @Test
    public void constrainedTypesCheckTheCoercedValue() {
        WithinRange range = new WithinRange(Types.INTEGER, 0, 255);
        // The bounds are inclusive: 255 passes and 256 fails.
        assertThat(range.coerce("255"), equalTo(255L));
        assertThrows(CoercionException.class, () -> range.coerce(256));
        // A null lower bound leaves the range unbounded below.
        assertThat(new WithinRange(Types.FLOATING, null, 1).coerce(-1e9), equalTo(-1e9));

        WithinSet set = new WithinSet(Types.TEXT, new Object[] {"wood", "brick"});
        assertThat(set.coerce("wood"), equalTo("wood"));
        assertThrows(CoercionException.class, () -> set.coerce("straw"));
        assertThrows(CoercionException.class, () -> new Enumeration("low", "high").coerce("mid"));
    }
}
