/*
 * Writes the arithmetic mean of each pixel's two interleaved double samples for one row into the
 * target image, advancing two source samples per target sample.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.DoubleImage;
import media.image.types.InterleavedDoubleImage;

/** Averages the two double bands of each pixel in one row. */
public final class DoublePairMean implements IntConsumer {
    public final InterleavedDoubleImage source;
    public final DoubleImage target;

    public DoublePairMean(InterleavedDoubleImage source, DoubleImage target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public final void accept(int y) {
        InterleavedDoubleImage f = source;
        DoubleImage g = target;
        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);
        int sG = iG + f.width;
        while (iG < sG) {
            int iF2 = iF + 1;
            double valueF = f.data[iF];
            iF = iF2 + 1;
            double valueF2 = f.data[iF2];
            // Floating division keeps fractions, so 1.0 and 2.0 give 1.5. A NaN in either sample
            // makes the result NaN.
            double value = (valueF + valueF2) / 2d;
            g.pixels[iG] = value;
            iG++;
        }
    }
}
