/*
 * Runs app-wide Robolectric tests for these features: privacy policy and regulations, the
 * clear-data shortcut, push handling, the connectivity job and offline overlay, usage statistics
 * upload, the timed banner and forced update. Each test drives the app through AppRun helpers and
 * checks the outcome through shadows of system services, toasts, preferences and the data Stored
 * exposes. Tests that edit shared stored configuration or global flags reset them in finally
 * blocks, so later tests do not inherit the change. The broadcasts helper records local broadcasts
 * as "action:id" strings. The serverPushTokens helper joins the push tokens of every stored conf
 * into one searchable string.
 */
package jobs.system;

import static launcher.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.SystemClock;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.base.BaseActivity;
import app.sync.PrefsStore;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import launcher.AppRun;
import launcher.AppTest;
import launcher.Stored;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.activities.BannerActivity;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.PrivacyPolicyActivity;
import pl.elnobex.mkonferencja.activities.SplashActivity;
import pl.elnobex.mkonferencja.activities.WallMessageActivity;
import pl.elnobex.mkonferencja.manager.ConnectionJobService;
import pl.elnobex.mkonferencja.manager.PushMessagingService;
import pl.mkonferencja.kikeevents.R;

/** J8-J14: banner, privacy policy, clear data, push, connectivity, statistics, forced update. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest extends AppTest {

    @After
    public void quiet() {
        // Runs after every test, passing settle a 10 000 ms budget so that work a test started can
        // finish before the next test begins.
        settle(10_000);
    }

    static MainActivity main() {
        // Most tests start here: the named event's main screen, returned as a MainActivity.
        return AppRun.main("KIKE Telecom Summit");
    }

    /** The summit's config on the stand-in. */
    static JsonObject summitConfig() {
        // Returns the "config" member of the stored "kike-summit" data. timedBannerEveryNthEntry
        // edits it to set the banner fields.
        return Stored.data("kike-summit").getAsJsonObject("config");
    }

    @Test
    public void privacyPolicyAndRegulationsAreFetchedAndCached() {
        // Opens the policy from the main screen's menu. The test then checks two things: the
        // screen shows the policy text, and the same text is kept in the app config prefs under
        // "PrivacyPolicy".
        main().onOptionsItemSelected(new RoboMenuItem(R.id.nav_policy));
        settle(10_000);
        assertTrue(current() instanceof PrivacyPolicyActivity);
        assertTrue(texts(), texts().contains("We process your data"));
        assertTrue(MKApp.instance.getAppConfig().prefs.getString("PrivacyPolicy", "").contains("We process your data"));
        // Finishing the policy screen and settling makes MainActivity current again, which the
        // cast two lines down relies on.
        current().finish();
        settle(1_000);
        ((MainActivity) current()).onOptionsItemSelected(new RoboMenuItem(R.id.nav_regulation));
        settle(10_000);
        assertTrue(texts(), texts().contains("Be kind"));
    }

    @Test
    public void clearShortcutWipesLocalDataAndRestarts() {
        signedIn("user");
        new PrefsStore("publicConfig", false).putString("marker", "kept?");
        Context app = RuntimeEnvironment.getApplication();
        Intent shortcut = null;
        // Finds the dynamic shortcut with id "id0". If no shortcut has that id, shortcut stays
        // null and the next line throws NullPointerException, failing the test.
        for (ShortcutInfo s : app.getSystemService(ShortcutManager.class).getDynamicShortcuts())
            if (s.getId().equals("id0")) shortcut = s.getIntent();
        // The start comes from the application context rather than an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required for startActivity.
        app.startActivity(shortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle(10_000);
        assertEquals(app.getString(R.string.clear_data), ShadowToast.getTextOfLatestToast());
        // The empty default tells a wiped key apart from the "kept?" value written before the
        // shortcut ran.
        assertEquals("", new PrefsStore("publicConfig", false).getString("marker", ""));
        assertTrue(current() instanceof pl.elnobex.mkonferencja.activities.EventSwitcherActivity);
        // as a new install: the group's events, none open, signed out
        until(() -> texts().contains("KIKE Workshops Day"));
        assertNull(MKApp.instance.getAccountInfo().slug);
        assertFalse(new app.auth.UserService(current()).isLoggedIn());
    }

    @Test
    public void pushMessagesEndInNotificationsAndBroadcasts() throws Exception {
        main();
        String slug = MKApp.instance.getAccountInfo().slug;
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        // The receiver is registered before any message is sent, so no broadcast is missed.
        List<String> got = broadcasts(service, "refresh-wall", "notification.VIEW");
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "notification.VIEW")
                .addData("slug", slug).addData("title", "Room change").addData("message", "Keynote moves to hall B").addData("action_id", "7").build());
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "wall.comment.CHANGED")
                .addData("slug", slug).addData("parent_id", "12").build());
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        // The comment change with parent_id 12 must broadcast "refresh-wall:12". The VIEW action
        // must broadcast with no "id" extra, which getIntExtra turns into "notification.VIEW:-1".
        until(() -> got.contains("refresh-wall:12") && got.contains("notification.VIEW:-1"));
        boolean shown = false;
        // The check is OR-ed over every posted notification, so any one with both the matching
        // title and text passes, whatever the order.
        for (Notification n : shadowOf(nm).getAllNotifications())
            shown |= "Room change".equals(n.extras.getString(Notification.EXTRA_TITLE)) && "Keynote moves to hall B".equals(n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shown);
        // the event's topics are asked of Firebase on the way to the main screen
        until(() -> firebaseTopics().contains("S!kike-summit_chat_android,"));
        // a new token is kept for the registration with the server
        service.onNewToken("fcm-token-1");
        // The new token must land in the "common" prefs under GCM_TOKEN.
        until(() -> "fcm-token-1".equals(new PrefsStore("common", false).getString("GCM_TOKEN", "")));
    }

    @Test
    public void connectionCheckDrivesTheOfflineOverlay() {
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        // Turns on the "connection_info" remote config default that the connection check reads.
        // The finally block puts back an empty default map.
        com.google.android.gms.tasks.Task<Void> t = rc.setDefaultsAsync(Collections.singletonMap("connection_info", true));
        until(t::isComplete);
        try {
            BaseActivity screen = (BaseActivity) launch();
            MKApp app = MKApp.instance;
            // Going to the foreground must schedule job id 0 for ConnectionJobService, which the
            // next lines assert.
            app.new AppLifecycleObserver().onForeground();
            JobScheduler js = app.getSystemService(JobScheduler.class);
            assertEquals(ConnectionJobService.class.getName(), js.getPendingJob(0).getService().getClassName());
            // A null active network means no connection. cancelAll then empties the scheduler, so
            // the final assertion shows that job 0 was scheduled again while the job ran.
            shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
            js.cancelAll();
            // The job is run directly with null parameters rather than through the scheduler.
            Robolectric.setupService(ConnectionJobService.class).onStartJob(null);
            // A non-null floating widget on the launched screen is the offline overlay appearing.
            until(() -> screen.getFloatingWidget() != null);
            assertNotNull(js.getPendingJob(0));
        } finally {
            // Clears the global offline flag so later tests do not start offline.
            BaseActivity.Companion.setOffline(false);
            until(rc.setDefaultsAsync(Collections.emptyMap())::isComplete);
        }
    }

    @Test
    public void usageStatisticsAreUploadedWhenTheAppGoesToTheBackground() {
        main();
        MKApp app = MKApp.instance;
        app.getLogManager().logEvent(2, 3, 2, 5);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        app.new AppLifecycleObserver().onBackground();
        // A lastSync value above zero in the log manager's prefs shows that the upload triggered
        // by going to the background completed.
        until(() -> app.getLogManager().prefs.getLong("lastSync", 0L) > 0);
    }


    /**
     * J8: with banner, banner_display 2 and banner_display_time 3, entering the main screen shows
     * BannerActivity for 3 s on the 1st and 3rd entries (the app left with Back in between), not on the 2nd.
     */
    @Test
    public void timedBannerEveryNthEntry() {
        JsonObject cfg = summitConfig();
        // The banner image is served from the test server's base URL. These three fields turn on
        // the banner, set its display interval and set its display time.
        cfg.addProperty("banner", AppRun.server().baseUrl() + "/media/banner-summit.png");
        cfg.addProperty("banner_display", 2);
        cfg.addProperty("banner_display_time", 3);
        List<Long> shown = new ArrayList<>();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Times every BannerActivity in uptime milliseconds, from onActivityCreated to
        // onActivityDestroyed. A single since field measures one banner at a time.
        android.app.Application.ActivityLifecycleCallbacks watch = new android.app.Application.ActivityLifecycleCallbacks() {
            long since;
            public void onActivityCreated(android.app.Activity a, android.os.Bundle b) { if (a instanceof BannerActivity) since = SystemClock.uptimeMillis(); }
            public void onActivityDestroyed(android.app.Activity a) { if (a instanceof BannerActivity) shown.add(SystemClock.uptimeMillis() - since); }
            public void onActivityStarted(android.app.Activity a) { }
            public void onActivityResumed(android.app.Activity a) { }
            public void onActivityPaused(android.app.Activity a) { }
            public void onActivityStopped(android.app.Activity a) { }
            public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) { }
        };
        app.registerActivityLifecycleCallbacks(watch);
        try {
            for (int entry = 1; entry <= 3; entry++) {
                // Each entry after the first finishes activities until none is current, standing
                // in for leaving the app with Back. settle(0) runs due work between finishes.
                while (entry > 1 && current() != null) {
                    current().finish();
                    AppRun.settle(0);
                }
                if (entry == 1) {
                    main();
                } else {
                    // The app remembers the event: a later start opens its main screen at once.
                    launch();
                    until(() -> current() instanceof MainActivity);
                }
                // Integer division gives the expected banner count. Entry 1 gives (1+1)/2 = 1,
                // entry 2 gives 3/2 = 1 and entry 3 gives 4/2 = 2, so the 2nd entry adds no
                // banner.
                assertEquals("banners after entry " + entry, (entry + 1) / 2, shown.size());
                assertTrue(current() instanceof MainActivity);
            }
            // Each banner must last from 3000 ms up to, but not including, 3500 ms. This matches
            // banner_display_time 3 read as seconds.
            assertTrue(shown + " ms", shown.stream().allMatch(ms -> ms >= 3_000 && ms < 3_500));
        } finally {
            app.unregisterActivityLifecycleCallbacks(watch);
            // Resets banner_display to 0, while banner and banner_display_time stay as set.
            cfg.addProperty("banner_display", 0);
        }
    }

    /** J14: a group requiring a newer app than 1.22.8 gets the update dialog on the resumed screen; Update opens the store. */
    @Test
    public void olderAppIsAskedToUpdate() {
        JsonObject group = (JsonObject) Stored.field(Stored.store(), "group");
        // The original required version is saved here and written back in finally.
        String required = group.get("android_version_required").getAsString();
        // 1.23.0 is above the 1.22.8 named in the test's description, so the update dialog must
        // appear.
        group.addProperty("android_version_required", "1.23.0");
        try {
            MainActivity main = main();
            String needed = main.getString(R.string.dialog_update_needed);
            until(() -> updateDialog(needed) != null);
            androidx.appcompat.app.AlertDialog d = updateDialog(needed);
            d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the Update click's work run before the next started
            // activity is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent store = shadowOf(main).getNextStartedActivity();
            // The store link must name this package through "id=<package name>".
            assertTrue(store.getDataString(), store.getDataString().contains("id=" + main.getPackageName()));
        } finally {
            group.addProperty("android_version_required", required);
        }
    }

    /** The shown dialog with this message (other dialogs of the main screen may come after it). */
    static androidx.appcompat.app.AlertDialog updateDialog(String message) {
        // Scans every dialog shown so far and returns the first one still showing whose message
        // view text equals message, or null if there is none. contentEquals compares against any
        // CharSequence, so styled text also matches.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            android.widget.TextView m = d.findViewById(android.R.id.message);
            // The cast throws ClassCastException if the matching dialog is not an androidx
            // AlertDialog.
            if (d.isShowing() && m != null && message.contentEquals(m.getText())) return (androidx.appcompat.app.AlertDialog) d;
        }
        return null;
    }

    /** J11 for a signed-in user: survey and question pushes notify and broadcast, a wall comment push opens the post, config.CHANGED reloads the config, a new token reaches the server, user.LOGOUT logs out. */
    @Test
    public void pushActionsOfASignedInUserAndItsNewToken() throws Exception {
        AppRun.signedIn("anna");
        String slug = MKApp.instance.getAccountInfo().slug;
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        List<String> got = broadcasts(service, "survey.PUBLISH", "agendaQuestion.CHANGED");
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "survey.PUBLISH")
                .addData("slug", slug).addData("title", "New survey").addData("message", "Rate the keynote").addData("action_id", "4").build());
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "agendaQuestion.CHANGED")
                .addData("slug", slug).addData("message", "Will the slides be shared?").addData("action_id", "9").build());
        // Neither broadcast carries an "id" extra, so both record -1.
        until(() -> got.contains("survey.PUBLISH:-1") && got.contains("agendaQuestion.CHANGED:-1"));
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        assertEquals("New survey", shadowOf(nm).getNotification(300004).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Will the slides be shared?", shadowOf(nm).getNotification(450000).extras.getString(Notification.EXTRA_TEXT));
        // a comment on post 533 notifies as the wall's comment, and tapping it opens the post with its comments
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "wall.comment.VIEW").addData("slug", slug)
                .addData("title", "Anna Nowak").addData("message", "Count me in!").addData("action_id", "533").addData("createdBy", "4").build());
        until(() -> shadowOf(nm).getNotification(100533) != null);
        // Sending the notification's content intent is how the test taps it.
        shadowOf(nm).getNotification(100533).contentIntent.send();
        until(() -> current() instanceof WallMessageActivity && texts().contains("Count me in!"));
        long configured = MKApp.instance.getAppConfig().prefs.getLong("refreshConfig", 0L);
        // The clock moves 5 s before config.CHANGED, so a refreshConfig value taken from it after
        // the reload can exceed the one just recorded.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "config.CHANGED").addData("slug", slug).build());
        until(() -> MKApp.instance.getAppConfig().prefs.getLong("refreshConfig", 0L) > configured);
        // nanoTime makes the token unique for each run, so tokens left in the server lists by
        // earlier runs cannot satisfy the wait.
        String token = "fcm-anna-" + System.nanoTime();
        service.onNewToken(token);
        until(() -> serverPushTokens().contains(token));
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "user.LOGOUT").addData("slug", slug).build());
        until(() -> !new app.auth.UserService(service).isLoggedIn());
    }

    /** The app's local broadcasts of these actions from now on, as "action:id". */
    static List<String> broadcasts(Context context, String... actions) {
        // The list is synchronized, so the receiver's adds and the contains calls in until lambdas
        // are serialized.
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        IntentFilter f = new IntentFilter();
        for (String action : actions) f.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // A broadcast with no "id" extra is recorded with -1.
                got.add(i.getAction() + ":" + i.getIntExtra("id", -1));
            }
        }, f);
        return got;
    }

    static String serverPushTokens() {
        StringBuilder out = new StringBuilder();
        // Walks every conf in the store's "confs" map and appends the JSON text of its
        // "push_tokens" list where one exists. Callers search the joined string with contains, so
        // a token matches in any conf.
        for (Object conf : ((java.util.Map<?, ?>) Stored.field(Stored.store(), "confs")).values()) {
            com.google.gson.JsonElement l = ((JsonObject) Stored.field(conf, "c")).getAsJsonObject("lists").get("push_tokens");
            if (l != null) out.append(l);
        }
        return out.toString();
    }
}
