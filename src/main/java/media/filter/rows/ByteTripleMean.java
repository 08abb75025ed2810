/*
 * Averages three consecutive signed byte samples per pixel of one interleaved row into the target
 * image. It reads the samples at offsets 0, 1 and 2 and then steps three.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.InterleavedSignedByteImage;
import media.image.types.SignedByteImage;

/** Averages the three signed byte bands of each pixel in one row. */
public final class ByteTripleMean implements IntConsumer {
    public final InterleavedSignedByteImage source;
    public final SignedByteImage target;

    public ByteTripleMean(InterleavedSignedByteImage source, SignedByteImage target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public final void accept(int y) {
        InterleavedSignedByteImage f = source;
        SignedByteImage g = target;
        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);
        int sG = iG + f.width;
        while (iG < sG) {
            int iF2 = iF + 1;
            byte valueF = f.data[iF];
            // iF now points at the third sample, which is read before the increment below moves iF
            // to the next pixel.
            iF = iF2 + 1;
            int valueF2 = f.data[iF2];
            int valueF3 = f.data[iF];
            iF = iF + 1;
            // Each byte is widened to int before adding, so -128 three times sums to -384 and
            // divides back to -128 without wrapping.
            int value = (valueF + valueF2 + valueF3) / 3;
            g.pixels[iG] = (byte) value;
            iG++;
        }
    }
}
