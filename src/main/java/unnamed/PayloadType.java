/*
 * Java handle for a payload description held in a native object: each instance creates that
 * object, and every getter delegates to it. The static block builds three predefined types.
 * fromPayloadType looks them up in a map keyed by their getPayloadType() value, which is filled on
 * the first lookup, and an unknown key returns null.
 */
package unnamed;

import android.util.SparseArray;

public class PayloadType {

	public static final PayloadType PCMU;
	public static final PayloadType L16_MONO_48000;
	public static final PayloadType L16_STEREO_48000;
	private static final SparseArray payloadTypes;
	private static boolean libraryInitialized;
	private static boolean typesRegistered = false;
	private com.lantarex.rtp.RtpSession nativeType;

	public static PayloadType fromPayloadType(int payloadType) {
		ensureLibraryInit();
		// Registration waits until the first lookup, so it runs after the static block has built
		// both the three types and the map.
		registerTypes();
		return (PayloadType) payloadTypes.get(payloadType);
	}

	public static int getFrameSize(int index2) {
		ensureLibraryInit();
		return com.lantarex.rtp.RtpSession.mapError(index2);
	}

	public PayloadType(String name, int payloadType, int clockRate, int numChannels, int mode) {
		ensureLibraryInit();
		nativeType = new com.lantarex.rtp.RtpSession(name, payloadType, clockRate, numChannels, mode);
	}

	/**
	 * Loads the native library before any native object is created; the flag is guarded by the
	 * class lock.
	 */
	private static synchronized void ensureLibraryInit() {
		if (!libraryInitialized) {
			com.lantarex.rtp.VncRtpLibrary.ensureLoaded();
			libraryInitialized = true;
		}
	}

	private static synchronized void registerTypes() {
		if (!typesRegistered) {
			payloadTypes.put(PCMU.getPayloadType(), PCMU);
			payloadTypes.put(L16_MONO_48000.getPayloadType(), L16_MONO_48000);
			payloadTypes.put(L16_STEREO_48000.getPayloadType(), L16_STEREO_48000);
			typesRegistered = true;
		}
	}

	com.lantarex.rtp.RtpSession getNativeType() {
		return nativeType;
	}

	public boolean matches(PayloadType first) {
		return nativeType.matchesSession(first.nativeType);
	}

	public void reset() {
		nativeType.close();
	}

	public int getFrameCount(int index2) {
		return nativeType.setMode(index2);
	}

	public String getName() {
		return nativeType.getAddress();
	}

	public int getPayloadType() {
		return nativeType.getPort();
	}

	public int getClockRate() {
		return nativeType.getMtu();
	}

	public int getChannels() {
		return nativeType.getBufferSize();
	}

	public int getBitsPerSample() {
		return nativeType.getFlags();
	}

	public int getFormat() {
		return nativeType.getStatus();
	}

	public int getPacketTime() {
		return nativeType.getStats();
	}

	static {
		// Constructing each type calls ensureLibraryInit, so the library is loaded before the map
		// exists.
		PCMU = new PayloadType("PCMU", 0, 8000, 3, 1);
		L16_MONO_48000 = new PayloadType("L16Mono48000", 98, 48000, 5, 1);
		L16_STEREO_48000 = new PayloadType("L16Stereo48000", 99, 48000, 5, 2);
		payloadTypes = new SparseArray(3);
		libraryInitialized = false;
	}
}
