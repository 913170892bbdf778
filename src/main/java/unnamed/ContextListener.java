/*
 * Receives each rebuilt list of context entries whenever the tracked context changes.
 */
package unnamed;

import java.util.List;

public interface ContextListener {
    void onContextChanged(List contextlist);
}
