package unnamed;

/**
 * A plain holder with a single text field.
 */
public class Info {

    public Info() {
    }

    public String text;
}
