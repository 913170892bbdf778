package unnamed;

/**
 * Callback interface for providing an integer input
 * 
 */
interface ValueListener {
	/**
	 * Simply handles an integer input
	 * 
	 * @param value the integer input
	 */
	void onValue(int value);
}
