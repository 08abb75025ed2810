package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.FloatImage;
import media.image.types.PlanarImage;

/** Averages the float planes of a planar image for each pixel in one row. */
public final class FloatChannelMean implements IntConsumer {
    public final PlanarImage f;
    public final FloatImage g;
    public final int channels;

    public FloatChannelMean(PlanarImage f, FloatImage g, int channels) {
        this.f = f;
        this.g = g;
        this.channels = channels;
    }

    @Override
    public final void accept(int y) {
        PlanarImage f = this.f;
        FloatImage g = this.g;
        int channels = this.channels;

        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);

        for (int x = 0; x < f.width; x++) {
            float v = 0;
            // Every plane is read at the same index iF, so all planes must share the planar
            // image's layout.
            for (int c = 0; c < channels; c++)
                v += ((FloatImage[]) f.data)[c].pixels[iF];
            // If channels is zero this gives NaN rather than throwing, because float division by
            // zero does not throw.
            g.pixels[iG] = v / channels;
            iF++;
            iG++;
        }
    }
}
