package jobs.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.model.WallMessage;
import app.sync.PrefsStore;
import app.ui.screens.StaticPageListFragment;
import app.ui.screens.WallFragment;
import java.io.File;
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
import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.activities.GalleryDetailActivity;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.ParticipantsActivity;
import pl.elnobex.mkonferencja.activities.WallMessageActivity;
import pl.mkonferencja.kikeevents.R;

/** J34-J37 from the app's start: settings, about, static pages and the wall of the summit. */
@RunWith(RobolectricTestRunner.class)
public class WallTest extends AppTest {
    /** J34: reminders for all sessions set alarms, e-mail notifications go to the server, the wall topic is kept, a language restarts the app. */
    @Test
    public void settingsRemindersEmailTopicsAndLanguage() {
        signIn("user");
        AppRun.open(3);
        AppRun.open(16);
        PrefsStore prefs = new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false);
        tapView(R.id.radioBtnAll);
        assertEquals("notify_type_all", prefs.getString("notify_type", ""));
        AlarmManager alarms = (AlarmManager) AppRun.current().getSystemService(Context.ALARM_SERVICE);
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        tapView(R.id.radioBtnNone);
        assertEquals("notify_type_none", prefs.getString("notify_type", ""));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        boolean was = AppRun.<CheckBox>view(R.id.checkBoxEmail).isChecked();
        tapView(R.id.checkBoxEmail);
        AppRun.until(() -> app.auth.UserService.currentUserJson().contains("\"emailNotifications\":" + !was));
        boolean wallWas = AppRun.<CheckBox>view(R.id.checkBoxWall).isChecked();
        tapView(R.id.checkBoxWall);
        assertEquals(!wallWas, MKApp.instance.getAppConfig().isWallEnabled(MKApp.instance.getAccountInfo().slug));

        Activity settings = AppRun.current();
        Spinner lang = AppRun.view(R.id.spinnerLang);
        int pl = -1;
        for (int i = 0; i < lang.getCount(); i++) {
            if (String.valueOf(lang.getItemAtPosition(i)).equalsIgnoreCase("polski")) {
                pl = i;
            }
        }
        assertTrue(pl >= 0);
        lang.setSelection(pl);
        AppRun.settle(10_000);
        assertEquals("pl", MKApp.instance.getAccountInfo().language);
        assertTrue(settings.isFinishing() || settings.isDestroyed());
        MKApp.instance.getAccountInfo().language = "en";
    }

    /** J35: the about screen shows the texts and version; the licences and the logo link open. */
    @Test
    public void aboutShowsVersionLicencesAndLink() {
        start();
        AppRun.open(17);
        assertTrue(AppRun.texts().contains("1.22.8 (1704)"));
        AppRun.view(R.id.buttonOpenSource).performClick();
        Intent licences = shadowOf(AppRun.current()).getNextStartedActivity();
        assertEquals("com.google.android.gms.oss.licenses.OssLicensesMenuActivity", licences.getComponent().getClassName());
        AppRun.view(R.id.imageViewLogoSmall).performClick();
        Intent link = shadowOf(AppRun.current()).getNextStartedActivity();
        assertEquals("https://studio.example", String.valueOf(link.getData()));
    }

    /** J36: a static page comes from the server into its cache and shows its text and photo; the photo opens the gallery. */
    @Test
    public void staticPageIsFetchedCachedAndShown() {
        start();
        AppRun.open(18);
        AppRun.until(() -> AppRun.texts().contains("Tram stop: Rondo"));
        String key = "staticpage_431" + MKApp.instance.getAccountInfo().language;
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("pages_" + MKApp.instance.getAccountInfo().slug, Context.MODE_PRIVATE)
                .getString(key, "").contains("Expo Centre"));
        assertTrue(AppRun.view(R.id.relativeLayoutPageImage).isShown());
        AppRun.click(R.id.buttonPageImageFull);
        AppRun.until(() -> AppRun.current() instanceof GalleryDetailActivity);
    }

    /** J36 rule: the group page shows only the pages of the user's groups; with one page it opens directly. */
    @Test
    public void groupPageOfTheUsersOnlyGroup() {
        signIn("user");
        AppRun.open(30);
        AppRun.until(() -> AppRun.texts().contains("Lunch at 12:30"));
        assertFalse(AppRun.texts().contains("VIP reception") || AppRun.texts().contains("Press kit"));
    }

    /** J36: several group pages make a list; a row opens its page. */
    @Test
    public void groupPagesListOpensAPage() {
        MainActivity anna = signIn("anna");
        AppRun.open(30);
        AppRun.until(() -> anna.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StaticPageListFragment);
        AppRun.until(() -> row(R.id.recyclerViewPages, "Press kit") != null && row(R.id.recyclerViewPages, "Attendee info") != null);
        assertNull(row(R.id.recyclerViewPages, "VIP programme"));
        row(R.id.recyclerViewPages, "Press kit").performClick();
        AppRun.settle(10_000);
        AppRun.until(() -> AppRun.texts().contains("Logos and photos at the press desk."));
    }

    /** J37: a post is sent and shown, another's post is liked, the list sorts by likes and is searched. */
    @Test
    public void wallPostLikeSortAndSearch() {
        MainActivity main = wall("anna");
        String text = "Coffee at booth A1 " + System.nanoTime();
        post(text);
        assertEquals("", AppRun.<TextView>view(R.id.editTextWallMessage).getText().toString());

        View slides = row("Slides from my keynote");
        TextView count = slides.findViewById(R.id.textViewWallLike);
        int before = Integer.parseInt(count.getText().toString());
        slides.findViewById(R.id.buttonLikesWall).performClick();
        AppRun.until(() -> Math.abs(Integer.parseInt(((TextView) row("Slides from my keynote").findViewById(R.id.textViewWallLike)).getText().toString()) - before) == 1);

        WallFragment fragment = (WallFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.nav_order));
        AppRun.settle(10_000);
        pick(main.getString(R.string.sort_likes_count));
        AppRun.until(() -> fragment.getSortOrder() == 3);
        for (int i = 1; i < fragment.getWallMessages().size(); i++) {
            assertTrue(fragment.getWallMessages().get(i - 1).likesCount >= fragment.getWallMessages().get(i).likesCount);
        }
        fragment.setSearchText("expo centre");
        fragment.reloadData();
        AppRun.settle(10_000);
        assertTrue(fragment.getWallMessages().size() >= 1);
        for (WallMessage m : fragment.getWallMessages()) {
            assertTrue(m.text.toLowerCase().contains("expo centre"));
        }
    }

    /** J37: a photo taken with the camera and cropped goes out with the post; the server's copy is shown. */
    @Test
    public void photoPostFromTheCamera() throws Exception {
        MainActivity main = wall("anna");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        AppRun.click(R.id.imageButtonWallSendAttachment);
        sheet(main, R.id.linearCameraPhoto);
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xff3366cc);
        try (java.io.OutputStream out = main.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
            shot.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppRun.settle(10_000);
        org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity done = org.robolectric.Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity.class, crop.intent).create().get();
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(done).getResultIntent());
        AppRun.settle(10_000);
        assertNotNull(AppRun.<android.widget.ImageView>view(R.id.imageViewWallAttachment).getDrawable());
        String text = "Our booth " + System.nanoTime();
        post(text);
        WallFragment fragment = (WallFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(fragment.getWallMessages().stream().anyMatch(m -> text.equals(m.text) && m.photo.startsWith("https://")));
        assertTrue(row(text).findViewById(R.id.imageViewWall).isShown());
    }

    /** J37: a video picked from the attach sheet goes out with the post; its row's video button opens the player with the server's copy. */
    @Test
    public void videoPostSentAndOpened() throws Exception {
        MainActivity main = wall("anna");
        AppRun.click(R.id.imageButtonWallSendAttachment);
        sheet(main, R.id.linearChooseVideo);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        File clip = new File(main.getCacheDir(), "clip.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'});
        // as on a device, the media framework cannot read this little file, so it cannot be transcoded
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(main, android.net.Uri.fromFile(clip)),
                new IllegalArgumentException("setDataSource failed: status = 0x80000000"));
        // the frame at 5 s the media retriever gives for the picked video's copy, its thumbnail
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(320, 180, android.graphics.Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff228844);
        File copy = new File(new File(main.getFilesDir(), "temp"), "wall_temp.mp4");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(main, androidx.core.content.FileProvider.getUriForFile(main, "pl.mkonferencja.kikeevents.provider", copy), 5_000_000L, frame);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(clip)));
        WallFragment fragment = (WallFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        AppRun.until(() -> fragment.getAttachmentVideoPath() != null);
        assertEquals(clip.length(), copy.length());
        String text = "Demo clip " + System.nanoTime();
        post(text);
        WallMessage sent = fragment.getWallMessages().stream().filter(m -> text.equals(m.text)).findFirst().get();
        assertTrue(sent.video, sent.video.startsWith("https://") && sent.video.endsWith(".mp4"));
        String[] played = new String[1];
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, android.os.Bundle b) {
                if (a instanceof pl.elnobex.mkonferencja.activities.VideoActivity) {
                    played[0] = a.getIntent().getStringExtra("url");
                }
            }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        View video = row(text).findViewById(R.id.imageButtonVideo);
        assertTrue(video.isShown());
        video.performClick();
        AppRun.until(() -> played[0] != null);
        assertEquals(sent.video, played[0]);
    }

    /** J37: an admin deletes another's comment on the post's screen and another's post on the wall; the server drops both. */
    @Test
    public void adminDeletesAnothersCommentAndPost() throws Exception {
        MainActivity main = signIn("admin");
        com.google.gson.JsonObject admin = stored("users", 1);
        try {
            // the admin's profile is private: the main screen asks to show it first (the wall needs it)
            assertEquals(main.getAppConfig().publicProfileText, dialogText(android.R.id.message));
            button(android.R.id.button1);
            AppRun.until(app.auth.UserService::isPublicProfile);
            AppRun.open(19);
            AppRun.until(() -> row("Morning run along the river") != null);
            AppRun.tap("Morning run along the river");
            AppRun.until(() -> AppRun.current() instanceof WallMessageActivity && row("Count me in!") != null);
            WallMessageActivity screen = (WallMessageActivity) AppRun.current();
            row("Count me in!").findViewById(R.id.imageButtonDeleteWall).performClick();
            AppRun.settle(10_000);
            assertEquals(screen.getString(R.string.alert_remove_wall_entry), dialogText(android.R.id.message));
            button(android.R.id.button1);
            AppRun.until(() -> row("Count me in!") == null && row("Morning run along the river") != null);
            assertEquals("d", stored("wall_comments", 542).get("status").getAsString());
            screen.finish();
            AppRun.until(() -> AppRun.current() == main);

            row("Morning run along the river").findViewById(R.id.imageButtonDeleteWall).performClick();
            AppRun.settle(10_000);
            assertEquals(main.getString(R.string.alert_remove_wall_entry), dialogText(android.R.id.message));
            button(android.R.id.button1);
            AppRun.until(() -> row("Morning run along the river") == null);
            assertEquals("d", stored("wall_entries", 533).get("status").getAsString());
            assertNotNull(row("Slides from my keynote"));
        } finally {
            admin.addProperty("is_public", false);
        }
    }

    /** J37 rules: the author deletes the own post; another's post is only reported. */
    @Test
    public void deleteOwnPostReportAnothers() {
        MainActivity main = wall("anna");
        String own = "Delete me " + System.nanoTime();
        post(own);
        row(own).findViewById(R.id.imageButtonDeleteWall).performClick();
        AppRun.settle(10_000);
        assertEquals(main.getString(R.string.alert_remove_wall_entry), dialogText(android.R.id.message));
        button(android.R.id.button1);
        AppRun.until(() -> row(own) == null);

        row("Slides from my keynote").findViewById(R.id.imageButtonDeleteWall).performClick();
        AppRun.settle(10_000);
        assertEquals(main.getString(R.string.alert_report_wall), dialogTitle());
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editTextInput)).setText("Off topic");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> shown(main.getString(R.string.alert_report_wall_send)));
        assertNotNull(row("Slides from my keynote"));
    }

    /** J37: the post's own screen shows its comments; a comment is sent, the post liked, the likes list and the image save open. */
    @Test
    public void postScreenCommentsLikeLikesListAndSave() throws Exception {
        wall("anna");
        AppRun.tap("Slides from my keynote");
        AppRun.until(() -> AppRun.current() instanceof WallMessageActivity && row("Looking forward to it!") != null);
        WallMessageActivity screen = (WallMessageActivity) AppRun.current();
        String comment = "See you there " + System.nanoTime();
        AppRun.type(R.id.editTextWallMessage, comment);
        AppRun.click(R.id.imageButtonWallSend);
        AppRun.until(() -> row(comment) != null);

        boolean liked = screen.getWallMessage().liked;
        row("Slides from my keynote").findViewById(R.id.buttonLikesWall).performClick();
        AppRun.until(() -> screen.getWallMessage().liked != liked);
        if (!screen.getWallMessage().liked) {
            row("Slides from my keynote").findViewById(R.id.buttonLikesWall).performClick();
            AppRun.until(() -> screen.getWallMessage().liked);
        }
        // The like's answer flips liked at once; the wall's refresh brings the copy that lists the user.
        AppRun.until(() -> String.valueOf(screen.getWallMessage().usersLiked).contains("4"));
        row("Slides from my keynote").findViewById(R.id.layoutLikes).performClick();
        Intent likes = shadowOf(screen).getNextStartedActivity();
        assertEquals(ParticipantsActivity.class.getName(), likes.getComponent().getClassName());
        assertTrue(likes.getStringExtra("ids").contains("4"));

        screen.finish();
        AppRun.settle(10_000);
        AppRun.tap("Great view from the Expo Centre!");
        AppRun.until(() -> AppRun.current() instanceof WallMessageActivity && AppRun.current() != screen);
        Activity photo = AppRun.current();
        row("Great view from the Expo Centre!").findViewById(R.id.imageButtonWallSave).performClick();
        Intent[] picker = new Intent[1];
        AppRun.until(() -> {
            for (org.robolectric.shadows.ShadowActivity.IntentForResult r; picker[0] == null && (r = shadowOf(photo).getNextStartedActivityForResult()) != null; ) {
                picker[0] = Intent.ACTION_CREATE_DOCUMENT.equals(r.intent.getAction()) ? r.intent : null;
            }
            return picker[0] != null;
        });
        Intent create = picker[0];
        assertEquals("wall-view.png", create.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(photo.getCacheDir(), "saved.jpg");
        shadowOf(photo).receiveResult(create, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(out)));
        AppRun.settle(10_000);
        assertTrue(out.length() > 0);
    }

    /** J37 rules: on the post's screen the author's own comment can only be reported (comments are deleted by admins); the author deletes the post there. */
    @Test
    public void postScreenCommentRightsAndAuthorDelete() {
        String text = "Short-lived " + System.nanoTime();
        MainActivity main = wall("anna");
        post(text);
        AppRun.tap(text);
        AppRun.until(() -> AppRun.current() instanceof WallMessageActivity);
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        WallMessageActivity screen = (WallMessageActivity) AppRun.current();
        String first = "First! " + System.nanoTime();
        AppRun.type(R.id.editTextWallMessage, first);
        AppRun.click(R.id.imageButtonWallSend);
        AppRun.until(() -> row(first) != null);
        row(first).findViewById(R.id.imageButtonDeleteWall).performClick();
        AppRun.settle(10_000);
        assertEquals(screen.getString(R.string.alert_report_wall), dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();
        row(text).findViewById(R.id.imageButtonDeleteWall).performClick();
        AppRun.settle(10_000);
        assertEquals(screen.getString(R.string.alert_remove_wall_entry), dialogText(android.R.id.message));
        button(android.R.id.button1);
        AppRun.until(() -> screen.isFinishing() || screen.isDestroyed());
        assertEquals(100, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppRun.until(() -> AppRun.current() == main && row(text) == null);
    }

    /** J37 rules: a post over 1024 characters is refused before sending; a comment on a post deleted meanwhile fails with its message and keeps the text. */
    @Test
    public void failedSendsKeepTheText() {
        MainActivity main = wall("anna");
        String tooLong = new String(new char[1025]).replace('\0', 'x');
        AppRun.type(R.id.editTextWallMessage, tooLong);
        tapView(R.id.imageButtonWallSend);
        assertTrue(shown(main.getString(R.string.error_message_to_long)));
        assertEquals(tooLong, AppRun.<TextView>view(R.id.editTextWallMessage).getText().toString());
        assertNull(row(tooLong.substring(0, 40)));

        String text = "Gone soon " + System.nanoTime();
        post(text);
        AppRun.tap(text);
        AppRun.until(() -> AppRun.current() instanceof WallMessageActivity);
        WallMessageActivity screen = (WallMessageActivity) AppRun.current();
        // the post is deleted elsewhere while its screen is open
        screen.getRepository().deleteEntry(screen.getWallMessage(), null);
        AppRun.settle(10_000);
        AppRun.type(R.id.editTextWallMessage, "Too late");
        tapView(R.id.imageButtonWallSend);
        waitFor(() -> shown(screen.getString(R.string.error_wall_message_deleted)));
        assertEquals("Too late", AppRun.<TextView>view(R.id.editTextWallMessage).getText().toString());
        assertTrue(AppRun.view(R.id.imageButtonWallSend).isShown());
    }

    // ---- driving helpers

    /** From the start (code 3983 typed once the splash takes it) to the summit's main screen. */
    private static MainActivity start() {
        AppRun.launch();
        for (int i = 0; i < 40 && AppRun.current().findViewById(R.id.listViewEvents) == null && !(AppRun.current() instanceof MainActivity); i++) {
            View guid = AppRun.current().findViewById(R.id.buttonGuid);
            if (guid != null && guid.hasOnClickListeners()) {
                AppRun.type(R.id.editTextGuid, "3983");
                guid.performClick();
            }
            AppRun.settle(10_000);
        }
        if (!(AppRun.current() instanceof MainActivity)) {
            AppRun.tap("KIKE Telecom Summit");
            AppRun.until(() -> AppRun.current() instanceof MainActivity);
        }
        return (MainActivity) AppRun.current();
    }

    /** From the start to the summit's main screen, signed in through its login as this seeded user. */
    private static MainActivity signIn(String user) {
        start().openLoginScreen(null);
        AppRun.until(() -> AppRun.current() instanceof pl.elnobex.mkonferencja.activities.LoginActivity);
        AppRun.type(R.id.emailEditText, user + "@eventapp.example");
        AppRun.type(R.id.editTextPassword, Character.toUpperCase(user.charAt(0)) + user.substring(1) + "#2025");
        AppRun.click(R.id.buttonSignIn);
        AppRun.until(() -> AppRun.current() instanceof MainActivity);
        return (MainActivity) AppRun.current();
    }

    /** Taps a view without moving the clock far, so a snackbar it shows is still up. */
    private static void tapView(int id) {
        AppRun.view(id).performClick();
        waitFor(() -> true);
    }

    /** Waits for the condition while the clock moves at most a second a round (snackbars stay). */
    private static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 60; i++) {
            AppRun.settle(1_000);
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("not reached on " + AppRun.describe(AppRun.current()));
    }

    /** From the start, signed in as this seeded user, to the wall. */
    private static MainActivity wall(String user) {
        MainActivity main = signIn(user);
        AppRun.open(19);
        AppRun.until(() -> row("Slides from my keynote") != null);
        return main;
    }

    /** The stand-in's row of this list of the summit, as it keeps it. */
    private static com.google.gson.JsonObject stored(String list, int id) throws ReflectiveOperationException {
        return (com.google.gson.JsonObject) Stored.call(Stored.conf("kike-summit"), "find", list, id);
    }

    /** Taps this option of the attach button's photo/video sheet. */
    private static void sheet(MainActivity main, int option) {
        androidx.fragment.app.DialogFragment sheet = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Dialog");
        View row = sheet.requireDialog().findViewById(option);
        assertTrue(row.isShown());
        row.performClick();
        AppRun.settle(10_000);
    }

    /** Types a post and sends it, then waits for its row. */
    private static void post(String text) {
        AppRun.type(R.id.editTextWallMessage, text);
        AppRun.click(R.id.imageButtonWallSend);
        AppRun.until(() -> row(text) != null);
    }

    /** The wall's (or the post screen's) list row showing this text, or null. */
    private static View row(String text) {
        return row(AppRun.current() instanceof WallMessageActivity ? R.id.recyclerViewComments : R.id.recyclerViewWall, text);
    }

    /** The row of this list showing this text, or null (the list laid out at full height first). */
    private static View row(int listId, String text) {
        RecyclerView list = AppRun.current().findViewById(listId);
        if (list == null) {
            return null;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The text is the latest toast or on screen (a snackbar included). */
    private static boolean shown(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast()) || AppRun.texts().contains(text);
    }

    private static String dialogText(int id) {
        return String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText());
    }

    private static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        return String.valueOf(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
    }

    private static void button(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppRun.settle(10_000);
    }

    /** Taps the entry of the list dialog on top showing this text. */
    private static void pick(String text) {
        View v = AppRun.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        android.widget.ListView list = (android.widget.ListView) v.getParent();
        int at = list.getPositionForView(v);
        list.performItemClick(v, at, at);
        AppRun.settle(10_000);
    }
}
