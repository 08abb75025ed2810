/*
 * Opens a fixed link from a StaticPageFragment when a view is clicked. Kinds 0 and 1 act the same
 * way: link is cast to String and passed to AppUtils.openUrl.
 */
package unnamed;

import app.util.AppUtils;
import android.view.View;

import app.ui.screens.StaticPageFragment;

public final class LinkClickListener implements View.OnClickListener {
    public final int kind;
    public final Object host;
    public final Object link;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                AppUtils.INSTANCE.openUrl((StaticPageFragment) host, (String) link);
                return;
            case 1:
                AppUtils.INSTANCE.openUrl((StaticPageFragment) host, (String) link);
                return;
            default:
                // Any other kind throws NullPointerException when the view is clicked.
                throw null;
        }
    }

    public LinkClickListener(int i, Object obj, Object obj2) {
        this.kind = i;
        this.host = obj;
        this.link = obj2;
    }
}
