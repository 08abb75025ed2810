/*
 * Handles a Boolean activity result for a PhotoPicker passed in as target, with kind choosing what
 * follows. Kind 0 starts image capture and kind 2 starts video capture, each only on a true
 * result. Kind 1 turns imagePath into a temp file URI and hands it to startCrop. A null result is
 * treated as false by kinds 0 and 2.
 */
package unnamed;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import app.photo.PhotoPicker;
import app.sync.AppUtils;

import java.io.File;

public final class ImageCaptureResultHandlerAlt<O> implements ActivityResultCallback<Boolean> {
    public final int kind;

    public final Object target;

    public ImageCaptureResultHandlerAlt(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onActivityResult(Boolean result) {
        switch (kind) {
            case 0: {
                if (Boolean.TRUE.equals(result)) {
                    ((PhotoPicker) target).launchImageCapture();
                }
                return;
            }
            case 1: {
                Boolean it = result;

                // The result is unboxed here, so a null result throws a NullPointerException
                // rather than being ignored.
                if (it) {
                    PhotoPicker imageViewModel = ((PhotoPicker) target);
                    // The file returned by createTempFile goes through toString and a new File so
                    // that Uri.fromFile produces the file: URI passed to startCrop.
                    File tempFile = AppUtils.createTempFile(imageViewModel.context, imageViewModel.imagePath);
                    String imagePath = tempFile.toString();
                    Uri uri = Uri.fromFile(new File(imagePath));
                    ((PhotoPicker) target).startCrop(uri);
                }
                return;
            }
            case 2: {
                if (Boolean.TRUE.equals(result)) {
                    ((PhotoPicker) target).launchVideoCapture();
                }
                return;
            }
            default: {
                // Any kind other than 0, 1 or 2 throws a NullPointerException.
                throw null;
            }
        }
    }
}
