package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.model.Participant;

import k0.l.b.j;
import k0.q.g;

import pl.elnobex.mkonferencja.activities.ProfileActivity;

/**
 * kind picks the participant field to open: 0 socialEndomondo, 1 socialFacebook, 2 socialTwitter,
 * 3 socialEmail, 4 phone, 5 socialLinkedIn, 6 socialYoutube, 7 socialInstagram, 8 socialLink, 9
 * socialXing.
 */
public final class ProfileLinkClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * The casts run only on click, so a host that is not a ProfileActivity, or a participant that
     * is not a Participant, fails then with ClassCastException rather than at construction.
     */
    public final Object activity;
    public final Object participant;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                String handle = ((Participant) participant).socialEndomondo;
                j.d(handle, "participant.socialEndomondo");
                String url;
                // A handle passing the "http" check is opened unchanged; any other is appended to
                // the profile base address.
                if (g.b(handle, "http", false, 2)) {
                    url = ((Participant) participant).socialEndomondo;
                    j.d(url, "participant.socialEndomondo");
                } else {
                    url = "https://www.endomondo.com/profile/" + ((Participant) participant).socialEndomondo;
                }
                f0.h.a.a.i.M0((ProfileActivity) activity, url);
                return;
            }
            case 1: {
                String handle = ((Participant) participant).socialFacebook;
                j.d(handle, "participant.socialFacebook");
                String url;
                if (g.b(handle, "http", false, 2)) {
                    url = ((Participant) participant).socialFacebook;
                    j.d(url, "participant.socialFacebook");
                } else {
                    String handleForFacebook = ((Participant) participant).socialFacebook;
                    j.d(handleForFacebook, "participant.socialFacebook");
                    // Three further markers ("facebook", "fb.me", "fb.com") are tried in this
                    // order. Any match also keeps the stored value unchanged.
                    if (g.b(handleForFacebook, "facebook", false, 2)) {
                        url = ((Participant) participant).socialFacebook;
                        j.d(url, "participant.socialFacebook");
                    } else {
                        String handleForFbMe = ((Participant) participant).socialFacebook;
                        j.d(handleForFbMe, "participant.socialFacebook");
                        if (g.b(handleForFbMe, "fb.me", false, 2)) {
                            url = ((Participant) participant).socialFacebook;
                            j.d(url, "participant.socialFacebook");
                        } else {
                            String handleForFbCom = ((Participant) participant).socialFacebook;
                            j.d(handleForFbCom, "participant.socialFacebook");
                            if (g.b(handleForFbCom, "fb.com", false, 2)) {
                                url = ((Participant) participant).socialFacebook;
                                j.d(url, "participant.socialFacebook");
                            } else {
                                url = "https://www.facebook.com/" + ((Participant) participant).socialFacebook;
                            }
                        }
                    }
                }
                f0.h.a.a.i.M0((ProfileActivity) activity, url);
                return;
            }
            case 2: {
                String handle = ((Participant) participant).socialTwitter;
                j.d(handle, "participant.socialTwitter");
                String url;
                if (g.b(handle, "http", false, 2)) {
                    url = ((Participant) participant).socialTwitter;
                    j.d(url, "participant.socialTwitter");
                } else {
                    String handleForTwitter = ((Participant) participant).socialTwitter;
                    j.d(handleForTwitter, "participant.socialTwitter");
                    // A value passing the "twitter" check is kept as stored, just like one passing
                    // "http".
                    if (g.b(handleForTwitter, "twitter", false, 2)) {
                        url = ((Participant) participant).socialTwitter;
                        j.d(url, "participant.socialTwitter");
                    } else {
                        url = "https://twitter.com/" + ((Participant) participant).socialTwitter;
                    }
                }
                f0.h.a.a.i.M0((ProfileActivity) activity, url);
                return;
            }
            case 3: {
                ProfileActivity profileActivity = (ProfileActivity) activity;
                String email = ((Participant) participant).socialEmail;
                j.d(email, "participant.socialEmail");
                f0.h.a.a.i.B0(profileActivity, email, "");
                return;
            }
            case 4: {
                Intent intent = new Intent("android.intent.action.VIEW");
                // The phone is concatenated unchanged, so a null phone yields "tel:null".
                intent.setData(Uri.parse("tel:" + ((Participant) participant).phone));
                Activity target = (ProfileActivity) activity;
                try {
                    // This includes ActivityNotFoundException when no app handles tel: URIs; the
                    // click then does nothing.
                    target.startActivity(intent);
                } catch (Exception e) {
                    // Failing to open the dialer is ignored
                }
                return;
            }
            case 5: {
                String handle = ((Participant) participant).socialLinkedIn;
                j.d(handle, "participant.socialLinkedIn");
                String url;
                if (g.b(handle, "http", false, 2)) {
                    url = ((Participant) participant).socialLinkedIn;
                    j.d(url, "participant.socialLinkedIn");
                } else {
                    String handleForLinkedIn = ((Participant) participant).socialLinkedIn;
                    j.d(handleForLinkedIn, "participant.socialLinkedIn");
                    // Values passing the "linkedin" check are opened as stored; all others go
                    // under the /in/ path.
                    if (g.b(handleForLinkedIn, "linkedin", false, 2)) {
                        url = ((Participant) participant).socialLinkedIn;
                        j.d(url, "participant.socialLinkedIn");
                    } else {
                        url = "https://www.linkedin.com/in/" + ((Participant) participant).socialLinkedIn;
                    }
                }
                f0.h.a.a.i.M0((ProfileActivity) activity, url);
                return;
            }
            case 6: {
                String handle = ((Participant) participant).socialYoutube;
                j.d(handle, "participant.socialYoutube");
                String url;
                if (g.b(handle, "http", false, 2)) {
                    url = ((Participant) participant).socialYoutube;
                    j.d(url, "participant.socialYoutube");
                } else {
                    String handleForYoutube = ((Participant) participant).socialYoutube;
                    j.d(handleForYoutube, "participant.socialYoutube");
                    // Values passing the "youtube" check are opened as stored; all others are
                    // appended to the base address.
                    if (g.b(handleForYoutube, "youtube", false, 2)) {
                        url = ((Participant) participant).socialYoutube;
                        j.d(url, "participant.socialYoutube");
                    } else {
                        url = "https://www.youtube.com/" + ((Participant) participant).socialYoutube;
                    }
                }
                f0.h.a.a.i.M0((ProfileActivity) activity, url);
                return;
            }
            case 7: {
                String handle = ((Participant) participant).socialInstagram;
                j.d(handle, "participant.socialInstagram");
                String url;
                if (g.b(handle, "http", false, 2)) {
                    url = ((Participant) participant).socialInstagram;
                    j.d(url, "participant.socialInstagram");
                } else {
                    String handleForInstagram = ((Participant) participant).socialInstagram;
                    j.d(handleForInstagram, "participant.socialInstagram");
                    // Values passing the "instagram" check are opened as stored; all others are
                    // appended to the base address.
                    if (g.b(handleForInstagram, "instagram", false, 2)) {
                        url = ((Participant) participant).socialInstagram;
                        j.d(url, "participant.socialInstagram");
                    } else {
                        url = "https://www.instagram.com/" + ((Participant) participant).socialInstagram;
                    }
                }
                f0.h.a.a.i.M0((ProfileActivity) activity, url);
                return;
            }
            case 8: {
                String link = ((Participant) participant).socialLink;
                j.d(link, "participant.socialLink");
                String url;
                if (g.b(link, "http", false, 2)) {
                    url = ((Participant) participant).socialLink;
                    j.d(url, "participant.socialLink");
                } else {
                    url = "http://" + ((Participant) participant).socialLink;
                }
                f0.h.a.a.i.M0((ProfileActivity) activity, url);
                return;
            }
            case 9: {
                String handle = ((Participant) participant).socialXing;
                j.d(handle, "participant.socialXing");
                String url;
                if (g.b(handle, "http", false, 2)) {
                    url = ((Participant) participant).socialXing;
                    j.d(url, "participant.socialXing");
                } else {
                    url = "https://www.xing.com/profile/" + ((Participant) participant).socialXing;
                }
                f0.h.a.a.i.M0((ProfileActivity) activity, url);
                return;
            }
            default:
                // Any kind outside 0–9 throws NullPointerException.
                throw null;
        }
    }

    /**
     * Arguments are stored untyped; only the casts in onClick check their types.
     */
    public ProfileLinkClickListener(int i, Object obj, Object obj2) {
        this.kind = i;
        this.activity = obj;
        this.participant = obj2;
    }
}
