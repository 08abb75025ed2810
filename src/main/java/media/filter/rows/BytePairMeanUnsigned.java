/*
 * Averages each pixel's two interleaved unsigned byte samples for one row, reading each as 0 to
 * 255, and stores the truncated mean in the target image.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.InterleavedUnsignedByteImage;
import media.image.types.UnsignedByteImage;

/** Averages the two unsigned byte bands of each pixel in one row. */
public final class BytePairMeanUnsigned implements IntConsumer {
    public final InterleavedUnsignedByteImage source;
    public final UnsignedByteImage target;

    public BytePairMeanUnsigned(InterleavedUnsignedByteImage source, UnsignedByteImage target) {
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
            // Masking with 0xff turns a stored -1 into 255. Without it, bright samples would add
            // as negatives.
            int valueF = f.data[iF] & 0xff;
            iF = iF2 + 1;
            int valueF2 = f.data[iF2] & 0xff;
            int value = (valueF + valueF2) / 2;
            // The mean stays within 0 to 255, so the byte cast keeps its bits. For example, 255
            // and 255 give 255, which is stored as the byte -1.
            g.pixels[iG] = (byte) value;
            iG++;
        }
    }
}
