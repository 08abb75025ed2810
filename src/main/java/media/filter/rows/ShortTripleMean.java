/*
 * Produces, for one row, the truncated mean of each pixel's three interleaved signed short samples
 * in the target image. It reads offsets 0, 1 and 2 and then moves to the next pixel.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.InterleavedSignedShortImage;
import media.image.types.SignedShortImage;

/** Averages the three signed short bands of each pixel in one row. */
public final class ShortTripleMean implements IntConsumer {
    public final InterleavedSignedShortImage source;
    public final SignedShortImage target;

    public ShortTripleMean(InterleavedSignedShortImage source, SignedShortImage target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public final void accept(int y) {
        InterleavedSignedShortImage f = source;
        SignedShortImage g = target;
        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);
        int sG = iG + f.width;
        while (iG < sG) {
            int iF2 = iF + 1;
            short valueF = f.data[iF];
            iF = iF2 + 1;
            int valueF2 = f.data[iF2];
            // iF sits two past the first sample here, so this is the third sample. The following
            // increment moves iF to the next pixel.
            int valueF3 = f.data[iF];
            iF = iF + 1;
            // The int sum of three shorts cannot overflow. For example, -32768, 0 and 1 sum to
            // -32767 and give -10922.
            int value = (valueF + valueF2 + valueF3) / 3;
            g.pixels[iG] = (short) value;
            iG++;
        }
    }
}
