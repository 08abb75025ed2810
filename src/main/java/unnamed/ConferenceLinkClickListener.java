package unnamed;

import android.view.View;

import app.model.Conference2;
import app.ui.screens.ConferenceInfoFragment;

import k0.l.b.j;

/**
 * kind picks the conference field to open: 0 socialFacebook, 1 socialTwitter, 2 socialLinkedIn, 3
 * socialInstagram, 4 socialYouTube. Any other kind throws NullPointerException.
 */
public final class ConferenceLinkClickListener implements View.OnClickListener {
    public final int kind;
    public final Object host;
    public final Object conference;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                // Values are opened exactly as stored, with no prefix added, so a bare handle is
                // passed on unchanged.
                String url = ((Conference2) conference).socialFacebook;
                j.d(url, "conference.socialFacebook");
                f0.h.a.a.i.N0((ConferenceInfoFragment) host, url);
                return;
            }
            case 1: {
                String url = ((Conference2) conference).socialTwitter;
                j.d(url, "conference.socialTwitter");
                f0.h.a.a.i.N0((ConferenceInfoFragment) host, url);
                return;
            }
            case 2: {
                String url = ((Conference2) conference).socialLinkedIn;
                j.d(url, "conference.socialLinkedIn");
                f0.h.a.a.i.N0((ConferenceInfoFragment) host, url);
                return;
            }
            case 3: {
                String url = ((Conference2) conference).socialInstagram;
                j.d(url, "conference.socialInstagram");
                f0.h.a.a.i.N0((ConferenceInfoFragment) host, url);
                return;
            }
            case 4: {
                String url = ((Conference2) conference).socialYouTube;
                j.d(url, "conference.socialYouTube");
                f0.h.a.a.i.N0((ConferenceInfoFragment) host, url);
                return;
            }
            default:
                throw null;
        }
    }

    /**
     * host must be a ConferenceInfoFragment and conference a Conference2; the casts run only on
     * click.
     */
    public ConferenceLinkClickListener(int i, Object obj, Object obj2) {
        this.kind = i;
        this.host = obj;
        this.conference = obj2;
    }
}
