/*
 * Client event listener with added primary and secondary integer status callbacks.
 */
package unnamed;

public interface BasicEventListener extends ClientEventListener {
    public void onPrimaryStatus(int status);
    public void onSecondaryStatus(int status);
}
