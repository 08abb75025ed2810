/*
 * Computes, for one row, the truncated mean of each pixel's two interleaved int samples and writes
 * it to the target image, reading two source samples per target pixel.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.IntImage;
import media.image.types.InterleavedIntImage;

/** Averages the two int bands of each pixel in one row. */
public final class IntPairMean implements IntConsumer {
    public final InterleavedIntImage source;
    public final IntImage target;

    public IntPairMean(InterleavedIntImage source, IntImage target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public final void accept(int y) {
        InterleavedIntImage f = source;
        IntImage g = target;
        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);
        int sG = iG + f.width;
        while (iG < sG) {
            int iF2 = iF + 1;
            int valueF = f.data[iF];
            iF = iF2 + 1;
            int valueF2 = f.data[iF2];
            // The sum is taken in int and wraps for large inputs: Integer.MAX_VALUE twice sums to
            // -2 and yields -1. Ordinary values such as 5 and 2 give 3.
            int value = (valueF + valueF2) / 2;
            g.pixels[iG] = value;
            iG++;
        }
    }
}
