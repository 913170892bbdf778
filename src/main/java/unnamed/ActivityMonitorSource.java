package unnamed;

/**
 * Source of foreground activity changes.
 */
interface ActivityMonitorSource
{
	boolean isAvailable();

	void addListener(ActivityListener listener);

	void removeListener(ActivityListener listener);
}
