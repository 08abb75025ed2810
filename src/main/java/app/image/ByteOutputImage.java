package app.image;

/** Layout of a kernel's 8-bit output array: row r starts at offset + r * stride. */
public class ByteOutputImage {
    public int stride;
    public int offset;

    public ByteOutputImage(int stride, int offset) {
        this.stride = stride;
        this.offset = offset;
    }
}
