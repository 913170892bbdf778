/*
 * Registration states of an application entry; INVALID means it is unregistered.
 */
package unnamed;

enum AppAwarenessState {
    INVALID, SERVICE, CUSTOM_UI, ML_AWARE;
}
