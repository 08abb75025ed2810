/*
 * Marker extension of Checkable that adds no members of its own.
 */
package app.numeric.solver;

import app.numeric.matrix.Matrix;

public interface Validator<T extends Matrix> extends Checkable {
}
