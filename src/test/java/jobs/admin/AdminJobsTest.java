package jobs.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import launcher.AppRun;
import launcher.AppTest;
import launcher.Stored;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import app.model.Content;
import app.model.Article;
import app.model.Contact;
import app.ui.screens.GalleryFragment2;
import app.ui.screens.NewsFragment;
import app.ui.screens.PushFragment;
import pl.elnobex.mkonferencja.activities.GalleryAlbumActivity;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.admin.AdminGalleryActivity;
import pl.elnobex.mkonferencja.admin.AdminNewsActivity;
import pl.elnobex.mkonferencja.admin.AdminPushActivity;
import pl.mkonferencja.kikeevents.R;

/**
 * J54-J56 from the app's start, signed in as a seeded admin (or the press officer, who may push):
 * the add buttons of the gallery (type 10), news (type 2) and notifications (type 8) modules.
 */
@RunWith(RobolectricTestRunner.class)
// LEGACY: in NATIVE mode BitmapFactory.decodeFile closes its stream through Robolectric's file
// descriptor interceptor, which needs java.io opened to it (not done by this build's JVM options)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AdminJobsTest extends AppTest {
    private static final String PROVIDER = "pl.mkonferencja.kikeevents.provider";

    @Test
    public void galleryPhotoFromCameraIsUploadedToTheOpenAlbum() throws IOException {
        module("admin", 10);
        AppRun.until(() -> AppRun.texts().contains("Day one"));
        AppRun.tap("Day one");
        AppRun.until(() -> AppRun.current() instanceof GalleryAlbumActivity);
        GalleryAlbumActivity album = (GalleryAlbumActivity) AppRun.current();
        int before = galleryPhotos(album);
        AdminGalleryActivity screen = openAdmin(album, R.id.fabNewPhoto, AdminGalleryActivity.class);
        IntentForResult opened = shadowOf(album).getNextStartedActivityForResult();
        AppRun.until(() -> AppRun.<Spinner>view(R.id.spinnerAlbums).getSelectedItem() != null);
        assertEquals("Day one", ((Content) AppRun.<Spinner>view(R.id.spinnerAlbums).getSelectedItem()).title);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppRun.click(R.id.buttonGetPhoto);
        sheetOption(R.id.linearCameraPhoto);
        IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        write(providerFile(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 0xff3366cc);
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        cropped(screen);
        assertTrue(AppRun.view(R.id.buttonGallerySend).isEnabled());
        String title = "Coffee break " + System.nanoTime();
        AppRun.type(R.id.editTextGalleryTitle, title);
        AppRun.click(R.id.buttonGallerySend);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppRun.until(() -> screen.getString(R.string.alert_photo_sent).equals(ShadowToast.getTextOfLatestToast()));
        back(album, screen, opened);
        AppRun.until(() -> galleryPhotos(album) == before + 1);
        assertTrue(galleryTitles(album).contains(title));
    }

    @Test
    public void galleryPickedPhotosAreEachSentAndAnUnreadableOneFails() throws IOException {
        MainActivity main = module("admin", 10);
        int before = galleryPhotos(main);
        AdminGalleryActivity screen = openAdmin(main, R.id.fabNewPhoto, AdminGalleryActivity.class);
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        // a picked photo that can no longer be read: the form goes out without it and the server refuses it
        pick(screen, Uri.fromFile(new File(screen.getCacheDir(), "gone.jpg")));
        answer(DialogInterface.BUTTON_POSITIVE);
        AppRun.until(() -> screen.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        // two pictures: each is sent, and the end of the batch is told once
        pick(screen, picture("red.jpg", 0xffcc3333), picture("green.jpg", 0xff33cc33));
        answer(DialogInterface.BUTTON_POSITIVE);
        AppRun.until(() -> screen.getString(R.string.alert_photo_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, screen.getPendingCount());
        back(main, screen, opened);
        AppRun.until(() -> galleryPhotos(main) == before + 2);
    }

    @Test
    public void newsArticleWithPhotoIsPostedAndListed() throws IOException {
        MainActivity main = module("admin", 2);
        AdminNewsActivity screen = openAdmin(main, R.id.fabNewNews, AdminNewsActivity.class);
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        AppRun.until(() -> screen.getCategories() != null);
        String title = "Keynote moved to hall B " + System.nanoTime();
        AppRun.type(R.id.editTextNewsTitle, title);
        AppRun.type(R.id.editTextNewsMessage, "The opening keynote starts in hall B at 9:30.");
        AppRun.click(R.id.getPhotoBtn);
        sheetOption(R.id.linearGalleryPhoto);
        IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture("hall.jpg", 0xff996633)));
        cropped(screen);
        assertTrue(screen.getHasPhoto());
        AppRun.click(R.id.buttonNewsSend);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppRun.until(() -> screen.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", AppRun.<android.widget.TextView>view(R.id.editTextNewsTitle).getText().toString());
        back(main, screen, opened);
        AppRun.until(() -> newsList(main).contains(title));
    }

    @Test
    public void emptyNewsTitleIsRefused() {
        MainActivity main = module("admin", 2);
        AdminNewsActivity screen = openAdmin(main, R.id.fabNewNews, AdminNewsActivity.class);
        AppRun.until(() -> screen.getCategories() != null);
        AppRun.type(R.id.editTextNewsMessage, "A text without a title");
        AppRun.click(R.id.buttonNewsSend);
        assertEquals(screen.getString(R.string.admin_add_title), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pushToAGroupIsSentAndInItsInbox() {
        MainActivity main = module("press", 8);
        AdminPushActivity screen = openAdmin(main, R.id.fabNewPush, AdminPushActivity.class);
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        AppRun.until(() -> AppRun.view(R.id.cardViewGroups).getVisibility() == View.VISIBLE);
        String title = "Press conference " + System.nanoTime();
        AppRun.type(R.id.editTextTitle, title);
        AppRun.type(R.id.editTextMessage, "Press room 2 at 13:00.");
        AppRun.click(R.id.buttonGroup);
        choose("Press");
        assertEquals("Press", AppRun.<android.widget.TextView>view(R.id.editTextPushGroups).getText().toString());
        AppRun.click(R.id.buttonPushSend);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppRun.until(() -> screen.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.getResultOk());
        back(main, screen, opened);
        AppRun.until(() -> inbox(main).contains(title));
    }

    @Test
    public void pushRulesShortTitleRefusedNoGroupForEveryoneScheduledWaitsTagToItsTopic() {
        MainActivity main = module("admin", 8);
        AdminPushActivity screen = openAdmin(main, R.id.fabNewPush, AdminPushActivity.class);
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        AppRun.type(R.id.editTextTitle, "A");
        AppRun.type(R.id.editTextMessage, "Lunch is served");
        AppRun.click(R.id.buttonPushSend);
        assertEquals(screen.getString(R.string.admin_add_title), dialogMessage());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // no group chosen: the push goes to everyone
        String everyone = "Lunch " + System.nanoTime();
        AppRun.type(R.id.editTextTitle, everyone);
        AppRun.click(R.id.buttonPushSend);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppRun.until(() -> screen.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("topic:kike-summit_general", pushedTo(everyone));
        // a date (tomorrow) and a time: the push waits until then
        String later = "Tomorrow " + System.nanoTime();
        AppRun.type(R.id.editTextTitle, later);
        AppRun.type(R.id.editTextMessage, "Breakfast at 8:00");
        Calendar tomorrow = Calendar.getInstance(java.util.TimeZone.getTimeZone(screen.getTimeZone())); // the picker's days are the event's
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        AppRun.click(R.id.buttonDate);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        answer(DialogInterface.BUTTON_POSITIVE);
        AppRun.click(R.id.buttonTime);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(8, screen.getScheduledTime().get(Calendar.HOUR_OF_DAY));
        assertFalse(AppRun.<android.widget.TextView>view(R.id.editTextPushDate).getText().toString().isEmpty());
        AppRun.click(R.id.buttonPushSend);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppRun.until(() -> screen.getScheduledTime() == null);
        // a tag chosen: the groups are no longer offered and the push goes to the tag's topic
        String tagged = "Party " + System.nanoTime();
        AppRun.type(R.id.editTextTitle, tagged);
        AppRun.type(R.id.editTextMessage, "Networking party at 20:00");
        AppRun.click(R.id.buttonTag);
        choose("Networking");
        assertEquals(View.GONE, AppRun.view(R.id.cardViewGroups).getVisibility());
        AppRun.click(R.id.buttonPushSend);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppRun.until(() -> pushedTo(tagged) != null);
        assertEquals("topic:kike-summit_networking", pushedTo(tagged));
        back(main, screen, opened);
        AppRun.until(() -> inbox(main).contains(everyone) && inbox(main).contains(tagged));
        assertFalse(inbox(main).contains(later));
    }

    @Test
    public void userWithoutTheRoleGetsNoNewsOrPushButtonAndUploadsAsAUser() {
        MainActivity main = module("user", 8);
        AppRun.until(() -> inbox(main).contains("Welcome!"));
        assertFalse(main.findViewById(R.id.fabNewPush).isShown());
        AppRun.open(2);
        AppRun.until(() -> main.findViewById(R.id.listViewNews) != null);
        assertFalse(main.findViewById(R.id.fabNewNews).isShown());
        // the gallery lets participants upload too (user_can_upload_photo), to the user endpoint
        AppRun.open(10);
        AdminGalleryActivity screen = openAdmin(main, R.id.fabNewPhoto, AdminGalleryActivity.class);
        assertEquals(1, screen.getGalleryType());
    }

    // ---- driving helpers

    /** From the start, signed in as this seeded user, to the drawer module of this type. */
    private static MainActivity module(String user, int type) {
        MainActivity main = AppRun.signedIn(user);
        AppRun.open(type);
        return main;
    }

    /** Taps the module's add button, once it shows, and returns the admin screen it opens. */
    private static <T extends Activity> T openAdmin(Activity host, int fab, Class<T> type) {
        AppRun.until(() -> host.findViewById(fab) != null && host.findViewById(fab).isShown());
        AppRun.click(fab);
        AppRun.until(() -> type.isInstance(AppRun.current()));
        return type.cast(AppRun.current());
    }

    /**
     * Leaves the admin screen by its up button and hands its result to the module, as Android does.
     * Two minutes pass first: the host's clock moves only when idled, while the stand-in stamps
     * what is sent with the real time, and the inbox leaves out what is stamped later than now.
     */
    private static void back(Activity host, Activity screen, IntentForResult opened) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        AppRun.settle(10_000);
        shadowOf(host).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppRun.settle(10_000);
    }

    /** Where the stand-in sent the push with this title (its outbox), or null. */
    private static String pushedTo(String title) {
        synchronized (Stored.store()) {
            for (com.google.gson.JsonElement e : (com.google.gson.JsonArray) Stored.field(Stored.store(), "outbox")) {
                if (e.getAsJsonObject().get("subject").getAsString().endsWith(title)) {
                    return e.getAsJsonObject().get("to").getAsString();
                }
            }
        }
        return null;
    }

    /** Taps a row of the photo sheet (camera, gallery...). */
    private static void sheetOption(int id) {
        View row = ShadowDialog.getLatestDialog().findViewById(id);
        assertNotNull(row);
        row.performClick();
        AppRun.settle(10_000);
    }

    /** Taps this button of the dialog on top. */
    private static void answer(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        int id = which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1 : which == DialogInterface.BUTTON_NEGATIVE ? android.R.id.button2 : android.R.id.button3;
        d.findViewById(id).performClick();
        AppRun.settle(10_000);
    }

    private static String dialogMessage() {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Ticks this entry of the choice dialog on top and confirms it. */
    private static void choose(String name) {
        View v = AppRun.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Answers the multiple pick of the gallery screen with these images, as the system picker does. */
    private static void pick(AdminGalleryActivity screen, Uri... images) {
        AppRun.click(R.id.buttonGallerySendAll);
        IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        ClipData clip = ClipData.newRawUri("", images[0]);
        for (int i = 1; i < images.length; i++) {
            clip.addItem(new ClipData.Item(images[i]));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, data);
        AppRun.settle(10_000);
    }

    /**
     * An image the test makes, as a gallery app offers it (a file Uri: under this host a content
     * Uri's descriptor cannot be closed without opening java.io to Robolectric).
     */
    private static Uri picture(String name, int color) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        write(file, color);
        return Uri.fromFile(file);
    }

    private static void write(File file, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The file behind a Uri of the app's file provider (its files-path "files"), where the camera writes. */
    private static File providerFile(Uri uri) {
        assertEquals(PROVIDER, uri.getAuthority());
        assertEquals("files", uri.getPathSegments().get(0));
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), uri.getPath().substring("/files/".length()));
    }

    /** Runs the crop screen the picker started for a result and hands its result back, as Android does. */
    private static void cropped(Activity host) {
        IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        // taken here, so that the launcher does not start it a second time without passing its result
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity done = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        shadowOf(host).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(done).getResultIntent());
        AppRun.settle(10_000);
    }

    /** The titles in the notifications inbox (the list's items, shown or scrolled away). */
    private static String inbox(MainActivity main) {
        StringBuilder out = new StringBuilder();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PushFragment && ((PushFragment) f).getPushes() != null) {
                for (Contact c : ((PushFragment) f).getPushes()) {
                    out.append(c.name).append('\n');
                }
            }
        }
        return out.toString();
    }

    /** The titles in the news list (its items, shown or scrolled away). */
    private static String newsList(MainActivity main) {
        StringBuilder out = new StringBuilder();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewsFragment && ((NewsFragment) f).getAdapter() != null && ((NewsFragment) f).getAdapter().newsItems != null) {
                for (Article a : ((NewsFragment) f).getAdapter().newsItems) {
                    out.append(a.title).append('\n');
                }
            }
        }
        return out.toString();
    }

    private static GalleryFragment2 gallery(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GalleryFragment2) {
                return (GalleryFragment2) f;
            }
        }
        throw new AssertionError("no gallery on " + AppRun.describe(main));
    }

    private static int galleryPhotos(FragmentActivity main) {
        // the albums screen has read the synced albums (so its photos are the synced ones too)
        AppRun.until(() -> gallery(main).getPhotos() != null && gallery(main).getAlbums() != null
                && (gallery(main).getAlbumId() != -2 || !gallery(main).getAlbums().isEmpty()));
        return gallery(main).getPhotos().size();
    }

    private static String galleryTitles(FragmentActivity main) {
        StringBuilder out = new StringBuilder();
        for (Content c : gallery(main).getPhotos()) {
            out.append(c.title).append('\n');
        }
        return out.toString();
    }
}
