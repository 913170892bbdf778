/*
 * Receives a list of targets together with an integer id.
 */
package unnamed;

import java.util.List;

public interface ResultCallback {
    void onResult(List targets, int pid);
}
