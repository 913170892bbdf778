/*
 * Threading modes: unknown, synchronous and asynchronous.
 */
package unnamed;

enum ThreadingMode
{
    UNKNOWN,
    SYNCHRONOUS,
    ASYNCHRONOUS
}
