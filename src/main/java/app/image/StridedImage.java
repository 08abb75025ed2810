package app.image;

/** Layout of an image array: row r starts at startIndex + r * stride. */
public class StridedImage {
    public int stride;
    public int startIndex;

    public StridedImage(int stride, int startIndex) {
        this.stride = stride;
        this.startIndex = startIndex;
    }
}
