package util.index;

/**
 * Array indices for a kernel of the given radius applied along row {@code row} of an image whose
 * rows start at offset + row * stride.
 */
public final class IndexMath {
    private IndexMath() {
    }

    /** Where the row's first output goes: radius past the row start, at the kernel's centre. */
    public static int outputIndex(int stride, int row, int offset, int radius) {
        return offset + row * stride + radius;
    }

    /** radius before the row start, so that reads from here + radius cover the row's inputs. */
    public static int windowIndex(int stride, int row, int offset, int radius) {
        return offset + row * stride - radius;
    }
}
