/*
 * Applies an eleven-tap horizontal filter to unsigned 8-bit samples, one row per accept call, with
 * weights w0 to w10 in separate fields. IndexMath supplies the output and window start indices for
 * the row from the strides, offsets and the offset field. The loop trims offset inputs from each
 * end of the row and, for each remaining position, sums eleven consecutive weighted inputs, adds
 * bias, divides by divisor and stores the result as a byte, advancing input and output by one.
 */
package app.filter.kernel;

import app.image.ByteInputImage;
import app.image.ByteOutputImage;
import java.util.function.IntConsumer;
import util.index.IndexMath;

public final class ByteFilterUnrolledWider implements IntConsumer {

    public final ByteOutputImage source;
    /**
     * Margin trimmed from both ends of the row and also passed to IndexMath for both start
     * indices.
     */
    public final int offset;
    public final ByteInputImage window;
    public final int length;
    public final int bias;
    public final int divisor;

    public final byte[] input;
    public final byte[] output;

    public final int w0;
    public final int w1;
    public final int w2;
    public final int w3;
    public final int w4;
    public final int w5;
    public final int w6;
    public final int w7;
    public final int w8;
    public final int w9;
    public final int w10;

    @Override
    public final void accept(int pixelIndex) {
        final byte[] inBuffer = this.input;
        final byte[] outBuffer = this.output;

        final int l = this.length;
        final int o = this.offset;

        final int w0 = this.w0;
        final int w1 = this.w1;
        final int w2 = this.w2;
        final int w3 = this.w3;
        final int w4 = this.w4;
        final int w5 = this.w5;
        final int w6 = this.w6;
        final int w7 = this.w7;
        final int w8 = this.w8;
        final int w9 = this.w9;
        final int w10 = this.w10;

        final int bias = this.bias;
        final int divisor = this.divisor;

        // Write 8-bit pixel to the filtered output array
        int outIndex = IndexMath.outputIndex(source.stride, pixelIndex, source.offset, o);

        // Each output reads eleven consecutive inputs; the window moves one input per output
        final int offset = IndexMath.windowIndex(window.stride, pixelIndex, window.offset, o);
        // The local offset hides the field, held in o; length 30 and o 5 make the loop run from
        // window index + 5 to + 24, giving 20 outputs, length - 2·o.
        final int lim = offset + l - o;
        int wIndex = offset + o;

        for (; wIndex < lim; wIndex++, outIndex++) {
            int ii = wIndex;
            // The first tap reads ii itself and each later one pre-increments, so the taps cover
            // wIndex to wIndex + 10.
            int sum =   ((int) inBuffer[ii] & 0xFF) * w0            // 0
                    +   ((int) inBuffer[++ii] & 0xFF) * w1          // 1
                    +   ((int) inBuffer[++ii] & 0xFF) * w2          // 2
                    +   ((int) inBuffer[++ii] & 0xFF) * w3          // 3
                    +   ((int) inBuffer[++ii] & 0xFF) * w4          // 4
                    +   ((int) inBuffer[++ii] & 0xFF) * w5          // 5
                    +   ((int) inBuffer[++ii] & 0xFF) * w6          // 6
                    +   ((int) inBuffer[++ii] & 0xFF) * w7          // 7
                    +   ((int) inBuffer[++ii] & 0xFF) * w8          // 8
                    +   ((int) inBuffer[++ii] & 0xFF) * w9          // 9
                    +   ((int) inBuffer[++ii] & 0xFF) * w10;        // 10

            // Truncating division: sum 3000, bias 5 and divisor 10 give 300, whose byte cast is
            // 44, since only the low 8 bits survive.
            outBuffer[outIndex] = (byte) ((sum + bias) / divisor);
        }

    }

    /**
     * Keeps references to the caller's images and arrays; nothing is validated, so a divisor of 0
     * throws ArithmeticException once an output is computed.
     */
    public ByteFilterUnrolledWider(ByteOutputImage source, int offset, ByteInputImage window, int length,
            byte[] input, int w0, int w1, int w2, int w3, int w4, int w5, int w6, int w7, int w8, int w9, int w10,
            byte[] output, int bias, int divisor) {
        this.source = source;
        this.offset = offset;
        this.window = window;
        this.length = length;
        this.input = input;
        this.w0 = w0;
        this.w1 = w1;
        this.w2 = w2;
        this.w3 = w3;
        this.w4 = w4;
        this.w5 = w5;
        this.w6 = w6;
        this.w7 = w7;
        this.w8 = w8;
        this.w9 = w9;
        this.w10 = w10;
        this.output = output;
        this.bias = bias;
        this.divisor = divisor;
    }

}
