package unnamed;

import android.net.Uri;

import app.photo.PhotoPicker;

/**
 * Same behaviour as ImageUriCallback: arity 0 skips a null image Uri, arity 1 forwards any Uri as
 * video, and anything else throws.
 */
public final class ImageUriCallbackAlt<O> implements c0.a.e.b {
    public final int arity;
    public final Object target;

    @Override
    public final void a(Object obj) {
        int i = this.arity;
        if (i != 0) {
            if (i != 1) {
                throw null;
            }
            PhotoPicker.processPickedVideo((PhotoPicker) this.target, (Uri) obj);
        } else if (((Uri) obj) != null) {
            PhotoPicker.processPickedImage((PhotoPicker) this.target, (Uri) obj);
        }
    }

    public ImageUriCallbackAlt(int i, Object obj) {
        this.arity = i;
        this.target = obj;
    }
}
