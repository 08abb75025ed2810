package media.image.types;

/** Single-band image of signed 16-bit values, row after row in pixels. */
public class SignedShortImage extends ShortImage {

    public SignedShortImage(int width, int height) {
        super(width, height);
    }
}
