package unnamed;

/**
 * Context information of one application area: its trust levels, categories and content rules.
 */
public class ContextEntry {
    private final int capacity;
    private final int applicationTrustLevel;
    private final int contentTrustLevel;
    private final int applicationCategory;
    private final int contentCategory;
    private final int contentRules;

    public ContextEntry(int capacity, int applicationTrustLevel, int contentTrustLevel, int applicationCategory,
            int contentCategory, int contentRules) {
        this.capacity = capacity;
        this.applicationTrustLevel = applicationTrustLevel;
        this.contentTrustLevel = contentTrustLevel;
        this.applicationCategory = applicationCategory;
        this.contentCategory = contentCategory;
        this.contentRules = contentRules;
    }

    public int getId() {
        return capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getApplicationTrustLevel() {
        return applicationTrustLevel;
    }

    public int getContentTrustLevel() {
        return contentTrustLevel;
    }

    public int getApplicationCategory() {
        return applicationCategory;
    }

    public int getContentCategory() {
        return contentCategory;
    }

    public int getContentRules() {
        return contentRules;
    }
}
