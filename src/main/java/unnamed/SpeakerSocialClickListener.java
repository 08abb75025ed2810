package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.model.Conference;
import app.model.Speaker;
import app.sync.DatabaseHelper;

import f0.h.a.a.i;

import k0.q.g;

import pl.elnobex.mkonferencja.activities.SpeakerActivity;

/**
 * Handles a tap on one speaker contact button, with kind picking the channel from 0 to 7. The
 * activity and speaker are stored as Object and cast on every click, so a wrong type fails with
 * ClassCastException only when tapped.
 */
public final class SpeakerSocialClickListener implements View.OnClickListener {
    // Selects which speaker contact action this listener performs
    public final int kind;

    public final Object activity;

    public final Object speaker;

    public SpeakerSocialClickListener(int kind, Object activity, Object speaker) {
        this.kind = kind;
        this.activity = activity;
        this.speaker = speaker;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                // Values that already look like a link are opened as they are, bare handles get the profile URL
                String string = g.b(((Speaker) speaker).socialFacebook, "http", false, 2) ? ((Speaker) speaker).socialFacebook :
                        g.b(((Speaker) speaker).socialFacebook, "facebook", false, 2) ? ((Speaker) speaker).socialFacebook :
                                g.b(((Speaker) speaker).socialFacebook, "fb.me", false, 2) ? ((Speaker) speaker).socialFacebook :
                                        g.b(((Speaker) speaker).socialFacebook, "fb.com", false, 2) ? ((Speaker) speaker).socialFacebook : "https://www.facebook.com/" + ((Speaker) speaker).socialFacebook;
                i.M0(((SpeakerActivity) activity), string);
                return;
            }
            case 1: {
                String string = g.b(((Speaker) speaker).socialTwitter, "http", false, 2) ? ((Speaker) speaker).socialTwitter :
                        g.b(((Speaker) speaker).socialTwitter, "twitter", false, 2) ? ((Speaker) speaker).socialTwitter : "https://twitter.com/" + ((Speaker) speaker).socialTwitter;
                i.M0(((SpeakerActivity) activity), string);
                return;
            }
            case 2: {
                // The conference is read at click time, and its name is passed along with the
                // speaker's address.
                Conference c = DatabaseHelper.getConference();
                i.B0(((SpeakerActivity) activity), ((Speaker) speaker).socialEmail, c.name);
                return;
            }
            case 3: {
                // A phone value "123" gives the URI "tel:123".
                Intent intent = new Intent("android.intent.action.VIEW");
                StringBuilder sb = new StringBuilder();
                sb.append("tel:");
                sb.append(((Speaker) speaker).phone);
                intent.setData(Uri.parse(sb.toString()));

                // If no app takes the tel: URI, the exception is swallowed and the tap does
                // nothing.
                try {
                    ((SpeakerActivity) activity).startActivity(intent);
                } catch (Exception ignored) {
                }
                return;
            }
            case 4: {
                String string = g.b(((Speaker) speaker).socialLinkedIn, "http", false, 2) ? ((Speaker) speaker).socialLinkedIn : g.b(((Speaker) speaker).socialLinkedIn, "linkedin", false, 2) ? ((Speaker) speaker).socialLinkedIn :
                        "https://www.linkedin.com/in/" + ((Speaker) speaker).socialLinkedIn;

                i.M0(((SpeakerActivity) activity), string);
                return;
            }
            case 5: {
                String string = g.b(((Speaker) speaker).socialYouTube, "http", false, 2) ? ((Speaker) speaker).socialYouTube :
                        g.b(((Speaker) speaker).socialYouTube, "youtube", false, 2) ? ((Speaker) speaker).socialYouTube : "https://www.youtube.com/" + ((Speaker) speaker).socialYouTube;
                i.M0(((SpeakerActivity) activity), string);
                return;
            }
            case 6: {
                String string = g.b(((Speaker) speaker).socialInstagram, "http", false, 2) ? ((Speaker) speaker).socialInstagram :
                        g.b(((Speaker) speaker).socialInstagram, "instagram", false, 2) ? ((Speaker) speaker).socialInstagram : "https://www.instagram.com/" + ((Speaker) speaker).socialInstagram;
                i.M0(((SpeakerActivity) activity), string);
                return;
            }
            case 7: {
                String string = g.b(((Speaker) speaker).socialLink, "http", false, 2) ? ((Speaker) speaker).socialLink :
                        "http://" + ((Speaker) speaker).socialLink;
                i.M0(((SpeakerActivity) activity), string);
                return;
            }
            // Any kind outside 0 to 7 throws NullPointerException.
            default: {
                throw null;
            }
        }
    }
}
