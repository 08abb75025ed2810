/*
 * Computes one row of a horizontal 9-tap filter per accept(index) call. Each output is a weighted
 * sum of nine consecutive unsigned 16-bit samples of narray plus bias, divided by threshold and
 * stored into color. IndexMath.outputIndex gives the first write position in window, and
 * IndexMath.windowIndex gives the source row start in region, each from index and windowIndex. The
 * loop skips windowIndex positions at each end of the source row, writing strideRegion - 2 *
 * windowIndex outputs.
 */
package app.filter.kernel;

import app.image.SourceImage;
import app.image.StridedImage;
import app.image.TargetImage;
import util.index.IndexMath;
import java.util.function.IntConsumer;

/**
 * Convolves one row of an image horizontally with a 9-tap kernel.
 */
public final class ConvolveRow9 implements IntConsumer {

    public ConvolveRow9(final TargetImage window, final int windowIndex, final SourceImage region,
        final int strideRegion, final short[] narray, final int tap0, final int tap1,
        final int tap2, final int tap3, final int tap4, final int tap5, final int tap6,
        final int tap7, final int tap8, final short[] color, final int bias,
        final int threshold) {
        this.window = window;
        this.windowIndex = windowIndex;
        this.region = region;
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
        this.color = color;
        this.bias = bias;
        this.threshold = threshold;
    }

    @Override
    public final void accept(final int index) {

        //// INDICE DE LA FILA DE LA VENTANA ////
        final StridedImage window = this.window;
        final int windowIndex = this.windowIndex;
        int windowRow = IndexMath.outputIndex(window.stride, index, window.startIndex, windowIndex);

        //// INDICE DE LA FILA DE LA REGION IMAGEN ////
        final StridedImage region = this.region;
        int regionRow = IndexMath.windowIndex(region.stride, index, region.startIndex, windowIndex);

        //// VARIABLES LOCALES ////
        final int strideRegion = this.strideRegion;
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
        final short[] color = this.color;
        final int bias = this.bias;
        final int threshold = this.threshold;
        // Exclusive end for l. Example: strideRegion 18 and windowIndex 4 give l from regionRow +
        // 4 to regionRow + 13, which is ten outputs. A strideRegion of 8 or less writes nothing.
        final int regionIndex = regionRow + strideRegion - windowIndex;

        // k and l step together, so output windowRow + j takes the sum that starts at source
        // regionRow + windowIndex + j.
        for (int l = regionRow + windowIndex, k = windowRow; l < regionIndex; k++, l++) {
            // Each output reads narray[l] through narray[l + 8]; at the last l of the example this
            // reaches regionRow + 21. Example: taps all 1, samples 9, bias 4 and threshold 9 give
            // (81 + 4) / 9 = 9 after truncation. A zero threshold throws ArithmeticException.
            color[k] = (short) (
                (
                    tap0 * (0xFFFF & narray[l]) +
                    tap1 * (0xFFFF & narray[l + 1]) +
                    tap2 * (0xFFFF & narray[l + 2]) +
                    tap3 * (0xFFFF & narray[l + 3]) +
                    tap4 * (0xFFFF & narray[l + 4]) +
                    tap5 * (0xFFFF & narray[l + 5]) +
                    tap6 * (0xFFFF & narray[l + 6]) +
                    tap7 * (0xFFFF & narray[l + 7]) +
                    tap8 * (0xFFFF & narray[l + 8]) +
                bias) / threshold
            );
        }
    }

    //// VARIABLES DE PIXEL ////
    public final TargetImage window;
    public final int windowIndex;
    public final SourceImage region;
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
    public final short[] color;
    public final int bias;
    public final int threshold;

}
