/*
 * Computes one row of a vertical 3-tap filter per accept(index) call. For each column it weights
 * three vertically adjacent unsigned 16-bit samples of narray, adds bias, divides by threshold and
 * stores the result into color. The source rows start windowIndex rows above the output row, with
 * offsets and strides read from region and window.
 */
package app.filter.kernel;

import app.image.SourceImage;
import app.image.StridedImage;
import app.image.TargetImage;
import java.util.function.IntConsumer;

/**
 * Convolves one row of an image vertically with a 3-tap kernel.
 */
public final class ConvolveColumn3 implements IntConsumer {

    public ConvolveColumn3(final TargetImage window, final SourceImage region, final int windowIndex,
        final int strideRegion, final short[] narray, final int tap0, final int tap1,
        final int tap2, final short[] color, final int bias, final int threshold) {
        this.window = window;
        this.region = region;
        this.windowIndex = windowIndex;
        this.strideRegion = strideRegion;
        this.narray = narray;
        this.tap0 = tap0;
        this.tap1 = tap1;
        this.tap2 = tap2;
        this.color = color;
        this.bias = bias;
        this.threshold = threshold;
    }

    @Override
    public final void accept(final int index) {

        //// INDICE DE LA FILA DE LA VENTANA ////
        final StridedImage window = this.window;
        int k = window.startIndex + index * window.stride;

        //// INDICE DE LA FILA DE LA REGION IMAGEN ////
        final StridedImage region = this.region;
        // With windowIndex 1 and index 1, l = region.startIndex and the three taps read source
        // rows 0, 1 and 2.
        int l = region.startIndex + (index - windowIndex) * region.stride;

        //// VARIABLES LOCALES ////
        final int stride = region.stride;
        final short[] narray = this.narray;
        final int tap0 = this.tap0;
        final int tap1 = this.tap1;
        final int tap2 = this.tap2;
        final short[] color = this.color;
        final int bias = this.bias;
        final int threshold = this.threshold;
        // strideRegion columns are written; zero or less writes none.
        final int length = l + this.strideRegion;

        while (l < length) {
            // Example: taps 1, 2, 1, samples 10, 20, 30, bias 2 and threshold 4 give (10 + 40 + 30
            // + 2) / 4 = 20. The short cast keeps only the low 16 bits.
            color[k++] = (short) (
                (
                    tap0 * (0xFFFF & narray[l]) +
                    tap1 * (0xFFFF & narray[l + stride]) +
                    tap2 * (0xFFFF & narray[l + 2 * stride]) +
                bias) / threshold
            );
            l++;
        }
    }

    //// VARIABLES DE PIXEL ////
    public final TargetImage window;
    public final SourceImage region;
    public final int windowIndex;
    public final int strideRegion;
    public final short[] narray;
    public final int tap0;
    public final int tap1;
    public final int tap2;
    public final short[] color;
    public final int bias;
    public final int threshold;

}
