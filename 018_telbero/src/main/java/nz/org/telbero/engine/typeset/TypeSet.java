package nz.org.telbero.engine.typeset;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;

import nz.org.telbero.engine.types.Type;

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
    CanonicalType ct = set.get(id);

    return Optional.ofNullable(ct);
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
}
