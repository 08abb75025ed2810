package media.image.types;

/** Image whose pixels hold bands consecutive long values in data, row after row. */
public class InterleavedLongImage extends ImageBase {
    public long[] data;

    public InterleavedLongImage(int width, int height, int bands) {
        super(width, bands);
        data = new long[width * height * bands];
    }
}
