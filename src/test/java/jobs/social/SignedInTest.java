/*
 * Exercises survey answers, survey results, chat rooms and the chat notification switch as a
 * signed-in user, starting from the app's start through AppRun. Each test acts on real screens and
 * waits with AppRun.until for the views or the server lists to agree. list() reads those lists
 * through Stored, and some tests add to them or publish on a chat topic to act as another
 * participant. Private helpers walk view trees to tick a choice by its text, climb from matched
 * text to its list row, read an answer's count or list the chat adapter's items.
 */
package jobs.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.widget.CheckBox;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.firebase.messaging.RemoteMessage;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.manager.PushMessagingService;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import launcher.AppRun;
import launcher.AppTest;
import launcher.Stored;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import pl.elnobex.mkonferencja.activities.ChatActivity;
import pl.elnobex.mkonferencja.activities.SurveyActivity;
import pl.elnobex.mkonferencja.activities.SurveyResultChartActivity;
import pl.elnobex.mkonferencja.activities.SurveyResultQuestionsActivity;
import pl.elnobex.mkonferencja.activities.SurveyResultsActivity;
import pl.mkonferencja.kikeevents.R;

/** J29 answers, J30 results, J32 chat and J34's chat notifications switch of a signed-in user, from the app's start, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignedInTest extends AppTest {
    /** Signed in from the start. */
    private static void signedIn(String user) {
        AppRun.signedIn(user);
    }

    private static JsonArray list(String name) throws ReflectiveOperationException {
        // Calls the summit conf's list operation reflectively by name. The tests read the returned
        // array and also add to it to act for another user, expecting the app to see the change.
        return (JsonArray) Stored.call(Stored.conf("kike-summit"), "list", name);
    }

    /** Checks the radio button or check box showing exactly this text. */
    private static void choose(View root, String text) {
        // Walks the tree depth first and clicks every CompoundButton whose text matches exactly,
        // not just the first one; each ViewGroup's children are searched in turn.
        if (root instanceof CompoundButton && text.contentEquals(((CompoundButton) root).getText())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                choose(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /**
     * Assumes the latest dialog is an AppCompat AlertDialog, then settles after the press.
     */
    private static void pressPositive() {
        Dialog d = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(10_000);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives an empty string when there is no dialog or the latest one is closed, so until()
        // conditions on it stay false instead of throwing.
        return d != null && d.isShowing() ? String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText()) : "";
    }

    /** J29 signed in: the answers reach the server, the survey then leaves the list; a second send is refused (one answer per survey). */
    @Test
    public void surveyAnsweredOnce() throws Exception {
        signedIn("user");
        AppRun.open(12);
        AppRun.tap("Rate the opening keynote");
        SurveyActivity survey = (SurveyActivity) AppRun.current();
        View questions = AppRun.view(R.id.linearSurveyQuestions);
        choose(questions, "4");
        choose(questions, "Open RAN");
        AppRun.click(R.id.buttonSurveySend);
        AppRun.until(() -> dialogText().equals("Thank you for completing the survey"));
        // The server's responses must hold the signed-in user's answer before the message is
        // closed.
        assertTrue(list("survey_responses").toString(), list("survey_responses").toString().contains("\"user\":3"));
        AppRun.click(R.id.buttonSurveySend); // sent once more before the message is closed
        AppRun.until(() -> dialogText().equals("You have already completed this survey"));
        // Counts matches by splitting: text with one match splits into two pieces, so length minus
        // 1 is 1. More JSON always follows the pattern, so no trailing empty piece is dropped.
        assertEquals(1, list("survey_responses").toString().split("\"survey_id\":481,\"user\":3").length - 1);
        pressPositive();
        AppRun.until(() -> !(AppRun.current() instanceof SurveyActivity));
        AppRun.open(12); // the list again, from the drawer
        // Waits for the answered survey to leave the list, then checks that another survey is
        // still there.
        AppRun.until(() -> !AppRun.texts().contains("Rate the opening keynote"));
        assertTrue(AppRun.texts().contains("Event satisfaction"));
    }

    /** The rows' texts of the shown RecyclerView with this id. */
    private static void tapRow(int list, String text) {
        RecyclerView rows = AppRun.view(list);
        // Waits for a view with the text, then climbs its parents to the direct child of the
        // RecyclerView, the row view that carries the click.
        AppRun.until(() -> AppRun.withText(rows, text) != null);
        View v = AppRun.withText(rows, text);
        while (v.getParent() != rows) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppRun.settle(10_000);
    }

    /** J30: the speaker's survey results: surveys, a survey's questions, the chart of a question, polled every 5 s. */
    @Test
    public void surveyResultsPolled() throws Exception {
        signedIn("speaker");
        AppRun.open(12);
        AppRun.click(R.id.buttonResults);
        assertTrue(AppRun.current() instanceof SurveyResultsActivity);
        tapRow(R.id.recyclerViewSurveys, "Rate the opening keynote");
        assertTrue(AppRun.current() instanceof SurveyResultQuestionsActivity);
        tapRow(R.id.recyclerViewSurveys, "Which topic should be covered next year?");
        assertTrue(AppRun.current() instanceof SurveyResultChartActivity);
        AppRun.until(() -> AppRun.texts().contains("Satellite 5G"));
        // Takes the count first, then adds a response from another user on the server; a 6 s
        // settle spans one 5 s poll, and the shown count must rise by exactly one.
        int before = count("Satellite 5G");
        list("survey_responses").add(JsonParser.parseString("{\"survey_id\":481,\"user\":99,\"answers\":[{\"question_id\":492,\"answer\":503}]}"));
        AppRun.settle(6_000);
        AppRun.until(() -> count("Satellite 5G") == before + 1);
    }

    /** The count shown beside this answer on the chart. */
    private static int count(String answer) {
        View row = AppRun.withText(AppRun.view(R.id.recyclerView), answer);
        // Climbs from the answer's text until an ancestor holds textViewAnswerValue, which is that
        // answer's row, and parses its text as an int.
        while (row.findViewById(R.id.textViewAnswerValue) == null) {
            row = (View) row.getParent();
        }
        return Integer.parseInt(((TextView) row.findViewById(R.id.textViewAnswerValue)).getText().toString());
    }

    private static int shown(String text) {
        int n = 0;
        // Counts the screen-text lines equal to text in full, so a line that only contains it is
        // not counted; a result of 1 means the message is shown exactly once.
        for (String line : AppRun.texts().split("\n")) {
            n += line.equals(text) ? 1 : 0;
        }
        return n;
    }

    /** J32: a room's messages, a sent message, and another's message from the live stream, shown once. */
    @Test
    public void chatRoomSendAndLiveStream() throws Exception {
        signedIn("anna");
        AppRun.open(14);
        AppRun.until(() -> AppRun.texts().contains("General chat"));
        AppRun.tap("General chat");
        assertTrue(AppRun.current() instanceof ChatActivity);
        AppRun.until(() -> AppRun.texts().contains("Welcome to the KIKE Summit chat!"));
        AppRun.type(R.id.editTextChatMessage, "Hello from Anna");
        AppRun.click(R.id.imageButtonChatSend);
        AppRun.until(() -> shown("Hello from Anna") == 1);
        // A substring match, so the stored row must carry these keys in this order: the message,
        // an empty photo, room 511 and the sender's id.
        assertTrue(list("chat_messages").toString().contains("\"message\":\"Hello from Anna\",\"photo\":\"\",\"room_id\":511,\"createdBy\":4"));
        assertEquals("", ((EditText) AppRun.view(R.id.editTextChatMessage)).getText().toString());

        // Another user's message for room 511, created now in seconds (milliseconds divided by
        // 1000), carrying the room's topic name.
        JsonObject msg = JsonParser.parseString("{\"id\":9511,\"message\":\"Streamed from Jan\",\"photo\":\"\",\"room_id\":511,\"createdBy\":3,"
                + "\"createdAt_ts\":" + System.currentTimeMillis() / 1000 + ",\"status\":\"a\",\"chatRoomTopic\":\"chat-kike-summit-511\"}").getAsJsonObject();
        Object conf = Stored.conf("kike-summit");
        synchronized (Stored.store()) {
            // Stored first through the conf's touch operation under the store's lock and then
            // published on the topic, so that both the live stream and a later fetch from the
            // server return it.
            list("chat_messages").add((JsonObject) Stored.call(conf, "touch", msg));
        }
        Stored.call(Stored.store(), "publish", "chat-kike-summit-511", msg);
        AppRun.until(() -> shown("Streamed from Jan") == 1);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) AppRun.view(R.id.swipeRefreshLayoutChat)).setRefreshing(true);
        pl.elnobex.mkonferencja.activities.ChatActivity chat = (ChatActivity) AppRun.current();
        app.ui.screens.ChatFragment.Companion.refreshFromServer(fragment(chat));
        AppRun.settle(10_000);
        assertEquals(1, shown("Streamed from Jan"));
        assertFalse(AppRun.texts().contains("Streamed from Jan\nStreamed from Jan"));
    }

    /** J32: a new 1:1 chat: the participant picked from the list, a first message opens the room on the server. */
    @Test
    public void newPrivateChat() throws Exception {
        signedIn("user");
        AppRun.open(14);
        android.app.Activity main = AppRun.current();
        AppRun.click(R.id.fabNewChat);
        android.app.Activity picker = AppRun.current();
        android.widget.ListView people = AppRun.view(R.id.listViewSpeakers);
        AppRun.until(() -> people.getCount() > 1);
        for (int i = 0; i < people.getCount(); i++) {
            // Clicks every participant whose last name is Nowak, with no break, and builds each
            // row through getView for the click.
            if ("Nowak".equals(((app.model.Participant) people.getItemAtPosition(i)).lastName)) {
                people.performItemClick(people.getAdapter().getView(i, null, people), i, people.getItemIdAtPosition(i));
            }
        }
        AppRun.settle(10_000);
        // The picker's result is read before it goes; once main is back on top, that result is fed
        // to main against the picker's own intent.
        Intent picked = shadowOf(picker).getResultIntent();
        AppRun.until(() -> AppRun.current() == main);
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), picked); // as Android answers the picker
        AppRun.settle(10_000);
        assertTrue(AppRun.current() instanceof ChatActivity);
        AppRun.type(R.id.editTextChatMessage, "Hi Anna, shall we meet?");
        AppRun.click(R.id.imageButtonChatSend);
        AppRun.until(() -> shown("Hi Anna, shall we meet?") == 1);
        // The new room on the server lists both members' ids.
        assertTrue(list("chat_rooms").toString().contains("\"_members\":[3,4]"));
    }

    /** From the start into the summit's "General chat", signed in as this user. */
    private static ChatActivity generalChat(String user, boolean askedPublic) {
        signedIn(user);
        if (askedPublic) {
            pressPositive(); // "Show your profile to other participants?" (the chat is for public profiles): Yes
        }
        AppRun.open(14);
        AppRun.until(() -> AppRun.texts().contains("General chat"));
        AppRun.tap("General chat");
        // Waits on the adapter's items rather than the screen, so messages outside the visible
        // rows count too.
        AppRun.until(() -> messages().contains("Welcome to the KIKE Summit chat!"));
        return (ChatActivity) AppRun.current();
    }

    /** The chat's messages (shown or scrolled away), one a line. */
    private static String messages() {
        StringBuilder out = new StringBuilder();
        for (e.a.a.f.chat.Option m : ((app.adapters.ChatAdapter) AppRun.<RecyclerView>view(R.id.recyclerViewChat).getAdapter()).getItems()) {
            out.append(m.message).append('\n');
        }
        return out.toString();
    }

    /** The row of the chat's list that shows this text, scrolled to as the user would. */
    private static View chatRow(String text) {
        RecyclerView list = AppRun.view(R.id.recyclerViewChat);
        // Scrolls to the message's index in messages() so that its row is laid out before the
        // search, then climbs to the chat list's direct child.
        list.scrollToPosition(java.util.Arrays.asList(messages().split("\n")).indexOf(text));
        AppRun.settle(10_000);
        View v = AppRun.withText(list, text);
        while (v.getParent() != AppRun.view(R.id.recyclerViewChat)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** J32: an admin (a private profile, first turned public) deletes another's message: the server drops it and the chat no longer shows it. */
    @Test
    public void adminDeletesChatMessage() throws Exception {
        generalChat("admin", true);
        // The delete button must show on another user's message for the admin; the click opens a
        // confirmation, which is accepted below.
        View delete = chatRow("Is the keynote streamed?").findViewById(R.id.buttonDelete);
        assertTrue(delete.isShown());
        delete.performClick();
        AppRun.settle(10_000);
        pressPositive();
        AppRun.until(() -> !messages().contains("Is the keynote streamed?"));
        // [^}]* keeps the match inside one object, so status d must belong to the row with id 522.
        assertTrue(list("chat_messages").toString().matches(".*\"id\":522,[^}]*\"status\":\"d\".*"));
        assertEquals(0, shown("Is the keynote streamed?"));
        // The remaining messages keep their order at the start of the list.
        assertTrue(messages().startsWith("Welcome to the KIKE Summit chat!\nYes, see Live streams in the menu.\n"));
    }

    /** J32: a photo picked in the gallery and cropped goes out with the message: the server keeps it, the chat shows it. */
    @Test
    public void chatPhotoSent() throws Exception {
        ChatActivity chat = generalChat("anna", false);
        AppRun.click(R.id.imageButtonSendAttachment);
        ((androidx.fragment.app.DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("Dialog"))
                .requireDialog().findViewById(R.id.linearGalleryPhoto).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        java.io.File picked = new java.io.File(chat.getCacheDir(), "booth.jpg");
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        try (java.io.OutputStream out = new java.io.FileOutputStream(picked)) {
            photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // answered here, not started again by the run
        Activity cropped = Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity.class, crop.intent).create().get();
        // Passes back the crop screen's own result code and intent.
        shadowOf(chat).receiveResult(crop.intent, shadowOf(cropped).getResultCode(), shadowOf(cropped).getResultIntent());
        AppRun.settle(10_000);
        // The attachment preview holds the cropped picture before sending, and it must be empty
        // again afterwards.
        assertNotNull(AppRun.<android.widget.ImageView>view(R.id.imageViewChatAttachment).getDrawable());
        AppRun.type(R.id.editTextChatMessage, "Our booth, hall B");
        AppRun.click(R.id.imageButtonChatSend);
        AppRun.until(() -> shown("Our booth, hall B") == 1);
        // The server row keeps an uploads path as the message's photo.
        assertTrue(list("chat_messages").toString().contains("\"message\":\"Our booth, hall B\",\"photo\":\"{base}/uploads/"));
        assertTrue(chatRow("Our booth, hall B").findViewById(R.id.imageViewChatPhoto).isShown());
        assertEquals(null, AppRun.<android.widget.ImageView>view(R.id.imageViewChatAttachment).getDrawable());
    }

    /** J34: the settings' "Chat notifications" switch is kept in the conference's prefs and (un)subscribes the chat topic; off, a chat push shows no notification; on again, it does. */
    @Test
    public void chatNotificationsSwitch() {
        signedIn("user");
        AppRun.open(16);
        // Starts checked; the click turns it off, which is stored under chat in the app config
        // prefs.
        CheckBox chat = AppRun.view(R.id.checkBoxChat);
        assertTrue(chat.isChecked());
        chat.performClick();
        assertFalse(MKApp.instance.getAppConfig().prefs.getBoolean("chat", true));
        String topic = MKApp.instance.getAccountInfo().slug + "_chat_android,";
        // The topic log must gain a U! entry for this slug's chat topic, including its trailing
        // comma, after the switch is turned off.
        AppRun.until(() -> AppRun.firebaseTopics().contains("U!" + topic));
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        java.util.List<String> refreshed = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        // A receiver for refresh-rooms shows that a push has been handled, so the missing
        // notification is checked only after handling and not before.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                refreshed.add(i.getAction());
            }
        }, new IntentFilter("refresh-rooms"));
        chatPush(service, "Quiet please");
        AppRun.until(() -> !refreshed.isEmpty()); // sent once the push is handled
        assertNull(shadowOf(nm).getNotification(200511));
        chat.performClick();
        assertTrue(MKApp.instance.getAppConfig().prefs.getBoolean("chat", false));
        // After switching on again, the last S! entry for the topic must come after its last U!
        // entry.
        AppRun.until(() -> AppRun.firebaseTopics().lastIndexOf("S!" + topic) > AppRun.firebaseTopics().lastIndexOf("U!" + topic));
        chatPush(service, "Coffee in hall B");
        AppRun.until(() -> shadowOf(nm).getNotification(200511) != null);
        assertEquals("Coffee in hall B", shadowOf(nm).getNotification(200511).extras.getString(Notification.EXTRA_TEXT));
    }

    /** A push of another's message in the summit's General chat, as FCM delivers it. */
    private static void chatPush(PushMessagingService service, String text) {
        // Builds the data payload of a General chat push for the current conference slug and calls
        // onMessageReceived directly, then settles.
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "chat.general.VIEW")
                .addData("slug", MKApp.instance.getAccountInfo().slug).addData("title", "Anna Nowak").addData("message", text)
                .addData("action_id", "511").addData("createdBy", "4").build());
        AppRun.settle(10_000);
    }

    private static app.ui.screens.ChatFragment fragment(ChatActivity chat) {
        // Returns the first ChatFragment among the activity's fragments, failing the test if there
        // is none.
        for (androidx.fragment.app.Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.ui.screens.ChatFragment) {
                return (app.ui.screens.ChatFragment) f;
            }
        }
        throw new AssertionError("no chat fragment");
    }
}
