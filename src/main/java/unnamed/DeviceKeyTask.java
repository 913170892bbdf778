/*
 * Runnable that looks up a key from vendorId and productId with the handler's character mapper,
 * then sends its down or up state and flushes; a pair with no mapping is only logged.
 */
package unnamed;

import com.lantarex.vncserver.android.implementation.KeyInputHandler;

/** 
 * Maps a device key from two identifiers and sends 
 * the resulting key state
 */
public class DeviceKeyTask implements Runnable{
	public DeviceKeyTask(KeyInputHandler service, long vendorId, long keyNumber, boolean down)
	{
		this.service = service;
		this.vendorId = vendorId;
		// keyNumber is stored as productId, the second lookup value.
		this.productId  = keyNumber;
		this.down = down;
	}
	
	@Override
	public void run() {
		KeyInfo2 keyInfo = KeyInputHandler.getCharMapper(service).lookupByKeysym(vendorId, productId);
		if(keyInfo != null) {
		KeyInputHandler.sendKeyState(service, down, keyInfo);
			service.flush();
		} else {
			KeyInputHandler.getLogger().info("ignored device key: " + vendorId + ":" + productId);
		}
	}
	
	final long vendorId;
	final long productId;
	
	final boolean down;
	final KeyInputHandler service;

}
