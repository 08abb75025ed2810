/*
 * Writes, for one row, the truncated mean of each pixel's blockSize consecutive interleaved signed
 * byte samples into the target image g, moving the source cursor one block per output pixel.
 */
package media.filter.rows;

import java.util.function.IntConsumer;

import media.image.types.InterleavedSignedByteImage;
import media.image.types.SignedByteImage;

/** Averages all signed byte bands of each pixel in one row. */
public final class ByteBlockMean implements IntConsumer {
    public final InterleavedSignedByteImage f;
    public final SignedByteImage g;
    /**
     * The number of interleaved samples per pixel, which is also the step between pixels in the
     * source.
     */
    public final int blockSize;

    public ByteBlockMean(InterleavedSignedByteImage f, SignedByteImage g, int blockSize) {
        this.f = f;
        this.g = g;
        this.blockSize = blockSize;
    }

    @Override
    public final void accept(int y) {
        InterleavedSignedByteImage f = this.f;
        SignedByteImage g = this.g;
        int blockSize = this.blockSize;

        int iF = f.getIndex(0, y);
        int iG = g.getIndex(0, y);

        for (int x = 0; x < f.width; x++) {
            int v = 0;
            int sF = iF + blockSize;
            while (iF < sF) {
                int valueF = f.data[iF];
                iF++;
                v += valueF;
            }
            // Example: samples 10, -3 and 4 with blockSize 3 sum to 11, and 11 / 3 truncates to 3.
            // With blockSize 0 the sum stays 0 and the division throws ArithmeticException.
            int value = v / blockSize;
            g.pixels[iG] = (byte) value;
            iG++;
        }
    }
}
