package app.image;

/** Layout of a kernel's 16-bit output array: row r starts at offset + r * stride. */
public class ShortOutputImage {
    public int stride;
    public int offset;

    public ShortOutputImage(int stride, int offset) {
        this.stride = stride;
        this.offset = offset;
    }
}
