/*
 * Writes one row of g with the truncated mean of the three signed short images h1, h2 and h3 at
 * each pixel. f supplies only the width and the row offset used to read the three h images.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.ImageBase;
import media.image.types.PlanarImage;
import media.image.types.ShortImage;
import media.image.types.SignedShortImage;

/** Averages three signed short planes for each pixel in one row. */
public final class ShortTripleSourceMean implements IntConsumer {
    public final PlanarImage f;
    public final SignedShortImage g;
    public final SignedShortImage h1;
    public final SignedShortImage h2;
    public final SignedShortImage h3;

    public ShortTripleSourceMean(PlanarImage f, SignedShortImage g, SignedShortImage h1, SignedShortImage h2, SignedShortImage h3) {
        this.f = f;
        this.g = g;
        this.h1 = h1;
        this.h2 = h2;
        this.h3 = h3;
    }

    @Override
    public final void accept(int y) {
        ImageBase f = this.f;
        SignedShortImage g = this.g;
        ShortImage h1 = this.h1, h2 = this.h2, h3 = this.h3;

        // iF follows f's layout and is used to read h1, h2 and h3, while iG follows g's layout.
        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);

        for (int x = 0; x < f.width; x++) {
            // The shorts are widened and summed as int, so 32767 three times gives 98301. That
            // divides to 32767, which fits the cast.
            int value = h1.pixels[iF] + h2.pixels[iF] + h3.pixels[iF];
            g.pixels[iG] = (short) (value / 3);
            iF++;
            iG++;
        }
    }
}
