package unnamed;

/**
 * Marker type of NativeLibraryLoader's public constructor.
 */
public class LoaderAccessTag {
}
