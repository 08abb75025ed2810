package common.factory.internal.support;

import app.numeric.matrix.DenseMatrix;
import app.numeric.solver.Decomposition;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * A singular value decomposition. Of the three flags (left vectors, right vectors, compact)
     * only the second changes anything here: the decomposition hands out only the right vectors.
     */
    public static Decomposition<DenseMatrix> createDecomposition(boolean needU, boolean needV,
            boolean compact) {
        return new JacobiSvd(needV);
    }
}
