/*
 * Text node with tag, source and language strings, bound to its parent Document.
 */
package unnamed;

public class Element {

    final Document parent;

    public Element(Document parent) {
        this.parent = parent;
    }

    public String text;
    public String tag;
    public String source;
    public String language;
}
