/*
 * Applies a vertical filter with any tap count to unsigned 16-bit samples, one output row per
 * accept call. For each of length columns it reads taps input rows spaced window.stride apart,
 * from offset rows above pixelIndex, weights them from the weights array, adds bias, divides by
 * divisor and writes one short into the row located by the source image's stride and offset.
 */
package app.filter.kernel;

import app.image.ShortInputImage;
import app.image.ShortOutputImage;
import java.util.function.IntConsumer;

public final class ShortStridedFilter implements IntConsumer {

    public final ShortOutputImage source;
    public final ShortInputImage window;
    public final int offset;
    public final int length;
    public final int taps;
    public final short[] input;
    public final int[] weights;
    public final short[] output;
    public final int bias;
    public final int divisor;

    @Override
    public final void accept(int pixelIndex) {
        // Write 16-bit pixel to the filtered output array
        short outVal;
        int outIndex = source.stride * pixelIndex + source.offset;

        // Taps run down the column, one input row apart, starting [offset] rows above
        int wIndex = (pixelIndex - offset) * window.stride + window.offset;
        // No columns are trimmed, because the taps step between rows; the window must include rows
        // pixelIndex - offset to pixelIndex - offset + taps - 1.
        int lim = wIndex + length;

        for(;wIndex < lim; wIndex++, outIndex++){
            int sum = 0;
            // Masking with 0xFFFF treats samples as unsigned; weight ti applies to the sample ti
            // rows below the start row.
            for (int ti = 0, ii = wIndex; ti < taps; ti++, ii+=window.stride) {
                sum += ((int) input[ii] & 0xFFFF) * weights[ti];
            }
            // sum is an int, so taps × 65535 × the largest weight must fit in int range for the
            // quotient to be meaningful.
            outVal = (short)((sum + bias)/divisor);
            output[outIndex] = outVal;
        }
    }

    public ShortStridedFilter(ShortOutputImage source, ShortInputImage window, int offset, int length, int taps,
            short[] input, int[] weights, short[] output, int bias, int divisor) {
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
