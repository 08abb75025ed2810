/*
 * For one row, sums the matching sample of each long plane in a planar image and writes the
 * truncated mean to the target image g.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.LongImage;
import media.image.types.PlanarImage;

/** Averages the long planes of a planar image for each pixel in one row. */
public final class LongChannelMean implements IntConsumer {
    public final PlanarImage f;
    public final LongImage g;
    public final int channels;

    public LongChannelMean(PlanarImage f, LongImage g, int channels) {
        this.f = f;
        this.g = g;
        this.channels = channels;
    }

    @Override
    public final void accept(int y) {
        PlanarImage f = this.f;
        LongImage g = this.g;
        int channels = this.channels;

        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);

        for (int x = 0; x < f.width; x++) {
            long v = 0;
            // Every plane is read at the same offset iF. f.data must be a LongImage array with at
            // least channels entries, or the cast or the index throws.
            for (int c = 0; c < channels; c++)
                v += ((LongImage[]) f.data)[c].pixels[iF];
            // A channels value of 0 leaves v at 0, and the long division then throws
            // ArithmeticException.
            g.pixels[iG] = v / channels;
            iF++;
            iG++;
        }
    }
}
