/*
 * Drives the summit's drawer modules through the launcher's AppRun helpers under Robolectric. Each
 * test calls module to reach the summit's main screen and open one module by its number. It then
 * waits with until for seeded texts, acts on views, and checks the screen reached, the latest
 * toast or an intent that was started. Two local helpers walk the view tree: tapView climbs to a
 * clickable ancestor, and tagged searches depth-first for the view that carries a buttonTag tag.
 */
package jobs.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;
import launcher.AppRun;
import launcher.AppTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import pl.elnobex.mkonferencja.activities.GalleryAlbumActivity;
import pl.elnobex.mkonferencja.activities.GalleryDetailActivity;
import pl.elnobex.mkonferencja.activities.HotelDetailsActivity;
import pl.elnobex.mkonferencja.activities.PartnerDetailsActivity;
import pl.elnobex.mkonferencja.activities.SpeakerActivity;
import pl.mkonferencja.kikeevents.R;

/** J22-J28 from the app's start: the summit picked in the event switcher, then its drawer modules. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends AppTest {
    /** From the start to this module of the summit. */
    private static void module(int type) {
        // main runs first, so open acts on the main screen of this summit rather than whatever
        // screen was on top.
        AppRun.main("KIKE Telecom Summit");
        AppRun.open(type);
    }

    /** Taps this view, or its first clickable parent, and settles. */
    private static void tapView(android.view.View v) {
        // Climbs until it finds a clickable view or the parent is no longer a View, so a tap on an
        // image or text inside a row fires the row's listener; if nothing on the way is clickable,
        // the topmost view is clicked.
        while (!v.isClickable() && v.getParent() instanceof android.view.View) {
            v = (android.view.View) v.getParent();
        }
        v.performClick();
        // The click's work, such as loading data or starting an activity, gets up to ten seconds
        // to finish before the test goes on.
        AppRun.settle(10_000);
    }

    @Test
    public void contactsListAndEmail() {
        module(4);
        AppRun.until(() -> AppRun.texts().contains("Organiser office"));
        // the press desk is for the press group only
        assertFalse(AppRun.texts().contains("Press desk"));
        // Robolectric records the intent instead of starting a mail app, so getNextStartedActivity
        // can read its action and recipient.
        AppRun.view(R.id.buttonEmail).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("office@kike.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void feedbackSentAndInvalidEmailRefused() {
        module(5);
        AppRun.type(R.id.editTextFeedback, "Great talks");
        AppRun.type(R.id.editTextFeedbackEmail, "not-an-email");
        AppRun.click(R.id.buttonSendFeedback);
        // The invalid address is refused before anything is sent, so the toast is there straight
        // after the click and no waiting is needed.
        assertEquals("Invalid e-mail address.", ShadowToast.getTextOfLatestToast());
        AppRun.type(R.id.editTextFeedbackEmail, "anna@eventapp.example");
        AppRun.click(R.id.buttonSendFeedback);
        AppRun.until(() -> "Thank you, your feedback has been sent.".equals(ShadowToast.getTextOfLatestToast()));
        // A sent message empties the feedback text, which is how the test tells that the send went
        // through.
        assertEquals("", AppRun.<android.widget.EditText>view(R.id.editTextFeedback).getText().toString());
    }

    @Test
    public void speakersSearchAndProfile() {
        module(6);
        AppRun.until(() -> AppRun.texts().contains("Dr Sara Speaker"));
        // The SearchView is the action view of the toolbar's search item; setQuery with submit
        // false filters the list as typing would.
        SearchView search = (SearchView) AppRun.<Toolbar>view(R.id.toolbar).getMenu().findItem(R.id.nav_search).getActionView();
        search.setQuery("radio", false);
        AppRun.until(() -> !AppRun.texts().contains("Dr Sara Speaker"));
        assertTrue(AppRun.texts().contains("Tomasz Zieliński"));
        // An empty query must bring back the whole list before the speaker's row can be tapped.
        search.setQuery("", false);
        AppRun.until(() -> AppRun.texts().contains("Dr Sara Speaker"));
        AppRun.tap("Dr Sara Speaker");
        AppRun.until(() -> AppRun.current() instanceof SpeakerActivity);
        // her agenda: the sessions she speaks at
        AppRun.until(() -> AppRun.texts().contains("Opening keynote: networks that heal themselves"));
        assertTrue(AppRun.texts().contains("CTO, Nordic Networks"));
    }

    @Test
    public void notificationsForMyGroupsOnly() {
        module(8);
        // every row of the inbox, shown or not: other tests' pushes may come first in a whole run
        android.widget.ListView inbox = AppRun.view(R.id.listViewPushes);
        // Each row is built through the adapter's getView rather than read from the visible
        // children, so rows scrolled off screen are checked too.
        java.util.function.Supplier<String> rows = () -> {
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < inbox.getAdapter().getCount(); i++) {
                all.append(((android.widget.TextView) inbox.getAdapter().getView(i, null, inbox).findViewById(R.id.textViewPushDesc)).getText()).append('\n');
            }
            return all.toString();
        };
        AppRun.until(() -> rows.get().contains("Doors open at 8:00"));
        // This is asserted only after the seeded message has appeared, so the inbox has loaded
        // before the absence is checked.
        assertFalse(rows.get().contains("VIP lounge"));
    }

    @Test
    public void hotelsListAndDetail() {
        module(9);
        AppRun.until(() -> AppRun.texts().contains("Ibis Centrum"));
        AppRun.tap("Hotel Bristol");
        AppRun.until(() -> AppRun.current() instanceof HotelDetailsActivity);
        assertTrue(AppRun.texts().contains("10% off with code KIKE2025"));
    }

    @Test
    public void galleryAlbumPhotosAndViewer() {
        module(10);
        AppRun.until(() -> AppRun.texts().contains("Day one"));
        AppRun.tap("Day one");
        AppRun.until(() -> AppRun.current() instanceof GalleryAlbumActivity);
        assertEquals("Day one", AppRun.current().getTitle().toString());
        AppRun.until(() -> AppRun.current().findViewById(R.id.imageViewGallery) != null);
        // the seeded three, and any an admin's upload in the same run added
        int photos = AppRun.<androidx.recyclerview.widget.RecyclerView>view(R.id.listViewGallery).getAdapter().getItemCount();
        assertTrue(photos >= 3);
        tapView(AppRun.view(R.id.imageViewGallery));
        AppRun.until(() -> AppRun.current() instanceof GalleryDetailActivity);
        assertEquals(photos, AppRun.<ViewPager2>view(R.id.viewPagerPhotos).getAdapter().getItemCount());
    }

    @Test
    public void partnersByTypeSearchAndDetail() {
        module(7);
        AppRun.until(() -> AppRun.texts().contains("Gold partners") && AppRun.texts().contains("Media partners"));
        SearchView search = (SearchView) AppRun.<Toolbar>view(R.id.toolbar).getMenu().findItem(R.id.nav_search).getActionView();
        search.setQuery("zzz", false);
        // A query that matches no partner shows the empty view instead of any section.
        AppRun.until(() -> AppRun.view(R.id.empty).isShown());
        search.setQuery("nordic", false);
        AppRun.until(() -> AppRun.texts().contains("Gold partners") && !AppRun.texts().contains("Media partners"));
        // The partner is found by its tag and not by its text, because the list's click listener
        // reads the partner from that tag.
        tapView(tagged(AppRun.current().getWindow().getDecorView()));
        AppRun.until(() -> AppRun.current() instanceof PartnerDetailsActivity);
        // the tabs: info, materials, gallery
        AppRun.until(() -> AppRun.texts().contains("Cloud-native mobile core.") && AppRun.texts().contains("Product sheet"));
    }

    /** The first view that carries a partner for the list's click listener. */
    private static android.view.View tagged(android.view.View v) {
        // Searches depth-first in child order and returns the first match, or null when no view in
        // the tree carries the tag.
        if (v.getTag(R.id.buttonTag) != null) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View t = tagged(((android.view.ViewGroup) v).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
