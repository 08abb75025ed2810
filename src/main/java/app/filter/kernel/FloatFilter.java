package app.filter.kernel;

import media.image.types.FloatImage;
import java.util.function.IntConsumer;
import util.index.IndexMath;

/**
 * Horizontal float filter. Unlike the integer kernels it has no bias or divisor, so weights apply
 * as given and nothing is rounded or clamped.
 */
public final class FloatFilter implements IntConsumer {

    public final FloatImage source;
    public final int offset;
    public final FloatImage window;
    public final int length;
    public final int taps;
    public final float[] input;
    public final float[] weights;
    public final float[] output;

    // Filters one row: each output is the weighted sum of [taps] consecutive inputs
    @Override
    public final void accept(int index) {
        // Write float pixel to the filtered output array
        float sum;
        int outIndex = IndexMath.outputIndex(source.stride, index, source.offset, offset);

        // Row start in the input; the last taps - 1 positions get no output
        int wIndex = index * window.stride + window.offset;
        int lim = wIndex + length - (taps - 1);

        for(;wIndex < lim; wIndex++, outIndex++){
            // Reset for each output so the sum covers only that output's own taps.
            sum = 0;
            for (int ti = 0, ii = wIndex; ti < taps; ti++, ii++) {
                sum += ((float)input[ii] * 1.f) * weights[ti];
            }

            output[outIndex] = sum;
        }

    }

    public FloatFilter(FloatImage source, int offset, FloatImage window, int length, int taps, float[] input,
            float[] weights, float[] output) {
        this.source = source;
        this.offset = offset;
        this.window = window;
        this.length = length;
        this.taps = taps;
        this.input = input;
        this.weights = weights;
        this.output = output;
    }

}
