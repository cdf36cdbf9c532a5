/*
 * Describes a function type by its number of dimensions, an expression whose result type gives the
 * value type, and a declared return type. Lombok builds equality, hashing and getters from these
 * fields. A one-field struct wrapping the instance is kept out of equality. The struct is made
 * once per instance, as a field initializer.
 */
package nz.org.telbero.defaults.interp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import nz.org.telbero.engine.rl.RealizedExpression;
import nz.org.telbero.engine.types.CoercionException;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.TypeVisitor;
import nz.org.telbero.engine.types.Types;

/**
 * The type that represents a continuous function. 
 *
 */
@EqualsAndHashCode
@Getter
class ContinuousFunctionType implements Type {

  public static final int ONE_DIMENSIONAL=1;
  public static final int TWO_DIMENSIONAL=2;
  
  /**
   * Shared one-dimensional type with no value expression whose return type is Types.ANYTHING.
   */
  public static final ContinuousFunctionType ANY = new ContinuousFunctionType(ONE_DIMENSIONAL, null, Types.ANYTHING);
  
  protected final int dimensions;
  protected final RealizedExpression valueExpression;
  protected final Type returnType;
  
  /**
   * Read from the expression on each call rather than stored.
   */
  protected Type getValueType() { 
    return valueExpression.getResultType();
  }
  // wraps this type, so it must stay out of equality to avoid recursion
  @Getter(AccessLevel.NONE)
  @EqualsAndHashCode.Exclude
  protected final Struct asStruct = Struct.of("value", this);
  
  /**
   * The asStruct initializer runs before this body, so the struct already holds this instance
   * while these fields are still unset.
   */
  public ContinuousFunctionType(int dimensions, RealizedExpression valueExpression, Type returnType) { 
    this.dimensions=dimensions;
    this.valueExpression = valueExpression;
    this.returnType=returnType;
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
    // Values of this type are held as ContinuousFunction objects.
    return ContinuousFunction.class;
  }

  public <T extends Type> boolean isA(Class<T> type) {
    // True when the given class is this class or one of its supertypes, so isA(Type.class) and
    // isA(ContinuousFunctionType.class) both hold.
    return type.isAssignableFrom(getClass());
  }
  
  @Override
  public String toString() { 
    // Prints only the return type, so instances that differ in dimensions or expression print
    // alike.
    return String.format("ContinuousCurve(returnType=%s)", returnType);
  }
}
