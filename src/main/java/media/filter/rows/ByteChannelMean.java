/*
 * For one row, sums the matching sample of each signed byte plane of a planar image and writes the
 * truncated mean to the target image g.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.PlanarImage;
import media.image.types.SignedByteImage;

/** Averages the signed byte planes of a planar image for each pixel in one row. */
public final class ByteChannelMean implements IntConsumer {
    public final PlanarImage f;
    public final SignedByteImage g;
    public final int channels;

    public ByteChannelMean(PlanarImage f, SignedByteImage g, int channels) {
        this.f = f;
        this.g = g;
        this.channels = channels;
    }

    @Override
    public final void accept(int y) {
        PlanarImage f = this.f;
        SignedByteImage g = this.g;
        int channels = this.channels;

        // The same offset iF addresses every plane, so all planes in f.data must share the layout
        // that f.getIndex describes.
        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);

        for (int x = 0; x < f.width; x++) {
            int v = 0;
            for (int c = 0; c < channels; c++)
                v += ((SignedByteImage[]) f.data)[c].pixels[iF];
            // Integer division truncates toward zero, so -5 and 2 sum to -3 and give -1. A
            // channels value of 0 throws ArithmeticException.
            g.pixels[iG] = (byte) (v / channels);
            iF++;
            iG++;
        }
    }
}
