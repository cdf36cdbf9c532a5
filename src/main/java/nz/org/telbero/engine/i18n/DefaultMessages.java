/*
 * Turns problems and exceptions into text for users, and looks up labels and other message
 * bundles. Every lookup goes through findBundle, which tries the resource loader, then each
 * plugin's loader in the order added, then this class's own loader. renderProblem walks a problem
 * tree depth first, and getText picks each node's bundle and key from its code and fills the
 * pattern in, or else falls back to the problem's own message.
 */
package nz.org.telbero.engine.i18n;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

import lombok.Getter;

import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.plugin.ExtensionPoints;
import nz.org.telbero.engine.plugin.Plugin;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemCode;
import nz.org.telbero.problem.Problems;

/**
 * Messages from the bundles in the i18n directory and api.jar (appended to {@link #getClassLoader()}) and in the
 * plugins.  A coded problem's text is the entry {@code <Factory>.<method>} (or {@code <Enum>.<CONSTANT>}) of the
 * {@code problems} bundle in the package of its factory or enum, a {@link MessageFormat} pattern over the problem's
 * arguments.
 */
public class DefaultMessages implements Messages {

    public static final String PROBLEMS_BUNDLE = "problems";
    public static final String LABELS_BUNDLE = "nz.org.telbero.engine.i18n.labels";

    @Getter private final ResourceClassLoader classLoader = new ResourceClassLoader(new URL[0]);
    private final List<ClassLoader> pluginLoaders = new ArrayList<>();
    /**
     * Taken once when the instance is made, so later changes to the default locale reach neither
     * bundle lookup nor problem formatting.
     */
    private final Locale locale = Locale.getDefault();

    public DefaultMessages(ExtensionPoints extensionPoints) {
    }

    public void addPluginResources(Plugin plugin) {
        // The plugin's loader is searched after the resource loader and before this class's own
        // loader, in the order plugins are added.
        pluginLoaders.add(plugin.getClass().getClassLoader());
    }

    @Override
    public ResourceBundle getLabels() {
        // With no labels bundle on any loader, an empty bundle stands in, so callers get a bundle
        // that holds no keys rather than an exception.
        return findBundle(LABELS_BUNDLE).orElseGet(() -> new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[0][];
            }
        });
    }

    @Override
    public String renderProblem(Throwable throwable) {
        if (throwable instanceof TelberoException && ((TelberoException) throwable).getProblem() != null) {
            return renderProblem(((TelberoException) throwable).getProblem());
        }
        return throwable.getMessage() == null ? throwable.toString() : throwable.getMessage();
    }

    @Override
    public String renderProblem(Problem problem) {
        StringBuilder builder = new StringBuilder();
        render(problem, "", builder);
        return builder.toString();
    }

    private void render(Problem problem, String indent, StringBuilder builder) {
        builder.append(indent).append(getText(problem));
        for (Problem child : problem.getChildren()) {
            builder.append(System.lineSeparator());
            // Each level adds two spaces: a problem with one child that has one child renders as
            // three lines, indented by 0, 2 and 4 spaces.
            render(child, indent + "  ", builder);
        }
    }

    private String getText(Problem problem) {
        ProblemCode code = problem.getCode();
        if (code == null) {
            return problem.getMessage();
        }
        // For an enum code the declaring class is used, so a constant with its own body still
        // finds its enum's bundle.
        Class<?> owner = code instanceof Problems.FactoryCode ? ((Problems.FactoryCode) code).getFactory()
                : code instanceof Enum ? ((Enum<?>) code).getDeclaringClass() : code.getClass();
        String key = code instanceof Problems.FactoryCode ? code.name() : owner.getSimpleName() + "." + code.name();
        // For an enum constant X of class Foo in package a.b, the pattern is key Foo.X of bundle
        // a.b.problems; class arguments show by their kind names, and a missing bundle or key
        // falls back to the problem's message.
        return findBundle(owner.getPackageName() + "." + PROBLEMS_BUNDLE)
                .filter(bundle -> bundle.containsKey(key))
                .map(bundle -> new MessageFormat(bundle.getString(key), locale).format(problem.getArguments().stream()
                        .map(a -> a instanceof Class ? Problems.kindName((Class<?>) a) : a).toArray()))
                .orElseGet(problem::getMessage);
    }

    @Override
    public MessageSource newMessageSource(String bundleName) {
        // The bundle is looked up again on every call, in the instance's locale, while the pattern
        // is formatted in the locale passed in.
        return (key, messageLocale, args) -> findBundle(bundleName).filter(bundle -> bundle.containsKey(key))
                .map(bundle -> new MessageFormat(bundle.getString(key), messageLocale).format(args));
    }

    private Optional<ResourceBundle> findBundle(String baseName) {
        List<ClassLoader> loaders = new ArrayList<>();
        loaders.add(classLoader);
        loaders.addAll(pluginLoaders);
        loaders.add(DefaultMessages.class.getClassLoader());
        for (ClassLoader loader : loaders) {
            try {
                // The first loader that has the bundle wins, so its keys hide those of a bundle of
                // the same name in later loaders.
                return Optional.of(ResourceBundle.getBundle(baseName, locale, loader));
            } catch (MissingResourceException e) {
                // try the next loader
            }
        }
        return Optional.empty();
    }
}
