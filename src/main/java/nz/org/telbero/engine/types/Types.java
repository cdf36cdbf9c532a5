package nz.org.telbero.engine.types;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

import java.math.BigDecimal;
import java.util.Optional;

/**
 * Repository of common types.
 */
public class Types {
    // global common types
    public static final Text TEXT = new Text();
    /**
     * These are shared instances; fromJavaType and the Optional variants return these same
     * objects, so a mapped result can be compared by reference with these constants.
     */
    public static final Integer INTEGER = new Integer();
    public static final Floating FLOATING = new Floating();
    public static final Decimal DECIMAL = new Decimal();
    public static final Anything ANYTHING = new Anything();
    public static final Geom GEOMETRY = new Geom();
    public static final Bool BOOLEAN = new Bool();
    public static final Date DATE = new Date();
    public static final Geom POINT = new Geom(Point.class);

    /**
     * Maps a Java type to a Type (known canonical type). If there is no mapping, throws exception.
     */
    public static Type fromJavaType(Class<?> type) {
        // A null type makes the lookup throw NullPointerException. A class with no mapping throws
        // RuntimeException instead of returning null.
        Type t = fromJavaTypeInternal(type);
        if (t == null) {
            throw new RuntimeException("Unmapped type: " + type);
        }
        return t;
    }

    /**
     * Maps a Java type to a Type (known canonical type). If there is no mapping, return none.
     */
    public static Optional<Type> fromJavaTypeOptional(Class<?> type) {
        // An unmapped class gives an empty Optional rather than an exception.
        return Optional.ofNullable(fromJavaTypeInternal(type));
    }

    private static Type fromJavaTypeInternal(Class<?> type) {
        // Only boxed classes match here. Primitive int, long, short and byte fall through to null;
        // boolean is the only primitive mapped.
        if (type.equals(java.lang.Integer.class) || type.equals(Long.class) ||
                type.equals(Short.class) || type.equals(Byte.class)) {
            return INTEGER;
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            return BOOLEAN;
        } else if (type.equals(String.class)) {
            return TEXT;
        } else if (Geometry.class.isAssignableFrom(type)) {
            return GEOMETRY;
        } else if (type.equals(BigDecimal.class)) {
            return DECIMAL;
        } else if (type.equals(Double.class)) {
            return FLOATING;
        } else if (type.equals(Float.class)) {
            // Float is widened to the same FLOATING type as Double.
            return FLOATING;
        } else if (java.util.Date.class.isAssignableFrom(type)) {
            return DATE;
        } else {
            return null;
        }
    }

    /**
     * Maps a Java type to a Type (known canonical type). Only Long is mapped to an integer.
     */
    public static Optional<Type> fromStrictJavaTypeOptional(Class<?> type) {
        // Integer, Short, Byte, Float and primitive boolean give an empty result here, unlike
        // fromJavaTypeOptional.
        Type t = null;
        if (type.equals(Long.class)) {
            t = Types.INTEGER;
        } else if (type.equals(Boolean.class)) {
            t = Types.BOOLEAN;
        } else if (type.equals(String.class)) {
            t = Types.TEXT;
        } else if (Geometry.class.isAssignableFrom(type)) {
            t = Types.GEOMETRY;
        } else if (type.equals(BigDecimal.class)) {
            t = Types.DECIMAL;
        } else if (type.equals(Double.class)) {
            t = Types.FLOATING;
        } else if (java.util.Date.class.isAssignableFrom(type)) {
            t = Types.DATE;
        }
        return Optional.ofNullable(t);
    }
}
