/*
 * Base Type for continuous functions, holding their dimension count, value expression and return
 * type, with getters, equals and hashCode generated from those fields. It presents itself as a
 * struct with one field, value, of this type. Conversion, sizing, byte, visitor and applyTo
 * operations throw UnsupportedOperationException here, so a subclass supplies whichever of them it
 * supports.
 */
package nz.org.telbero.defaults.interp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.CoercionException;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeVisitor;
import nz.org.telbero.engine.types.Types;

/**
 * Base class to hold information about continuous functions.
 * Derived classes are responsible for the interpretation of the coordinates.
 */
@Data
@RequiredArgsConstructor
class ContinuousFunctionType implements Type {

    // Possible functions dimensionality.
    public static final int ONE_DIMENSIONAL = 1;
    public static final int TWO_DIMENSIONAL = 2;

    /**
     * One-dimensional placeholder with no value expression that returns anything.
     */
    public static final ContinuousFunctionType ANY = new ContinuousFunctionType(ONE_DIMENSIONAL, null, Types.ANYTHING);

    protected final int dimensions;
    protected final RealizedExpression valueExpression;
    protected final Type returnType;

    /**
     * The struct holds this type itself, so it is kept out of the generated equals and hashCode;
     * asStruct() returns it in place of a generated getter.
     */
    @Getter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    protected final Struct asStruct = Struct.of("value", this);

    /**
     * This can differ from returnType; the bilinear subtype takes returnType from its y blend
     * instead.
     */
    protected Type getValueType() {
        return valueExpression.getResultType();
    }

    @Override
    public Struct asStruct() {
        return asStruct;
    }

    @Override
    public Object coerce(Object value) throws CoercionException {
        throw new UnsupportedOperationException();
    }

    
    public int estimateSize(Object entry) {
        throw new UnsupportedOperationException();
    }

    
    public Object fromBytes(DataInputStream in) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    
    public void toBytes(DataOutputStream os, Object toWrite) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    
    public Object applyTo(Object function, double... dimensionValues) {
        throw new UnsupportedOperationException();
    }

    
    public <T, U> U visit(TypeVisitor<T, U> tv, T data) {
        throw new UnsupportedOperationException();
    }

    
    @Override
    public Class<?> internalType() {
        return ContinuousState.class;
    }

    
    /**
     * Tests the runtime class, so a bilinear instance is a ContinuousFunctionType, but a plain
     * ContinuousFunctionType is not a bilinear one.
     */
    public <T extends Type> boolean isA(Class<T> type) {
        return type.isAssignableFrom(this.getClass());
    }

    
    @Override
    public String toString() {
        return String.format("ContinuousCurve(returnType=%s)", returnType);
    }

}
