/*
 * Runs a single qrStep on the upper-bidiagonal matrix with diagonal (3, 2, 1) and off-diagonal (1,
 * 1). The left and right matrices start as identities so they collect only this step's rotations.
 * The test then checks convergence, preserved norm, and that the rotations reproduce the new
 * matrix.
 */
package app.numeric.bidiag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.numeric.matrix.DenseMatrix;
import org.junit.Test;

public class BidiagonalSolverTest {

    @Test
    public void qrStepShrinksTheLastOffDiagonalAndKeepsTheMatrix() {
        BidiagonalSolver s = new BidiagonalSolver();
        s.diagonal = new double[] {3, 2, 1};
        s.offDiagonal = new double[] {1, 1};
        // endIndex 2 is the last diagonal index, so the step covers the whole 3x3 matrix.
        s.endIndex = 2;
        s.leftMatrix = identity();
        s.rightMatrix = identity();
        s.qrStep(s.pivotMagnitude(), 0, false);

        // The last off-diagonal starts at 1 and must fall below 0.25 after one step.
        assertTrue(Math.abs(s.offDiagonal[1]) < 0.25);
        // rotations keep the sum of squares: 9 + 4 + 1 + 1 + 1
        double squares = 0;
        for (double v : s.diagonal)
            squares += v * v;
        for (double v : s.offDiagonal)
            squares += v * v;
        assertEquals(16, squares, 1e-12);
        // the rotations undo the step: U * B(before) * V^T equals B(after)
        double[][] before = {{3, 1, 0}, {0, 2, 1}, {0, 0, 1}};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                double sum = 0;
                for (int k = 0; k < 3; k++)
                    for (int l = 0; l < 3; l++)
                        sum += s.leftMatrix.data[i * 3 + k] * before[k][l] * s.rightMatrix.data[j * 3 + l];
                // Expected entry: the diagonal where i == j, offDiagonal[i] where j == i + 1, and
                // 0 everywhere else, including below the diagonal.
                double after = i == j ? s.diagonal[i] : j == i + 1 ? s.offDiagonal[i] : 0;
                assertEquals(after, sum, 1e-12);
            }
        }
    }

    private static DenseMatrix identity() {
        DenseMatrix m = new DenseMatrix(3, 3);
        // Indices 0, 4 and 8 are the diagonal of a row-major 3x3 matrix.
        m.data[0] = m.data[4] = m.data[8] = 1;
        return m;
    }
}
