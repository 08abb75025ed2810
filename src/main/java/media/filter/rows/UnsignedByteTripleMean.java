/*
 * For one row, reads each pixel's three interleaved unsigned byte samples as 0 to 255 and writes
 * their truncated mean to the target image, stepping three samples per pixel.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.InterleavedUnsignedByteImage;
import media.image.types.UnsignedByteImage;

/** Averages the three unsigned byte bands of each pixel in one row. */
public final class UnsignedByteTripleMean implements IntConsumer {
    public final InterleavedUnsignedByteImage source;
    public final UnsignedByteImage target;

    public UnsignedByteTripleMean(InterleavedUnsignedByteImage source, UnsignedByteImage target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public final void accept(int y) {
        InterleavedUnsignedByteImage f = source;
        UnsignedByteImage g = target;
        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);
        int sG = iG + f.width;
        while (iG < sG) {
            int iF2 = iF + 1;
            int valueF = f.data[iF] & 0xff;
            iF = iF2 + 1;
            int valueF2 = f.data[iF2] & 0xff;
            // iF now points at the third sample, and the next line moves it to the next pixel.
            int valueF3 = f.data[iF] & 0xff;
            iF = iF + 1;
            // Example: 200, 100 and 1 sum to 301 and give 100. Three samples of 255 give 255,
            // which is stored as the byte -1.
            int value = (valueF + valueF2 + valueF3) / 3;
            g.pixels[iG] = (byte) value;
            iG++;
        }
    }
}
