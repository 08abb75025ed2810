/*
 * Applies a nine-tap vertical filter to unsigned 8-bit samples, one output row per accept call.
 * Each call walks length columns; for each it reads nine input rows spaced window.stride apart,
 * starting offset rows above pixelIndex, weights them by w0 to w8, adds bias, divides by divisor
 * and writes one byte. Output rows are located from the source image's stride and offset, and each
 * call writes only the length bytes from its own row start.
 */
package app.filter.kernel;

import app.image.ByteInputImage;
import app.image.ByteOutputImage;
import java.util.function.IntConsumer;

public final class ByteFilterUnrolledWide implements IntConsumer {

    public final ByteOutputImage source;
    public final ByteInputImage window;
    /**
     * Rows above pixelIndex where the first tap sits; offset 4 puts the nine taps on rows
     * pixelIndex - 4 to pixelIndex + 4, centred on row pixelIndex.
     */
    public final int offset;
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
        int outIndex = source.stride * pixelIndex + source.offset;

        // Taps run down the column, one input row apart, starting [o] rows above
        int wIndex = (pixelIndex - o) * window.stride + window.offset;

        // All length columns get an output because the taps move down rows, not along them; with
        // stride 64, window.offset 0, pixelIndex 10 and offset 4 the first column reads indices
        // 384, 448, up to 896.
        final int lim = wIndex + l;

        for (; wIndex < lim; wIndex++, outIndex++) {

            // Masking turns the signed byte into 0 to 255 before weighting.
            int promo = (int) inBuffer[wIndex] & 0xFF;
            int ii = wIndex;

            // Tap k reads row pixelIndex - offset + k of the same column and is weighted by wk.
            int sum = (promo * w0) +                                        //  0
                    ((int) inBuffer[ii += window.stride] & 0xFF) * w1 +     //  1
                    ((int) inBuffer[ii += window.stride] & 0xFF) * w2 +     //  2
                    ((int) inBuffer[ii += window.stride] & 0xFF) * w3 +     //  3
                    ((int) inBuffer[ii += window.stride] & 0xFF) * w4 +     //  4
                    ((int) inBuffer[ii += window.stride] & 0xFF) * w5 +     //  5
                    ((int) inBuffer[ii += window.stride] & 0xFF) * w6 +     //  6
                    ((int) inBuffer[ii += window.stride] & 0xFF) * w7 +     //  7
                    ((int) inBuffer[ii += window.stride] & 0xFF) * w8;      //  8

            // sum is an int, so nine products of at most 255 times a weight must stay within int
            // range; the truncated quotient is cast to byte, keeping its low 8 bits.
            outBuffer[outIndex] = (byte) ((sum + bias) / divisor);
        }

    }

    public ByteFilterUnrolledWide(ByteOutputImage source, ByteInputImage window, int offset, int length,
            byte[] input, int w0, int w1, int w2, int w3, int w4, int w5, int w6, int w7, int w8, byte[] output,
            int bias, int divisor) {
        this.source = source;
        this.window = window;
        this.offset = offset;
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
