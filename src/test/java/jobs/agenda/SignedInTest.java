/*
 * End-to-end tests of a signed-in user. They cover news votes, agenda sign-up, questions, ratings,
 * streaming, materials, share and chat, and the server rules behind them. call, row and add read
 * and change kike-summit's data in the server's store, so a test can check what reached the server
 * or set up a case the UI cannot reach. Tests that change the store's data or config undo it in a
 * finally block, so the change does not leak past that test. openItem finds an agenda item across
 * all day tabs. confirm, back, text and toast are the small steps the tests repeat.
 */
package jobs.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.model.Score;
import app.ui.callbacks.ArticleVoteTask;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import conference.shared.main.listeners.AgendaSignUpListener;
import launcher.AppRun;
import launcher.AppTest;
import launcher.Stored;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity;
import pl.elnobex.mkonferencja.activities.AgendaQuestionsActivity;
import pl.elnobex.mkonferencja.activities.ChatActivity;
import pl.elnobex.mkonferencja.activities.NewsDetailActivity;
import pl.mkonferencja.kikeevents.R;

/** J16 votes, J19 and J20 of a signed-in user, from the app's start, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignedInTest extends AppTest {
    /** Calls a method of the stand-in's store of kike-summit (a Conf): touch, del, list, find, config. */
    private static Object call(String method, Object... args) {
        // The returned object's type depends on the method ("find" a JsonObject, "list" a
        // JsonArray, "config" a JsonObject), so every caller casts.
        return Stored.call(Stored.conf("kike-summit"), method, args);
    }

    /** A row of a list of kike-summit on the server. */
    private static JsonObject row(String list, int id) {
        return (JsonObject) call("find", list, id);
    }

    /** Adds this row to a list of kike-summit on the server, as a new version. */
    private static JsonObject add(String list, String json) {
        // Touches the row first, so it carries a new version, and then appends it, so the app's
        // next sync sees it as new.
        JsonObject row = JsonParser.parseString(json).getAsJsonObject();
        call("touch", row);
        ((JsonArray) call("list", list)).add(row);
        return row;
    }

    /** Signed in from the start. */
    private static void signedIn(String user) {
        AppRun.signedIn(user);
    }

    /** Taps the positive button of the dialog on screen. */
    private static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Screens show either the androidx or the platform AlertDialog, and the two have separate
        // getButton methods, so the cast follows the dialog's real class.
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppRun.settle(10_000);
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so equals checks inside until() never
        // throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static String text(int id) {
        return ((TextView) AppRun.view(id)).getText().toString();
    }

    /** Opens the news article with this title and votes for it, confirming. */
    private static NewsDetailActivity vote(String title) {
        AppRun.tap(title);
        // The cast fails the test at once if tapping the title did not open the article screen.
        NewsDetailActivity detail = (NewsDetailActivity) AppRun.current();
        AppRun.click(R.id.buttonVote);
        confirm();
        return detail;
    }

    private static void back() {
        AppRun.current().finish();
        AppRun.settle(10_000);
    }

    /** J16: a vote for a "Startup contest" article reaches the server; the article then reads "Voted", also when opened again. */
    @Test
    public void newsVoteSignedIn() throws Exception {
        signedIn("press");
        AppRun.open(2);
        vote("Startup: MeshLink");
        // The button reads "Voted" only after the server answers, so the check is repeated by
        // until rather than made once.
        AppRun.until(() -> text(R.id.buttonVote).equals("Voted"));
        assertFalse(AppRun.view(R.id.buttonVote).isEnabled());
        // The vote is recorded on the server under row 5 of users, whose _myVotes must then list
        // article 313.
        assertTrue(row("users", 5).toString(), row("users", 5).get("_myVotes").toString().contains("313"));
        back();
        AppRun.tap("Startup: MeshLink");
        // Opening the article again must still show "Voted" and a disabled button, so the state
        // comes from stored data and not from the screen that cast the vote.
        assertEquals("Voted", text(R.id.buttonVote));
        assertFalse(AppRun.view(R.id.buttonVote).isEnabled());
    }

    /** J16 rules: the server counts a user's votes per category up to voteMax (2) and one vote per article; News filtered to the category shows its description. */
    @Test
    public void newsVotesOncePerArticleAndUpToTheCategoryLimit() throws Exception {
        // A third article in category 302, published a minute ago (now - 60 s), so it is already
        // visible when News loads.
        JsonObject third = add("articles", "{\"id\":319,\"title\":\"Startup: ThirdCo\",\"short_description\":\"Test entry.\","
                + "\"description\":\"<p>Third.</p>\",\"category_id\":302,\"publishedAt_ts\":" + (System.currentTimeMillis() / 1000 - 60) + "}");
        JsonObject news = null;
        // Finds News as the menu entry of type 2 and narrows it to category 302 with ids [302] and
        // condition "==". That filter is what shows the category's heading with its vote limit.
        for (com.google.gson.JsonElement m : ((JsonObject) call("config")).getAsJsonArray("menu")) if (m.getAsJsonObject().get("type").getAsInt() == 2) news = m.getAsJsonObject();
        news.add("ids", JsonParser.parseString("[302]"));
        news.addProperty("condition", "==");
        try {
            signedIn("admin");
            AppRun.open(2);
            AppRun.until(() -> AppRun.texts().contains("Vote for the best startup (2 votes)"));
            vote("Startup: MeshLink");
            AppRun.until(() -> text(R.id.buttonVote).equals("Voted"));
            back();
            vote("Startup: SpectraAI");
            AppRun.until(() -> text(R.id.buttonVote).equals("Voted"));
            NewsDetailActivity detail = (NewsDetailActivity) AppRun.current();
            // The button is disabled after a vote, so the second vote for article 314 is sent by
            // running ArticleVoteTask directly.
            new ArticleVoteTask(detail, 314).invoke(); // the same article once more
            AppRun.until(() -> toast().equals(detail.getString(R.string.error_already_voted)));
            back();
            // A third vote in the category exceeds the limit of 2. The server refuses it, the
            // button keeps "Vote", and user 1's _myVotes does not gain 319.
            vote("Startup: ThirdCo");
            AppRun.until(() -> toast().equals(AppRun.current().getString(R.string.error_to_many_votes)));
            assertEquals("Vote", text(R.id.buttonVote));
            assertFalse(row("users", 1).get("_myVotes").toString().contains("319"));
        } finally {
            // Removes the added article and the News filter even when an assertion failed.
            call("del", third);
            news.remove("ids");
            news.remove("condition");
        }
    }

    /** Opens the agenda and the item with this title from its day's list. */
    private static AgendaDetailActivity openItem(String title) {
        // Each day tab shows its own list, so every tab is selected and every shown agenda list is
        // searched, scrolling each position into view before its holder is read. The first row
        // whose view holds the title is clicked and the detail screen returned; a missing title
        // fails with its name.
        AppRun.open(3);
        TabLayout tabs = AppRun.view(R.id.tabLayout);
        for (int t = 0; t < tabs.getTabCount(); t++) {
            tabs.getTabAt(t).select();
            AppRun.settle(10_000);
            for (RecyclerView list : lists(AppRun.current().getWindow().getDecorView(), new java.util.ArrayList<>())) {
                for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                    list.scrollToPosition(i);
                    AppRun.settle(1_000);
                    RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
                    if (h != null && AppRun.withText(h.itemView, title) != null) {
                        h.itemView.performClick();
                        AppRun.settle(10_000);
                        return (AgendaDetailActivity) AppRun.current();
                    }
                }
            }
        }
        throw new AssertionError("no agenda item " + title);
    }

    private static java.util.List<RecyclerView> lists(View v, java.util.List<RecyclerView> out) {
        // Walks the view tree depth first. isShown skips the lists of tabs that are not visible,
        // and a matched list is not searched further.
        if (v.isShown() && v.getId() == R.id.listViewComplexAgenda) {
            out.add((RecyclerView) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                lists(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /** J19 signed in: sign-up takes a seat on the server; comment, stream join, a material downloaded and opened in a viewer, chat and share. */
    @Test
    public void agendaItemSignedIn() {
        signedIn("anna");
        AgendaDetailActivity detail = openItem("Workshop: Open RAN hands-on");
        // A missing usedCounter counts as 0. With 12 seats, the screen must show 12 - used free
        // seats before the sign-up and 11 - used after it.
        int used = row("agenda_items", 204).get("usedCounter") == null ? 0 : row("agenda_items", 204).get("usedCounter").getAsInt();
        assertEquals(detail.getString(R.string.agenda_register_free_space, 12 - used, 12), text(R.id.textViewParticipantsSeats));
        AppRun.click(R.id.buttonAgendaSignUp);
        confirm();
        AppRun.until(() -> text(R.id.buttonAgendaSignUp).equals("Signed up"));
        assertFalse(AppRun.view(R.id.buttonAgendaSignUp).isEnabled());
        assertEquals(detail.getString(R.string.agenda_register_free_space, 11 - used, 12), text(R.id.textViewParticipantsSeats));
        assertTrue(row("agenda_items", 204).get("participants").toString().contains("4"));
        back();

        detail = openItem("Opening keynote: networks that heal themselves");
        AppRun.click(R.id.buttonQuestion);
        // The question dialog is found by its fragment tag, its field is filled, and confirm sends
        // it; the text must then appear in the server's agenda_questions.
        androidx.fragment.app.DialogFragment ask = (androidx.fragment.app.DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("AskQuestionDialog");
        ((TextView) ask.getDialog().findViewById(R.id.editTextQuestionComment)).setText("Will the keynote be recorded?");
        confirm();
        AppRun.until(() -> call("list", "agenda_questions").toString().contains("Will the keynote be recorded?"));

        ComponentName zoom = new ComponentName("us.zoom.videomeetings", "Join");
        // Registers an activity with a VIEW filter for the link's scheme and the default category,
        // so the join link resolves to a handler and is started instead of failing to resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(zoom);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("zoomus");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(zoom, filter);
        AppRun.view(R.id.buttonJoin).performClick();
        Intent join = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The join link must use that scheme and carry the signed-in user's name.
        assertTrue(join.getDataString(), join.getDataString().startsWith("zoomus://") && join.getDataString().contains("uname=Anna"));

        AppRun.tap("File open"); // the first tap downloads the keynote's slides
        // The download button hides once the file is stored; only then does the open button have a
        // local file to hand on.
        AppRun.until(() -> !AppRun.view(R.id.imageButtonFileDownload).isShown());
        AppRun.view(R.id.buttonFileOpen).performClick();
        // The viewer gets a URI whose authority is the app's own provider, not a raw file path.
        assertEquals("pl.mkonferencja.kikeevents.provider", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getAuthority());

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Share starts a chooser, so the real send intent is inside EXTRA_INTENT, with the item's
        // title in its EXTRA_TEXT.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Opening keynote"));

        AppRun.click(R.id.buttonChat);
        assertTrue(AppRun.current() instanceof ChatActivity);
        // The chat opens for the item's room, passed in the roomId extra.
        assertEquals(511, AppRun.current().getIntent().getIntExtra("roomId", 0));
    }

    /** J19 rating: a session that has started (the evening before) is rated with stars and a comment; the rating reaches the server and the item then shows it, read-only; a session still to come offers no rating but says when it opens. */
    @Test
    public void agendaItemRating() {
        signedIn("user");
        AgendaDetailActivity detail = openItem("Welcome meetup (the evening before)");
        AppRun.click(R.id.buttonRate);
        app.dialog.RateDialog rate = (app.dialog.RateDialog) detail.getSupportFragmentManager().findFragmentByTag("RateDialog");
        rate.ratingBar.setRating(4);
        rate.commentInput.setText("Good start");
        confirm();
        AppRun.until(() -> toast().equals(detail.getString(R.string.agenda_rated_send_ok)));
        JsonObject rating = null;
        // Keeps the last rating on the server whose agenda_item_id is 211; if there were none,
        // rating stays null and the next line fails.
        for (com.google.gson.JsonElement e : (JsonArray) call("list", "ratings")) {
            rating = e.getAsJsonObject().get("agenda_item_id").getAsInt() == 211 ? e.getAsJsonObject() : rating;
        }
        assertEquals("u3", rating.get("who").getAsString());
        assertEquals(4, rating.get("rate").getAsInt());
        assertEquals("Good start", rating.get("comment").getAsString());
        // Opening the rate dialog again shows the stored four stars with the comment field
        // disabled, so a given rating can be read but not changed.
        AppRun.click(R.id.buttonRate);
        app.dialog.RateDialog given = (app.dialog.RateDialog) detail.getSupportFragmentManager().findFragmentByTag("RateDialog");
        assertEquals(4f, given.ratingBar.getRating(), 0f);
        assertFalse(given.commentInput.isEnabled());
        given.dismiss();
        back();

        AgendaDetailActivity later = openItem("5G standalone in production");
        AppRun.click(R.id.buttonRate);
        // A session still to come opens no rate dialog. It shows an alert instead, whose text is
        // the not-yet message formatted with an empty time and trimmed, leaving its fixed part to
        // look for.
        assertEquals(null, later.getSupportFragmentManager().findFragmentByTag("RateDialog"));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing() && AppRun.withText(alert.getWindow().getDecorView(), later.getString(R.string.error_rate_not_yet, "").trim()) != null);
    }

    /** J19 rules: a session that filled up meanwhile refuses the sign-up, a full one offers none, a second sign-up is refused. */
    @Test
    public void agendaSignUpLimitsAndErrors() throws Exception {
        signedIn("user");
        AgendaDetailActivity full = openItem("Workshop: pricing 5G plans");
        // A full session, 0 of 2 seats free, hides the sign-up button.
        assertEquals(View.GONE, AppRun.view(R.id.buttonAgendaSignUp).getVisibility());
        assertEquals(full.getString(R.string.agenda_register_free_space, 0, 2), text(R.id.textViewParticipantsSeats));
        back();
        AgendaDetailActivity detail = openItem("Workshop: Open RAN hands-on");
        JsonObject item = row("agenda_items", 204);
        int used = item.has("usedCounter") ? item.get("usedCounter").getAsInt() : 0;
        // Marks all 12 seats as taken on the server while the screen still shows a free seat, so
        // the server refuses the sign-up; the old count is put back in finally.
        item.addProperty("usedCounter", 12); // the other seats were taken meanwhile
        try {
            AppRun.click(R.id.buttonAgendaSignUp);
            confirm();
            AppRun.until(() -> toast().equals(detail.getString(R.string.error_no_free_place_agenda)));
        } finally {
            item.addProperty("usedCounter", used);
        }
        AppRun.click(R.id.buttonAgendaSignUp);
        confirm();
        AppRun.until(() -> text(R.id.buttonAgendaSignUp).equals("Signed up"));
        // The button is disabled after a sign-up, so the second attempt runs AgendaSignUpListener
        // directly.
        new AgendaSignUpListener(detail, 204).invoke();
        AppRun.until(() -> toast().equals(detail.getString(R.string.error_activity_already_register)));
        // The counter rose by exactly one, so neither refused attempt took a seat.
        assertEquals(used + 1, row("agenda_items", 204).get("usedCounter").getAsInt());
    }

    private static ListView questions() {
        return AppRun.view(R.id.listViewQuestions);
    }

    private static boolean has(String text) {
        for (int i = 0; i < questions().getCount(); i++) {
            // Reads the adapter's items by name without scrolling, so it can be polled cheaply
            // inside until.
            if (text.equals(((Score) questions().getItemAtPosition(i)).name)) {
                return true;
            }
        }
        return false;
    }

    /** The row of the questions list showing this question, scrolled into view. */
    private static View question(String text) {
        ListView list = questions();
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(((Score) list.getItemAtPosition(i)).name)) {
                list.setSelection(i);
                AppRun.settle(1_000);
                // Maps the selected position to a child view by subtracting the first visible
                // position, because the list keeps only on-screen rows as children.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no question " + text + " on " + AppRun.describe(AppRun.current()));
    }

    private static int votes(String text) {
        // The vote button's text is the question's current vote count.
        return Integer.parseInt(((TextView) question(text).findViewById(R.id.buttonVote)).getText().toString());
    }

    /** J20 signed in: ask a question, vote once, sort by votes; the list is polled every 20 s. */
    @Test
    public void agendaQuestionsSignedIn() throws Exception {
        signedIn("user");
        openItem("5G standalone in production");
        AppRun.click(R.id.buttonShowQuestions);
        AgendaQuestionsActivity qa = (AgendaQuestionsActivity) AppRun.current();
        AppRun.type(R.id.editTextQuestion, "Which core vendor scaled best?");
        AppRun.click(R.id.imageButtonChatSend);
        // Waiting 21 s outlasts one 20 s poll, so the new question can appear.
        AppRun.settle(21_000); // shown from the next poll
        AppRun.until(() -> has("Which core vendor scaled best?"));
        assertEquals("", text(R.id.editTextQuestion));

        int before = votes("Which vendors did you use?");
        question("Which vendors did you use?").findViewById(R.id.buttonVote).performClick(); // status 2: not open to votes
        AppRun.settle(10_000);
        assertEquals(before, votes("Which vendors did you use?"));
        String asked = "How long did the migration to SA take?";
        int had = votes(asked);
        question(asked).findViewById(R.id.buttonVote).performClick();
        AppRun.until(() -> votes(asked) == had + 1);
        question(asked).findViewById(R.id.buttonVote).performClick();
        // Up to 50 waits of 100 ms, about 5 s of real time, for the server's refusal to show in
        // the snackbar; settle(0) runs the UI work that is already pending.
        for (int i = 0; i < 50 && !AppRun.texts().contains(qa.getString(R.string.error_vote_already)); i++) {
            Thread.sleep(100); // the server's answer, before the snackbar times out
            AppRun.settle(0);
        }
        assertTrue(AppRun.texts().contains(qa.getString(R.string.error_vote_already)));
        assertEquals(had + 1, votes(asked));

        qa.onOptionsItemSelected(new RoboMenuItem(R.id.nav_sort));
        AppRun.settle(1_000);
        // After sorting, no later item's minValue may exceed the first item's.
        int top = ((Score) questions().getItemAtPosition(0)).minValue;
        for (int i = 1; i < questions().getCount(); i++) {
            assertTrue(top >= ((Score) questions().getItemAtPosition(i)).minValue);
        }

        // A question from another user (_by 4) in state 1 is added on the server; question() fails
        // unless the next poll shows it.
        add("agenda_questions", "{\"id\":579,\"agenda_item_id\":202,\"question\":\"Asked by someone else?\",\"createdAt\":"
                + System.currentTimeMillis() / 1000 + ",\"_state\":1,\"_by\":4,\"_voters\":[]}");
        AppRun.settle(21_000); // the next poll
        question("Asked by someone else?");
    }

    /** J20 with moderated questions: the session's speaker sees a new question pending and accepts it. */
    @Test
    public void speakerMarksQuestionStatus() throws Exception {
        JsonObject config = (JsonObject) call("config");
        // With moderation on, a question in state 0 waits for the speaker. The accept and reject
        // buttons must be laid out with a real width, not just marked visible. Accepting sets the
        // server's state to 1, after which the accept button is gone.
        config.addProperty("questionsModerated", true);
        try {
            add("agenda_questions", "{\"id\":578,\"agenda_item_id\":202,\"question\":\"Pending for the speaker?\",\"createdAt\":"
                    + System.currentTimeMillis() / 1000 + ",\"_state\":0,\"_by\":3,\"_voters\":[]}");
            signedIn("speaker");
            openItem("5G standalone in production");
            AppRun.click(R.id.buttonShowQuestions);
            AppRun.until(() -> has("Pending for the speaker?"));
            View pending = question("Pending for the speaker?");
            assertEquals(View.VISIBLE, pending.findViewById(R.id.buttonAccept).getVisibility());
            assertTrue(pending.findViewById(R.id.buttonAccept).getWidth() > 0 && pending.findViewById(R.id.buttonReject).getWidth() > 0);
            pending.findViewById(R.id.buttonAccept).performClick();
            AppRun.until(() -> row("agenda_questions", 578).get("_state").getAsInt() == 1);
            AppRun.settle(1_000);
            assertEquals(View.GONE, question("Pending for the speaker?").findViewById(R.id.buttonAccept).getVisibility());
        } finally {
            // Moderation is switched off again even if the test failed.
            config.addProperty("questionsModerated", false);
        }
    }
}
