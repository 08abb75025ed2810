/*
 * Checkable that decomposes from diagonal and subdiagonal arrays, then applies its factors to a
 * matrix from the left or right under trans and output flags.
 */
package app.numeric.solver;

import app.numeric.matrix.Matrix;

public interface Factorization<T extends Matrix> extends Checkable {

    public void decompose(double[] diagonal, double[] subdiagonal);


    public T applyLeft(T b, boolean trans, boolean output);

    public T applyRight(T b, boolean trans, boolean output);


}
