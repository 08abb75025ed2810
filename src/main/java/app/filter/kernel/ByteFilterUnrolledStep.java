/*
 * Applies a five-tap horizontal filter to unsigned 8-bit samples, one row per accept call, with
 * weights w0 to w4. The row start positions come from IndexMath, and the offset field serves both
 * as the margin trimmed from the end of the row and as the shift applied at its start. Each output
 * is the weighted sum of five consecutive inputs plus bias, divided by divisor and stored as a
 * byte.
 */
package app.filter.kernel;

import app.image.ByteInputImage;
import app.image.ByteOutputImage;
import java.util.function.IntConsumer;
import util.index.IndexMath;

public final class ByteFilterUnrolledStep implements IntConsumer {

    public final ByteOutputImage source;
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

    @Override
    public final void accept(int pixelIndex) {
        // step and o both hold the offset field, so the loop starts step inputs after the window
        // index and ends o inputs before its end.
        final int step = this.offset;

        final byte[] inBuffer = this.input;
        final byte[] outBuffer = this.output;

        final int l = this.length;
        final int o = this.offset;

        final int w0 = this.w0;
        final int w1 = this.w1;
        final int w2 = this.w2;
        final int w3 = this.w3;
        final int w4 = this.w4;

        final int bias = this.bias;
        final int divisor = this.divisor;

        // Write 8-bit pixel to the filtered output array
        int outIndex = IndexMath.outputIndex(source.stride, pixelIndex, source.offset, o);

        // Each output reads five consecutive inputs; the window moves one input per output
        final int offset = IndexMath.windowIndex(pixelIndex, window.stride, window.offset, o);
        // Example: length 12 and offset 2 give wIndex from window index + 2 to window index + 9,
        // so 8 outputs, each reading its own position and the four inputs after it.
        final int lim = offset + l - o;
        int wIndex = offset + step;

        for (; wIndex < lim; wIndex++, outIndex++) {
            int ii = wIndex;
            // The first read uses ii itself and each later one pre-increments, so the five taps
            // are wIndex to wIndex + 4.
            int sum =   ((int) inBuffer[ii] & 0xFF) * w0 +
                        ((int) inBuffer[++ii] & 0xFF) * w1 +
                        ((int) inBuffer[++ii] & 0xFF) * w2 +
                        ((int) inBuffer[++ii] & 0xFF) * w3 +
                        ((int) inBuffer[++ii] & 0xFF) * w4;

            // Integer division truncates toward zero and the byte cast keeps the low 8 bits of the
            // quotient.
            outBuffer[outIndex] = (byte) ((sum + bias) / divisor);
        }

    }

    public ByteFilterUnrolledStep(ByteOutputImage source, int offset, ByteInputImage window, int length,
            byte[] input, int w0, int w1, int w2, int w3, int w4, byte[] output, int bias, int divisor) {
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
        this.output = output;
        this.bias = bias;
        this.divisor = divisor;
    }

}
