package app.numeric.bidiag;

import common.lang.internal.support.LogMessage;

import java.util.Random;

import app.numeric.NumericConstants;
import app.numeric.matrix.DenseMatrix;
import app.numeric.workspace.Workspace;

/**
 * Implicit QR steps on an upper bidiagonal matrix stored as a diagonal and an off-diagonal array.
 * The rotations can be accumulated into a left and a right matrix.
 */
public class BidiagonalSolver {

    /**
     * Matrix that accumulates the rotations applied by {@link #applyRotation}
     */
    public DenseMatrix leftMatrix;

    /**
     * Matrix that accumulates the rotations applied by {@link #qrStep}
     */
    public DenseMatrix rightMatrix;

    /**
     * Internal pseudo-random number generator
     */
    public Random random = new Random(3434270L);

    public Workspace workspace = new Workspace();

    public int size;

    /**
     * Starting index of the bidiagonal segment being diagonalized.
     */
    public int start;

    public int count;

    /**
     * Number of sweeps restored by {@link #reset()}.
     */
    public int defaultSweeps = 15;

    /**
     * Computed once at construction, 15 * 100 = 1500. Changing defaultSweeps later leaves this
     * value as it is.
     */
    public int maxIterations = defaultSweeps * 100;

    public boolean verbose = false;
    public boolean converged;
    public int iterations;
    public int column;
    public int rotationCount;
    public int remainingSweeps;
    /**
     * Last diagonal index of the segment being diagonalized; {@link #qrStep} chases the bulge up
     * to it.
     */
    public int endIndex;
    public double threshold;
    /**
     * Array containing the diagonal of the bidiagonal matrix being decomposed.
     */
    public double[] diagonal;
    /**
     * Array containing the off-diagonal of the bidiagonal matrix being decomposed.
     */
    public double[] offDiagonal;

    /**
     * Bulge element that is chased down the matrix during a QR step.
     */
    public double bulge;

    public int[] indices;
    /**
     * Shared scratch values. Every computeRotation, qrStep or applyRotation call overwrites them.
     */
    public double cosine, sine;

    /**
     * @return Returns the max value of the diagonal and first off-diagonal elements.
     */
    public final double pivotMagnitude() {
        // Reads only index start of each array, so start must be below the off-diagonal length.
        double p = diagonal[start];
        double q = offDiagonal[start];
        return Math.max(Math.abs(p), Math.abs(q));
    }

    /**
     * Computes the sine and cosine which acts to transform the vector formed by (val0, val1)'
     * into the vector (r, 0)' when applied.
     *
     * @param val0 First component of the vector.
     * @param val1 Second component of the vector.
     */
    public void computeRotation(double val0, double val1) {
        // Dividing by the larger magnitude keeps the ratio within [-1, 1], so squaring it cannot
        // overflow. Example (3, 4): a = 0.75, d = 1.25, sine = 0.8, cosine = 0.6, and 0.6*3 +
        // 0.8*4 = 5. If both inputs are zero, t is 0/0 and cosine and sine become NaN.
        if (Math.abs(val0) < Math.abs(val1)) {
            double a = val0 / val1;
            double d = Math.sqrt(a * a + 1);
            sine = 1 / d;
            cosine = a / d;
        } else {
            double t = val1 / val0;
            double d = Math.sqrt(t * t + 1);
            cosine = 1 / d;
            sine = t / d;
        }
    }

    /**
     * @param offset Index of the off-diagonal being tested.
     * @return True if the off-diagonal element is negligible.
     */
    public boolean isNegligible(int offset) {
        // The test is relative to the two neighbouring diagonal entries. If both are zero, only an
        // exact zero off-diagonal counts as negligible. Requires offset + 1 to be a valid diagonal
        // index.
        double p = Math.abs(diagonal[offset]);
        double q = Math.abs(diagonal[offset + 1]);
        return Math.abs(offDiagonal[offset]) <= NumericConstants.EPS * (p + q);
    }

    /**
     * Performs one QR step starting at {@link #start} and chases the resulting bulge down the
     * matrix.
     *
     * @param norm  Scale dividing the first diagonal and off-diagonal elements when the rotation
     *              is computed from the shift.
     * @param shift Shift applied to the QR step, or the rotation angle in radians.
     * @param angle Flag indicating if the second argument is an angle and not a shift.
     */
    public void qrStep(double norm, double shift, boolean angle) {
        // All three values are read before any element is written. The writes below depend on
        // these originals.
        double u = offDiagonal[start];
        double v = diagonal[start];
        double w;
        double z = diagonal[start + 1];
        double d, t;

        // In angle mode, norm is ignored and shift is taken as the angle in radians.
        if (angle) {
            cosine = Math.cos(shift);
            sine = Math.sin(shift);
        } else {
            // Both leading entries are scaled by norm before use, so a zero norm gives infinite or
            // NaN values. Cosine and sine are t and d divided by the value LogMessage.norm
            // returns.
            double ratio = v / norm;
            t = ratio * ratio - shift;
            d = (u / norm) * ratio;
            double length = LogMessage.norm(d, d, t * t);
            cosine = t / length;
            sine = d / length;
        }

        // assign each element after the rotations have been applied
        diagonal[start] = u * sine + v * cosine;
        offDiagonal[start] = u * cosine - v * sine;
        diagonal[start + 1] = cosine * z;
        // The rotation leaves sine * z as a fill-in entry outside the bidiagonal band. The loop
        // below chases it down.
        bulge = sine * z;

        // accumulate the rotation into the right matrix
        if (rightMatrix != null) {
            // Columns start and start + 1 are mirrored as rows of rightMatrix, so it needs at
            // least start + 2 rows.
            applyToMatrix(rightMatrix, start, start + 1, cosine, sine);
        }

        // The chase stops as soon as the bulge is exactly zero. Cosine and sine from each rotation
        // are reused by the writes that follow it.
        for (int i = start; i < endIndex - 1 && bulge != 0; ++i) {
            applyRotation(i, true);

            // applyRotation can zero the bulge when the next off-diagonal entry is zero. In that
            // case the remaining steps would not change anything.
            if (bulge == 0)
                break;

            u = offDiagonal[i];
            v = diagonal[i + 1];
            w = offDiagonal[i + 1];

            // rotation that removes the bulge from the off-diagonal
            computeRotation(u, bulge);

            // apply the rotation to the elements of columns i + 1 and i + 2
            offDiagonal[i] = u * cosine + bulge * sine;
            // Uses v and w read before the writes. Writing offDiagonal[i + 1] first would change
            // this result.
            diagonal[i + 1] = v * cosine + w * sine;
            offDiagonal[i + 1] = w * cosine - v * sine;
            // The new bulge must be taken from diagonal[i + 2] before that entry is scaled on the
            // next line.
            bulge = diagonal[i + 2] * sine;
            diagonal[i + 2] *= cosine;

            // accumulate the rotation into the right matrix
            if (rightMatrix != null) {
                applyToMatrix(rightMatrix, i + 1, i + 2, cosine, sine);
            }
        }

        // The last rotation passes false, so it creates no new bulge past the end.
        if (bulge != 0) {
            applyRotation(endIndex - 1, false);
        }

        // Both counters advance once per step, whatever the chase length. reset clears
        // rotationCount but not iterations.
        rotationCount++;
        iterations++;
    }

    /**
     * Left rotation that folds the current bulge into diagonal[offset]. The caller must set bulge
     * first, because computeRotation reads it. With updateOffDiag, the bulge moves to the next
     * off-diagonal position; without it, the bulge is left as it was.
     */
    public void applyRotation(int offset, boolean updateOffDiag) {
        // apply a rotation to the diagonal and off-diagonal
        double u = diagonal[offset];
        double v = offDiagonal[offset];
        double w = diagonal[offset + 1];
        computeRotation(u, bulge);

        diagonal[offset] = u * cosine + bulge * sine;
        offDiagonal[offset] = v * cosine + w * sine;
        diagonal[offset + 1] = w * cosine - v * sine;

        // for the middle rotations the original off-diagonal is updated and the bulge is
        //   instead propagated further down the diagonal, accomplished by updating the
        //   value in the next column
        if (updateOffDiag) {
            // The old offDiagonal[offset + 1] must be read before it is scaled by cosine.
            w = offDiagonal[offset + 1];
            bulge = w * sine;
            offDiagonal[offset + 1] *= cosine;
        }

        // Left rotations act on rows offset and offset + 1 of leftMatrix.
        if (leftMatrix != null) {
            applyToMatrix(leftMatrix, offset, offset + 1, cosine, sine);
        }
    }

    /**
     * Resets the internal state of the algorithm.
     */
    public void reset() {
        // Clears only these counters. iterations, converged, the arrays and the matrices keep
        // their values.
        column = 0;
        rotationCount = 0;
        remainingSweeps = defaultSweeps;
    }

    /**
     * Applies the rotation given by cosine and sine to two rows of the matrix.
     *
     * @param matrix Matrix that will integrate the rotations for the desired singular vectors.
     * @param col0   Index of the first row.
     * @param col1   Index of the second row.
     * @param cosine Cosine of the rotation transformation.
     * @param sine   Sine of the rotation transformation.
     */
    public void applyToMatrix(DenseMatrix matrix, int col0, int col1,
                              double cosine, double sine) {
        // Rows are contiguous runs of numCols entries. Example: numCols 4, col0 2 gives offset0 8
        // and end 12.
        int offset0 = col0 * matrix.numCols;
        int offset1 = col1 * matrix.numCols;
        int end = offset0 + matrix.numCols;

        // walk both rows element by element
        for (; offset0 != end; ++offset0, ++offset1) {
            double u = matrix.data[offset0];
            double v = matrix.data[offset1];
            matrix.data[offset0] = cosine * u + sine * v;
            // Uses u and v saved before either write. The pair becomes (c*u + s*v, c*v - s*u).
            matrix.data[offset1] = cosine * v + -sine * u;
        }
    }
}
