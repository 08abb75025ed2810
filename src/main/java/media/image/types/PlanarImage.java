package media.image.types;

/**
 * Image made of one single-band image per band, all of the same layout. data is the array of
 * bands as given (e.g. a FloatImage[]), so callers may cast it to their band type.
 */
public class PlanarImage extends ImageBase {
    public ImageBase[] data;

    @SafeVarargs
    public <T extends ImageBase> PlanarImage(T... bands) {
        super(bands[0].width, 1);
        stride = bands[0].stride;
        offset = bands[0].offset;
        data = bands;
    }
}
