/*
 * Reacts to a Boolean activity result on behalf of a PhotoPicker target, with kind selecting the
 * follow-up step. Kind 0 launches image capture and kind 2 launches video capture when the result
 * is true. Kind 1 builds a file URI from the picker's imagePath and starts cropping it. Cases 0
 * and 2 use Boolean.TRUE.equals, so a null result counts as false there.
 */
package unnamed;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import app.photo.PhotoPicker;
import app.sync.AppUtils;

import java.io.File;

public final class ImageCaptureResultHandler<O> implements ActivityResultCallback<Boolean> {
    public final int kind;

    public final Object target;

    public ImageCaptureResultHandler(int kind, Object target) {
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

                // This branch unboxes the result, so a null Boolean throws a NullPointerException
                // instead of being skipped.
                if (it) {
                    PhotoPicker imageViewModel = ((PhotoPicker) target);
                    // The temp file is built from the picker's context and imagePath. Its path
                    // string is wrapped back into a File so that Uri.fromFile gives a file: URI
                    // for startCrop.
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
                // Kinds outside 0 to 2 throw a NullPointerException through throw null.
                throw null;
            }
        }
    }
}
