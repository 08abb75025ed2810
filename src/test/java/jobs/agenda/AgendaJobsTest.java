/*
 * Robolectric tests that start the app, reach the summit's main screen, open drawer modules by
 * number and check what each screen shows or which activity it starts. Each test calls summit()
 * first, because every module is reached from that main screen. tapRow is the shared way to click
 * a ListView row by its text. It scrolls the row in, clicks it, and then lets the app settle, or
 * skips that wait when the result is read from the recorded intents.
 */
package jobs.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import launcher.AppRun;
import launcher.AppTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity;
import pl.elnobex.mkonferencja.activities.AgendaMapsActivity;
import pl.elnobex.mkonferencja.activities.AgendaQuestionsActivity;
import pl.elnobex.mkonferencja.activities.NewsDetailActivity;
import pl.mkonferencja.kikeevents.R;

/** J15-J21 from the app's start: the conference's drawer modules and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class AgendaJobsTest extends AppTest {
    private static void tapRow(ListView list, String text) {
        tapRow(list, text, true);
    }

    /**
     * Selects each position in turn and maps it to a child view by subtracting
     * getFirstVisiblePosition, because a ListView keeps only its on-screen rows as children; with
     * position 7 and first visible 5, child 2 is checked. A null child means the row is still off
     * screen, so the loop moves on. Passing settle as false skips the long wait after the click,
     * for taps whose result is read from the started intents rather than from a new screen.
     */
    private static void tapRow(ListView list, String text, boolean settle) {
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i); // rows below the screen (other tests may add items) are scrolled in
            AppRun.settle(1_000);
            android.view.View row = list.getChildAt(i - list.getFirstVisiblePosition());
            if (row != null && AppRun.withText(row, text) != null) {
                list.performItemClick(row, i, 0);
                if (settle) {
                    AppRun.settle(10_000);
                }
                return;
            }
        }
        // Reached only when no position held a row with the text, so the failure names the text
        // that was looked for.
        throw new AssertionError("no row " + text);
    }

    /** From the start to the summit's main screen. */
    private static void summit() {
        AppRun.main("KIKE Telecom Summit");
    }

    @Test
    public void conferenceInfoShowsTheConference() {
        summit();
        // Module 1 shows the conference's details, checked here by its name, venue and address in
        // the visible texts.
        AppRun.open(1);
        String texts = AppRun.texts();
        assertTrue(texts, texts.contains("KIKE Telecom Summit") && texts.contains("Expo Centre") && texts.contains("Prosta 14, Warszawa"));
    }

    @Test
    public void newsOpensTheArticle() {
        summit();
        AppRun.open(2);
        tapRow(AppRun.view(R.id.listViewNews), "Shuttle buses to the gala");
        assertTrue(AppRun.current() instanceof NewsDetailActivity);
        assertTrue(AppRun.texts(), AppRun.texts().contains("Buses leave from gate 2"));
    }

    @Test
    public void rssReaderListsTheServedFeedAndOpensAnItem() {
        summit();
        AppRun.open(31);
        // The RSS item is not opened inside the app: the tap hands it to an ACTION_VIEW intent,
        // which is read from the application's recorded started activities.
        tapRow(AppRun.view(R.id.listViewNews), "Welcome to KIKE Summit", false);
        Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString(), open.getDataString().contains("311"));
    }

    @Test
    public void agendaShowsDayTabsAndOpensTheItem() {
        summit();
        AppRun.open(3);
        String texts = AppRun.texts();
        assertTrue(texts, texts.contains("Opening keynote: networks that heal themselves"));
        // The agenda's data spans two days, shown as one tab per day.
        assertEquals(2, ((com.google.android.material.tabs.TabLayout) AppRun.view(R.id.tabLayout)).getTabCount());
        RecyclerView list = AppRun.view(R.id.listViewComplexAgenda);
        // Position 0 is bound because the list has just been shown;
        // findViewHolderForAdapterPosition would return null for a position that is not bound.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppRun.settle(10_000);
        assertTrue(AppRun.current() instanceof AgendaDetailActivity);
        texts = AppRun.texts();
        assertTrue(texts, texts.contains("Welcome and keynote.") && texts.contains("Keynote slides (48 kB)") && texts.contains("Keynote"));
        AppRun.click(R.id.buttonShowQuestions);
        assertTrue(AppRun.current() instanceof AgendaQuestionsActivity);
        // Finishing the questions screen brings the detail screen back, so the map link on it can
        // then be clicked.
        AppRun.current().finish();
        AppRun.settle(10_000);
        AppRun.click(R.id.linearShowMap);
        assertTrue(AppRun.current() instanceof AgendaMapsActivity);
    }
}
