/*
 * Handles the activity result of one of two photo flows for a PhotoPicker target, with the branch
 * chosen by kind. Kind 0 reads the cropper's result from the returned intent and passes its image
 * URI to saveCroppedBitmap. Kind 1 only calls recordVideo. Both branches act on RESULT_OK alone,
 * so a cancelled result does nothing.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.photo.PhotoPicker;

public final class CropPickResultHandler<O> implements ActivityResultCallback<ActivityResult> {
    /**
     * Fixed at construction and read on every callback. Only 0 and 1 are handled.
     */
    public final int kind;

    public final Object target;

    public CropPickResultHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        switch (kind) {
            case 0: {
                ActivityResult it = result;

                // -1 is Activity.RESULT_OK
                if (it.getResultCode() == -1) {
                    Intent intent = it.getData();
                    // The cropper stores its outcome under the extra key CROP_IMAGE_EXTRA_RESULT.
                    // The assignment compiles because CropImage.ActivityResult is a kind of
                    // CropImageView.CropResult.
                    CropImageView.CropResult outputImageParams = intent == null ? null : (CropImage.ActivityResult) intent.getParcelableExtra(
                            "CROP_IMAGE_EXTRA_RESULT"
                    );
                    Uri uri = outputImageParams.getUri();

                    ((PhotoPicker) target).saveCroppedBitmap(uri);
                }
                return;
            }
            case 1: {
                ActivityResult it = result;

                if (it.getResultCode() == -1) {
                    ((PhotoPicker) target).recordVideo();
                }
                return;
            }
            default: {
                // Any kind other than 0 or 1 reaches throw null, which raises a
                // NullPointerException.
                throw null;
            }
        }
    }
}
