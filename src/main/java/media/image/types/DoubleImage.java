package media.image.types;

/** Single-band image of double values, row after row in pixels. */
public class DoubleImage extends ImageBase {
    public double[] pixels;

    public DoubleImage(int width, int height) {
        super(width, 1);
        pixels = new double[width * height];
    }
}
