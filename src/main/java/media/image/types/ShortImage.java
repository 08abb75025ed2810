package media.image.types;

/** Single-band image of 16-bit values; the signed and unsigned kinds differ only in how they are read. */
public abstract class ShortImage extends ImageBase {
    public short[] pixels;

    protected ShortImage(int width, int height) {
        super(width, 1);
        pixels = new short[width * height];
    }
}
