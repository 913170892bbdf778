/*
 * Concrete subclass that adds nothing to BaseSession's behaviour.
 */
package unnamed;

public class DefaultSession extends BaseSession {}
