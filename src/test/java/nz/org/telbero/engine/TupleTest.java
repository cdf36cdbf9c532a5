/*
 * Checks how a tuple stores one value per member of its struct: setting and fetching by member,
 * copying, equality, bulk setting, and coercing a map of loose values into the struct's types
 * under the options that allow surplus or missing keys.
 */
package nz.org.telbero.engine;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThrows;

import java.util.EnumSet;
import java.util.Map;

import org.junit.Test;

import nz.org.telbero.engine.Tuple.CoerceOptions;
import nz.org.telbero.engine.types.CoercionException;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Struct.StructMember;
import nz.org.telbero.engine.types.Types;

public class TupleTest {

    Struct struct = Struct.of("a", Types.INTEGER, "b", Types.TEXT);

    @Test
    public void valuesAreSetAndFetchedByMember() {
        StructMember b = struct.getMember("b").get();
        // Only b is given, so a is left null and getValues lists both in member order.
        Tuple tuple = Tuple.of(struct, "b", "x");
        assertThat(tuple.fetch(b), equalTo("x"));
        assertThat(tuple.getValues(), contains(null, "x"));

        // The clone must stay unaffected by the later set and by the write through the array that
        // unsafeValues returns, while the original sees both changes.
        Tuple copy = tuple.clone();
        tuple.set(b, "y");
        tuple.unsafeValues()[0] = 1L;
        assertThat(tuple, equalTo(Tuple.ofValues(struct, 1L, "y")));
        assertThat(copy, equalTo(Tuple.ofValues(struct, null, "x")));
        assertThat(copy.hashCode(), equalTo(Tuple.ofValues(struct, null, "x").hashCode()));
        // Equality also compares the struct: the same values under members named a and c do not
        // equal the copy.
        assertThat(copy, not(equalTo(Tuple.ofValues(Struct.of("a", Types.INTEGER, "c", Types.TEXT), null, "x"))));

        copy.setAll(java.util.List.of(2L, "z"));
        assertThat(copy.toArray(), equalTo(new Object[] {2L, "z"}));
        // Two members need two values, so a single value is rejected.
        assertThrows(IllegalArgumentException.class, () -> Tuple.ofValues(struct, 1L));
    }

    @Test
    public void coercingFromAMapCanIgnoreSurplusAndMissingKeys() {
        // Coercion converts each value to its member's type: the text 7 to the integer 7, and the
        // number 8 to the text 8.
        Tuple tuple = Tuple.coerce(struct, Map.of("a", "7", "b", 8), EnumSet.noneOf(CoerceOptions.class));
        assertThat(tuple, equalTo(Tuple.ofValues(struct, 7L, "8")));

        Map<String, Object> partial = Map.of("a", "7", "extra", true);
        // The partial map both lacks b and has the extra key, so either option alone still fails;
        // only both together succeed, leaving b null.
        assertThrows(CoercionException.class, () -> Tuple.coerce(struct, partial, EnumSet.of(CoerceOptions.MISSING_IGNORED)));
        assertThrows(CoercionException.class, () -> Tuple.coerce(struct, partial, EnumSet.of(CoerceOptions.SURPLUS_IGNORED)));
        tuple = Tuple.coerce(struct, partial, EnumSet.allOf(CoerceOptions.class));
        assertThat(tuple.fetch(struct.getMember("b").get()), nullValue());
        // Ignoring keys does not excuse a value that can not be converted, such as x for the
        // integer member a.
        assertThrows(CoercionException.class,
                () -> Tuple.coerce(struct, Map.of("a", "x"), EnumSet.allOf(CoerceOptions.class)));
    }
}
