/*
 * Parses trimmed text into the target type. A URI is resolved against the binding context's
 * relative-to URI unless it is absolute, an enum target becomes one of its constants, and any
 * other target goes through the parser table. An IllegalArgumentException from any of these
 * becomes a failed result that names the text and the type.
 */
package nz.org.telbero.engine.bind;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.Function;

import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ResultOrProblems;

import org.apache.sis.referencing.CRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

/**
 * Binds text, such as a value from an ini file, to numbers, booleans, locations, enum constants and reference
 * systems.
 */
public class TextBinder extends BaseBinder {

    /**
     * Each parser reports bad text as an IllegalArgumentException or a subclass of it, such as
     * NumberFormatException or InvalidPathException, which is what bindValue catches.
     */
    private static final Map<Class<?>, Function<String, ?>> PARSERS = Map.of(
            Integer.class, Integer::valueOf,
            Long.class, Long::valueOf,
            Double.class, Double::valueOf,
            Float.class, Float::valueOf,
            BigDecimal.class, BigDecimal::new,
            Boolean.class, TextBinder::parseBoolean,
            File.class, File::new,
            Path.class, Paths::get,
            CoordinateReferenceSystem.class, TextBinder::parseCrs);

    @Override
    public boolean canBind(Class<?> sourceType, Class<?> targetType) {
        return sourceType == String.class
                && (PARSERS.containsKey(targetType) || targetType == URI.class || targetType.isEnum());
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> ResultOrProblems<T> bindValue(BindingContext context, Object sourceValue, Class<T> targetType) {
        String text = ((String) sourceValue).trim();
        try {
            if (targetType == URI.class) {
                URI uri = URI.create(text);
                // A relative URI such as data/roads.shp is resolved against getRelativeTo; an
                // absolute one is kept as given.
                return ResultOrProblems.of((T) (uri.isAbsolute() ? uri : context.getRelativeTo().resolve(uri)));
            } else if (targetType.isEnum()) {
                // Matched upper-cased with dashes as underscores, so "fast-mode" looks up
                // FAST_MODE; no match throws IllegalArgumentException.
                return ResultOrProblems.of((T) Enum.valueOf((Class) targetType, text.toUpperCase().replace('-', '_')));
            }
            return ResultOrProblems.of(targetType.cast(PARSERS.get(targetType).apply(text)));
        } catch (IllegalArgumentException e) {
            // For an Integer target the message reads, for example, 'abc' is not a valid integer.
            return ResultOrProblems.failed(Problem.error("'%s' is not a valid %s", text,
                    targetType.getSimpleName().toLowerCase()));
        }
    }

    /**
     * A reference system by its code, such as {@code EPSG:2193}, with the axis order its authority gives.
     */
    private static CoordinateReferenceSystem parseCrs(String code) {
        try {
            return CRS.forCode(code);
        } catch (FactoryException e) {
            // Wrapped so that bindValue's catch reports an unknown code as a problem.
            throw new IllegalArgumentException(e);
        }
    }

    private static Boolean parseBoolean(String text) {
        // Only "true" or "false", in any case, are accepted, because Boolean.valueOf alone would
        // turn text such as "yes" into false.
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.valueOf(text);
        }
        throw new IllegalArgumentException(text);
    }
}
