/*
 * Runs a horizontal filter with any tap count over unsigned 8-bit samples, taking weights from an
 * int array and producing byte outputs after adding bias and dividing by divisor. The output start
 * comes from IndexMath, while the input start is computed directly from the row index and the
 * window layout.
 */
package app.filter.kernel;

import app.image.ByteInputImage;
import app.image.ByteOutputImage;
import java.util.function.IntConsumer;
import util.index.IndexMath;

public final class ByteIntFilter implements IntConsumer {

    public final ByteOutputImage source;
    public final int offset;
    public final ByteInputImage window;
    public final int length;
    /**
     * Number of weights used per output; weights must hold at least this many entries.
     */
    public final int taps;
    public final byte[] input;
    public final int[] weights;
    public final byte[] output;
    public final int bias;
    public final int divisor;

    // Filters one row: each output is the weighted sum of [taps] consecutive inputs
    @Override
    public final void accept(int pixelIndex) {
        //Write 8-bit pixel to the filtered output array
        byte outVal;

        int outIndex = IndexMath.outputIndex(source.stride, pixelIndex, source.offset, offset);

        // Row start in the input; the last taps - 1 positions get no output
        int wIndex = pixelIndex * window.stride + window.offset;
        // Stopping taps - 1 early keeps the last read, wIndex + taps - 1, inside the row: length
        // 10 with taps 3 yields 8 outputs, and taps greater than length yields none.
        int lim = wIndex + length - (taps - 1);

        for(;wIndex < lim; wIndex++, outIndex++){
            int sum = 0;
            for (int ti = 0, ii = wIndex; ti < taps; ti++, ii++) {
                sum += ((int) input[ii] & 0xFF) * weights[ti];
            }
            // Truncating division, then a byte cast that keeps the low 8 bits of the quotient.
            outVal = (byte)((sum + bias)/divisor);
            output[outIndex] = outVal;
        }

    }

    public ByteIntFilter(ByteOutputImage source, int offset, ByteInputImage window, int length, int taps,
            byte[] input, int[] weights, byte[] output, int bias, int divisor) {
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
