/*
 * Tests the agenda's rules: sync that adds a server row and later deletes it by version, the
 * favourites view, the category filter dialog, sign-up refused without a login, and reminders
 * delivered as notifications. agenda() opens module 3 and finds its AgendaFragment, so a test can
 * drive the menu by calling onOptionsItemSelected with a RoboMenuItem. onServer changes
 * kike-summit's agenda in the server's store. stored() reads the app's local storage, so the two
 * sides of a sync can be compared after a refresh.
 */
package jobs.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.model.Session;
import app.ui.screens.AgendaFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import launcher.AppRun;
import launcher.AppTest;
import launcher.Stored;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import pl.elnobex.mkonferencja.MKApp;
import pl.mkonferencja.kikeevents.R;

/** The rules J18-J19 rest on: agenda sync with deletes by version, favourites, sign-up without a login. */
@RunWith(RobolectricTestRunner.class)
public class AgendaRulesTest extends AppTest {
    /**
     * Looks through the current activity's support fragments and returns the first AgendaFragment;
     * a test fails here if the agenda screen holds none.
     */
    private static AgendaFragment agenda() {
        AppRun.open(3);
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) AppRun.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof AgendaFragment) {
                return (AgendaFragment) f;
            }
        }
        throw new AssertionError("no agenda");
    }

    /**
     * Linear scan of the locally stored agenda by id; an empty store gives false.
     */
    private static boolean stored(int id) {
        for (Session s : MKApp.instance.getDataStorage().loadAgendaItems()) {
            if (s.id == id) {
                return true;
            }
        }
        return false;
    }

    /** Runs a Conf method (touch, del) of the stand-in's store on a row of kike-summit's agenda. */
    private static void onServer(String method, JsonObject row) throws Exception {
        // Holds the store's monitor for the whole change, so any other code that synchronizes on
        // the same store never sees a row touched but not yet listed. "touch" gives the row a new
        // version and is followed by appending it to agenda_items; "del" is applied alone.
        Object conf = Stored.conf("kike-summit");
        synchronized (Stored.store()) {
            Stored.call(conf, method, row);
            if (method.equals("touch")) {
                ((JsonArray) Stored.call(conf, "list", "agenda_items")).add(row);
            }
        }
    }

    /** From the start to the summit's main screen. */
    private static void summit() {
        AppRun.main("KIKE Telecom Summit");
    }

    @Test
    public void agendaSyncAddsThenDeletesByVersion() throws Exception {
        summit();
        AgendaFragment agenda = agenda();
        // The row starts one day from now (now + 86400 s) and ends 25 hours from now (now + 90000
        // s), so it is a future session with a positive length.
        JsonObject row = JsonParser.parseString("{\"id\":299,\"category_id\":111,\"room_id\":121,\"agendaItemSpeakers\":[],"
                + "\"title\":\"Late addition\",\"description\":\"\",\"start_ts\":" + (System.currentTimeMillis() / 1000 + 86400) + ","
                + "\"end_ts\":" + (System.currentTimeMillis() / 1000 + 90000) + "}").getAsJsonObject();
        onServer("touch", row);
        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.nav_refresh));
        AppRun.settle(10_000);
        // The refresh has to pull the touched row into local storage.
        assertTrue(stored(299));
        onServer("del", row);
        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.nav_refresh));
        AppRun.settle(10_000);
        // After the server deletes 299, a refresh removes it locally while 201 stays, so the
        // delete takes out just that row and does not wipe the whole agenda.
        assertFalse(stored(299));
        assertTrue(stored(201));
    }

    @Test
    public void favouritesOnlyShowsTheStarredItem() {
        summit();
        AgendaFragment agenda = agenda();
        RecyclerView list = AppRun.view(R.id.listViewComplexAgenda);
        // Ticks the star on the first row, which is the keynote; the menu items below then switch
        // between the two views and the test checks which titles each one shows.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chbFavorite).performClick();
        AppRun.settle(10_000);
        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.nav_agenda));
        AppRun.settle(10_000);
        String texts = AppRun.texts();
        assertTrue(texts, texts.contains("Opening keynote: networks that heal themselves"));
        assertFalse(texts, texts.contains("Panel: operators and hyperscalers"));
        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.nav_agenda_favorite));
        AppRun.settle(10_000);
        assertTrue(AppRun.texts().contains("Panel: operators and hyperscalers"));
    }

    /** The agenda's row of "Workshop: Open RAN hands-on", scrolled to, or null. */
    private static RecyclerView.ViewHolder workshopRow() {
        // Scrolls to every adapter position before asking for its holder, because a RecyclerView
        // binds holders only near the screen. Returns null when no row matches, which lets the
        // filter test assert that the workshop is absent.
        RecyclerView list = AppRun.view(R.id.listViewComplexAgenda);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppRun.settle(1_000);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && AppRun.withText(h.itemView, "Workshop: Open RAN hands-on") != null) {
                return h;
            }
        }
        return null;
    }

    private static void signUpForWorkshop() {
        RecyclerView.ViewHolder h = workshopRow();
        if (h == null) {
            throw new AssertionError("no workshop row");
        }
        // Taps the row's own register button; the outcome, a toast or a stored sign-up, is checked
        // by the caller.
        h.itemView.findViewById(R.id.imageButtonRegister).performClick();
        AppRun.settle(10_000);
    }

    /** J18: the filter's "Workshop" row unticked and OK leave the workshops out of the agenda. */
    @Test
    public void filterHidesAnUntickedCategory() {
        summit();
        AgendaFragment agenda = agenda();
        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.nav_filter));
        AppRun.settle(10_000);
        // The filter is taken to be the latest dialog shown. Tapping its "Workshop" row unticks
        // that category before the positive button applies the choice.
        Dialog filter = ShadowDialog.getLatestDialog();
        AppRun.tap(AppRun.withText(filter.getWindow().getDecorView(), "Workshop"));
        ((AlertDialog) filter).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(10_000);
        assertTrue(AppRun.texts().contains("Opening keynote: networks that heal themselves"));
        assertNull(workshopRow());
    }

    @Test
    public void signUpNeedsALogin() {
        summit();
        agenda();
        signUpForWorkshop();
        // Without a login, the sign-up ends in the toast asking the user to log in.
        assertEquals(AppRun.current().getString(R.string.alert_chat_must_be_login), ShadowToast.getTextOfLatestToast());
        // The workshop's id, 204, must not reach the locally kept list of the user's agenda items;
        // String.valueOf turns a missing value into text so the contains check cannot throw.
        assertFalse(String.valueOf(MKApp.instance.getAppConfig().prefs.getString("myAgendaItems", "")).contains("204"));
    }

    @Test
    public void remindersForAllSessionsFireAsNotifications() {
        summit();
        // The notify type is written to the account's config prefs before the agenda opens, so
        // opening it schedules a reminder for every session rather than for some of them.
        new app.sync.PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false).putString("notify_type", "notify_type_all");
        agenda();
        android.app.AlarmManager alarms = (android.app.AlarmManager) AppRun.current().getSystemService(android.content.Context.ALARM_SERVICE);
        // peekNextScheduledAlarm returns the earliest alarm without removing it; its
        // PendingIntent's saved intent is what the receiver would get.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm next = org.robolectric.Shadows.shadowOf(alarms).peekNextScheduledAlarm();
        android.content.Intent fired = org.robolectric.Shadows.shadowOf(next.operation).getSavedIntent();
        assertEquals("agenda", fired.getStringExtra("type"));
        // The intent is delivered straight to AlarmReceiver instead of advancing the clock. The
        // notification is then looked up under the intent's agendaId and must carry its
        // agendaTitle as the content title.
        new pl.elnobex.mkonferencja.receiver.AlarmReceiver().onReceive(AppRun.current(), fired);
        android.app.NotificationManager nm = (android.app.NotificationManager) AppRun.current().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification n = org.robolectric.Shadows.shadowOf(nm).getNotification(fired.getIntExtra("agendaId", 0));
        assertEquals(fired.getStringExtra("agendaTitle"), org.robolectric.Shadows.shadowOf(n).getContentTitle().toString());
    }
}
