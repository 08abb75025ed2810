/*
 * Feeds each row filter one row index through accept and compares the whole output array with
 * hand-worked values, so writes outside that row also fail the test.
 */
package app.filter.kernel;

import static org.junit.Assert.assertArrayEquals;

import app.image.ByteInputImage;
import app.image.ByteOutputImage;
import app.image.SourceImage;
import app.image.TargetImage;
import org.junit.Test;

public class KernelTest {

    @Test
    public void byteFilterConvolvesTheGivenRow() {
        // row 1 of a 2 x 5 image, read unsigned: 200 is stored as -56
        byte[] in = {9, 9, 9, 9, 9, 0, 100, 0, 0, (byte) 200};
        byte[] out = new byte[10];
        new ByteIntFilter(new ByteOutputImage(5, 0), 1, new ByteInputImage(5, 0), 5, 3, in,
                new int[] {1, 2, 1}, out, 2, 4).accept(1);
        // Row 1 is [0, 100, 0, 0, 200] with kernel 1-2-1 over its sum 4: index 6 gets 2*100/4 =
        // 50, index 7 gets 100/4 = 25, and index 8 gets 200/4 = 50.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 50, 25, 50, 0}, out);
    }

    @Test
    public void convolveRowWritesFromTheRadiusOfTheGivenRow() {
        short[] in = new short[16];
        // 40000 does not fit in a short, so it is stored negative, and the expected values only
        // hold if it is read unsigned.
        in[8 + 3] = (short) 40000;
        short[] out = new short[16];
        new ConvolveRow7(new TargetImage(8, 0), 3, new SourceImage(8, 0), 8, in, 1, 2, 3, 4, 5, 6, 7,
                out, 0, 10).accept(1);
        // A row 8 wide with radius 3 has only two outputs, at 11 and 12, whose full 7-wide windows
        // fit inside 8..15.
        short[] expected = new short[16];
        expected[8 + 3] = 16000; // tap3 * 40000 / 10
        expected[8 + 4] = 12000; // tap2 * 40000 / 10
        assertArrayEquals(expected, out);
    }
}
