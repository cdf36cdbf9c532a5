package nz.org.telbero.engine.defaults.data;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import nz.org.telbero.engine.Tuple;
import nz.org.telbero.engine.relation.BaseRelation;
import nz.org.telbero.engine.relation.Relation;
import nz.org.telbero.engine.relation.TupleIterator;
import nz.org.telbero.engine.types.Geom;
import nz.org.telbero.engine.types.MultiGeom;
import nz.org.telbero.engine.types.Nullable;
import nz.org.telbero.engine.types.Referenced;
import nz.org.telbero.engine.types.Struct;
import nz.org.telbero.engine.types.Type;
import nz.org.telbero.engine.types.Types;
import nz.org.telbero.problem.ResultOrProblems;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Features read from a file or a service, a geometry and named values each, as a relation: the geometry as
 * {@code geometry}, followed by the values by name in the order that they first appear.  The geometry is typed by
 * its kind when all features have one kind.  A value is an integer, floating (where some numbers have fractions),
 * boolean or else text (in its string form) by the values that the features have.  A member is nullable where a
 * feature has null or nothing for it.
 */
public class FeatureRelation extends BaseRelation {

    public static final String GEOMETRY_MEMBER = "geometry";

    private final List<Tuple> tuples;
    private final String source;

    private FeatureRelation(Fields fields, List<Tuple> tuples, String source) {
        super(fields);
        this.tuples = tuples;
        this.source = source;
    }

    /**
     * The features, whose geometries are in the reference system, read from the source.
     */
    public static ResultOrProblems<Relation> of(String source, CoordinateReferenceSystem crs,
            List<Geometry> geometries, List<Map<String, Object>> values) {
        Type geometryType = Referenced.of(geometryType(geometries), crs);
        Struct.StructBuilder builder = Struct.builder()
                .add(GEOMETRY_MEMBER, geometries.contains(null) ? Nullable.of(geometryType) : geometryType);
        Set<String> keys = new LinkedHashSet<>();
        values.forEach(featureValues -> keys.addAll(featureValues.keySet()));
        for (String key : keys) {
            List<Object> memberValues = values.stream().map(featureValues -> featureValues.get(key))
                    .collect(Collectors.toList());
            builder.add(key, memberValues.contains(null) ? Nullable.of(valueType(memberValues)) : valueType(memberValues));
        }
        return builder.buildOr().map(type -> {
            List<Tuple> tuples = new ArrayList<>();
            for (int i = 0; i < geometries.size(); i++) {
                Map<String, Object> tupleValues = new LinkedHashMap<>(values.get(i));
                tupleValues.put(GEOMETRY_MEMBER, geometries.get(i));
                tuples.add(Tuple.coerce(type, tupleValues, EnumSet.of(Tuple.CoerceOptions.MISSING_IGNORED)));
            }
            return new FeatureRelation(new Fields(type), tuples, source);
        });
    }

    private static Type geometryType(List<Geometry> geometries) {
        Set<Class<?>> classes = geometries.stream().filter(Objects::nonNull).map(Object::getClass)
                .collect(Collectors.toSet());
        if (classes.size() != 1) {
            return Types.GEOMETRY;
        }
        Class<? extends Geometry> geometryClass = classes.iterator().next().asSubclass(Geometry.class);
        return GeometryCollection.class.isAssignableFrom(geometryClass) && geometryClass != GeometryCollection.class
                ? new MultiGeom(geometryClass.asSubclass(GeometryCollection.class)) : new Geom(geometryClass);
    }

    private static Type valueType(List<Object> values) {
        Set<Class<?>> classes = values.stream().filter(Objects::nonNull).map(Object::getClass)
                .collect(Collectors.toSet());
        if (classes.isEmpty()) {
            return Types.TEXT;
        } else if (classes.equals(Set.of(Long.class))) {
            return Types.INTEGER;
        } else if (classes.stream().allMatch(Number.class::isAssignableFrom)) {
            return Types.FLOATING;
        } else if (classes.equals(Set.of(Boolean.class))) {
            return Types.BOOLEAN;
        }
        return Types.TEXT;
    }

    @Override
    protected TupleIterator rawIterator() {
        return TupleIterator.wrapped(tuples.iterator());
    }

    @Override
    protected BaseRelation clone(Fields fields) {
        return new FeatureRelation(fields, tuples, source);
    }

    @Override
    public String getSourceInformation() {
        return source;
    }
}
