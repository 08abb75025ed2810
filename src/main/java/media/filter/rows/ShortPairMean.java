/*
 * Averages each pixel's two interleaved signed short samples for one row into the target image,
 * reading two source samples per output sample.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.InterleavedSignedShortImage;
import media.image.types.SignedShortImage;

/** Averages the two signed short bands of each pixel in one row. */
public final class ShortPairMean implements IntConsumer {
    public final InterleavedSignedShortImage source;
    public final SignedShortImage target;

    public ShortPairMean(InterleavedSignedShortImage source, SignedShortImage target) {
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
            // Values are widened to int, so the sum of two shorts cannot wrap. For example, 32767
            // twice makes 65534, which halves to 32767.
            int valueF = f.data[iF];
            iF = iF2 + 1;
            int valueF2 = f.data[iF2];
            int value = (valueF + valueF2) / 2;
            // The mean of two shorts always lies in short range, so the cast does not change the
            // value.
            g.pixels[iG] = (short) value;
            iG++;
        }
    }
}
