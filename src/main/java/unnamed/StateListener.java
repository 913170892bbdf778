package unnamed;

/**
 * Told when context information reporting becomes active.
 */
interface StateListener {

    void onActivated();
}
