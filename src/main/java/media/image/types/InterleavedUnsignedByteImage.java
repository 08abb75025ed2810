package media.image.types;

/** Image whose pixels hold bands consecutive byte values in data, row after row. */
public class InterleavedUnsignedByteImage extends ImageBase {
    public byte[] data;

    public InterleavedUnsignedByteImage(int width, int height, int bands) {
        super(width, bands);
        data = new byte[width * height * bands];
    }
}
