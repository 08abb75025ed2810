/*
 * Stores, for one row, the truncated mean of each pixel's three interleaved int samples in the
 * target image. It reads offsets 0, 1 and 2 and then moves to the next pixel.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.IntImage;
import media.image.types.InterleavedIntImage;

/** Averages the three int bands of each pixel in one row. */
public final class IntTripleMean implements IntConsumer {
    public final InterleavedIntImage source;
    public final IntImage target;

    public IntTripleMean(InterleavedIntImage source, IntImage target) {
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
            // iF was moved two past the first sample, so this line reads the third sample. The
            // next line steps to the following pixel.
            int valueF3 = f.data[iF];
            iF = iF + 1;
            // Example: 4, 5 and 7 sum to 16 and divide to 5. The int sum can wrap when the samples
            // lie near the int limits.
            int value = (valueF + valueF2 + valueF3) / 3;
            g.pixels[iG] = value;
            iG++;
        }
    }
}
