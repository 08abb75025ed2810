package media.image.types;

/**
 * Geometry shared by every image: pixel (x, y) sits at offset + y * stride + x * bands of the
 * image's array. A sub-image keeps its parent's stride and starts at its own offset.
 */
public abstract class ImageBase {
    public int width;
    public int stride;
    public int offset;
    private final int bands;

    protected ImageBase(int width, int bands) {
        this.width = width;
        this.bands = bands;
        this.stride = width * bands;
    }

    public int getIndex(int x, int y) {
        return offset + y * stride + x * bands;
    }
}
