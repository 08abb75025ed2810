/*
 * Contract reporting overall validity and whether a given matrix T is accepted.
 */
package app.numeric.solver;

import app.numeric.matrix.Matrix;

public interface Checkable<T extends Matrix> {
    public boolean isValid();

    public boolean accepts(T a);
}
