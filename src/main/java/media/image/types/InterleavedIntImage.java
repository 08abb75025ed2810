package media.image.types;

/** Image whose pixels hold bands consecutive int values in data, row after row. */
public class InterleavedIntImage extends ImageBase {
    public int[] data;

    public InterleavedIntImage(int width, int height, int bands) {
        super(width, bands);
        data = new int[width * height * bands];
    }
}
