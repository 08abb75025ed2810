package media.image.types;

/** Single-band image of 8-bit values (read as 0..255), row after row in pixels. */
public class UnsignedByteImage extends ImageBase {
    public byte[] pixels;

    public UnsignedByteImage(int width, int height) {
        super(width, 1);
        pixels = new byte[width * height];
    }
}
