/*
 * For one row, reads each pixel's three interleaved unsigned short samples as 0 to 65535 and
 * writes their truncated mean to the target image, stepping three samples per pixel.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.InterleavedUnsignedShortImage;
import media.image.types.UnsignedShortImage;

/** Averages the three unsigned short bands of each pixel in one row. */
public final class UnsignedShortTripleMean implements IntConsumer {
    public final InterleavedUnsignedShortImage source;
    public final UnsignedShortImage target;

    public UnsignedShortTripleMean(InterleavedUnsignedShortImage source, UnsignedShortImage target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public final void accept(int y) {
        InterleavedUnsignedShortImage f = source;
        UnsignedShortImage g = target;
        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);
        int sG = iG + f.width;
        while (iG < sG) {
            int iF2 = iF + 1;
            // Masking with 0xffff reads each short as 0 to 65535, so three samples of 65535 sum to
            // 196605, which stays within int.
            int valueF = f.data[iF] & 0xffff;
            iF = iF2 + 1;
            int valueF2 = f.data[iF2] & 0xffff;
            int valueF3 = f.data[iF] & 0xffff;
            iF = iF + 1;
            // 196605 / 3 is 65535, which the short cast stores as -1. Those are the same bits an
            // unsigned reader sees as 65535.
            int value = (valueF + valueF2 + valueF3) / 3;
            g.pixels[iG] = (short) value;
            iG++;
        }
    }
}
