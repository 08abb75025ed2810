package app.image;

/** Layout of the array read by a convolution. */
public class SourceImage extends StridedImage {

    public SourceImage(int stride, int startIndex) {
        super(stride, startIndex);
    }
}
