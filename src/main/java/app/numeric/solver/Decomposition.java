/*
 * Checkable extension that transforms a matrix under a diag flag and reports values and size.
 */
package app.numeric.solver;

import app.numeric.matrix.Matrix;

public interface Decomposition<T extends Matrix> extends Checkable {
    public T transform(T matrix, boolean diag);
    public double[] getValues();
    public int size();
}
