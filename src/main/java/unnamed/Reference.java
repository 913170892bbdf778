package unnamed;

/**
 * A plain holder for an id and a url string.
 */
public class Reference {

    public Reference() {
    }

    public String id;
    public String url;
}
