package nz.org.telbero.engine.typeset;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;

import nz.org.telbero.engine.types.CoverageType;
import nz.org.telbero.engine.types.Decimal;
import nz.org.telbero.engine.types.Floating;
import nz.org.telbero.engine.types.Geom;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.RSList;
import nz.org.telbero.engine.types.RelationType;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.engine.types.eqrule.Coercer;

/**
 * A repository for CanonicalType objects.
 */
public class TypeSet {
  // Global typeset
  public static final TypeSet GLOBAL_TYPE_SET = new TypeSet();

  // map of type Ids to types
  protected Map<String, CanonicalType> set = Maps.newHashMap();

  /**
   * Add a new type with the given id and type
   * @throws TypeExistsException If a type with the given id already exists
   */
  public CanonicalType add(@NonNull String id, @NonNull Type type) throws TypeExistsException {
    if(id == null) throw new NullPointerException("id");
    if(type == null) throw new NullPointerException("type");
    // Duplicate ids are rejected; an existing entry is never replaced.
    if(set.containsKey(id)) {
      throw new TypeExistsException(id);
    }
    // The anonymous subclass ties each canonical type to the set that registered it.
    CanonicalType ct = new CanonicalType(id,type) {
      @Override
      public TypeSet getTypeSet() { return TypeSet.this;}
    };
    set.put(id, ct);

    return ct;
  }

  /**
   * Creates a new linked type
   */
  public LinkedType getLinkedType(@NonNull String id) {
    if(id == null) throw new NullPointerException("id");
    // The id is not looked up, so a LinkedType can be made for an id not yet added.
    return new LinkedType(this, id);
}

  /**
   * Retrieve the Canonical type with the given Id.
   */
  public Optional<CanonicalType> get(@NonNull String id) {
    if(id == null) throw new NullPointerException("id");
    return Optional.ofNullable(set.get(id));
  }

  /**
   * Retrieve the CanonicalType with the given Id, or throw an Exception if none exists
   * @throws MissingTypeException if no type with the requested id exists
   */
  public CanonicalType getRequired(@NonNull String id) {
    if(id == null) throw new NullPointerException("id");
    // The exception carries the requested id.
    return Optional.ofNullable(set.get(id)).orElseThrow(() -> new MissingTypeException(id));
  }

  /**
   * Retrieve all Canonical types from this TypeSet.
   */
  public Set<CanonicalType> getAll() {
    // A new set is returned, so changing it does not alter this registry.
    return Sets.newHashSet(set.values());
  }

  /**
   * Whether this typeset is empty
   */
  public boolean isEmpty() {
    return set.isEmpty();
  }

  /**
   * Whether values of type {@code from} are values of type {@code to} as they are, with no conversion: the same
   * type, a nullable target for a non-nullable source, any non-null source for anything, a named or constrained
   * source for its underlying type, structs (same keys in order), lists, relations and coverages of assignable
   * members, and geometries
   * of a kind the target includes.
   */
  public boolean isAssignable(@NonNull Type from, @NonNull Type to) {
    if (from.equals(to)) {
      return true;
    }
    if (to instanceof IdentifiedType) {
      return isAssignable(from, ((IdentifiedType) to).getUnderlyingType());
    }
    if (to instanceof Nullable) {
      return isAssignable(Nullable.strip(from), Nullable.strip(to));
    }
    if (from instanceof Nullable) {
      return false;
    }
    if (to.equals(Types.ANYTHING)) {
      return true;
    }
    Type source = from.getUnwrappedType();
    if (source != from) {
      return isAssignable(source, to);
    }
    if (from instanceof Struct && to instanceof Struct) {
      Struct fromStruct = (Struct) from;
      Struct toStruct = (Struct) to;
      if (fromStruct.size() != toStruct.size()) {
        return false;
      }
      for (int i = 0; i < fromStruct.size(); i++) {
        Struct.StructMember fromMember = fromStruct.getMembers().get(i);
        Struct.StructMember toMember = toStruct.getMembers().get(i);
        if (!fromMember.getKey().equals(toMember.getKey())
            || !isAssignable(fromMember.getType(), toMember.getType())) {
          return false;
        }
      }
      return true;
    }
    if (from instanceof RSList && to instanceof RSList) {
      return isAssignable(((RSList) from).getMemberType(), ((RSList) to).getMemberType());
    }
    if (from instanceof RelationType && to instanceof RelationType) {
      return isAssignable(((RelationType) from).getMemberType(), ((RelationType) to).getMemberType());
    }
    if (from instanceof CoverageType && to instanceof CoverageType) {
      return isAssignable(((CoverageType) from).getMemberType(), ((CoverageType) to).getMemberType());
    }
    if (from instanceof Geom && to instanceof Geom) {
      return to.internalType().isAssignableFrom(from.internalType());
    }
    return false;
  }

  /**
   * A coercer that converts values of type {@code from} to equal values of type {@code to}: none is needed when
   * {@link #isAssignable(Type, Type)}, and numbers convert to floating or decimal numbers.  Nulls pass through when
   * {@code to} is nullable, and there is none from a nullable type to a type that is not.
   */
  public Optional<Coercer> findEquivalenceCoercer(@NonNull Type from, @NonNull Type to) {
    if (isAssignable(from, to)) {
      return Optional.of(value -> value);
    }
    if (from.isNullable() && !to.isNullable()) {
      return Optional.empty();
    }
    Type source = Nullable.strip(from).getUnwrappedType();
    Type target = Nullable.strip(to).getUnwrappedType();
    if (source.isNumeric() && (target instanceof Floating || target instanceof Decimal)) {
      return Optional.of(to::coerce);
    }
    return Optional.empty();
  }
}
