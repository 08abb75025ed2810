package jobs.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import app.model.Section;
import app.sync.FileDownloader;
import org.robolectric.RuntimeEnvironment;
import launcher.AppRun;
import launcher.AppTest;
import launcher.Stored;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import app.model.Participant;
import app.ui.screens.ParticipantsFragment;
import org.robolectric.fakes.RoboMenuItem;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.MeetingActivity;
import pl.elnobex.mkonferencja.activities.SurveyActivity;
import pl.mkonferencja.kikeevents.R;

/** J29, J31, J33 from the app's start: surveys, participants, materials of the summit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialJobsTest extends AppTest {

    /** From the start to this module of the summit. */
    private static MainActivity module(int type) {
        AppRun.main("KIKE Telecom Summit");
        AppRun.open(type);
        return (MainActivity) AppRun.current();
    }

    /** J29: the survey list opens SurveyActivity with the survey's questions; a required one left empty stops the send. */
    @Test
    public void surveyOpensAndRequiresAnswers() {
        module(12);
        assertTrue(AppRun.texts().contains("Event satisfaction"));
        AppRun.tap("Rate the opening keynote");
        assertTrue(AppRun.current() instanceof SurveyActivity);
        assertTrue(AppRun.texts().contains("Which topic should be covered next year? *"));
        AppRun.click(R.id.buttonSurveySend);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("How useful was the keynote?"));
        assertTrue(AppRun.current() instanceof SurveyActivity);
    }

    /** J31 (signed in): the participants list, sorted by points from the menu (the server's gamification points), by name, and searched; a profile's meeting button opens the meeting form with that participant. */
    @Test
    public void participantsSortByPointsAndSearch() {
        MainActivity main = AppRun.signedIn("user");
        AppRun.open(13);
        ListView list = AppRun.view(R.id.listViewSpeakers);
        ParticipantsFragment fragment = (ParticipantsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.nav_order));
        AppRun.settle(10_000);
        if (!ShadowToast.getTextOfLatestToast().equals(main.getString(R.string.users_sort_points))) {
            fragment.onOptionsItemSelected(new RoboMenuItem(R.id.nav_order));
            AppRun.settle(10_000);
        }
        assertTrue(list.getCount() >= 3);
        for (int i = 1; i < list.getCount(); i++) {
            assertTrue(at(list, i - 1).points >= at(list, i).points);
        }
        assertTrue(at(list, 0).points >= 30); // Sara Speaker's 30 points reach the list
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.nav_order));
        AppRun.settle(10_000);
        for (int i = 1; i < list.getCount(); i++) {
            assertTrue(at(list, i - 1).lastName.compareTo(at(list, i).lastName) <= 0);
        }
        fragment.setSearchQuery("nowak");
        fragment.reloadData();
        AppRun.settle(10_000);
        assertEquals("Anna", at(list, 0).firstName);
        AppRun.tap(list.getChildAt(0));
        AppRun.click(R.id.fabNewMeeting);
        AppRun.until(() -> AppRun.current() instanceof MeetingActivity);
        assertEquals("Anna Nowak", ((android.widget.TextView) AppRun.view(R.id.textViewMeetingUserName)).getText().toString());
    }

    /** J31 rule: a participant who turns private on the server is removed from the list at the next refresh. */
    @Test
    public void participantTurnedPrivateIsRemoved() throws Exception {
        MainActivity main = module(13);
        ParticipantsFragment fragment = (ParticipantsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(names(AppRun.view(R.id.listViewSpeakers)).contains("Anna"));
        Object conf = Stored.conf("kike-summit");
        com.google.gson.JsonObject anna = (com.google.gson.JsonObject) Stored.call(conf, "find", "users", 4);
        anna.addProperty("is_public", false);
        Stored.call(conf, "touch", anna);
        try {
            fragment.reloadParticipants(); // what pulling the list down does
            AppRun.until(() -> !names(AppRun.view(R.id.listViewSpeakers)).contains("Anna"));
        } finally {
            anna.addProperty("is_public", true);
            Stored.call(conf, "touch", anna);
        }
    }

    private static String names(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            out.append(at(list, i).firstName).append(' ');
        }
        return out.toString();
    }

    private static Participant at(ListView list, int i) {
        return (Participant) list.getItemAtPosition(i);
    }

    /** J33: a file is downloaded from the server with its row's button, then opened in a viewer and shared. */
    @Test
    public void materialDownloadedThenOpened() {
        module(15);
        ListView list = AppRun.view(R.id.listViewMaterials);
        assertEquals(3, list.getCount());
        Section guide = (Section) list.getItemAtPosition(2);
        assertEquals("Event guide", guide.name);
        list.getChildAt(2).findViewById(R.id.imageButtonFileDownload).performClick();
        AppRun.until(() -> FileDownloader.isDownloaded(AppRun.current(), guide));
        AppRun.settle(10_000);
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        list.getChildAt(2).findViewById(R.id.imageButtonFileShare).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
