package unnamed;

/**
 * Interface for receiving changes of the size 
 * and rotation of the display
 */
interface DisplayListener {
	/**
	 * Called when the display size may have changed
	 * 
	 * @param rcc A RemoteControlClient instance to read the status from. 
	 * May be null.
	 */
	void onSizeChanged(RemoteControlClient rcc);
	/**
	 * Called when the rotation may have changed
	 * 
	 * @param rotation the new rotation
	 */
	void onRotationChanged(PixelFormat3 rotation);
}
