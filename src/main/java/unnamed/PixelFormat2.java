/*
 * Immutable pixel format: bits per pixel, depth and the maximum red, green and blue values,
 * written to a Bundle under five fixed keys. equals compares all five ints, and hashCode adds
 * them.
 */
package unnamed;

import android.os.Bundle;

public class PixelFormat2 implements BundleConvertible
{
    private static final String BITS_PER_PIXEL = "BITS_PER_PIXEL";
    private static final String DEPTH = "DEPTH";
    private static final String RED_MAX = "RED_MAX";
    private static final String GREEN_MAX = "GREEN_MAX";
    private static final String BLUE_MAX = "BLUE_MAX";
    
    /**
     * No value is range-checked; each one passes through to the bundle and comparisons as given.
     */
    public final int bitsPerPixel;
    
    public final int depth;
    
    public final int redMax;
    
    public final int greenMax;
    
    public final int blueMax;
    
    public PixelFormat2( int bitsPerPixel, int depth, int redMax, int greenMax, int blueMax )
    {
        this.bitsPerPixel = bitsPerPixel;
        this.depth = depth;
        this.redMax = redMax;
        this.greenMax = greenMax;
        this.blueMax = blueMax;
    }
    
    public Bundle toBundle()
    {
        // The capacity of 5 matches the five entries put below.
        Bundle bundle = new Bundle( 5 );
        bundle.putInt( BITS_PER_PIXEL, this.bitsPerPixel );
        bundle.putInt( DEPTH, this.depth );
        bundle.putInt( RED_MAX, this.redMax );
        bundle.putInt( GREEN_MAX, this.greenMax );
        bundle.putInt( BLUE_MAX, this.blueMax );
        return bundle;
    }
    
    // Standard equals()
    public boolean equals( Object obj )
    {
        boolean equals = false;
        if ( ( obj != null ) && ( obj instanceof PixelFormat2 ) )
        {
            // Because hashCode is a plain sum, the formats 32/24/255/255/255 and 24/32/255/255/255
            // hash alike. Only equals tells them apart, since it compares the values field by
            // field.
            PixelFormat2 other = (PixelFormat2) obj;
            //@formatter:off
            equals = this.bitsPerPixel == other.bitsPerPixel 
                    && this.depth == other.depth 
                    && this.redMax == other.redMax 
                    && this.greenMax == other.greenMax 
                    && this.blueMax == other.blueMax;
            //@formatter:on
        }
        return equals;
    }
    
    // Standard hashCode()
    public int hashCode()
    {
        //@formatter:off
        return 0 + this.bitsPerPixel 
               + this.depth 
               + this.redMax 
               + this.greenMax 
               + this.blueMax;
        //@formatter:on
    }
}
