/*
 * Opens one of a conference's social links when a view is clicked. kind selects the link: 0
 * Facebook, 1 Twitter, 2 LinkedIn, 3 Instagram, 4 YouTube. On each click host is cast to
 * ConferenceInfoFragment and conference to Conference2, and the chosen URL goes to
 * AppUtils.openUrl.
 */
package unnamed;

import app.util.AppUtils;
import android.view.View;

import app.model.Conference2;
import app.ui.screens.ConferenceInfoFragment;

import kotlin.jvm.internal.Intrinsics;

public final class ConferenceLinkClickListener implements View.OnClickListener {
    public final int kind;
    public final Object host;
    /**
     * Held as Object and cast only on click, so a wrong type surfaces as ClassCastException at
     * click time, not at construction.
     */
    public final Object conference;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                String url = ((Conference2) conference).socialFacebook;
                // A null link throws NullPointerException here, before openUrl is reached; the
                // same holds in each case below.
                Intrinsics.checkNotNullExpressionValue(url, "conference.socialFacebook");
                AppUtils.INSTANCE.openUrl((ConferenceInfoFragment) host, url);
                return;
            }
            case 1: {
                String url = ((Conference2) conference).socialTwitter;
                Intrinsics.checkNotNullExpressionValue(url, "conference.socialTwitter");
                AppUtils.INSTANCE.openUrl((ConferenceInfoFragment) host, url);
                return;
            }
            case 2: {
                String url = ((Conference2) conference).socialLinkedIn;
                Intrinsics.checkNotNullExpressionValue(url, "conference.socialLinkedIn");
                AppUtils.INSTANCE.openUrl((ConferenceInfoFragment) host, url);
                return;
            }
            case 3: {
                String url = ((Conference2) conference).socialInstagram;
                Intrinsics.checkNotNullExpressionValue(url, "conference.socialInstagram");
                AppUtils.INSTANCE.openUrl((ConferenceInfoFragment) host, url);
                return;
            }
            case 4: {
                String url = ((Conference2) conference).socialYouTube;
                Intrinsics.checkNotNullExpressionValue(url, "conference.socialYouTube");
                AppUtils.INSTANCE.openUrl((ConferenceInfoFragment) host, url);
                return;
            }
            default:
                // Any kind outside 0 to 4 throws NullPointerException when the view is clicked.
                throw null;
        }
    }

    public ConferenceLinkClickListener(int i, Object obj, Object obj2) {
        this.kind = i;
        this.host = obj;
        this.conference = obj2;
    }
}
