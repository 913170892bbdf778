/*
 * Five states: disabled, pending, and three enabled variants (on, software and off).
 */
package unnamed;

enum PendingState
{
    DISABLED,
    PENDING,
    ENABLED_ON,
    ENABLED_SOFTWARE,
    ENABLED_OFF
}
