package nz.org.telbero.wizard.survey2;

import java.util.Optional;

import lombok.Data;

/**
 * In the situation where we want to ask the user to choose, i.e. pick from available options or y/n etc.
 * This is used to get the suitable options.
 */
public interface BackingData {
    
    /**
     * @return true iff this is an empty backing data.   This will be the case for most questions
     * as its pretty rare that anything extra needs to be stored and passed around.
     */
    default boolean isEmpty() {
        // True only for the Empty class. A Choices holding an empty list is still not empty, so
        // callers stop at it.
        return isA(Empty.class).isPresent();
    }
    
    /** 
     * @return type that this backing data is designed for /passed in as. 
     */
    Class<?> getParameterType();
    
    /**
     * Matches subclasses as well, because it uses isInstance rather than an exact class check.
     */
    default <T extends BackingData> Optional<T> isA(Class<T> implementation) {
        if (implementation.isInstance(this)) {
            return Optional.of( implementation.cast(this));
        } else {
            return Optional.empty();
        }
    }

    @Data
    public static class Empty implements BackingData {
        private final Class<?> parameterType;
        
        public Empty(Class<?> parameterType) {
            this.parameterType = parameterType;
        }
    }
    
    public static BackingData empty(Class<?> type) {
        return new Empty(type);
    }

}
