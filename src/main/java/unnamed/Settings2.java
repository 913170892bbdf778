/*
 * Version pair that starts at major 1, minor 0.
 */
package unnamed;

public class Settings2 {

    public Settings2() {
    }

    public int majorVersion = 1;
    public int minorVersion = 0;
}
