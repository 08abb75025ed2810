/*
 * Halves the sum of each pixel's two interleaved signed byte samples for one row and stores it in
 * the target image, moving the source cursor two samples for every target sample.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.InterleavedSignedByteImage;
import media.image.types.SignedByteImage;

/** Averages the two signed byte bands of each pixel in one row. */
public final class BytePairMean implements IntConsumer {
    public final InterleavedSignedByteImage source;
    public final SignedByteImage target;

    public BytePairMean(InterleavedSignedByteImage source, SignedByteImage target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public final void accept(int y) {
        InterleavedSignedByteImage f = source;
        SignedByteImage g = target;
        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);
        // The stop index lies width target pixels past the row start.
        int sG = iG + f.width;
        while (iG < sG) {
            int iF2 = iF + 1;
            int valueF = f.data[iF];
            // This jumps past the second sample, so iF points at the next pixel's first sample.
            iF = iF2 + 1;
            int valueF2 = f.data[iF2];
            // Example: -7 and 2 give -5 / 2 = -2, truncated toward zero.
            int value = (valueF + valueF2) / 2;
            g.pixels[iG] = (byte) value;
            iG++;
        }
    }
}
