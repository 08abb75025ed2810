package common.factory.internal.support;

import app.numeric.NumericConstants;
import app.numeric.matrix.DenseMatrix;
import app.numeric.matrix.Matrix;
import app.numeric.solver.Decomposition;

/**
 * One-sided Jacobi SVD of an m x n matrix with m >= n: rotates pairs of columns until all are
 * orthogonal; the column lengths are then the singular values and the rotations make V.
 */
final class JacobiSvd implements Decomposition<DenseMatrix> {
    private final boolean needV;
    private double[] values;
    private double[] v;

    JacobiSvd(boolean needV) {
        this.needV = needV;
    }

    /** True once accepts has decomposed a matrix. */
    @Override
    public boolean isValid() {
        return values != null;
    }

    /** Decomposes a (left unchanged); false if the columns were not orthogonal after 60 sweeps. */
    @Override
    public boolean accepts(Matrix matrix) {
        DenseMatrix a = (DenseMatrix) matrix;
        int n = a.numCols, m = a.data.length / n;
        double[] w = a.data.clone();
        v = new double[n * n];
        for (int i = 0; i < n; i++)
            v[i * n + i] = 1;
        boolean rotated = true;
        for (int sweep = 0; sweep < 60 && rotated; sweep++) {
            rotated = false;
            for (int p = 0; p < n - 1; p++) {
                for (int q = p + 1; q < n; q++) {
                    double alpha = 0, beta = 0, gamma = 0;
                    for (int i = 0; i < m; i++) {
                        double x = w[i * n + p], y = w[i * n + q];
                        alpha += x * x;
                        beta += y * y;
                        gamma += x * y;
                    }
                    if (Math.abs(gamma) <= NumericConstants.EPS * Math.sqrt(alpha * beta))
                        continue;
                    rotated = true;
                    double zeta = (beta - alpha) / (2 * gamma);
                    double t = (zeta >= 0 ? 1 : -1) / (Math.abs(zeta) + Math.sqrt(1 + zeta * zeta));
                    double c = 1 / Math.sqrt(1 + t * t), s = c * t;
                    rotate(w, m, n, p, q, c, s);
                    rotate(v, n, n, p, q, c, s);
                }
            }
        }
        values = new double[n];
        for (int j = 0; j < n; j++) {
            double sum = 0;
            for (int i = 0; i < m; i++)
                sum += w[i * n + j] * w[i * n + j];
            values[j] = Math.sqrt(sum);
        }
        return !rotated;
    }

    private static void rotate(double[] d, int rows, int n, int p, int q, double c, double s) {
        for (int i = 0; i < rows; i++) {
            double x = d[i * n + p], y = d[i * n + q];
            d[i * n + p] = c * x - s * y;
            d[i * n + q] = s * x + c * y;
        }
    }

    /** V (or its transpose) copied into matrix, made if null; null when V was not asked for. */
    @Override
    public DenseMatrix transform(DenseMatrix matrix, boolean transposed) {
        if (!needV)
            return null;
        int n = values.length;
        DenseMatrix out = matrix != null ? matrix : new DenseMatrix(n, n);
        for (int r = 0; r < n; r++)
            for (int c = 0; c < n; c++)
                out.data[r * n + c] = transposed ? v[c * n + r] : v[r * n + c];
        return out;
    }

    @Override
    public double[] getValues() {
        return values;
    }

    @Override
    public int size() {
        return values.length;
    }
}
