package app.numeric.matrix;

/** Marker for the matrix types the decompositions accept. */
public interface Matrix {
}
