/*
 * Tests two row filters on tiny images: each filter is run on a single row through accept(row),
 * and the whole output image is then compared exactly, so untouched rows must stay at their
 * initial zeros.
 */
package media.filter.rows;

import static org.junit.Assert.assertArrayEquals;

import media.image.types.FloatImage;
import media.image.types.InterleavedUnsignedByteImage;
import media.image.types.PlanarImage;
import media.image.types.UnsignedByteImage;
import org.junit.Test;

public class RowsTest {

    @Test
    public void tripleMeanAveragesTheBandsOfTheGivenRow() {
        InterleavedUnsignedByteImage rgb = new InterleavedUnsignedByteImage(2, 2, 3);
        // Each row holds 2 pixels of 3 bands, so offset 6 is the start of row 1 and row 0 stays
        // zero.
        System.arraycopy(new byte[] {(byte) 255, (byte) 255, 0, 10, 20, 31}, 0, rgb.data, 6, 6);
        UnsignedByteImage gray = new UnsignedByteImage(2, 2);
        new UnsignedByteTripleMean(rgb, gray).accept(1);
        // (255+255+0)/3 gives 170 only when bytes count as unsigned, and (10+20+31)/3 = 20.33
        // gives 20.
        assertArrayEquals(new byte[] {0, 0, (byte) 170, 20}, gray.pixels);
    }

    @Test
    public void channelMeanAveragesThePlanes() {
        FloatImage a = new FloatImage(2, 1), b = new FloatImage(2, 1), mean = new FloatImage(2, 1);
        a.pixels = new float[] {1, 2};
        b.pixels = new float[] {3, 6};
        new FloatChannelMean(new PlanarImage(a, b), mean, 2).accept(0);
        // (1+3)/2 = 2 and (2+6)/2 = 4, with zero tolerance.
        assertArrayEquals(new float[] {2, 4}, mean.pixels, 0f);
    }
}
