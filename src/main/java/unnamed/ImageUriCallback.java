package unnamed;

import android.net.Uri;
import androidx.activity.result.ActivityResultCallback;

import app.photo.PhotoPicker;

/**
 * arity 0 sends a non-null Uri to startCrop (the crop step) and drops a null one. arity 1 sends the Uri
 * to processPickedVideo even when null, and any other value throws NullPointerException.
 */
public final class ImageUriCallback<O> implements ActivityResultCallback<Uri> {
    public final int arity;
    public final Object target;

    @Override
    public final void onActivityResult(Uri obj) {
        int i = this.arity;
        if (i != 0) {
            if (i != 1) {
                throw null;
            }
            ((PhotoPicker) this.target).processPickedVideo((Uri) obj);
        } else if (((Uri) obj) != null) {
            ((PhotoPicker) this.target).startCrop((Uri) obj);
        }
    }

    public ImageUriCallback(int i, Object obj) {
        this.arity = i;
        this.target = obj;
    }
}
