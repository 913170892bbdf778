package unnamed;

/**
 * The features that are always known (License.defaultFeatures). Each prefix is the number in its
 * name; these built-in features carry no data.
 */
public final class UuidConstants {

    public static final Uuid ID_0 = new Uuid(0, null);
    public static final Uuid ID_1 = new Uuid(1, null);
    public static final Uuid ID_2 = new Uuid(2, null);
    public static final Uuid ID_3 = new Uuid(3, null);
    public static final Uuid ID_4 = new Uuid(4, null);
    public static final Uuid ID_5 = new Uuid(5, null);
    public static final Uuid ID_6 = new Uuid(6, null);
    public static final Uuid ID_7 = new Uuid(7, null);
    public static final Uuid ID_8 = new Uuid(8, null);
    public static final Uuid ID_9 = new Uuid(9, null);
    public static final Uuid ID_10 = new Uuid(10, null);
    public static final Uuid ID_11 = new Uuid(11, null);
    public static final Uuid ID_12 = new Uuid(12, null);
    public static final Uuid ID_13 = new Uuid(13, null);
    public static final Uuid ID_14 = new Uuid(14, null);
    public static final Uuid ID_15 = new Uuid(15, null);
    public static final Uuid ID_16 = new Uuid(16, null);
    public static final Uuid ID_17 = new Uuid(17, null);
    public static final Uuid ID_18 = new Uuid(18, null);
    public static final Uuid ID_19 = new Uuid(19, null);
    public static final Uuid ID_20 = new Uuid(20, null);
    public static final Uuid ID_21 = new Uuid(21, null);
    public static final Uuid ID_22 = new Uuid(22, null);
    public static final Uuid ID_23 = new Uuid(23, null);
    public static final Uuid ID_24 = new Uuid(24, null);
    public static final Uuid ID_25 = new Uuid(25, null);
    public static final Uuid ID_26 = new Uuid(26, null);
    public static final Uuid ID_27 = new Uuid(27, null);
    public static final Uuid ID_34 = new Uuid(34, null);
    public static final Uuid ID_250 = new Uuid(250, null);
    public static final Uuid ID_284 = new Uuid(284, null);
    public static final Uuid ID_285 = new Uuid(285, null);
    public static final Uuid ID_334 = new Uuid(334, null);
    public static final Uuid ID_356 = new Uuid(356, null);
    public static final Uuid ID_377 = new Uuid(377, null);

    private UuidConstants() {
    }
}
