/*
 * Reduces one row of an interleaved unsigned byte image to a single band. It reads each pixel's
 * blockSize consecutive samples as 0 to 255, averages them and truncates.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.InterleavedUnsignedByteImage;
import media.image.types.UnsignedByteImage;

/** Averages all unsigned byte bands of each pixel in one row. */
public final class UnsignedByteBlockMean implements IntConsumer {
    public final InterleavedUnsignedByteImage f;
    public final UnsignedByteImage g;
    /**
     * The number of samples per pixel, which is also the stride between pixels in the source.
     */
    public final int blockSize;

    public UnsignedByteBlockMean(InterleavedUnsignedByteImage f, UnsignedByteImage g, int blockSize) {
        this.f = f;
        this.g = g;
        this.blockSize = blockSize;
    }

    @Override
    public final void accept(int y) {
        InterleavedUnsignedByteImage f = this.f;
        UnsignedByteImage g = this.g;
        int blockSize = this.blockSize;

        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);

        for (int x = 0; x < f.width; x++) {
            int v = 0;
            int sF = iF + blockSize;
            while (iF < sF) {
                // The 0xff mask reads a stored -1 as 255, so bright samples add as large positive
                // values.
                int valueF = f.data[iF] & 0xff;
                iF++;
                v += valueF;
            }
            // Example: 255, 255 and 0 with blockSize 3 sum to 510 and give 170. The mean never
            // exceeds 255, so the byte cast keeps the bits. A blockSize of 0 throws
            // ArithmeticException.
            int value = v / blockSize;
            g.pixels[iG] = (byte) value;
            iG++;
        }
    }
}
