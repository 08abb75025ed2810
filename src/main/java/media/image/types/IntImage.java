package media.image.types;

/** Single-band image of int values, row after row in pixels. */
public class IntImage extends ImageBase {
    public int[] pixels;

    public IntImage(int width, int height) {
        super(width, 1);
        pixels = new int[width * height];
    }
}
