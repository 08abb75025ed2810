/*
 * Fills one row of g with the truncated mean of the three unsigned short images h1, h2 and h3 at
 * each pixel. f provides only the width and the row offset used to read all three.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.ImageBase;
import media.image.types.PlanarImage;
import media.image.types.ShortImage;
import media.image.types.UnsignedShortImage;

/** Averages three unsigned short planes for each pixel in one row. */
public final class UnsignedShortTripleSourceMean implements IntConsumer {
    public final PlanarImage f;
    public final UnsignedShortImage g;
    public final UnsignedShortImage h1;
    public final UnsignedShortImage h2;
    public final UnsignedShortImage h3;

    public UnsignedShortTripleSourceMean(PlanarImage f, UnsignedShortImage g, UnsignedShortImage h1, UnsignedShortImage h2, UnsignedShortImage h3) {
        this.f = f;
        this.g = g;
        this.h1 = h1;
        this.h2 = h2;
        this.h3 = h3;
    }

    @Override
    public final void accept(int y) {
        ImageBase f = this.f;
        UnsignedShortImage g = this.g;
        ShortImage h1 = this.h1, h2 = this.h2, h3 = this.h3;

        // iF uses f's layout to read all three h images, and iG uses g's layout for the output.
        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);

        for (int x = 0; x < f.width; x++) {
            // Each sample is masked to 0 to 65535 before adding. Without the mask, a stored -1
            // would add as -1 instead of 65535.
            int value = (h1.pixels[iF] & 0xffff) + (h2.pixels[iF] & 0xffff) + (h3.pixels[iF] & 0xffff);
            // Example: 65535, 0 and 0 sum to 65535 and give 21845, which fits the short cast.
            g.pixels[iG] = (short) (value / 3);
            iF++;
            iG++;
        }
    }
}
