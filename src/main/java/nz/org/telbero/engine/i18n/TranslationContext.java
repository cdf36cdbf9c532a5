package nz.org.telbero.engine.i18n;

import java.lang.reflect.Proxy;
import java.util.Locale;

/**
 * Where texts for users come from, in a locale.
 */
public interface TranslationContext {

    Locale getLocale();

    Messages getMessages();

    /**
     * An implementation of the factory whose methods give the entry {@code <Factory>.<method>} of the {@code messages}
     * bundle in the factory's package, filled with the call's arguments, or else the words of the method's name.
     */
    @SuppressWarnings("unchecked")
    default <T extends MessageFactory> T newFactory(Class<T> factory) {
        MessageSource source = getMessages().newMessageSource(factory.getPackageName() + ".messages");
        return (T) Proxy.newProxyInstance(factory.getClassLoader(), new Class<?>[] {factory}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
            }
            String words = method.getName().replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase();
            return source.getMessage(factory.getSimpleName() + "." + method.getName(), getLocale(),
                    args == null ? new Object[0] : args)
                    .orElse(Character.toUpperCase(words.charAt(0)) + words.substring(1));
        });
    }
}
