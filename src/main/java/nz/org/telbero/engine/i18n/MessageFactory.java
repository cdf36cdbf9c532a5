package nz.org.telbero.engine.i18n;

/**
 * An interface whose methods each give a text for users: {@link TranslationContext#newFactory(Class)} implements it.
 */
public interface MessageFactory {
}
