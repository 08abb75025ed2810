package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.StubServer;

/**
 * Runs the app as its users start it, with Robolectric as its host: the stand-in server on a free
 * loopback port (the setting kikeevents.server points the app at it), the launcher activity of the
 * manifest, the activities it starts in turn, and idling until the screen settles.
 */
public final class AppRun {
    private static StubServer server;
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final List<Throwable> crashes = new ArrayList<>();

    /**
     * ACRA, which MKApp starts, ends the whole process when a thread dies of an exception; in a
     * test run that would end every test. The run keeps such an exception instead, and the next
     * settle fails the test that caused it.
     */
    private static final Thread.UncaughtExceptionHandler keepCrash = (thread, e) -> {
        e.printStackTrace();
        synchronized (crashes) {
            crashes.add(e);
        }
    };

    private AppRun() {
    }

    /** Starts the stand-in server once per JVM and points the app's hosts at it. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                StubServer.trustIt();
                server = new StubServer(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // The setting is the JVM's, shared by the test classes of every sandbox: each points it at its own server.
        System.setProperty("kikeevents.server", server.baseUrl());
        return server;
    }

    /**
     * The app's static state as a new process has it: the tests of one Robolectric sandbox share
     * it (a signed-in test's cached tokens, the cached conference, a MainActivity left alive as
     * "active", screens' resumed flags) while each test gets a new MKApp and empty preferences.
     */
    public static void freshProcess() {
        app.auth.SessionManager.cachedToken = null;
        app.auth.SessionManager.refreshing = false;
        app.sync.DatabaseHelper.conference = null;
        app.base.BaseActivity.Companion.setResumed(false);
        app.base.BaseActivity.Companion.setOffline(false);
        Object[][] flags = {{pl.elnobex.mkonferencja.activities.MainActivity.class, "isActive"}, {pl.elnobex.mkonferencja.activities.EventSwitcherActivity.class, "isResumed"},
            {pl.elnobex.mkonferencja.activities.AgendaQuestionsActivity.class, "resumed"}, {app.ui.screens.ChatFragment.class, "resumed"}};
        try {
            for (Object[] flag : flags) {
                java.lang.reflect.Field f = ((Class<?>) flag[0]).getDeclaredField((String) flag[1]);
                f.setAccessible(true);
                f.setBoolean(null, false);
            }
            // A new install's queue of topic operations is empty.
            java.lang.reflect.Method clear = topicsStore().getClass().getDeclaredMethod("clearTopicOperations");
            clear.setAccessible(true);
            clear.invoke(topicsStore());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the manifest's launcher activity, in the state of a new process, and settles. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        freshProcess();
        stack.clear();
        // FileProvider keeps the folders of the first app it served, but each test's app has its own.
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle(10_000);
        return current();
    }

    /** The activity on top, the one the user sees. */
    public static Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // As Android does: the screen below pauses, the new one starts, then the one below stops.
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (below != null) {
                below.pause();
            }
            stack.add(Robolectric.buildActivity(type, intent).setup());
            if (below != null) {
                below.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activities the app asked for and closes the finished ones, as the system would. */
    private static boolean follow() {
        boolean moved = false;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    for (ActivityController<? extends Activity> c : stack) {
                        c.get().finish();
                    }
                }
                start(next);
                moved = true;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean top = i == stack.size() - 1;
                c.pause();
                stack.remove(i);
                if (top && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
                c.stop().destroy();
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Runs the main looper until the app is quiet: no message due, no activity to start and nothing
     * new for a short while in real time (the app's threads and the server's answers). Delayed
     * messages are reached by moving the clock, by at most clockMs in all.
     */
    public static void settle(long clockMs) {
        Thread.setDefaultUncaughtExceptionHandler(keepCrash);
        synchronized (crashes) {
            if (!crashes.isEmpty()) {
                AssertionError error = new AssertionError("a thread of the app died", crashes.get(0));
                crashes.clear();
                throw error;
            }
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long advanced = 0;
        long quiet = System.nanoTime();
        long end = quiet + Duration.ofSeconds(30).toNanos();
        while (System.nanoTime() < end) {
            boolean busy = false;
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            busy |= follow();
            if (busy) {
                quiet = System.nanoTime();
                continue;
            }
            if (System.nanoTime() - quiet > Duration.ofMillis(400).toNanos()) {
                Duration next = main.getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis());
                if (main.getNextScheduledTaskTime().isZero() || next.toMillis() + advanced > clockMs) {
                    return;
                }
                main.idleFor(next.isNegative() ? Duration.ZERO : next);
                advanced += Math.max(0, next.toMillis());
                quiet = System.nanoTime();
                continue;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The view with this id on the current screen; fails when there is none. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(int id) {
        View v = current().findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + current().getResources().getResourceEntryName(id) + " on " + describe(current()));
        }
        return (T) v;
    }

    /** Taps the view with this id, as the user would, and settles. */
    public static void click(int id) {
        View v = view(id);
        if (!v.performClick()) {
            throw new AssertionError("nothing handled the click on " + v);
        }
        settle(10_000);
    }

    /** Types into the text field with this id (replacing its text). */
    public static void type(int id, String text) {
        TextView field = view(id);
        field.setText(text);
    }

    /** Every visible text on the current screen, newline-separated. */
    public static String texts() {
        StringBuilder out = new StringBuilder();
        collectTexts(current().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The activity's visible views that have an id or a text, one a line. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        describe(activity.getWindow().getDecorView(), activity.getResources(), out, "  ");
        return out.toString();
    }

    private static void describe(View view, Resources res, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = "#" + res.getResourceEntryName(view.getId()) + " ";
            } catch (Resources.NotFoundException e) {
                id = "#" + view.getId() + " ";
            }
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            out.append(indent).append(id).append(view.getClass().getSimpleName());
            if (!text.isEmpty()) {
                out.append(" \"").append(text.replace("\n", "\\n")).append('"');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), res, out, indent + "  ");
            }
        }
    }

    /** Settles until this holds (the server answers in real time); fails after some seconds. */
    public static void until(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            settle(10_000);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("not reached on " + describe(current()));
        }
    }

    /** The first shown view under root whose text contains this one, or null. */
    public static View withText(View root, String text) {
        if (root.isShown() && root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View hit = withText(((ViewGroup) root).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Taps the view showing this text (its first clickable parent, or its row in a list) and settles. */
    public static void tap(String text) {
        View v = withText(current().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on " + describe(current()));
        }
        tap(v);
    }

    /** Taps this view (its first clickable parent, or its row in a list; a row that takes clicks itself gets them, as on a device) and settles. */
    public static void tap(View v) {
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        if (!v.isClickable() && v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int at = list.getPositionForView(v);
            list.performItemClick(v, at, list.getItemIdAtPosition(at));
        } else {
            v.performClick();
        }
        settle(10_000);
    }

    /** From the start to the main screen of this event of the group (code 3983 typed on a first start). */
    public static pl.elnobex.mkonferencja.activities.MainActivity main(String event) {
        launch();
        until(() -> {
            View guid = current().findViewById(pl.mkonferencja.kikeevents.R.id.buttonGuid);
            if (guid != null && guid.hasOnClickListeners()) {
                type(pl.mkonferencja.kikeevents.R.id.editTextGuid, "3983");
                guid.performClick();
            }
            return current().findViewById(pl.mkonferencja.kikeevents.R.id.listViewEvents) != null;
        });
        tap(event);
        until(() -> current() instanceof pl.elnobex.mkonferencja.activities.MainActivity);
        return (pl.elnobex.mkonferencja.activities.MainActivity) current();
    }

    /**
     * From the start to the summit's main screen, signed in (through the main screen's login) as
     * this seeded user: admin, speaker, user, anna or press, whose password is the name capitalised
     * with "#2025".
     */
    public static pl.elnobex.mkonferencja.activities.MainActivity signedIn(String user) {
        main("KIKE Telecom Summit").openLoginScreen(null);
        until(() -> current() instanceof pl.elnobex.mkonferencja.activities.LoginActivity);
        type(pl.mkonferencja.kikeevents.R.id.emailEditText, user + "@eventapp.example");
        type(pl.mkonferencja.kikeevents.R.id.editTextPassword, Character.toUpperCase(user.charAt(0)) + user.substring(1) + "#2025");
        click(pl.mkonferencja.kikeevents.R.id.buttonSignIn);
        until(() -> current() instanceof pl.elnobex.mkonferencja.activities.MainActivity);
        return (pl.elnobex.mkonferencja.activities.MainActivity) current();
    }

    /** Opens the drawer's module of this type, as the drawer does on a tap, and settles. */
    public static void open(int type) {
        pl.elnobex.mkonferencja.activities.MainActivity main = (pl.elnobex.mkonferencja.activities.MainActivity) current();
        main.onMenuItemSelected(main.findModule(type));
        settle(10_000);
    }

    /**
     * The topic subscriptions (S!topic) and unsubscriptions (U!topic) that the app has asked of
     * Firebase Messaging, as the library queues them in its own store until its servers take them.
     */
    public static String firebaseTopics() {
        return ((android.content.SharedPreferences) Stored.field(topicsStore(), "sharedPreferences")).getString("topic_operation_queue", "");
    }

    /** Firebase Messaging's store of topic operations, made with the FirebaseApp, which outlives each test's app. */
    private static Object topicsStore() {
        com.google.android.gms.tasks.Task<?> subscriber = (com.google.android.gms.tasks.Task<?>) Stored.field(com.google.firebase.messaging.FirebaseMessaging.getInstance(), "topicsSubscriberTask");
        try {
            // made on Firebase's own thread
            for (int i = 0; i < 100 && !subscriber.isComplete(); i++) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return Stored.field(subscriber.getResult(), "store");
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
