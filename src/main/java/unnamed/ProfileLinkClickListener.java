/*
 * Opens a participant's contact or social target when a profile view is clicked, chosen by kind.
 * Most kinds read one Participant field and keep it as it is when it already looks like a URL;
 * otherwise they put the service's profile address in front. The result goes to AppUtils.openUrl
 * with the ProfileActivity. Kind 3 sends an email and kind 4 opens the dialer. activity and
 * participant are cast on each click, so their types are checked only then.
 */
package unnamed;

import app.util.AppUtils;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.model.Participant;

import kotlin.jvm.internal.Intrinsics;

import pl.elnobex.mkonferencja.activities.ProfileActivity;

public final class ProfileLinkClickListener implements View.OnClickListener {
    /**
     * Selects the target: 0 Endomondo, 1 Facebook, 2 Twitter, 3 email, 4 phone, 5 LinkedIn, 6
     * YouTube, 7 Instagram, 8 plain link, 9 Xing.
     */
    public final int kind;
    public final Object activity;
    public final Object participant;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                String handle = ((Participant) participant).socialEndomondo;
                // A null field throws NullPointerException here. The http test is a case-sensitive
                // substring match anywhere in the value, so https values pass, while an upper-case
                // HTTP value would still be prefixed.
                Intrinsics.checkNotNullExpressionValue(handle, "participant.socialEndomondo");
                String url;
                if (handle.contains("http")) {
                    url = ((Participant) participant).socialEndomondo;
                    Intrinsics.checkNotNullExpressionValue(url, "participant.socialEndomondo");
                } else {
                    // Example: the handle runner42 is appended after the profile path, giving an
                    // address that ends in /profile/runner42.
                    url = "https://www.endomondo.com/profile/" + ((Participant) participant).socialEndomondo;
                }
                AppUtils.INSTANCE.openUrl((ProfileActivity) activity, url);
                return;
            }
            case 1: {
                String handle = ((Participant) participant).socialFacebook;
                Intrinsics.checkNotNullExpressionValue(handle, "participant.socialFacebook");
                String url;
                // A Facebook value is kept as it is when it contains http, facebook, fb.me or
                // fb.com. Each later test runs only when the earlier ones fail.
                if (handle.contains("http")) {
                    url = ((Participant) participant).socialFacebook;
                    Intrinsics.checkNotNullExpressionValue(url, "participant.socialFacebook");
                } else {
                    String handleForFacebook = ((Participant) participant).socialFacebook;
                    Intrinsics.checkNotNullExpressionValue(handleForFacebook, "participant.socialFacebook");
                    if (handleForFacebook.contains("facebook")) {
                        url = ((Participant) participant).socialFacebook;
                        Intrinsics.checkNotNullExpressionValue(url, "participant.socialFacebook");
                    } else {
                        String handleForFbMe = ((Participant) participant).socialFacebook;
                        Intrinsics.checkNotNullExpressionValue(handleForFbMe, "participant.socialFacebook");
                        if (handleForFbMe.contains("fb.me")) {
                            url = ((Participant) participant).socialFacebook;
                            Intrinsics.checkNotNullExpressionValue(url, "participant.socialFacebook");
                        } else {
                            String handleForFbCom = ((Participant) participant).socialFacebook;
                            Intrinsics.checkNotNullExpressionValue(handleForFbCom, "participant.socialFacebook");
                            if (handleForFbCom.contains("fb.com")) {
                                url = ((Participant) participant).socialFacebook;
                                Intrinsics.checkNotNullExpressionValue(url, "participant.socialFacebook");
                            } else {
                                // Only a bare name reaches this line. Example: some.name is
                                // appended after the Facebook base address, so the path is
                                // /some.name.
                                url = "https://www.facebook.com/" + ((Participant) participant).socialFacebook;
                            }
                        }
                    }
                }
                AppUtils.INSTANCE.openUrl((ProfileActivity) activity, url);
                return;
            }
            case 2: {
                String handle = ((Participant) participant).socialTwitter;
                Intrinsics.checkNotNullExpressionValue(handle, "participant.socialTwitter");
                String url;
                if (handle.contains("http")) {
                    url = ((Participant) participant).socialTwitter;
                    Intrinsics.checkNotNullExpressionValue(url, "participant.socialTwitter");
                } else {
                    String handleForTwitter = ((Participant) participant).socialTwitter;
                    Intrinsics.checkNotNullExpressionValue(handleForTwitter, "participant.socialTwitter");
                    // A value that mentions twitter but has no http, such as twitter.com/someone,
                    // is passed on as it is, without a scheme.
                    if (handleForTwitter.contains("twitter")) {
                        url = ((Participant) participant).socialTwitter;
                        Intrinsics.checkNotNullExpressionValue(url, "participant.socialTwitter");
                    } else {
                        // Example: someone is appended after the Twitter base address, giving the
                        // path /someone.
                        url = "https://twitter.com/" + ((Participant) participant).socialTwitter;
                    }
                }
                AppUtils.INSTANCE.openUrl((ProfileActivity) activity, url);
                return;
            }
            case 3: {
                ProfileActivity profileActivity = (ProfileActivity) activity;
                String email = ((Participant) participant).socialEmail;
                Intrinsics.checkNotNullExpressionValue(email, "participant.socialEmail");
                // Opens an email to the stored address, passing an empty string as the last
                // argument.
                AppUtils.INSTANCE.sendEmail(profileActivity, email, "");
                return;
            }
            case 4: {
                Intent intent = new Intent("android.intent.action.VIEW");
                // Unlike the other kinds, phoneNumber is not checked and is appended to tel: as it
                // is. ACTION_VIEW with a tel: URI opens the dialer without placing a call.
                intent.setData(Uri.parse("tel:" + ((Participant) participant).phoneNumber));
                Activity target = (ProfileActivity) activity;
                try {
                    // startActivity throws when no app handles the intent, for example on a device
                    // without a dialer, and the click then does nothing.
                    target.startActivity(intent);
                } catch (Exception e) {
                    // Failing to open the dialer is ignored
                }
                return;
            }
            case 5: {
                String handle = ((Participant) participant).socialLinkedIn;
                Intrinsics.checkNotNullExpressionValue(handle, "participant.socialLinkedIn");
                String url;
                if (handle.contains("http")) {
                    url = ((Participant) participant).socialLinkedIn;
                    Intrinsics.checkNotNullExpressionValue(url, "participant.socialLinkedIn");
                } else {
                    String handleForLinkedIn = ((Participant) participant).socialLinkedIn;
                    Intrinsics.checkNotNullExpressionValue(handleForLinkedIn, "participant.socialLinkedIn");
                    // Uses the same two-step test as Twitter: first http, then the lowercase
                    // service name.
                    if (handleForLinkedIn.contains("linkedin")) {
                        url = ((Participant) participant).socialLinkedIn;
                        Intrinsics.checkNotNullExpressionValue(url, "participant.socialLinkedIn");
                    } else {
                        // Example: some-name becomes the LinkedIn /in/ path followed by some-name.
                        url = "https://www.linkedin.com/in/" + ((Participant) participant).socialLinkedIn;
                    }
                }
                AppUtils.INSTANCE.openUrl((ProfileActivity) activity, url);
                return;
            }
            case 6: {
                String handle = ((Participant) participant).socialYoutube;
                Intrinsics.checkNotNullExpressionValue(handle, "participant.socialYoutube");
                String url;
                if (handle.contains("http")) {
                    url = ((Participant) participant).socialYoutube;
                    Intrinsics.checkNotNullExpressionValue(url, "participant.socialYoutube");
                } else {
                    String handleForYoutube = ((Participant) participant).socialYoutube;
                    Intrinsics.checkNotNullExpressionValue(handleForYoutube, "participant.socialYoutube");
                    if (handleForYoutube.contains("youtube")) {
                        url = ((Participant) participant).socialYoutube;
                        Intrinsics.checkNotNullExpressionValue(url, "participant.socialYoutube");
                    } else {
                        // Example: channel/abc is appended after the YouTube base address, giving
                        // the path /channel/abc.
                        url = "https://www.youtube.com/" + ((Participant) participant).socialYoutube;
                    }
                }
                AppUtils.INSTANCE.openUrl((ProfileActivity) activity, url);
                return;
            }
            case 7: {
                String handle = ((Participant) participant).socialInstagram;
                Intrinsics.checkNotNullExpressionValue(handle, "participant.socialInstagram");
                String url;
                if (handle.contains("http")) {
                    url = ((Participant) participant).socialInstagram;
                    Intrinsics.checkNotNullExpressionValue(url, "participant.socialInstagram");
                } else {
                    String handleForInstagram = ((Participant) participant).socialInstagram;
                    Intrinsics.checkNotNullExpressionValue(handleForInstagram, "participant.socialInstagram");
                    if (handleForInstagram.contains("instagram")) {
                        url = ((Participant) participant).socialInstagram;
                        Intrinsics.checkNotNullExpressionValue(url, "participant.socialInstagram");
                    } else {
                        // Example: someone is appended after the Instagram base address, giving
                        // the path /someone.
                        url = "https://www.instagram.com/" + ((Participant) participant).socialInstagram;
                    }
                }
                AppUtils.INSTANCE.openUrl((ProfileActivity) activity, url);
                return;
            }
            case 8: {
                String link = ((Participant) participant).socialLink;
                Intrinsics.checkNotNullExpressionValue(link, "participant.socialLink");
                String url;
                if (link.contains("http")) {
                    url = ((Participant) participant).socialLink;
                    Intrinsics.checkNotNullExpressionValue(url, "participant.socialLink");
                } else {
                    url = "http://" + ((Participant) participant).socialLink;
                }
                AppUtils.INSTANCE.openUrl((ProfileActivity) activity, url);
                return;
            }
            case 9: {
                String handle = ((Participant) participant).socialXing;
                Intrinsics.checkNotNullExpressionValue(handle, "participant.socialXing");
                String url;
                if (handle.contains("http")) {
                    url = ((Participant) participant).socialXing;
                    Intrinsics.checkNotNullExpressionValue(url, "participant.socialXing");
                } else {
                    // Only the http test applies here. Example: some_name becomes the Xing
                    // /profile/ path followed by some_name.
                    url = "https://www.xing.com/profile/" + ((Participant) participant).socialXing;
                }
                AppUtils.INSTANCE.openUrl((ProfileActivity) activity, url);
                return;
            }
            default:
                // Any kind outside 0 to 9 throws NullPointerException when the view is clicked.
                throw null;
        }
    }

    /**
     * The arguments are stored without checks; the casts to ProfileActivity and Participant happen
     * in onClick.
     */
    public ProfileLinkClickListener(int i, Object obj, Object obj2) {
        this.kind = i;
        this.activity = obj;
        this.participant = obj2;
    }
}
