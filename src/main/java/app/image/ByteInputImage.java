package app.image;

/** Layout of a kernel's 8-bit input array: row r starts at offset + r * stride. */
public class ByteInputImage {
    public int stride;
    public int offset;

    public ByteInputImage(int stride, int offset) {
        this.stride = stride;
        this.offset = offset;
    }
}
