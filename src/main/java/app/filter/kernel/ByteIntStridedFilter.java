/*
 * Applies a vertical filter with any tap count to unsigned 8-bit samples, one output row per
 * accept call. For each of length columns it reads taps input rows, window.stride apart, starting
 * offset rows above pixelIndex, weights them from the weights array, adds bias, divides by divisor
 * and writes one byte into the output row located by the source image's stride and offset.
 */
package app.filter.kernel;

import app.image.ByteInputImage;
import app.image.ByteOutputImage;
import java.util.function.IntConsumer;

public final class ByteIntStridedFilter implements IntConsumer {

    public final ByteOutputImage source;
    public final ByteInputImage window;
    public final int offset;
    public final int length;
    public final int taps;
    public final byte[] input;
    public final int[] weights;
    public final byte[] output;
    public final int bias;
    public final int divisor;

    @Override
    public final void accept(int pixelIndex) {
        //Write 8-bit pixel to the filtered output array
        byte outVal;

        int outIndex = source.stride * pixelIndex + source.offset;

        // Taps run down the column, one input row apart, starting [offset] rows above
        int wIndex = (pixelIndex - offset) * window.stride + window.offset;
        // No columns are trimmed: all length columns are filtered, and the input must reach taps -
        // 1 rows below row pixelIndex - offset.
        int lim = wIndex + length;

        for(;wIndex < lim; wIndex++, outIndex++){
            int sum = 0;
            // Weight ti applies to row pixelIndex - offset + ti, so the weights array runs top to
            // bottom.
            for (int ti = 0, ii = wIndex; ti < taps; ti++, ii+=window.stride) {
                sum += ((int) input[ii] & 0xFF) * weights[ti];
            }
            outVal = (byte)((sum + bias)/divisor);
            output[outIndex] = outVal;
        }
    }

    public ByteIntStridedFilter(ByteOutputImage source, ByteInputImage window, int offset, int length, int taps,
            byte[] input, int[] weights, byte[] output, int bias, int divisor) {
        this.source = source;
        this.window = window;
        this.offset = offset;
        this.length = length;
        this.taps = taps;
        this.input = input;
        this.weights = weights;
        this.output = output;
        this.bias = bias;
        this.divisor = divisor;
    }

}
