/*
 * Applies a vertical filter with any tap count to float samples, one output row per accept call.
 * Each of length columns receives the weighted sum of taps inputs spaced window.stride apart,
 * starting offset rows above pixelIndex, with no bias, division or rounding.
 */
package app.filter.kernel;

import media.image.types.FloatImage;
import java.util.function.IntConsumer;

public final class FloatStridedFilter implements IntConsumer {

    public final FloatImage source;
    public final FloatImage window;
    public final int offset;
    public final int length;
    public final int taps;
    public final float[] input;
    public final float[] weights;
    public final float[] output;

    @Override
    public final void accept(int pixelIndex) {
        // Write float pixel to the filtered output array
        float sum;
        int outIndex = source.stride * pixelIndex + source.offset;

        // Taps run down the column, one input row apart, starting [offset] rows above
        int wIndex = (pixelIndex - offset) * window.stride + window.offset;
        // Every column in the row gets an output; with stride 50, window.offset 0, pixelIndex 3,
        // offset 1 and taps 3 the first column reads indices 100, 150 and 200.
        int lim = wIndex + length;

        for(;wIndex < lim; wIndex++, outIndex++){
            sum = 0;
            for (int ti = 0, ii = wIndex; ti < taps; ti++, ii+=window.stride) {
                sum += ((float)input[ii] * 1.f) * weights[ti];
            }

            // The float sum is stored as computed, so values are not clamped to any range.
            output[outIndex] = sum;
        }
    }

    public FloatStridedFilter(FloatImage source, FloatImage window, int offset, int length, int taps,
            float[] input, float[] weights, float[] output) {
        this.source = source;
        this.window = window;
        this.offset = offset;
        this.length = length;
        this.taps = taps;
        this.input = input;
        this.weights = weights;
        this.output = output;
    }

}
