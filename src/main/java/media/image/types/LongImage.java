package media.image.types;

/** Single-band image of long values, row after row in pixels. */
public class LongImage extends ImageBase {
    public long[] pixels;

    public LongImage(int width, int height) {
        super(width, 1);
        pixels = new long[width * height];
    }
}
