package media.image.types;

/** Single-band image of unsigned 16-bit values, row after row in pixels. */
public class UnsignedShortImage extends ShortImage {

    public UnsignedShortImage(int width, int height) {
        super(width, height);
    }
}
