package media.image.types;

/** Image whose pixels hold bands consecutive double values in data, row after row. */
public class InterleavedDoubleImage extends ImageBase {
    public double[] data;

    public InterleavedDoubleImage(int width, int height, int bands) {
        super(width, bands);
        data = new double[width * height * bands];
    }
}
