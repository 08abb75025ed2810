/*
 * Routes an activity result to a PhotoPicker held as target, with kind picking the branch. On
 * RESULT_OK, kind 0 pulls the crop result out of the returned intent and saves the cropped image
 * at its URI, and kind 1 starts video recording. Any other result code leaves the picker
 * untouched.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.photo.PhotoPicker;

public final class CropResultHandler<O> implements ActivityResultCallback<ActivityResult> {
    /**
     * Selects the branch in onActivityResult. Only 0 and 1 are valid.
     */
    public final int kind;

    public final Object target;

    public CropResultHandler(int kind, Object target) {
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
                    // The crop outcome is read as a Parcelable extra named CROP_IMAGE_EXTRA_RESULT
                    // from the data intent. The cast result is usable as a CropResult because it
                    // is a subtype.
                    CropImageView.CropResult outputImage = intent == null ? null : (CropImage.ActivityResult) intent.getParcelableExtra(
                            "CROP_IMAGE_EXTRA_RESULT"
                    );
                    Uri uri = outputImage.getUri();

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
                // An unknown kind ends in throw null, so the callback fails with a
                // NullPointerException.
                throw null;
            }
        }
    }
}
