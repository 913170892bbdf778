package unnamed;

/**
 * The event configuration exchanged with a client: keyboard and UI locale, and the key and touch
 * support masks.
 */
public class BaseRecord {
    private final String keyboardLanguage;
    private final String keyboardCountry;
    private final String uiLanguage;
    private final String uiCountry;
    private final int knobKeySupport;
    private final int deviceKeySupport;
    private final int multimediaKeySupport;
    private final int functionKeySupport;
    private final int touchSupport;

    public BaseRecord(String keyboardLanguage, String keyboardCountry, String uiLanguage, String uiCountry,
            int knobKeySupport, int deviceKeySupport, int multimediaKeySupport, int functionKeySupport,
            int touchSupport) {
        this.keyboardLanguage = keyboardLanguage;
        this.keyboardCountry = keyboardCountry;
        this.uiLanguage = uiLanguage;
        this.uiCountry = uiCountry;
        this.knobKeySupport = knobKeySupport;
        this.deviceKeySupport = deviceKeySupport;
        this.multimediaKeySupport = multimediaKeySupport;
        this.functionKeySupport = functionKeySupport;
        this.touchSupport = touchSupport;
    }

    public String getKeyboardLanguage() {
        return keyboardLanguage;
    }

    public String getKeyboardCountry() {
        return keyboardCountry;
    }

    public String getUiLanguage() {
        return uiLanguage;
    }

    public String getUiCountry() {
        return uiCountry;
    }

    public int getKnobKeySupport() {
        return knobKeySupport;
    }

    public int getDeviceKeySupport() {
        return deviceKeySupport;
    }

    public int getMultimediaKeySupport() {
        return multimediaKeySupport;
    }

    public int getFunctionKeySupport() {
        return functionKeySupport;
    }

    public int getTouchSupport() {
        return touchSupport;
    }
}
