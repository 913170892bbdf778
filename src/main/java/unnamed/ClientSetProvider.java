/*
 * Declares a single source of a raw, untyped set of clients.
 */
package unnamed;

import java.util.Set;

public interface ClientSetProvider {
	Set getClients();
}
