package unnamed;

import android.util.SparseArray;

public class PayloadType {

	public static final PayloadType PCMU;
	public static final PayloadType L16_MONO_48000;
	public static final PayloadType L16_STEREO_48000;
	private static final SparseArray payloadTypes;
	private static boolean libraryInitialized;
	private static boolean typesRegistered = false;
	private com.lantarex.r.d nativeType;

	public static PayloadType fromPayloadType(int payloadType) {
		ensureLibraryInit();
		registerTypes();
		return (PayloadType) payloadTypes.get(payloadType);
	}

	public static int getFrameSize(int index2) {
		ensureLibraryInit();
		return com.lantarex.r.d.a(index2);
	}

	public PayloadType(String name, int payloadType, int clockRate, int numChannels, int mode) {
		ensureLibraryInit();
		nativeType = new com.lantarex.r.d(name, payloadType, clockRate, numChannels, mode);
	}

	private static synchronized void ensureLibraryInit() {
		if (!libraryInitialized) {
			com.lantarex.r.e.a();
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

	com.lantarex.r.d getNativeType() {
		return nativeType;
	}

	public boolean matches(PayloadType first) {
		return nativeType.a(first.nativeType);
	}

	public void reset() {
		nativeType.a();
	}

	public int getFrameCount(int index2) {
		return nativeType.c(index2);
	}

	public String getName() {
		return nativeType.b();
	}

	public int getPayloadType() {
		return nativeType.c();
	}

	public int getClockRate() {
		return nativeType.d();
	}

	public int getChannels() {
		return nativeType.e();
	}

	public int getBitsPerSample() {
		return nativeType.f();
	}

	public int getFormat() {
		return nativeType.g();
	}

	public int getPacketTime() {
		return nativeType.h();
	}

	static {
		PCMU = new PayloadType("PCMU", 0, 8000, 3, 1);
		L16_MONO_48000 = new PayloadType("L16Mono48000", 98, 48000, 5, 1);
		L16_STEREO_48000 = new PayloadType("L16Stereo48000", 99, 48000, 5, 2);
		payloadTypes = new SparseArray(3);
		libraryInitialized = false;
	}
}
