package nz.org.telbero.engine.i18n;

import java.util.Locale;
import java.util.Optional;

/**
 * The texts of one message bundle, by key.
 */
public interface MessageSource {

    /**
     * The text of the key, a {@link java.text.MessageFormat} pattern filled with the arguments; empty when the bundle
     * has no such key.
     */
    Optional<String> getMessage(String key, Locale locale, Object... args);
}
