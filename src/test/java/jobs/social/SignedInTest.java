package jobs.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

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
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import launcher.AppRun;
import org.junit.BeforeClass;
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

/** J29 answers, J30 results and J32 chat of a signed-in user, from the app's start, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignedInTest {
    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    /** Signed in from the start (a first start in this JVM may take longer than a settle to offer the code entry). */
    private static void signedIn(String user) {
        AppRun.launch();
        AppRun.until(() -> AppRun.current().findViewById(R.id.listViewEvents) != null || AppRun.view(R.id.buttonGuid).hasOnClickListeners());
        AppRun.signedIn(user);
    }

    /** The stand-in's store (Store), or its kike-summit conference (Conf) with conf = true. */
    private static Object store(boolean conf) throws ReflectiveOperationException {
        Field store = AppRun.server().getClass().getDeclaredField("store");
        store.setAccessible(true);
        Object s = store.get(AppRun.server());
        if (!conf) {
            return s;
        }
        Field confs = s.getClass().getDeclaredField("confs");
        confs.setAccessible(true);
        return ((Map<?, ?>) confs.get(s)).get("kike-summit");
    }

    private static Object call(Object target, String method, Object... args) {
        try {
            for (Method m : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError(method);
    }

    private static JsonArray list(String name) throws ReflectiveOperationException {
        return (JsonArray) call(store(true), "list", name);
    }

    /** Checks the radio button or check box showing exactly this text. */
    private static void choose(View root, String text) {
        if (root instanceof CompoundButton && text.contentEquals(((CompoundButton) root).getText())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                choose(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    private static void pressPositive() {
        Dialog d = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(10_000);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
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
        assertTrue(list("survey_responses").toString(), list("survey_responses").toString().contains("\"user\":3"));
        AppRun.click(R.id.buttonSurveySend); // sent once more before the message is closed
        AppRun.until(() -> dialogText().equals("You have already completed this survey"));
        assertEquals(1, list("survey_responses").toString().split("\"survey_id\":481,\"user\":3").length - 1);
        pressPositive();
        AppRun.until(() -> !(AppRun.current() instanceof SurveyActivity));
        AppRun.open(12); // the list again, from the drawer
        AppRun.until(() -> !AppRun.texts().contains("Rate the opening keynote"));
        assertTrue(AppRun.texts().contains("Event satisfaction"));
    }

    /** The rows' texts of the shown RecyclerView with this id. */
    private static void tapRow(int list, String text) {
        RecyclerView rows = AppRun.view(list);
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
        int before = count("Satellite 5G");
        list("survey_responses").add(JsonParser.parseString("{\"survey_id\":481,\"user\":99,\"answers\":[{\"question_id\":492,\"answer\":503}]}"));
        AppRun.settle(6_000);
        AppRun.until(() -> count("Satellite 5G") == before + 1);
    }

    /** The count shown beside this answer on the chart. */
    private static int count(String answer) {
        View row = AppRun.withText(AppRun.view(R.id.recyclerView), answer);
        while (row.findViewById(R.id.textViewAnswerValue) == null) {
            row = (View) row.getParent();
        }
        return Integer.parseInt(((TextView) row.findViewById(R.id.textViewAnswerValue)).getText().toString());
    }

    private static int shown(String text) {
        int n = 0;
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
        assertTrue(list("chat_messages").toString().contains("\"message\":\"Hello from Anna\",\"photo\":\"\",\"room_id\":511,\"createdBy\":4"));
        assertEquals("", ((EditText) AppRun.view(R.id.editTextChatMessage)).getText().toString());

        JsonObject msg = JsonParser.parseString("{\"id\":9511,\"message\":\"Streamed from Jan\",\"photo\":\"\",\"room_id\":511,\"createdBy\":3,"
                + "\"createdAt_ts\":" + System.currentTimeMillis() / 1000 + ",\"status\":\"a\",\"chatRoomTopic\":\"chat-kike-summit-511\"}").getAsJsonObject();
        Object conf = store(true);
        synchronized (store(false)) {
            list("chat_messages").add((JsonObject) call(conf, "touch", msg));
        }
        call(store(false), "publish", "chat-kike-summit-511", msg);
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
            if ("Nowak".equals(((app.model.Participant) people.getItemAtPosition(i)).lastName)) {
                people.performItemClick(people.getAdapter().getView(i, null, people), i, people.getItemIdAtPosition(i));
            }
        }
        AppRun.settle(10_000);
        Intent picked = shadowOf(picker).getResultIntent();
        AppRun.until(() -> AppRun.current() == main);
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), picked); // as Android answers the picker
        AppRun.settle(10_000);
        assertTrue(AppRun.current() instanceof ChatActivity);
        AppRun.type(R.id.editTextChatMessage, "Hi Anna, shall we meet?");
        AppRun.click(R.id.imageButtonChatSend);
        AppRun.until(() -> shown("Hi Anna, shall we meet?") == 1);
        assertTrue(list("chat_rooms").toString().contains("\"_members\":[3,4]"));
    }

    private static app.ui.screens.ChatFragment fragment(ChatActivity chat) {
        for (androidx.fragment.app.Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.ui.screens.ChatFragment) {
                return (app.ui.screens.ChatFragment) f;
            }
        }
        throw new AssertionError("no chat fragment");
    }
}
