// Stand-in for com.theartofdev.edmodo.cropper (Android-Image-Cropper, not served): only the members
// the app calls.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/** Holder of the crop result type; the stand-in has no cropping view. */
public final class CropImageView {
    private CropImageView() {
    }

    /** Result of a crop: the Uri of the written image, or the error that stopped it. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        public CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }
}
