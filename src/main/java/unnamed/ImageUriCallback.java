package unnamed;

import android.net.Uri;

import app.photo.PhotoPicker;

/**
 * arity 0 sends a non-null Uri to processPickedImage and drops a null one. arity 1 sends the Uri
 * to processPickedVideo even when null, and any other value throws NullPointerException.
 */
public final class ImageUriCallback<O> implements c0.a.e.b {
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

    public ImageUriCallback(int i, Object obj) {
        this.arity = i;
        this.target = obj;
    }
}
