package unnamed;

/**
 * Marks the context of a request routed to an {@link AbstractRequestHandler}.
 */
public interface RequestContext {
}
