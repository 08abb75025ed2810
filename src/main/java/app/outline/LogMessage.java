package app.outline;

import android.view.View;
import android.view.ViewGroup;

/** The adapters' row inflation helper (the same as app.util.LogMessage.inflate). */
public final class LogMessage {

    private LogMessage() {
    }

    public static View c(ViewGroup parent, int layout, ViewGroup root, boolean attachToRoot) {
        return app.util.LogMessage.inflate(parent, layout, root, attachToRoot);
    }
}
