package app.image;

/** Layout of a kernel's 16-bit input array: row r starts at offset + r * stride. */
public class ShortInputImage {
    public int stride;
    public int offset;

    public ShortInputImage(int stride, int offset) {
        this.stride = stride;
        this.offset = offset;
    }
}
