package app.image;

/** Layout of the array written by a convolution. */
public class TargetImage extends StridedImage {

    public TargetImage(int stride, int startIndex) {
        super(stride, startIndex);
    }
}
