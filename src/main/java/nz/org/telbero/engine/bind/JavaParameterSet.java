/*
 * Builds a parameter set by reflection over a class's marked fields, and later fills a fresh
 * instance of that class from bound values. fromBindingClass turns each field into a Parameter,
 * reading initial values from a throwaway instance. Fields marked to include parameters are
 * flattened into the same set under their own names. bindToObject walks the same fields in the
 * same order, superclass fields first, so each field finds its values by name in one shared
 * BoundParameters.
 */
package nz.org.telbero.engine.bind;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

import nz.org.telbero.engine.TelberoException;

/**
 * The parameters of a class whose fields are marked with {@link ParameterField}, with those of the objects in its
 * fields marked with {@link IncludeParameters}, and the binding of values into a new object of that class.
 */
public class JavaParameterSet<T> extends ParameterSet {

    @Getter private final Class<T> bindingClass;

    private JavaParameterSet(Class<T> bindingClass, List<Parameter> parameters) {
        super(parameters);
        this.bindingClass = bindingClass;
    }

    public static <T> JavaParameterSet<T> fromBindingClass(Class<T> bindingClass) {
        // Made only to read initial values: a field that already holds a value gets that value as
        // its default instead of being required.
        T defaults = newInstance(bindingClass);
        List<Parameter> parameters = new ArrayList<>();
        for (Field field : parameterFields(bindingClass)) {
            if (field.isAnnotationPresent(IncludeParameters.class)) {
                // The nested class's parameters join this set directly and share its names; a
                // repeated name replaces the earlier parameter in ParameterSet.
                parameters.addAll(fromBindingClass(field.getType()).getDeclared());
                continue;
            }
            ParameterField annotation = field.getAnnotation(ParameterField.class);
            Class<?> fieldType = field.getType();
            Parameter parameter;
            if (fieldType == Optional.class) {
                parameter = Parameter.optional(field.getName(), typeArgument(field));
            } else if (fieldType == List.class) {
                // Zero or more values; a default text becomes a one-element default list, bound
                // later like a given value.
                parameter = Parameter.range(field.getName(), typeArgument(field), 0, Integer.MAX_VALUE);
                if (!annotation.defaultValue().isEmpty()) {
                    parameter = parameter.withNewDefaults((c, p) -> List.of(annotation.defaultValue()),
                            Optional.of(annotation.defaultValue()));
                }
            } else if (!annotation.defaultValue().isEmpty()) {
                // Exactly one value, with the text as the default, bound later to the boxed field
                // type.
                parameter = new Parameter(field.getName(), boxed(fieldType),
                        Optional.of((c, p) -> List.of(annotation.defaultValue())), Optional.of(annotation.defaultValue()), 1, 1);
            } else {
                // A primitive field is never null here, so it is never required: an int field left
                // at 0 gets the default 0, shown as "0".
                Object initial = get(field, defaults);
                parameter = initial == null ? Parameter.required(field.getName(), boxed(fieldType))
                        : new Parameter(field.getName(), boxed(fieldType), Optional.of((c, p) -> List.of(initial)),
                                Optional.of(initial.toString()), 1, 1);
            }
            parameters.add(parameter);
        }
        return new JavaParameterSet<>(bindingClass, parameters);
    }

    /**
     * A new object of the binding class with the bound values in its fields.
     */
    public BoundJavaParameters<T> bindToObject(BoundParameters bound) {
        T object = newInstance(bindingClass);
        for (Field field : parameterFields(bindingClass)) {
            List<?> values = bound.getValues(field.getName());
            try {
                if (field.isAnnotationPresent(IncludeParameters.class)) {
                    // Because names were flattened, the nested object is filled from the same
                    // bound values, recursing for deeper included fields.
                    field.set(object, fromBindingClass(field.getType()).bindToObject(bound).getBoundToObject());
                } else if (field.getType() == Optional.class) {
                    // Only the first value is used; no value gives an empty Optional rather than
                    // null.
                    field.set(object, values.isEmpty() ? Optional.empty() : Optional.of(values.get(0)));
                } else if (field.getType() == List.class) {
                    field.set(object, new ArrayList<>(values));
                } else if (!values.isEmpty()) {
                    // With no value the field keeps what the constructor set; Field.set unboxes
                    // into primitive fields.
                    field.set(object, values.get(0));
                }
            } catch (IllegalAccessException e) {
                throw new TelberoException("Could not set parameter field " + field, e);
            }
        }
        return new BoundJavaParameters<>(bound, object);
    }

    /**
     * The marked fields of the class and of its superclasses, theirs first, whatever their access.
     */
    private static List<Field> parameterFields(Class<?> bindingClass) {
        List<Field> fields = new ArrayList<>();
        if (bindingClass.getSuperclass() != null) {
            // Recursion ends at Object, whose superclass is null; putting superclass fields first
            // declares their parameters first.
            fields.addAll(parameterFields(bindingClass.getSuperclass()));
        }
        for (Field field : bindingClass.getDeclaredFields()) {
            if ((field.isAnnotationPresent(ParameterField.class) || field.isAnnotationPresent(IncludeParameters.class))
                    && !Modifier.isStatic(field.getModifiers())) {
                // Lets both the reading and the setting reach private fields.
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return Collections.unmodifiableList(fields);
    }

    private static Class<?> typeArgument(Field field) {
        java.lang.reflect.Type argument = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        // Only the first type argument counts, and a parameterized one gives its raw class, so
        // Optional<List<String>> yields List.
        return (Class<?>) (argument instanceof ParameterizedType ? ((ParameterizedType) argument).getRawType() : argument);
    }

    private static Class<?> boxed(Class<?> type) {
        // Bound values are objects, so a primitive maps to its wrapper, such as int to Integer.
        return type.isPrimitive() ? java.lang.invoke.MethodType.methodType(type).wrap().returnType() : type;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new TelberoException("Could not read parameter field " + field, e);
        }
    }

    private static <T> T newInstance(Class<T> bindingClass) {
        try {
            // Any reflective failure, including an exception thrown by the constructor, becomes a
            // TelberoException.
            return bindingClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new TelberoException("Parameters class " + bindingClass.getName() + " needs a public no-argument constructor",
                    e);
        }
    }
}
