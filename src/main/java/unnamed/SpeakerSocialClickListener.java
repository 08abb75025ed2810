/*
 * Handles taps on a speaker's contact buttons in SpeakerActivity, with kind selecting one of eight
 * actions on the given Speaker. The social kinds turn the stored value into a URL and pass it to
 * AppUtils.openUrl. Kind 2 composes an email using the current conference's name, and kind 3 opens
 * a tel: intent with the speaker's phone number. Activity and speaker are stored as Object and
 * cast on every click, so they must be a SpeakerActivity and a Speaker.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.model.Conference2;
import app.model.Speaker;
import app.sync.DatabaseHelper;

import app.util.AppUtils;


import pl.elnobex.mkonferencja.activities.SpeakerActivity;

public final class SpeakerSocialClickListener implements View.OnClickListener {
    // Selects which speaker contact action this listener performs
    public final int kind;

    /**
     * Cast to SpeakerActivity whenever a URL, email or intent needs a context.
     */
    public final Object activity;

    /**
     * Cast to Speaker on every click to read the contact field that the kind needs.
     */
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
                String string = ((Speaker) speaker).socialFacebook.contains("http") ? ((Speaker) speaker).socialFacebook :
                        ((Speaker) speaker).socialFacebook.contains("facebook") ? ((Speaker) speaker).socialFacebook :
                                ((Speaker) speaker).socialFacebook.contains("fb.me") ? ((Speaker) speaker).socialFacebook :
                                        ((Speaker) speaker).socialFacebook.contains("fb.com") ? ((Speaker) speaker).socialFacebook : "https://www.facebook.com/" + ((Speaker) speaker).socialFacebook;
                // For example, jdoe matches none of the four checks and is appended to the
                // Facebook profile prefix, while fb.me/jdoe is kept unchanged. The contains checks
                // are case-sensitive, so HTTP in capitals does not count as a link.
                AppUtils.INSTANCE.openUrl(((SpeakerActivity) activity), string);
                return;
            }
            case 1: {
                // A Twitter value is kept as given when it contains http or twitter. A bare handle
                // such as jdoe gets the Twitter profile prefix.
                String string = ((Speaker) speaker).socialTwitter.contains("http") ? ((Speaker) speaker).socialTwitter :
                        ((Speaker) speaker).socialTwitter.contains("twitter") ? ((Speaker) speaker).socialTwitter : "https://twitter.com/" + ((Speaker) speaker).socialTwitter;
                AppUtils.INSTANCE.openUrl(((SpeakerActivity) activity), string);
                return;
            }
            case 2: {
                // The conference is loaded from the database on each tap. Its name is the third
                // argument to sendEmail, after the speaker's socialEmail address.
                Conference2 c = DatabaseHelper.getConference();
                AppUtils.INSTANCE.sendEmail(((SpeakerActivity) activity), ((Speaker) speaker).socialEmail, c.name);
                return;
            }
            case 3: {
                Intent intent = new Intent("android.intent.action.VIEW");
                // The phone number is appended raw after tel:, so 123 becomes tel:123 and
                // ACTION_VIEW lets the system choose a handler.
                StringBuilder sb = new StringBuilder();
                sb.append("tel:");
                sb.append(((Speaker) speaker).phoneNumber);
                intent.setData(Uri.parse(sb.toString()));

                // Any exception from startActivity, such as ActivityNotFoundException when nothing
                // handles tel:, is swallowed, so the tap silently does nothing.
                try {
                    ((SpeakerActivity) activity).startActivity(intent);
                } catch (Exception ignored) {
                }
                return;
            }
            case 4: {
                // LinkedIn values containing neither http nor linkedin are treated as a handle and
                // placed under the /in/ profile path.
                String string = ((Speaker) speaker).socialLinkedIn.contains("http") ? ((Speaker) speaker).socialLinkedIn : ((Speaker) speaker).socialLinkedIn.contains("linkedin") ? ((Speaker) speaker).socialLinkedIn :
                        "https://www.linkedin.com/in/" + ((Speaker) speaker).socialLinkedIn;

                AppUtils.INSTANCE.openUrl(((SpeakerActivity) activity), string);
                return;
            }
            case 5: {
                // A YouTube value is used unchanged only if it contains http or youtube. Otherwise
                // it is appended to the YouTube base address.
                String string = ((Speaker) speaker).socialYouTube.contains("http") ? ((Speaker) speaker).socialYouTube :
                        ((Speaker) speaker).socialYouTube.contains("youtube") ? ((Speaker) speaker).socialYouTube : "https://www.youtube.com/" + ((Speaker) speaker).socialYouTube;
                AppUtils.INSTANCE.openUrl(((SpeakerActivity) activity), string);
                return;
            }
            case 6: {
                // Instagram follows the same rule: values with http or instagram pass through, and
                // a bare handle is appended to the Instagram base address.
                String string = ((Speaker) speaker).socialInstagram.contains("http") ? ((Speaker) speaker).socialInstagram :
                        ((Speaker) speaker).socialInstagram.contains("instagram") ? ((Speaker) speaker).socialInstagram : "https://www.instagram.com/" + ((Speaker) speaker).socialInstagram;
                AppUtils.INSTANCE.openUrl(((SpeakerActivity) activity), string);
                return;
            }
            case 7: {
                String string = ((Speaker) speaker).socialLink.contains("http") ? ((Speaker) speaker).socialLink :
                        "http://" + ((Speaker) speaker).socialLink;
                AppUtils.INSTANCE.openUrl(((SpeakerActivity) activity), string);
                return;
            }
            default: {
                // Any kind outside 0 to 7 throws a NullPointerException.
                throw null;
            }
        }
    }
}
