package unnamed;

import android.os.ParcelFileDescriptor;

/**
 * Abstracts the common access paths of 
 * framebuffer sources
 * 
 */
public interface ParcelSource {
	/**
	 * Gets the file descriptor representing the framebuffer
	 */
	public ParcelFileDescriptor getDescriptor();

	/**
	 * Gets the id of this source
	 * 
	 * @return ID of the source
	 */
	public int getId();
}
