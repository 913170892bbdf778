/*
 * Plain named, typed entry with width, height and depth integers.
 */
package unnamed;

public class Entry {

    public Entry() {
    }

    public String name;
    public String type;
    public int width;
    public int height;
    public int depth;
}
