package app.numeric.matrix;

/** Dense matrix of doubles stored row after row: element (r, c) is data[r * numCols + c]. */
public class DenseMatrix implements Matrix {
    public int numCols;
    public double[] data;

    public DenseMatrix(int numRows, int numCols) {
        this.numCols = numCols;
        this.data = new double[numRows * numCols];
    }
}
