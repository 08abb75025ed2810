/*
 * Reduces an interleaved long image to one band for one row. It sums each pixel's blockSize
 * consecutive samples into a long and divides, truncating toward zero.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.InterleavedLongImage;
import media.image.types.LongImage;

/** Averages all long bands of each pixel in one row. */
public final class LongBlockMean implements IntConsumer {
    public final InterleavedLongImage f;
    public final LongImage g;
    public final int blockSize;

    public LongBlockMean(InterleavedLongImage f, LongImage g, int blockSize) {
        this.f = f;
        this.g = g;
        this.blockSize = blockSize;
    }

    @Override
    public final void accept(int y) {
        InterleavedLongImage f = this.f;
        LongImage g = this.g;
        int blockSize = this.blockSize;

        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);

        for (int x = 0; x < f.width; x++) {
            long v = 0;
            // This marks the end of the pixel's block. When the loop finishes, iF already sits at
            // the next pixel's first sample.
            int sF = iF + blockSize;
            while (iF < sF) {
                long valueF = f.data[iF];
                iF++;
                v += valueF;
            }
            // Example: 7 and 8 with blockSize 2 give 15 / 2 = 7. A blockSize of 0 leaves v at 0
            // and throws ArithmeticException.
            long value = v / blockSize;
            g.pixels[iG] = value;
            iG++;
        }
    }
}
