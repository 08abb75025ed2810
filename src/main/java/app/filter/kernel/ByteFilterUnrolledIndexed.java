/*
 * Applies a nine-tap horizontal filter to unsigned 8-bit samples for one row per accept call, with
 * weights w0 to w8 held in fields rather than an array. Row start positions for input and output
 * come from IndexMath, given the row index, the image strides and offsets and the offset field.
 * Each output byte is the weighted sum of nine consecutive inputs plus bias, divided by divisor,
 * and the loop advances the input window and the output index by one per output.
 */
package app.filter.kernel;

import app.image.ByteInputImage;
import app.image.ByteOutputImage;
import java.util.function.IntConsumer;
import util.index.IndexMath;

public final class ByteFilterUnrolledIndexed implements IntConsumer {

    public final ByteOutputImage source;
    /**
     * Margin passed to IndexMath and applied at both ends of the row: the loop starts offset
     * inputs after the window index and stops offset before its end.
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

        final int bias = this.bias;
        final int divisor = this.divisor;

        // Write 8-bit pixel to the filtered output array
        int outIndex = IndexMath.outputIndex(source.stride, pixelIndex, source.offset, o);

        // Each output reads nine consecutive inputs; the window moves one input per output
        final int offset = IndexMath.windowIndex(window.stride, pixelIndex, window.offset, o);
        // This local offset hides the field, which is read through o; with length 20 and o 4 the
        // loop runs from window index + 4 to window index + 15, giving 12 outputs, length - 2·o.
        final int lim = offset + l - o;
        int wIndex = offset + o;

        for (; wIndex < lim; wIndex++, ++outIndex) {
            int ii = wIndex;
            // ii is post-incremented per tap, so the nine reads cover wIndex through wIndex + 8;
            // in the example above the last output reads window index + 15 to + 23.
            int promo = (int) inBuffer[ii++] & 0xFF;

            int sum =   promo * w0 +
                        ((int) inBuffer[ii++] & 0xFF) * w1 +
                        ((int) inBuffer[ii++] & 0xFF) * w2 +
                        ((int) inBuffer[ii++] & 0xFF) * w3 +
                        ((int) inBuffer[ii++] & 0xFF) * w4 +
                        ((int) inBuffer[ii++] & 0xFF) * w5 +
                        ((int) inBuffer[ii++] & 0xFF) * w6 +
                        ((int) inBuffer[ii++] & 0xFF) * w7 +
                        ((int) inBuffer[ii++] & 0xFF) * w8;

            // Truncating division then a byte cast: sum 2000 with bias 4 and divisor 8 gives 2004
            // / 8 = 250, stored as byte -6, which reads back as 250 after masking with 0xFF.
            outBuffer[outIndex] = (byte) ((sum + bias) / divisor);
        }

    }

    /**
     * Stores the images and arrays by reference with no checks; a divisor of 0 throws
     * ArithmeticException once any output is computed.
     */
    public ByteFilterUnrolledIndexed(ByteOutputImage source, int offset, ByteInputImage window, int length,
            byte[] input, int w0, int w1, int w2, int w3, int w4, int w5, int w6, int w7, int w8, byte[] output,
            int bias, int divisor) {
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
        this.output = output;
        this.bias = bias;
        this.divisor = divisor;
    }

}
