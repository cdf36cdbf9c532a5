/*
 * Checks Struct construction, lookup and equality, how duplicate keys are reported, and how
 * Type.find and the related helpers look through wrapper types such as named, referenced, ranged
 * and nullable ones.
 */
package nz.org.telbero.engine.types;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.Test;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.typeset.TypeSet;
import nz.org.telbero.problem.ResultOrProblems;

public class StructTest {

    @Test
    public void structsAreBuiltInOrderAndLookedUpByKey() {
        Struct struct = Struct.of("a", Types.TEXT).and("b", Types.INTEGER);
        Struct longer = struct.add("c", Types.FLOATING);

        // add returned a new struct; the original still has two members.
        assertThat(struct.size(), equalTo(2));
        assertThat(longer.getMembers().stream().map(Struct.StructMember::getKey).collect(Collectors.toList()),
                contains("a", "b", "c"));
        assertThat(longer.getMember("b").get().getType(), sameInstance(Types.INTEGER));
        // Indexes count from zero in member order.
        assertThat(longer.getMember("b").get().getIndex(), equalTo(1));
        assertThat(longer.getMember("z"), equalTo(Optional.empty()));
        assertThat(struct, equalTo(Struct.of("a", Types.TEXT, "b", Types.INTEGER)));
        // Equality depends on member order as well as on keys and types.
        assertThat(struct, not(equalTo(Struct.of("b", Types.INTEGER, "a", Types.TEXT))));
        assertThat(struct.hashCode(), equalTo(Struct.of("a", Types.TEXT, "b", Types.INTEGER).hashCode()));
    }

    @Test
    public void duplicateKeysAreProblemsOfTheBuilderAndErrorsOtherwise() {
        // The builder collects the repeated key as a problem instead of throwing.
        ResultOrProblems<Struct> built = Struct.builder().add("a", Types.TEXT).add("a", Types.INTEGER).buildOr();
        assertThat(built.getProblems(), contains(TypeProblems.get().duplicateKey("a")));
        assertThrows(TelberoException.class, () -> Struct.of("a", Types.TEXT).and("a", Types.TEXT));
        assertThrows(TelberoException.class, () -> Struct.of("a", Types.TEXT, "a", Types.TEXT));
    }

    @Test
    public void anyTypeIsAStruct() {
        Struct struct = Struct.of("a", Types.TEXT);
        assertThat(struct.asStruct(), sameInstance(struct));
        // A non-struct type becomes a one-member struct keyed value.
        assertThat(Nullable.of(Types.FLOATING).asStruct(), equalTo(Struct.of("value", Nullable.of(Types.FLOATING))));
    }

    @Test
    public void findLooksThroughWrappersButOnlyFindAllowNullThroughNullable() {
        Struct struct = Struct.of("a", Types.TEXT);
        // The named type wraps Referenced, which wraps the integer range.
        Type named = new TypeSet().add("named", Referenced.of(new WithinRange(Types.INTEGER, 0, 9), null));

        assertThat(named.find(Referenced.class).isPresent(), equalTo(true));
        assertThat(named.find(Integer.class), equalTo(Optional.of(Types.INTEGER)));
        // Unwrapping passes through every layer down to INTEGER itself.
        assertThat(named.getUnwrappedType(), sameInstance(Types.INTEGER));
        assertTrue(named.isNumeric());

        Type nullable = Nullable.of(struct);
        // find stops at Nullable, while findAllowNull looks through it.
        assertThat(nullable.find(Struct.class), equalTo(Optional.empty()));
        assertThat(nullable.findAllowNull(Struct.class), equalTo(Optional.of(struct)));
        assertThat(nullable.find(Nullable.class), equalTo(Optional.of(nullable)));
        assertTrue(nullable.isNullable());
        assertFalse(nullable.isNumeric());
        assertThat(Nullable.strip(nullable), sameInstance(struct));
        // unwrap removes both the nullable and the WithinSet constraint.
        assertThat(Nullable.unwrap(Nullable.of(new WithinSet(Types.TEXT, new Object[] {"a"}))), sameInstance(Types.TEXT));
        // Wrapping a type that is already nullable returns it unchanged rather than nesting.
        assertThat(Nullable.of(nullable), sameInstance(nullable));
    }
}
