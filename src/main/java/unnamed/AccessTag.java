package unnamed;

/**
 * Constructor marker; callers pass null.
 */
public class AccessTag {
}
