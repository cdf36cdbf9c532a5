package nz.org.telbero.engine.bind;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

import nz.org.telbero.problem.Problem;

/**
 * Metadata spelling out how we find, and validate, a parameter value to be passed to an MU 
 * in the Telbero scripting language. Once validated, the value binds to the downstream MU
 * that is identified by the preceding output, and calling parameter name
 *
 * 
 */
@Value
@NonFinal
public class Parameter {
    
    public static final String NO_DEFAULT = "No default supplied";

    /**
     * Only name, type, minRequired and maxRequired decide equality. Two parameters that differ
     * only in their defaults compare equal.
     */
    private @NonNull String name;
    private @NonNull Class<?> type;
    /** 
     *  Yields default values for this parameter, or empty if there are no defaults
     */
    @EqualsAndHashCode.Exclude
    private @NonNull Optional<BiFunction<BindingContext, Parameter, List<?>>> defaultFunction;
    @EqualsAndHashCode.Exclude
    private @NonNull Optional<String> defaultDescription;
    private int minRequired;
    private int maxRequired;

    /**
     * Checks a bound value, giving the problems with it.
     */
    @EqualsAndHashCode.Exclude
    private @NonNull Optional<BiFunction<BindingContext, Object, List<Problem>>> validation;

    /**
     * Create a required parameter that takes exactly one of type: T 
     */
    public static <T> Parameter required(String name, Class<T> type) {
        return range(name, type, 1, 1);
    }
    
    /**
     * A required parameter that yields the value given the function if a value for that 
     * parameter cannot be found
     */
    public static <T> Parameter required(String name, Class<T> type, Function<BindingContext, T> function) {
        // The default function gets the context but not the parameter. Its single result is
        // wrapped in a one-element list to fit the list-returning default. No description is set,
        // so toString shows the default as empty.
        return new Parameter(name, type, Optional.of((m,p) -> Collections.singletonList(function.apply(m))),
                Optional.empty(), 1, 1);
    }    

    /**
     * As for the other required, but the default function is also given the parameter
     */
    public static <T> Parameter required(String name, Class<T> type, BiFunction<BindingContext, Parameter, T> function) {
        return new Parameter(name, type, Optional.of((bc,p) -> Collections.singletonList(function.apply(bc, p))),
                Optional.empty(), 1, 1);
    }    

    /**
     * A required parameter whose default value is a constant
     */
    public static <T> Parameter required(String name, Class<T> type, T constantDefault) {
    
        // constantDefault must not be null, because toString is called on it to build the
        // description. For example, 10 shows as default='10'.
        return new Parameter(name, type, Optional.of((a,b) -> Collections.singletonList(constantDefault)), 
                Optional.of(constantDefault.toString()), 1, 1);
    }
    
    /**
     * Create a parameter type that can be bound to a range of values, with a minimum of zero or more
     */
    public static <T> Parameter range(String name, Class<T> type, int min, int max) {
        return new Parameter(name, type, Optional.empty(), Optional.empty(), min, max );
    }
    
    /**
     * Create an optional parameter -- 0..1 -- of type T
     */
    public static Parameter optional(String name, Class<?> type) {
        return range(name, type, 0, 1);
    }

    /**
     * Create an optional parameter -- 0..max -- of type T
     */
    public static Parameter optional(String name, Class<?> type, int max) {
        return range(name, type, 0, max);
    }

    
    
    /**
     * Create a new Parameter named {name} with type {type} and a default value of {function}. 
     * Include the text representation of the default value set for the benefit of those wishing to audit 
     * the formula used.
     */
    public Parameter (@NonNull String name, @NonNull Class<?> type, 
    		@NonNull Optional<BiFunction<BindingContext, Parameter, List<?>>> function,
    		@NonNull Optional<String> defaultDescription, int min, int max) {
        this(name, type, function, defaultDescription, min, max, Optional.empty());
    }

    public Parameter (@NonNull String name, @NonNull Class<?> type,
    		@NonNull Optional<BiFunction<BindingContext, Parameter, List<?>>> function,
    		@NonNull Optional<String> defaultDescription, int min, int max,
    		@NonNull Optional<BiFunction<BindingContext, Object, List<Problem>>> validation) {
        this.validation = validation;
        this.name = name;
		this.type = type;
		this.defaultFunction = function;
		this.defaultDescription = defaultDescription;
        this.minRequired = min;
        this.maxRequired = max;
        
        // Bounds must satisfy 0 <= min <= max and max >= 1. For example, optional(name, type, 0)
        // throws, and so does range(name, type, 2, 1).
        if (min < 0) 
        	throw new IllegalArgumentException ("minRequired can not be less than zero");
        if (max < 1) 
        	throw new IllegalArgumentException ("maxRequired must be greater than zero");
        if (min > max) 
        	throw new IllegalArgumentException ("minRequired can not be greater than maxRequired");
    }
  
    /**
     * Get the default values for this parameter, where they have been defined, or an empty list
     */
    public List<?> getDefaultValues(BindingContext modelContext) throws ParameterBindingException {
    	// The function runs on every call, so a computed default is evaluated again each time.
    	if (defaultFunction.isPresent())
    		return defaultFunction.get().apply(modelContext, this);
    	else
    		return Collections.emptyList();
    }
    
    // Mini DSL methods
    public boolean isOptional(){
        return minRequired == 0;
    }
    
    public boolean isMany() {
        // True only when max is above 1, so optional(name, type), which is 0..1, is not many.
        return maxRequired > 1;
    }
    
    public boolean hasDefaultValue() {
    	return defaultFunction.isPresent();
    }
    
    public Parameter withNewDefaults(BiFunction<BindingContext, Parameter, List<?>> newDefaultFunction) {
    	// Replacing the default function also clears any existing description.
    	return withNewDefaults(newDefaultFunction, Optional.empty());
    }
    
    public Parameter withNewDefaults(BiFunction<BindingContext, Parameter, List<?>> newDefaultFunction, Optional<String> newDefaultDescription) {
        return new Parameter(name, type, Optional.of(newDefaultFunction), newDefaultDescription, minRequired, maxRequired, validation);
    }    
    

    public Parameter withNewName(String newName) {
        return new Parameter(newName, type, defaultFunction, defaultDescription, minRequired, maxRequired, validation);
    }
    
    public String getTypeName() {
        return type.getSimpleName();
    }
    
    public String getArity() {
        // Examples: 1..1 gives "1", 0..Integer.MAX_VALUE gives "0+", and 0..3 gives "0..3".
        if (minRequired == maxRequired) {
            return Integer.toString(minRequired);
        }
        else if (maxRequired == Integer.MAX_VALUE) {
            // make it clear this is a variable argument
            return String.format("%d+", minRequired);
        }
        else {
            return String.format("%d..%d", minRequired, maxRequired);
        }
        
    }
    
    public boolean hasCorrectArity(int numValues) {
        return numValues >= minRequired && numValues <= maxRequired;
    }
    
    public String toString() {
        // Without a description the default prints as empty quotes, even when a default function
        // exists.
        return String.format("%s(default='%s', type=%s)", name, defaultDescription.orElse(""), type.getSimpleName());
    }

    public Parameter withNewType(Class<?> newType) {
        return new Parameter(name, newType, defaultFunction, defaultDescription, minRequired, maxRequired, validation);
    }

    /**
     * This parameter with the given check of its bound values, in place of any it had.
     */
    public Parameter withValidation(BiFunction<BindingContext, Object, List<Problem>> newValidation) {
        return new Parameter(name, type, defaultFunction, defaultDescription, minRequired, maxRequired,
                Optional.of(newValidation));
    }

    /**
     * The problems with a bound value; none when the parameter has no check.
     */
    public List<Problem> validate(BindingContext context, Object value) {
        return validation.map(v -> v.apply(context, value)).orElse(Collections.emptyList());
    }
}
