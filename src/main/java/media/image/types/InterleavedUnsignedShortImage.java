package media.image.types;

/** Image whose pixels hold bands consecutive short values in data, row after row. */
public class InterleavedUnsignedShortImage extends ImageBase {
    public short[] data;

    public InterleavedUnsignedShortImage(int width, int height, int bands) {
        super(width, bands);
        data = new short[width * height * bands];
    }
}
