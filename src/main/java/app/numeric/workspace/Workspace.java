package app.numeric.workspace;

import common.factory.internal.support.AppUtils;

import app.numeric.matrix.DenseMatrix;

import app.numeric.solver.Decomposition;

/**
 * Holds a matrix, an enabled flag and a decomposition instance.
 */
public class Workspace {

    public DenseMatrix matrix;

    public Decomposition<DenseMatrix> pending;

    public boolean enabled = true;

    public Workspace() {
        // Each workspace gets its own decomposition at construction. matrix stays null until it is
        // assigned.
        pending = AppUtils.createDecomposition(false, true, true);
    }
}
