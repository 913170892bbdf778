package unnamed;

/** Interface for a binary function that returns boolean. */
public interface IntPairChecker {
    /**
     * Tests a pair of ints.
     */
    public boolean test(int a, int b);
}
