/*
 * Applies a horizontal filter with any tap count to unsigned 16-bit samples, one row per accept
 * call. Each output is the sum of taps consecutive inputs weighted from the weights array, plus
 * bias, divided by divisor and stored as a short; the output start comes from IndexMath and the
 * input start from the row index and window layout.
 */
package app.filter.kernel;

import app.image.ShortInputImage;
import app.image.ShortOutputImage;
import java.util.function.IntConsumer;
import util.index.IndexMath;

public final class ShortIntFilter implements IntConsumer {

    public final ShortOutputImage source;
    public final int offset;
    public final ShortInputImage window;
    public final int length;
    public final int taps;
    public final short[] input;
    public final int[] weights;
    public final short[] output;
    public final int bias;
    public final int divisor;

    // Filters one row: each output is the weighted sum of [taps] consecutive inputs
    @Override
    public final void accept(int pixelIndex) {
        // Write 16-bit pixel to the filtered output array
        short outVal = 0;
        int outIndex = IndexMath.outputIndex(source.stride, pixelIndex, source.offset, offset);

        // Row start in the input; the last taps - 1 positions get no output
        int wIndex = pixelIndex * window.stride + window.offset;
        // The trim keeps reads within the row: length 100 with taps 5 gives 96 outputs.
        int lim = wIndex + length - (taps - 1);

        for (; wIndex < lim; wIndex++, outIndex++) {
            int sum = 0;
            // Masking with 0xFFFF reads each short as 0 to 65535, so a stored -1 counts as 65535.
            for (int ti = 0, ii = wIndex; ti < taps; ti++, ii++)
                sum += ((int) input[ii] & 0xFFFF) * weights[ti];

            // The truncated quotient is cast to short, keeping its low 16 bits; sum 131072 with
            // bias 0 and divisor 1 stores 0.
            outVal = (short) ((sum + bias) / divisor);
            output[outIndex] = outVal;
        }
    }

    public ShortIntFilter(ShortOutputImage source, int offset, ShortInputImage window, int length, int taps,
            short[] input, int[] weights, short[] output, int bias, int divisor) {
        this.source = source;
        this.offset = offset;
        this.window = window;
        this.length = length;
        this.taps = taps;
        this.input = input;
        this.weights = weights;
        this.output = output;
        this.bias = bias;
        this.divisor = divisor;
    }

}
