package unnamed;

/**
 * Does the work that ServiceHandler runs on its looper thread.
 */
interface ServiceOwner {

    void process();
}
