package nz.org.telbero.wizard;

/**
 * An option to choose from: its label, the shortcut a user types for it (or null, when it is chosen by number or
 * label) and the data it stands for.
 */
public class Choice<T> {

    public final String label;
    public final String shortcut;
    public final T data;

    public Choice(String label, String shortcut, T data) {
        this.label = label;
        this.shortcut = shortcut;
        this.data = data;
    }

    public Choice(String label, T data) {
        this(label, null, data);
    }

    /**
     * The data when it is of the given class, else null.
     */
    public Object getDerivedFrom(Class<?> dataClass) {
        return dataClass.isInstance(data) ? data : null;
    }
}
