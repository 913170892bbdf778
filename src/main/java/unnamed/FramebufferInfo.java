package unnamed;

import android.os.Bundle;

/**
 * Immutable display configuration of the client: framebuffer and display size, offset, resolution
 * and physical size, carried under fixed Bundle keys.
 */
public class FramebufferInfo implements BundleConvertible
{
    private static final String FRAMEBUFFER_WIDTH = "FRAMEBUFFER_WIDTH";
    private static final String FRAMEBUFFER_HEIGHT = "FRAMEBUFFER_HEIGHT";
    private static final String DISPLAY_WIDTH = "DISPLAY_WIDTH";
    private static final String DISPLAY_HEIGHT = "DISPLAY_HEIGHT";
    private static final String OFFSET_X = "OFFSET_X";
    private static final String OFFSET_Y = "OFFSET_Y";
    private static final String DPI_X = "DPI_X";
    private static final String DPI_Y = "DPI_Y";
    private static final String WIDTH_MM = "WIDTH_MM";
    private static final String HEIGHT_MM = "HEIGHT_MM";
    private static final String DPI = "DPI";
    private static final String PIXELS_PER_MM = "PIXELS_PER_MM";
    
    public final int framebufferWidth;
    public final int framebufferHeight;
    public final int displayWidth;
    public final int displayHeight;
    public final int offsetX;
    public final int offsetY;
    public final int dpiX;
    public final int dpiY;
    public final int widthMm;
    public final int heightMm;
    public final int dpi;
    public final float pixelsPerMm;
    
    public FramebufferInfo( int framebufferWidth, int framebufferHeight, int displayWidth, int displayHeight,
            int offsetX, int offsetY, int dpiX, int dpiY, int widthMm, int heightMm, int dpi, float pixelsPerMm )
    {
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.dpiX = dpiX;
        this.dpiY = dpiY;
        this.widthMm = widthMm;
        this.heightMm = heightMm;
        this.dpi = dpi;
        this.pixelsPerMm = pixelsPerMm;
    }
    
    public Bundle toBundle()
    {
        Bundle bundle = new Bundle( 12 );
        bundle.putInt( FRAMEBUFFER_WIDTH, this.framebufferWidth );
        bundle.putInt( FRAMEBUFFER_HEIGHT, this.framebufferHeight );
        bundle.putInt( DISPLAY_WIDTH, this.displayWidth );
        bundle.putInt( DISPLAY_HEIGHT, this.displayHeight );
        bundle.putInt( OFFSET_X, this.offsetX );
        bundle.putInt( OFFSET_Y, this.offsetY );
        bundle.putInt( DPI_X, this.dpiX );
        bundle.putInt( DPI_Y, this.dpiY );
        bundle.putInt( WIDTH_MM, this.widthMm );
        bundle.putInt( HEIGHT_MM, this.heightMm );
        bundle.putInt( DPI, this.dpi );
        bundle.putFloat( PIXELS_PER_MM, this.pixelsPerMm );
        return bundle;
    }
    
    public boolean equals( Object obj )
    {
        if ( !( obj instanceof FramebufferInfo ) )
        {
            return false;
        }
        FramebufferInfo other = (FramebufferInfo) obj;
        return this.framebufferWidth == other.framebufferWidth
                && this.framebufferHeight == other.framebufferHeight
                && this.displayWidth == other.displayWidth
                && this.displayHeight == other.displayHeight
                && this.offsetX == other.offsetX
                && this.offsetY == other.offsetY
                && this.dpiX == other.dpiX
                && this.dpiY == other.dpiY
                && this.widthMm == other.widthMm
                && this.heightMm == other.heightMm
                && this.dpi == other.dpi
                && Float.compare( this.pixelsPerMm, other.pixelsPerMm ) == 0;
    }
    
    public int hashCode()
    {
        return this.framebufferWidth + 31 * this.framebufferHeight + 961 * this.dpi;
    }
}
