package media.image.types;

/** Single-band image of 8-bit values (read signed), row after row in pixels. */
public class SignedByteImage extends ImageBase {
    public byte[] pixels;

    public SignedByteImage(int width, int height) {
        super(width, 1);
        pixels = new byte[width * height];
    }
}
