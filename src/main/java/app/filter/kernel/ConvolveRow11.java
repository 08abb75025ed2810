/*
 * Computes one row of a horizontal 11-tap filter per accept(index) call. Each output is a weighted
 * sum of eleven consecutive unsigned 16-bit samples of narray plus bias, divided by threshold and
 * stored into color. Start positions come from IndexMath.outputIndex for window and
 * IndexMath.windowIndex for region, both given index and windowIndex. Only strideRegion - 2 *
 * windowIndex outputs are written, skipping windowIndex positions at each end of the source row.
 */
package app.filter.kernel;

import app.image.SourceImage;
import app.image.StridedImage;
import app.image.TargetImage;
import util.index.IndexMath;
import java.util.function.IntConsumer;

/**
 * Convolves one row of an image horizontally with an 11-tap kernel.
 */
public final class ConvolveRow11 implements IntConsumer {

    public ConvolveRow11(final TargetImage window, final int windowIndex, final SourceImage region,
        final int strideRegion, final short[] narray, final int tap0, final int tap1,
        final int tap2, final int tap3, final int tap4, final int tap5, final int tap6,
        final int tap7, final int tap8, final int tap9, final int tap10,
        final short[] color, final int bias, final int threshold) {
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
        final int tap9 = this.tap9;
        final int tap10 = this.tap10;
        final short[] color = this.color;
        final int bias = this.bias;
        final int threshold = this.threshold;
        // Exclusive end for l. Example: strideRegion 20 and windowIndex 5 give l from regionRow +
        // 5 to regionRow + 14, which is ten outputs. A strideRegion no greater than 2 *
        // windowIndex writes nothing.
        final int regionIndex = regionRow + strideRegion - windowIndex;

        // k starts at windowRow, not windowRow + windowIndex, so the outputs are packed from the
        // start of the output row.
        for (int k = windowRow, l = regionRow + windowIndex; l < regionIndex; l++, k++) {
            // Each output reads narray[l] through narray[l + 10]; at the last l of the example
            // this reaches regionRow + 24, so narray must extend that far. Masking reads samples
            // as 0 to 65535, the division truncates and throws on a zero threshold, and the cast
            // keeps the low 16 bits.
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
                    tap9 * (0xFFFF & narray[l + 9]) +
                    tap10 * (0xFFFF & narray[l + 10]) +
                bias) / threshold
            );
        }
    }

    //// VARIABLES DE PIXEL ////
    public final TargetImage window;
    /**
     * Used both as the column skip at each end and as an argument to the IndexMath calls.
     */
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
    public final int tap9;
    public final int tap10;
    public final short[] color;
    public final int bias;
    public final int threshold;

}
