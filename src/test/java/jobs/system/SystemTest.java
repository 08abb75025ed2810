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
import org.junit.BeforeClass;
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
import pl.elnobex.mkonferencja.manager.ConnectionJobService;
import pl.elnobex.mkonferencja.manager.PushMessagingService;
import pl.mkonferencja.kikeevents.R;

/** J8-J14: banner, privacy policy, clear data, push, connectivity, statistics, forced update. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    @BeforeClass
    public static void startServer() {
        AppRun.server();
    }

    static MainActivity main() {
        if (Drive.toMain() instanceof BannerActivity) settle(60_000);
        assertTrue(describe(current()), current() instanceof MainActivity);
        return (MainActivity) current();
    }

    /** Enters the main screen from the app's start, leaving the app first when asked. */
    static android.app.Activity main(boolean leave) {
        if (leave) {
            current().finish();
            settle(1_000);
        }
        return Drive.toMain();
    }

    @Test
    public void privacyPolicyAndRegulationsAreFetchedAndCached() {
        main().onOptionsItemSelected(new RoboMenuItem(R.id.nav_policy));
        settle(10_000);
        assertTrue(current() instanceof PrivacyPolicyActivity);
        assertTrue(texts(), texts().contains("We process your data"));
        assertTrue(MKApp.instance.getAppConfig().prefs.getString("PrivacyPolicy", "").contains("We process your data"));
        current().finish();
        settle(1_000);
        ((MainActivity) current()).onOptionsItemSelected(new RoboMenuItem(R.id.nav_regulation));
        settle(10_000);
        assertTrue(texts(), texts().contains("Be kind"));
    }

    @Test
    public void clearShortcutWipesLocalDataAndRestarts() {
        launch();
        new PrefsStore("publicConfig", false).putString("marker", "kept?");
        Context app = RuntimeEnvironment.getApplication();
        Intent shortcut = null;
        for (ShortcutInfo s : app.getSystemService(ShortcutManager.class).getDynamicShortcuts())
            if (s.getId().equals("id0")) shortcut = s.getIntent();
        app.startActivity(shortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle(10_000);
        assertEquals(app.getString(R.string.clear_data), ShadowToast.getTextOfLatestToast());
        assertEquals("", new PrefsStore("publicConfig", false).getString("marker", ""));
        assertTrue(current() instanceof pl.elnobex.mkonferencja.activities.EventSwitcherActivity);
    }

    @Test
    public void pushMessagesEndInNotificationsAndBroadcasts() throws Exception {
        main();
        String slug = MKApp.instance.getAccountInfo().userId;
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getAction() + ":" + i.getIntExtra("id", -1));
            }
        };
        IntentFilter f = new IntentFilter("refresh-wall");
        f.addAction("notification.VIEW");
        LocalBroadcastManager.getInstance(service).registerReceiver(r, f);
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "notification.VIEW")
                .addData("slug", slug).addData("title", "Room change").addData("message", "Keynote moves to hall B").addData("action_id", "7").build());
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "wall.comment.CHANGED")
                .addData("slug", slug).addData("parent_id", "12").build());
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        assertTrue(Drive.await(() -> got.contains("refresh-wall:12") && got.contains("notification.VIEW:-1")));
        boolean shown = false;
        for (Notification n : shadowOf(nm).getAllNotifications())
            shown |= "Room change".equals(n.extras.getString(Notification.EXTRA_TITLE)) && "Keynote moves to hall B".equals(n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shown);
        // a new token is kept for the registration with the server
        service.onNewToken("fcm-token-1");
        assertTrue(Drive.await(() -> "fcm-token-1".equals(new PrefsStore("common", false).getString("GCM_TOKEN", ""))));
    }

    @Test
    public void connectionCheckDrivesTheOfflineOverlay() {
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        com.google.android.gms.tasks.Task<Void> t = rc.setDefaultsAsync(Collections.singletonMap("connection_info", true));
        assertTrue(Drive.await(t::isComplete));
        try {
            BaseActivity screen = (BaseActivity) launch();
            MKApp app = MKApp.instance;
            app.new AppLifecycleObserver().onForeground();
            JobScheduler js = app.getSystemService(JobScheduler.class);
            assertEquals(ConnectionJobService.class.getName(), js.getPendingJob(0).getService().getClassName());
            shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
            js.cancelAll();
            Robolectric.setupService(ConnectionJobService.class).onStartJob(null);
            assertTrue(Drive.await(() -> screen.getFloatingWidget() != null));
            assertNotNull(js.getPendingJob(0));
        } finally {
            BaseActivity.Companion.setOffline(false);
            assertTrue(Drive.await(rc.setDefaultsAsync(Collections.emptyMap())::isComplete));
        }
    }

    @Test
    public void usageStatisticsAreUploadedWhenTheAppGoesToTheBackground() {
        main();
        MKApp app = MKApp.instance;
        app.getLogManager().logEvent(2, 3, 2, 5);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        app.new AppLifecycleObserver().onBackground();
        assertTrue(Drive.await(() -> app.getLogManager().prefs.getLong("lastSync", 0L) > 0));
    }

}
