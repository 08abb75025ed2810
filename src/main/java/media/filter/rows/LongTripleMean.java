/*
 * Writes, for one row, the truncated mean of each pixel's three interleaved long samples into the
 * target image, stepping three source samples per target pixel.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.InterleavedLongImage;
import media.image.types.LongImage;

/** Averages the three long bands of each pixel in one row. */
public final class LongTripleMean implements IntConsumer {
    public final InterleavedLongImage source;
    public final LongImage target;

    public LongTripleMean(InterleavedLongImage source, LongImage target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public final void accept(int y) {
        InterleavedLongImage f = source;
        LongImage g = target;
        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);
        int sG = iG + f.width;
        while (iG < sG) {
            int iF2 = iF + 1;
            long valueF = f.data[iF];
            iF = iF2 + 1;
            long valueF2 = f.data[iF2];
            // After the jump past the second sample, iF points at the third sample, which is read
            // here before the increment below.
            long valueF3 = f.data[iF];
            iF = iF + 1;
            // Example: -1, -1 and 0 sum to -2, and -2 / 3 truncates to 0.
            long value = (valueF + valueF2 + valueF3) / 3;
            g.pixels[iG] = value;
            iG++;
        }
    }
}
