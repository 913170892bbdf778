package unnamed;

/**
 * Plain field record of a protocol handler (name, id, type, flags).
 */
public class ChannelInfo {
    public String name;
    public int id;
    public int type;
    public int flags;

    public ChannelInfo(String name, int id, int type, int flags) {
        this.name = name;
        this.id = id;
        this.type = type;
        this.flags = flags;
    }
}
