/*
 * Fills one row of g with the truncated mean of the three int images h1, h2 and h3 at each pixel.
 * f supplies only the width and the row offset, and its own pixel data is not read.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.ImageBase;
import media.image.types.IntImage;
import media.image.types.PlanarImage;

/** Averages three int planes for each pixel in one row. */
public final class IntTripleSourceMean implements IntConsumer {
    public final PlanarImage f;
    public final IntImage g;
    public final IntImage h1;
    public final IntImage h2;
    public final IntImage h3;

    public IntTripleSourceMean(PlanarImage f, IntImage g, IntImage h1, IntImage h2, IntImage h3) {
        this.f = f;
        this.g = g;
        this.h1 = h1;
        this.h2 = h2;
        this.h3 = h3;
    }

    @Override
    public final void accept(int y) {
        ImageBase f = this.f;
        IntImage g = this.g;
        IntImage h1 = this.h1, h2 = this.h2, h3 = this.h3;

        // A single index taken from f's layout addresses all three h images, so they must be laid
        // out like f. iG follows g's layout.
        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);

        for (int x = 0; x < f.width; x++) {
            int value = h1.pixels[iF] + h2.pixels[iF] + h3.pixels[iF];
            // Example: 1, 1 and 2 sum to 4 and give 1.
            g.pixels[iG] = value / 3;
            iF++;
            iG++;
        }
    }
}
