package unnamed;

/**
 * This class represent a specific pixel format.
 */
public class PixelFormat3 {
    /**
     * 24 bits colors with 8 bits per color channel.
     */
    public static final PixelFormat3 RGB888 = new PixelFormat3()
        .setBitsPerPixel(24)
        .setStorageBits(32)
        .setBigEndian(false)
        .setTruecolor(true)
        .setRedShift(16)
        .setGreenShift(8)
        .setBlueShift(0)
        .setRedMask(0xFF)
        .setGreenMask(0xFF)
        .setBlueMask(0xFF);
    /**
     * 16 bits colors with 5/6/5 bits per color channel. A general format used.
     */
    public static final PixelFormat3 RGB565 = new PixelFormat3()
        .setBitsPerPixel(16)
        .setStorageBits(16)
        .setBigEndian(false)
        .setTruecolor(true)
        .setRedShift(11)
        .setGreenShift(5)
        .setBlueShift(0)
        .setRedMask(0x1F)
        .setGreenMask(0x3F)
        .setBlueMask(0x1F);
    /**
     * 8 bits colors with 3/3/2 bits per color channel.
     */
    public static final PixelFormat3 RGB332 = new PixelFormat3()
        .setBitsPerPixel(8)
        .setStorageBits(8)
        .setBigEndian(false)
        .setTruecolor(true)
        .setRedShift(5)
        .setGreenShift(2)
        .setBlueShift(0)
        .setRedMask(0x7)
        .setGreenMask(0x7)
        .setBlueMask(0x3);
    /**
     * 8 bits gray scale color format.
     */
    public static final PixelFormat3 GRAY8 = new PixelFormat3()
        .setBitsPerPixel(8)
        .setStorageBits(8)
        .setBigEndian(false)
        .setTruecolor(false);

    // logic data
    private int bitsPerPixel = 0;
    /**
     * The number of bits a pixel occupies when stored, which can exceed bitsPerPixel; RGB888 uses
     * 24 bits inside 32.
     */
    private int storageBits = 0;
    private boolean bigEndian = false;
    private boolean truecolor = false;

    // truecolor
    // shift
    private int redShift = 0;
    /**
     * A channel's value is read by shifting right by its shift and masking with its mask. For
     * RGB565, red is (p >> 11) & 0x1F.
     */
    private int greenShift = 0;
    private int blueShift = 0;

    // mask
    private int redMask = 0;
    private int greenMask = 0;
    private int blueMask = 0;

    /**
     * Fields keep their zero defaults until the chained setters fill them in; each setter returns
     * this.
     */
    public PixelFormat3() {
        // do nothing, but providing a default constructor
    }

    /**
     * Constructs a new instance.
     *
     * @param bitsPerPixel The bits needed to represent a pixel.
     * @param storageBits The bits used to store a pixel.
     * @param bigEndian True to use big endian byte order.
     * @param truecolor True to use truecolor format. Otherwise gray scale is used.
     * @param redShift The shift size for red color.
     * @param greenShift The shift size for green color.
     * @param blueShift The shift size for blue color.
     * @param redMask The mask for red channel.
     * @param greenMask The mask for green channel.
     * @param blueMask The mask for blue channel.
     */
    public PixelFormat3(int bitsPerPixel, int storageBits, boolean bigEndian, boolean truecolor, int redShift, int greenShift, int blueShift, int redMask, int greenMask, int blueMask) {
        this.bitsPerPixel = bitsPerPixel;
        this.storageBits = storageBits;
        this.bigEndian = bigEndian;
        this.truecolor = truecolor;
        this.redShift = redShift;
        this.greenShift = greenShift;
        this.blueShift = blueShift;
        this.redMask = redMask;
        this.greenMask = greenMask;
        this.blueMask = blueMask;
    }

    /**
     * Constructs a copy of the given format.
     */
    public PixelFormat3(PixelFormat3 format) {
        this.bitsPerPixel = format.bitsPerPixel;
        this.storageBits = format.storageBits;
        this.bigEndian = format.bigEndian;
        this.truecolor = format.truecolor;
        this.redShift = format.redShift;
        this.blueShift = format.blueShift;
        this.greenShift = format.greenShift;
        this.greenMask = format.greenMask;
        this.redMask = format.redMask;
        this.blueMask = format.blueMask;
    }

    public int getBitsPerPixel() {
        return this.bitsPerPixel;
    }

    public PixelFormat3 setBitsPerPixel(int value) {
        this.bitsPerPixel = value;
        return this;
    }

    public PixelFormat3 setBigEndian(boolean value) {
        this.bigEndian = value;
        return this;
    }

    public int getStorageBits() {
        return this.storageBits;
    }

    public PixelFormat3 setStorageBits(int value) {
        this.storageBits = value;
        return this;
    }

    public PixelFormat3 setTruecolor(boolean value) {
        this.truecolor = value;
        return this;
    }

    public int getRedMask() {
        return this.redMask;
    }

    public PixelFormat3 setRedShift(int value) {
        this.redShift = value;
        return this;
    }

    public int getGreenMask() {
        return this.greenMask;
    }

    public PixelFormat3 setGreenShift(int value) {
        this.greenShift = value;
        return this;
    }

    public int getBlueMask() {
        return this.blueMask;
    }

    public PixelFormat3 setBlueShift(int value) {
        this.blueShift = value;
        return this;
    }

    public PixelFormat3 setRedMask(int value) {
        this.redMask = value;
        return this;
    }

    public PixelFormat3 setGreenMask(int value) {
        this.greenMask = value;
        return this;
    }

    public PixelFormat3 setBlueMask(int value) {
        this.blueMask = value;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PixelFormat3))
            return false;

        PixelFormat3 format = (PixelFormat3) o;
        if (this.storageBits != format.storageBits) {
            return false;
        }

        if (this.bitsPerPixel != format.bitsPerPixel)
            return false;

        if (this.truecolor != format.truecolor)
            return false;

        // Non-truecolor formats compare only size and the truecolor flag; endianness, masks and
        // shifts are ignored. That is why hashCode must not tell such formats apart when equals
        // does not.
        if (this.truecolor == false)
            return true;

        if (this.bigEndian != format.bigEndian)
            return false;

        if (this.redMask != format.redMask)
            return false;
        if (this.greenMask != format.greenMask)
            return false;
        if (this.blueMask != format.blueMask)
            return false;

        if (this.redShift != format.redShift)
            return false;
        if (this.greenShift != format.greenShift)
            return false;
        if (this.blueShift != format.blueShift)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // A plain sum, so distinct formats can collide. It also includes bigEndian and the shifts
        // and masks, which equals ignores for non-truecolor formats; two such formats can be equal
        // yet hash differently.
        result = this.bitsPerPixel +
            this.storageBits +
            (this.bigEndian ? 1 : 0) +
            (this.truecolor ? 1 : 0) +
            this.redShift +
            this.greenShift +
            this.blueShift +
            this.redMask +
            this.greenMask +
            this.blueMask;
        return result;
    }
}
