/*
 * Computes one row of a vertical 11-tap filter per accept(index) call: for each of strideRegion
 * columns it weights eleven vertically adjacent unsigned 16-bit samples of narray, adds bias,
 * divides by threshold and stores the result into color. The constructor only stores its
 * arguments. accept takes a start offset and row stride from window for the output and from region
 * for the source, whose rows begin windowIndex rows earlier.
 */
package app.filter.kernel;

import app.image.SourceImage;
import app.image.StridedImage;
import app.image.TargetImage;
import java.util.function.IntConsumer;

/**
 * Convolves one row of an image vertically with an 11-tap kernel.
 */
public final class ConvolveColumn11 implements IntConsumer {

    public ConvolveColumn11(final TargetImage window, final SourceImage region, final int windowIndex,
        final int strideRegion, final short[] narray, final int tap0, final int tap1,
        final int tap2, final int tap3, final int tap4, final int tap5, final int tap6,
        final int tap7, final int tap8, final int tap9, final int tap10,
        final short[] color, final int bias, final int threshold) {
        this.window = window;
        this.region = region;
        this.windowIndex = windowIndex;
        this.strideRegion = strideRegion;
        this.narray = narray;
        this.tap0 = tap0;
        this.tap1 = tap1;
        this.tap2 = tap2;
        this.tap3 = tap3;
        this.tap4 = tap4;
        this.tap5 = tap5;
        this.tap6 = tap6;
        this.tap7 = tap7;
        this.tap8 = tap8;
        this.tap9 = tap9;
        this.tap10 = tap10;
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
        // Example: windowIndex 5 and index 5 give l = region.startIndex, so the taps cover source
        // rows 0 to 10 and tap5 lands on row 5. An index below windowIndex puts l before
        // region.startIndex.
        int l = region.startIndex + (index - windowIndex) * region.stride;

        //// VARIABLES LOCALES ////
        final int stride = region.stride;
        final short[] narray = this.narray;
        final int tap0 = this.tap0;
        final int tap1 = this.tap1;
        final int tap2 = this.tap2;
        final int tap3 = this.tap3;
        final int tap4 = this.tap4;
        final int tap5 = this.tap5;
        final int tap6 = this.tap6;
        final int tap7 = this.tap7;
        final int tap8 = this.tap8;
        final int tap9 = this.tap9;
        final int tap10 = this.tap10;
        final short[] color = this.color;
        final int bias = this.bias;
        final int threshold = this.threshold;
        // Exclusive end of the column walk; a strideRegion of zero or less writes nothing.
        final int length = l + this.strideRegion;

        while (l < length) {
            // Masking reads each short as 0 to 65535. The sum plus bias is divided by threshold
            // with truncation, a zero threshold throws ArithmeticException, and the cast keeps the
            // low 16 bits. Example: taps all 1, samples 100, bias 5 and threshold 11 give 1105 /
            // 11 = 100.
            color[k++] = (short) (
                (
                    tap0 * (0xFFFF & narray[l]) +
                    tap1 * (0xFFFF & narray[l + stride]) +
                    tap2 * (0xFFFF & narray[l + 2 * stride]) +
                    tap3 * (0xFFFF & narray[l + 3 * stride]) +
                    tap4 * (0xFFFF & narray[l + 4 * stride]) +
                    tap5 * (0xFFFF & narray[l + 5 * stride]) +
                    tap6 * (0xFFFF & narray[l + 6 * stride]) +
                    tap7 * (0xFFFF & narray[l + 7 * stride]) +
                    tap8 * (0xFFFF & narray[l + 8 * stride]) +
                    tap9 * (0xFFFF & narray[l + 9 * stride]) +
                    tap10 * (0xFFFF & narray[l + 10 * stride]) +
                bias) / threshold
            );
            l++;
        }
    }

    //// VARIABLES DE PIXEL ////
    public final TargetImage window;
    public final SourceImage region;
    /**
     * Row offset between output and source; accept subtracts it from index.
     */
    public final int windowIndex;
    public final int strideRegion;
    public final short[] narray;
    public final int tap0;
    public final int tap1;
    public final int tap2;
    public final int tap3;
    public final int tap4;
    public final int tap5;
    public final int tap6;
    public final int tap7;
    public final int tap8;
    public final int tap9;
    public final int tap10;
    public final short[] color;
    public final int bias;
    /**
     * Divisor of each sum; it must not be zero.
     */
    public final int threshold;

}
