/*
 * Extends a Material text field so a keyboard can commit images into it. onCreateInputConnection
 * advertises the MIME types in imgTypes to the keyboard: in EditorInfo on API 25 and later, or in
 * its extras below that. It also wraps the connection so that committed content reaches
 * commitContentListener. That listener requests read permission when the flag is set and accepts
 * content only if its description matches one of imgTypes. It then forwards accepted content to
 * keyBoardInputCallback when one is set.
 */
package pl.elnobex.mkonferencja.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.google.android.material.textfield.TextInputEditText;

public class RichEditText extends TextInputEditText {

    /**
     * Optional receiver of accepted content. When it is null, content is still accepted but is
     * passed nowhere.
     */
    public ContentCommitListener keyBoardInputCallback;
    /**
     * Returns true to tell the keyboard the content was taken, and false to refuse it.
     */
    public final InputConnectionCompat.OnCommitContentListener commitContentListener = new InputConnectionCompat.OnCommitContentListener() {
        @Override
        public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
            // With the read-grant flag on API 25+, requestPermission() must succeed; any
            // exception refuses the content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                    && (flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    inputContentInfo.requestPermission();
                } catch (Exception e) {
                    return false;
                }
            }

            // The check reads imgTypes at commit time, so a later setImgTypeString changes what is
            // accepted without a new connection. Example: a commit described as image/webp matches
            // none of the three defaults and is refused.
            boolean supported = false;
            for (final String mimeType : imgTypes) {
                if (inputContentInfo.getDescription().hasMimeType(mimeType)) {
                    supported = true;
                    break;
                }
            }
            if (!supported) {
                return false;
            }

            // The callback runs only after both the permission check and the type check have
            // passed.
            if (keyBoardInputCallback != null) keyBoardInputCallback.onCommitContent(inputContentInfo, flags, opts);

            return true;
        }
    };
    /**
     * Default accepted types are PNG, JPEG and GIF images; the same array serves both the
     * advertisement and the commit check.
     */
    public String[] imgTypes = new String[]{"image/png", "image/jpeg", "image/gif"};

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String[] getImgTypeString() {
        return imgTypes;
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo editorInfo) {
        InputConnection ic = super.onCreateInputConnection(editorInfo);
        final String[] mimeTypes = imgTypes;
        final int sdk = Build.VERSION.SDK_INT;
        // Advertise the accepted content types to the keyboard
        if (sdk >= 25) {
            // The list is set on the connection being built, so later changes to imgTypes reach
            // the keyboard only with a new connection.
            editorInfo.contentMimeTypes = mimeTypes;
        } else {
            if (editorInfo.extras == null) {
                editorInfo.extras = new Bundle();
            }
            // Both the AndroidX key and the older support-library key are filled, so keyboards
            // built on either library can read the list.
            editorInfo.extras.putStringArray("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_MIME_TYPES", mimeTypes);
            editorInfo.extras.putStringArray("android.support.v13.view.inputmethod.EditorInfoCompat.CONTENT_MIME_TYPES", mimeTypes);
        }
        final InputConnectionCompat.OnCommitContentListener listener = commitContentListener;
        // If the superclass gives no connection, there is nothing to wrap.
        if (ic == null) {
            return null;
        }
        if (editorInfo == null) {
            throw new IllegalArgumentException("editorInfo must be non-null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("onCommitContentListener must be non-null");
        }
        // Wrap the connection so committed content reaches the listener
        if (sdk >= 25) {
            // On API 25 and later the wrapper is always installed, since the types were placed in
            // contentMimeTypes above.
            ic = InputConnectionCompat.createWrapper(ic, editorInfo, listener);
        } else {
            String[] acceptedTypes = new String[0];
            if (sdk >= 25) {
                String[] contentMimeTypes = editorInfo.contentMimeTypes;
                if (contentMimeTypes != null) {
                    acceptedTypes = contentMimeTypes;
                }
            } else {
                // Below API 25 the list is read back from the extras written above, preferring the
                // AndroidX key. With the default types the list is non-empty, so the wrapper is
                // installed; an empty array from setImgTypeString leaves the plain connection.
                Bundle extras = editorInfo.extras;
                if (extras != null) {
                    String[] stored = extras.getStringArray("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_MIME_TYPES");
                    if (stored == null) {
                        stored = editorInfo.extras.getStringArray("android.support.v13.view.inputmethod.EditorInfoCompat.CONTENT_MIME_TYPES");
                    }
                    if (stored != null) {
                        acceptedTypes = stored;
                    }
                }
            }
            if (acceptedTypes.length != 0) {
                ic = InputConnectionCompat.createWrapper(ic, editorInfo, listener);
            }
        }
        return ic;
    }

    /**
     * Replaces the accepted types used by the next advertisement and by every later commit check.
     */
    public void setImgTypeString(String[] acceptedMIMETypes) {
        this.imgTypes = acceptedMIMETypes;
    }

    public void setKeyBoardInputCallbackListener(ContentCommitListener callbackListener) {
        this.keyBoardInputCallback = callbackListener;
    }

    /**
     * Receives content the field accepted, together with the keyboard's flags and options as
     * passed in.
     */
    public interface ContentCommitListener {
        void onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts);
    }

}
