/*
 * Kinds of remote-control service; RCS_NONE falls to the default case in AvailabilityCheckThread
 * and is never reported available.
 */
package unnamed;

enum RcsType
{
    RCS_EXPLICIT_EXTERNAL, 
    RCS_EMBEDDED, 
    RCS_SAMSUNG, 
    RCS_VIEW, 
    RCS_EXTERNAL, 
    RCS_ROOTED, 
    RCS_NONE;
}
