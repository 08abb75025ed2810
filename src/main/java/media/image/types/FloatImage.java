package media.image.types;

/** Single-band image of float values, row after row in pixels. */
public class FloatImage extends ImageBase {
    public float[] pixels;

    public FloatImage(int width, int height) {
        super(width, 1);
        pixels = new float[width * height];
    }
}
