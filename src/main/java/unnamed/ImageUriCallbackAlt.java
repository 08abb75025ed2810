/*
 * Hands a picked Uri to PhotoPicker. For arity 0, a non-null Uri goes to startCrop and a null one
 * is ignored. For arity 1, any Uri, including null, goes to processPickedVideo. Other arity values
 * throw NullPointerException.
 */
package unnamed;

import android.net.Uri;
import androidx.activity.result.ActivityResultCallback;

import app.photo.PhotoPicker;

public final class ImageUriCallbackAlt<O> implements ActivityResultCallback<Uri> {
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

    public ImageUriCallbackAlt(int i, Object obj) {
        this.arity = i;
        this.target = obj;
    }
}
