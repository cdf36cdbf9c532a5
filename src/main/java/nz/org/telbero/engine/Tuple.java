package nz.org.telbero.engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import nz.org.telbero.engine.types.CoercionException;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Struct.StructMember;

/**
 * A value of a {@link Struct}: one value per member, in member order.  Tuples are mutable; the setters and
 * {@link #unsafeValues()} change the tuple in place.
 */
public class Tuple {

    public static final Tuple EMPTY_TUPLE = new Tuple(Struct.EMPTY_STRUCT);

    /**
     * How {@link Tuple#coerce(Struct, Map, EnumSet)} treats keys that are not members, and members that are not
     * given.
     */
    public enum CoerceOptions {
        SURPLUS_IGNORED,
        MISSING_IGNORED
    }

    private final Struct struct;
    private final Object[] values;

    /**
     * A tuple of the struct with every value null.
     */
    public Tuple(Struct struct) {
        this(struct, new Object[struct.size()]);
    }

    private Tuple(Struct struct, Object[] values) {
        this.struct = struct;
        this.values = values;
    }

    public static Tuple of(Struct struct) {
        return new Tuple(struct);
    }

    /**
     * A tuple of the struct with the given values, by key: {@code Tuple.of(struct, "a", 1L, "b", "x")}.  Members not
     * given are null.
     */
    public static Tuple of(Struct struct, Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("keys and values must come in pairs");
        }
        Tuple tuple = new Tuple(struct);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            tuple.set(tuple.member((String) keysAndValues[i]), keysAndValues[i + 1]);
        }
        return tuple;
    }

    /**
     * A tuple of the struct with the given values, in member order; the values are not coerced.
     */
    public static Tuple ofValues(Struct struct, Object... values) {
        if (values.length != struct.size()) {
            throw new IllegalArgumentException(String.format("%d values given for %s", values.length, struct));
        }
        return new Tuple(struct, values.clone());
    }

    /**
     * A tuple of the struct from values by key, each coerced to its member's type.
     *
     * @throws CoercionException when a value cannot be coerced, a member is not given (unless
     *                           {@link CoerceOptions#MISSING_IGNORED}, when it stays null) or a key is not a member
     *                           (unless {@link CoerceOptions#SURPLUS_IGNORED})
     */
    public static Tuple coerce(Struct struct, Map<String, Object> values, EnumSet<CoerceOptions> options) {
        if (!options.contains(CoerceOptions.SURPLUS_IGNORED)) {
            List<String> surplus = values.keySet().stream().filter(key -> struct.getMember(key).isEmpty())
                    .collect(Collectors.toList());
            if (!surplus.isEmpty()) {
                throw new CoercionException(values, struct, "not members: " + surplus);
            }
        }
        Tuple tuple = new Tuple(struct);
        for (StructMember member : struct.getMembers()) {
            if (values.containsKey(member.getKey())) {
                tuple.values[member.getIndex()] = member.getType().coerce(values.get(member.getKey()));
            } else if (!options.contains(CoerceOptions.MISSING_IGNORED)) {
                throw new CoercionException(values, struct, "member " + member.getKey() + " is missing");
            }
        }
        return tuple;
    }

    public Struct getStruct() {
        return struct;
    }

    /**
     * The values in member order, as a list backed by this tuple.
     */
    public List<Object> getValues() {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    /**
     * A copy of the values in member order.
     */
    public Object[] toArray() {
        return values.clone();
    }

    /**
     * The values themselves, in member order: writing to the array changes this tuple.
     */
    public Object[] unsafeValues() {
        return values;
    }

    /**
     * Sets the values in member order; there must be one per member.
     */
    public void setAll(List<Object> newValues) {
        if (newValues.size() != values.length) {
            throw new IllegalArgumentException(String.format("%d values given for %s", newValues.size(), struct));
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = newValues.get(i);
        }
    }

    public Object fetch(StructMember member) {
        return values[member.getIndex()];
    }

    public void set(StructMember member, Object value) {
        values[member.getIndex()] = value;
    }

    private StructMember member(String key) {
        return struct.getMember(key)
                .orElseThrow(() -> new IllegalArgumentException(String.format("%s is not a member of %s", key, struct)));
    }

    @Override
    public Tuple clone() {
        return new Tuple(struct, values.clone());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Tuple)) {
            return false;
        }
        Tuple other = (Tuple) obj;
        return struct.equals(other.struct) && Arrays.deepEquals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(struct, Arrays.deepHashCode(values));
    }

    @Override
    public String toString() {
        return IntStream.range(0, values.length)
                .mapToObj(i -> struct.getMembers().get(i).getKey() + "=" + values[i])
                .collect(Collectors.joining(", ", "{", "}"));
    }
}
