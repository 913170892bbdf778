/*
 * Adds the extended listener contract to the handler base, with an onReset that does nothing.
 */
package unnamed;

public abstract class AbstractEventListener extends AbstractEventHandler
        implements ExtendedEventListener {
    public void onReset() {

    }
}
