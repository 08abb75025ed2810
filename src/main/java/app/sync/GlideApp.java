package app.sync;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Entry point to the app's typed Glide requests: the request manager of a context is an
 * AppRequestManager, because AppImageModule's generated registration builds every manager as one.
 */
public final class GlideApp {
    private GlideApp() {
    }

    public static AppRequestManager with(Context context) {
        return (AppRequestManager) Glide.with(context);
    }
}
