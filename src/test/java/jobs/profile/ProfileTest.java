package jobs.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.function.Predicate;
import launcher.AppRun;
import launcher.AppTest;
import launcher.Stored;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import app.auth.UserService;
import app.dialog.ChangePasswordDialog;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.ParticipantsActivity;
import pl.elnobex.mkonferencja.activities.PushConfigActivity;
import pl.elnobex.mkonferencja.activities.UserActivity;
import pl.elnobex.mkonferencja.activities.VideoActivity;
import pl.elnobex.mkonferencja.activities.VideoWebActivity;
import pl.mkonferencja.kikeevents.R;

/** J48-J53 from the app's start: ranking, room matching, streams, photo booth, own profile, push topics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {
    /** J48: the ranking lists the groups with their summed points, highest first. */
    @Test
    public void groupRankingHighestFirst() {
        start(null);
        AppRun.open(33);
        ListView list = AppRun.view(R.id.listViewGroupRanking);
        AppRun.until(() -> list.getCount() == 3);
        for (int i = 1; i < 3; i++) {
            assertTrue(points(list, i - 1) >= points(list, i));
        }
        assertTrue(AppRun.texts().contains("Attendees") && AppRun.texts().contains("VIP") && AppRun.texts().contains("Press"));
    }

    /** J49: invite a participant picked from the list to share a room, then cancel the invitation. */
    @Test
    public void matchingInviteThenCancel() {
        try {
            MainActivity main = start("user");
            AppRun.open(34);
            AppRun.until(() -> AppRun.texts().contains("Find someone to share a hotel room with."));
            pick(main, "Sara Speaker");
            answer(DialogInterface.BUTTON_POSITIVE); // "Invite Sara Speaker to share a room?"
            AppRun.until(() -> row("Sara Speaker", main.getString(R.string.meeting_awaiting)) != null);
            row("Sara Speaker", main.getString(R.string.meeting_awaiting)).findViewById(R.id.buttonMatchingCancel).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            AppRun.until(() -> state(3, 2) == 4 && row("Sara Speaker", main.getString(R.string.meeting_awaiting)) == null);
        } finally {
            resetMatches();
        }
    }

    /**
     * J49 rules: invitations to the user are rejected or accepted; with an accepted match no new one can
     * start, and accepting another one fails on the server, the room being taken.
     */
    @Test
    public void matchingAcceptRejectAndTaken() {
        try {
            invite(4, 3);
            invite(2, 3);
            MainActivity main = start("user");
            String toAccept = main.getString(R.string.meeting_to_accept);
            AppRun.open(34);
            AppRun.until(() -> row("Anna Nowak", toAccept) != null && row("Sara Speaker", toAccept) != null);
            row("Sara Speaker", toAccept).findViewById(R.id.buttonMatchingCancel).performClick(); // reject
            answer(DialogInterface.BUTTON_POSITIVE);
            AppRun.until(() -> row("Sara Speaker", main.getString(R.string.meeting_reject)) != null);
            assertEquals(2, state(2, 3));
            row("Anna Nowak", toAccept).findViewById(R.id.buttonMatchingConfirm).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            AppRun.until(() -> row("Anna Nowak", main.getString(R.string.meeting_accept)) != null);
            assertEquals(1, state(4, 3));
            assertFalse(member(3).get("_hotelRoom").getAsString().isEmpty());
            AppRun.view(R.id.fabNewMatching).performClick();
            assertEquals(main.getString(R.string.alert_matching_has_accepted), ShadowToast.getTextOfLatestToast());
            invite(2, 3); // Sara again, while Jan's room is taken
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("refresh-matching"));
            AppRun.until(() -> row("Sara Speaker", toAccept) != null);
            row("Sara Speaker", toAccept).findViewById(R.id.buttonMatchingConfirm).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            AppRun.until(() -> main.getString(R.string.error_cant_matching_change).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, state(2, 3));
        } finally {
            resetMatches();
        }
    }

    /** J50 (signed in): a live web stream opens the web player with the embed sized to the screen and the stream's chat below; a recording opens ExoPlayer. */
    @Test
    public void streamsWebAndVideo() {
        start("anna");
        AppRun.open(35);
        AppRun.until(() -> stream("Keynote recording") && stream("Main hall live"));
        AppRun.tap("Main hall live");
        AppRun.until(() -> AppRun.current() instanceof VideoWebActivity);
        String page = shadowOf((WebView) AppRun.view(R.id.webView)).getLastLoadData().data;
        assertTrue(page, page.contains("width=\"100%\"") && page.contains("youtube.com/embed/kike-main"));
        AppRun.click(R.id.buttonChat);
        AppRun.until(() -> AppRun.view(R.id.recyclerViewChat).isShown() && ((RecyclerView) AppRun.view(R.id.recyclerViewChat)).getAdapter().getItemCount() > 0); // the room's messages
        assertTrue(AppRun.view(R.id.swipeRefreshLayoutWeb).getHeight() > 0); // the player keeps its place above the chat
        AppRun.current().finish();
        AppRun.settle(1000);
        AppRun.until(() -> stream("Keynote recording"));
        String[] played = new String[1];
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (activity instanceof VideoActivity) {
                    played[0] = ((VideoActivity) activity).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
                }
            }

            @Override public void onActivityCreated(Activity a, android.os.Bundle b) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        AppRun.tap("Keynote recording");
        // the player got the recording's address; the server has no such file, and its 404 closes the player with a message
        AppRun.until(() -> played[0] != null && AppRun.current() instanceof MainActivity);
        assertTrue(played[0], played[0].endsWith("/uploads/keynote-recording.mp4"));
        MainActivity video = (MainActivity) AppRun.current();
        assertEquals(video.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** J50 rule: a stream that has not started yet says when it starts instead of opening. */
    @Test
    public void streamNotStartedSaysWhen() {
        start("speaker"); // VIP group: sees the VIP Zoom meeting of tomorrow
        AppRun.open(35);
        AppRun.until(() -> stream("VIP Q&A (Zoom)"));
        AppRun.tap("VIP Q&A (Zoom)");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("The stream starts at "));
        assertTrue(AppRun.current() instanceof MainActivity);
    }

    /** J51: a photo taken with the camera gets the configured watermark (bottom left), is kept, saved and shared. */
    @Test
    public void photoBoothWatermarkSaveShare() throws Exception {
        MainActivity main = start(null);
        File photo = shoot(main);
        Bitmap kept = BitmapFactory.decodeFile(photo.getPath());
        assertTrue(Color.red(kept.getPixel(kept.getWidth() - 5, 5)) < 30); // the photo itself stays black
        AppRun.view(R.id.buttonShare).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        AppRun.view(R.id.buttonSave).performClick();
        ShadowActivity.IntentForResult save = forResult(i -> Intent.ACTION_CREATE_DOCUMENT.equals(i.getAction()));
        File saved = new File(main.getCacheDir(), "saved.jpeg");
        shadowOf(main).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertEquals(kept.getWidth(), BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    /** J51: with no watermark width in the config, the photo still gets the watermark, at its own size. */
    @Test
    public void photoBoothWithoutWidthKeepsWatermarkSize() throws Exception {
        JsonObject config = Stored.data("kike-summit").getAsJsonObject("config");
        com.google.gson.JsonElement width = config.remove("photoBoothWidth");
        try {
            shoot(start(null));
        } finally {
            config.add("photoBoothWidth", width);
        }
    }

    /** Opens the photo booth, takes a black photo with the camera and crops it: the kept file, once watermarked. */
    static File shoot(MainActivity main) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        AppRun.open(36);
        AppRun.until(() -> ((ImageView) AppRun.view(R.id.imageView)).getDrawable() != null); // the watermark is loaded
        AppRun.view(R.id.fabNewPhoto).performClick();
        ShadowActivity.IntentForResult shot = forResult(i -> "android.media.action.IMAGE_CAPTURE".equals(i.getAction()));
        Uri out = shot.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = main.getContentResolver().openOutputStream(out)) {
            image(600, 800, Color.BLACK).compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        crop(main);
        File photo = new File(main.getFilesDir(), "temp/photo_booth_temp.jpeg");
        AppRun.until(() -> AppRun.view(R.id.buttonShare).getVisibility() == View.VISIBLE && watermarked(BitmapFactory.decodeFile(photo.getPath())));
        return photo;
    }

    /** J52: edit the bio and a link, pick and crop an avatar from the gallery, save: the server keeps them. */
    @Test
    public void profileEditedWithAvatar() throws Exception {
        UserActivity user = profile("user");
        AppRun.type(R.id.editTextUserBio, "Radio planner with ten years in 5G.");
        AppRun.type(R.id.editTextUserLinkedin, "jan-kowalski");
        assertEquals(View.VISIBLE, AppRun.view(R.id.buttonChangeUser).getVisibility());
        AppRun.view(R.id.imageViewUserAvatar).performClick();
        AppRun.settle(1000);
        DialogFragment sheet = (DialogFragment) user.getSupportFragmentManager().findFragmentByTag("Dialog");
        sheet.requireView().findViewById(R.id.linearGalleryPhoto).performClick();
        ShadowActivity.IntentForResult pick = forResult(i -> Intent.ACTION_GET_CONTENT.equals(i.getAction()));
        File picked = new File(user.getCacheDir(), "gallery.png");
        try (OutputStream o = new FileOutputStream(picked)) {
            image(400, 300, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(user).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(user);
        AppRun.until(() -> user.getAvatarChanged());
        Bitmap avatar = BitmapFactory.decodeFile(user.getAvatarFilePath());
        assertEquals(avatar.getWidth(), avatar.getHeight()); // cropped square
        AppRun.click(R.id.buttonChangeUser);
        AppRun.until(() -> user.getString(R.string.alert_user_data_changed).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject account = account(3);
        assertEquals("Radio planner with ten years in 5G.", account.get("bio").getAsString());
        assertEquals("jan-kowalski", account.get("socialLinkedin").getAsString());
        assertTrue(account.get("photo").getAsString().contains("/uploads/"));
    }

    /** J52 rules: a weak new password is refused in the dialog, a wrong old one by the server; a right change logs out. */
    @Test
    public void passwordRules() {
        UserActivity user = profile("anna");
        try {
            changePassword(user, "Anna#2025", "weakpass");
            assertEquals(user.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
            assertEquals("Anna#2025", account(4).get("_password").getAsString());
            changePassword(user, "Wrong#2025", "Better#2026");
            AppRun.until(() -> user.getString(R.string.error_invalid_old_password).equals(ShadowToast.getTextOfLatestToast()));
            changePassword(user, "Anna#2025", "Better#2026");
            AppRun.until(() -> user.getString(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Better#2026", account(4).get("_password").getAsString());
            AppRun.until(() -> !new UserService(user).isLoggedIn());
        } finally {
            account(4).addProperty("_password", "Anna#2025");
        }
    }

    /** J52: tags chosen in the dialog, the profile hidden, then log out. */
    @Test
    public void tagsHideAndLogout() {
        UserActivity user = profile("user");
        try {
            AppRun.until(() -> AppRun.texts().contains(user.getString(R.string.active_tags, 2)));
            AppRun.click(R.id.buttonSetTags);
            Dialog tags = ShadowDialog.getLatestDialog();
            View cloud = AppRun.withText(tags.getWindow().getDecorView(), "Cloud");
            while (!cloud.isClickable()) {
                cloud = (View) cloud.getParent();
            }
            cloud.performClick();
            ((AlertDialog) tags).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.until(() -> AppRun.texts().contains(user.getString(R.string.active_tags, 3)));
            assertTrue(member(3).get("tags").toString(), member(3).get("tags").toString().matches("\\[23\\d,23\\d,23\\d]") && member(3).get("tags").toString().contains("232"));
            AppRun.click(R.id.buttonHideProfile);
            answer(DialogInterface.BUTTON_POSITIVE);
            AppRun.until(() -> !member(3).get("is_public").getAsBoolean());
            assertEquals(View.GONE, user.findViewById(R.id.buttonHideProfile).getVisibility());
            AppRun.click(R.id.buttonLogout);
            answer(DialogInterface.BUTTON_POSITIVE);
            AppRun.until(() -> !new UserService(user).isLoggedIn());
        } finally {
            JsonObject jan = member(3);
            jan.add("tags", JsonParser.parseString("[231,233]"));
            jan.addProperty("is_public", true);
            Stored.call(conf(), "touch", jan);
        }
    }

    /** J53: notifications, "configure": a switch per tag, kept when the screen opens again, (un)subscribing its Firebase topic. */
    @Test
    public void pushTopicSwitches() {
        start(null);
        AppRun.open(8);
        AppRun.click(R.id.buttonConfigPush);
        AppRun.until(() -> AppRun.current() instanceof PushConfigActivity && AppRun.texts().contains("Agenda changes"));
        androidx.appcompat.widget.SwitchCompat agenda = switchOf("Agenda changes");
        assertFalse(agenda.isChecked());
        agenda.performClick();
        AppRun.current().finish();
        AppRun.settle(1000);
        AppRun.click(R.id.buttonConfigPush);
        AppRun.until(() -> AppRun.current() instanceof PushConfigActivity && AppRun.texts().contains("Agenda changes"));
        assertTrue(switchOf("Agenda changes").isChecked());
        assertFalse(switchOf("Networking").isChecked());
        // the tag's topic is asked of Firebase (the user's id, the slug and the name)
        AppRun.until(() -> AppRun.firebaseTopics().matches("(?s).*S![^,]*_agenda_[^,]*_android,.*"));
        switchOf("Agenda changes").performClick();
        AppRun.current().finish();
        AppRun.settle(1000);
        AppRun.click(R.id.buttonConfigPush);
        AppRun.until(() -> AppRun.current() instanceof PushConfigActivity && AppRun.texts().contains("Agenda changes"));
        assertFalse(switchOf("Agenda changes").isChecked());
        // and dropped again in each of the conference's languages
        AppRun.until(() -> AppRun.firebaseTopics().matches("(?s).*U![^,]*_agenda_en_android,.*"));
    }

    // ---- driving ----

    /** From the start to the summit's main screen, signed in as this seeded user unless null. */
    static MainActivity start(String user) {
        if (user == null) {
            return AppRun.main("KIKE Telecom Summit");
        }
        AppRun.signedIn(user);
        AppRun.until(() -> AppRun.current() instanceof MainActivity && new UserService(AppRun.current()).isLoggedIn());
        return (MainActivity) AppRun.current();
    }

    /** Signed in, the drawer header's edit button opens the own profile. */
    static UserActivity profile(String user) {
        start(user);
        AppRun.click(R.id.imageButtonEditUser);
        AppRun.until(() -> AppRun.current() instanceof UserActivity);
        return (UserActivity) AppRun.current();
    }

    /** The FAB opens the participant picker; the user taps this one, and the picker's result goes back as Android sends it. */
    static void pick(MainActivity main, String name) {
        AppRun.click(R.id.fabNewMatching);
        AppRun.until(() -> AppRun.current() instanceof ParticipantsActivity && at((ListView) AppRun.view(R.id.listViewSpeakers), name) >= 0);
        Activity picker = AppRun.current();
        ListView list = AppRun.view(R.id.listViewSpeakers);
        int position = at(list, name);
        list.setSelection(position);
        AppRun.settle(500);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        Intent data = shadowOf(picker).getResultIntent();
        int code = shadowOf(picker).getResultCode();
        AppRun.settle(1000);
        shadowOf(main).receiveResult(picker.getIntent(), code, data);
        AppRun.settle(1000);
    }

    /** The position of this participant in the picker's list, or -1. */
    static int at(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((app.model.Participant) list.getItemAtPosition(i)).displayName())) {
                return i;
            }
        }
        return -1;
    }

    /** The newest activity started for a result that matches. */
    static ShadowActivity.IntentForResult forResult(Predicate<Intent> match) {
        ShadowActivity shadow = shadowOf(AppRun.current());
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
            if (match.test(next.intent)) {
                return next;
            }
        }
        throw new AssertionError("nothing started for a result");
    }

    /** Runs the crop screen the app asked for and hands its result back to the app. */
    static void crop(Activity host) {
        ShadowActivity.IntentForResult ask = forResult(i -> i.getComponent() != null && i.getComponent().getClassName().equals(CropImageActivity.class.getName()));
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, ask.intent).setup();
        shadowOf(host).receiveResult(ask.intent, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
        cropper.destroy();
        AppRun.settle(2000);
    }

    static void changePassword(UserActivity user, String old, String fresh) {
        user.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_password));
        AppRun.settle(1000);
        ChangePasswordDialog dialog = (ChangePasswordDialog) user.getSupportFragmentManager().findFragmentByTag("DialogPassword");
        dialog.oldPasswordInput.setText(old);
        dialog.newPasswordInput.setText(fresh);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(2000);
        if (dialog.getDialog() != null && dialog.getDialog().isShowing()) {
            dialog.dismiss();
            AppRun.settle(1000);
        }
    }

    /** Taps a button of the dialog on top. */
    static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppRun.settle(2000);
    }

    static Bitmap image(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Scrolls the stream list to this stream; false while it is not listed. */
    static boolean stream(String name) {
        RecyclerView list = AppRun.view(R.id.listView);
        java.util.List<app.model.Stream> rows = ((app.core.main.adapters.StreamAdapter) list.getAdapter()).getRows();
        for (int i = 0; i < rows.size(); i++) {
            if (name.equals(rows.get(i).getStreamName())) {
                list.scrollToPosition(i);
                AppRun.settle(500);
                return AppRun.texts().contains(name);
            }
        }
        return false;
    }

    /** Bottom left (layout 0) shows the watermark's colour. */
    static boolean watermarked(Bitmap b) {
        return b != null && Color.red(b.getPixel(5, b.getHeight() - 5)) + Color.green(b.getPixel(5, b.getHeight() - 5)) > 100;
    }

    static int points(ListView list, int i) {
        return ((org.json.JSONObject) list.getItemAtPosition(i)).optInt("gamificationPoints");
    }

    /** The matching row of this participant showing this status, or null. */
    static View row(String name, String status) {
        RecyclerView list = AppRun.view(R.id.recyclerViewMatching);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            android.widget.TextView shown = row.findViewById(R.id.textViewMatchingStatus);
            if (AppRun.withText(row, name) != null && shown != null && status.contentEquals(shown.getText())) {
                return row;
            }
        }
        return null;
    }

    static androidx.appcompat.widget.SwitchCompat switchOf(String tag) {
        View v = AppRun.withText(AppRun.view(R.id.listViewNotifiTags), tag);
        while (v.findViewById(R.id.switchTag) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(R.id.switchTag);
    }

    // ---- the stand-in's store, as another participant's device would change it ----

    static Object conf() {
        return Stored.conf("kike-summit");
    }

    static JsonObject member(int uid) {
        return (JsonObject) Stored.call(conf(), "find", "users", uid);
    }

    static JsonObject account(int uid) {
        return (JsonObject) Stored.call(Stored.store(), "account", uid);
    }

    /** A participant's invitation to share a room, sent from their own device. */
    static void invite(int from, int to) {
        Object id = Stored.call(Stored.store(), "id");
        JsonObject m = new JsonObject();
        m.addProperty("id", (Integer) id);
        m.addProperty("invited", to);
        m.addProperty("createdBy", from);
        m.addProperty("_state", 0);
        m.addProperty("createdAt", System.currentTimeMillis() / 1000);
        ((JsonArray) Stored.call(conf(), "list", "hotel_matches")).add(m);
    }

    /** The state of the newest invitation from one participant to another. */
    static int state(int from, int to) {
        int state = -1;
        for (Object m : (java.util.List<?>) Stored.call(conf(), "rows", "hotel_matches")) {
            JsonObject o = (JsonObject) m;
            if (o.get("createdBy").getAsInt() == from && o.get("invited").getAsInt() == to) {
                state = o.get("_state").getAsInt();
            }
        }
        return state;
    }

    /** Ends the invitations of these tests and frees the rooms they gave. */
    static void resetMatches() {
        for (Object m : (java.util.List<?>) Stored.call(conf(), "rows", "hotel_matches")) {
            ((JsonObject) m).addProperty("_state", 4);
        }
        for (int uid = 1; uid <= 5; uid++) {
            JsonObject m = member(uid);
            if (m != null && m.has("_hotelRoom")) {
                m.remove("_hotelRoom");
                m.remove("_hotel");
                Stored.call(conf(), "touch", m);
            }
        }
    }
}
