/*
 * These Robolectric tests drive the app's screens through the shared AppRun helpers and check what
 * each screen shows, stores or starts. Drawn codes are read back with ZXing. Camera frames holding
 * a generated QR code are pushed into the shadow camera the scanner fragment opened. Intents the
 * app starts are taken from the application's started-activity queue: started() and
 * getNextStartedActivity remove them, while next() only peeks. One test changes the shared stored
 * config in place and puts it back in a finally block.
 */
package jobs.tools;

import static launcher.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.qrscanner.CameraSource;
import app.qrscanner.QrScannerFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import launcher.AppRun;
import launcher.AppTest;
import launcher.Stored;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import pl.elnobex.base.qr.qrscanner.CameraSourcePreview;
import pl.elnobex.mkonferencja.activities.BusinessCardActivity;
import pl.elnobex.mkonferencja.activities.GalleryDetailActivity;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.SurveyActivity;
import pl.elnobex.mkonferencja.activities.UserActivity;
import pl.elnobex.mkonferencja.activities.WeatherDayActivity;
import pl.elnobex.mkonferencja.activities.WebActivity;
import pl.mkonferencja.kikeevents.R;

/** J42-J47: my QR code, business cards, web page, floor plans, QR scanner module, weather. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends AppTest {

    // ---- driving helpers ----

    /** From the start to the summit's main screen. */
    static MainActivity summit() {
        return AppRun.main("KIKE Telecom Summit");
    }

    /** From the start to the summit's main screen, signed in as this seeded user. */
    static void signedInAs(String user) {
        AppRun.signedIn(user);
    }

    /** The intent the app starts while this runs (taken before settle hands it on), or null. */
    static Intent started(Runnable action) {
        // The action runs first, and the queue is checked before any idling, so an intent started
        // during the action itself comes back at once. Otherwise it tries up to 60 rounds of
        // idling and 100 ms sleeps, about six seconds, then gives null.
        action.run();
        for (int i = 0; i < 60; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            // Runs the tasks queued on the main looper, so an intent started from posted work is
            // in the queue on the next round.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(100);
        }
        return null;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that lambdas and helpers using sleep need not declare
            // InterruptedException.
            throw new IllegalStateException(e);
        }
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** What the image view with this id shows, read as a barcode of any format. */
    static Result barcode(int id) throws Exception {
        // The cast only works when the image view holds a BitmapDrawable; any other drawable
        // throws ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) AppRun.<ImageView>view(id).getDrawable()).getBitmap();
        // One ARGB int per pixel, read row by row with a stride equal to the width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // MultiFormatReader tries every format it knows, so callers check the format themselves.
        // ZXing throws NotFoundException when nothing decodes.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
    }

    /** Opens the QR scanner module with the camera allowed; the back camera starts. */
    static Camera scanner() throws Exception {
        // Granted before the module opens, so the fragment's camera permission check already
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registers camera id 0, so the shadow reports a camera for the source to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        open(29);
        QrScannerFragment fragment = (QrScannerFragment) ((MainActivity) current()).getCurrentFragment();
        // The preview's first child is the SurfaceView whose fake holder stands in for a real
        // surface.
        SurfaceView surface = (SurfaceView) ((CameraSourcePreview) fragment.getCameraPreview()).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // No real surface is ever created, so each registered callback is told by hand that the
        // surface exists; this is what makes the camera start.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        // Reads the private camera field of the fragment's CameraSource by reflection. If the
        // field is renamed, this throws NoSuchFieldException.
        Field f = CameraSource.class.getDeclaredField("camera");
        f.setAccessible(true);
        return (Camera) f.get(fragment.getCameraSource());
    }

    /** Shows the camera the QR code of this text until the app has reacted (done), then settles. */
    static void scan(Camera camera, String code, BooleanSupplier done) throws Exception {
        // The QR square's side is the shorter preview side. For a 640x480 preview the side is 480,
        // and it is placed 80 pixels in from the left and 0 from the top.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height);
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
        // Buffer of width*height luma bytes plus half again for chroma. For 640x480 that is 307200
        // + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Everything starts white (255). Only the luma plane is then overwritten, with dark
        // modules as 0.
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                frame[(y + (size.height - side) / 2) * size.width + x + (size.width - side) / 2] = qr.get(x, y) ? 0 : (byte) 255;
        // The same frame is offered until done holds, for at most 60 rounds. Each round copies it
        // into the first buffer the app added, since buffered preview callbacks deliver only into
        // supplied buffers. Math.min guards against a buffer of another size.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            byte[] buffer = shadowOf(camera).getAddedCallbackBuffers().get(0);
            System.arraycopy(frame, 0, buffer, 0, Math.min(frame.length, buffer.length));
            shadowOf(camera).invokePreviewCallback(buffer);
            sleep(100);
            // Lets replies posted to the main thread run before done is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no reaction to " + code + " on " + describe(current()), done.getAsBoolean());
        // Lets the reaction's follow-up work, such as starting an activity, finish before the test
        // carries on.
        settle(10_000);
    }

    static Intent next() {
        // Peeking leaves the intent queued, so the settle in scan can still hand it on.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    static BooleanSupplier toast(int id) {
        // Evaluated on each call, so scan's loop sees a toast that appears later.
        return () -> string(id).equals(ShadowToast.getTextOfLatestToast());
    }

    static BooleanSupplier shown(int id) {
        // Matches the string anywhere in the texts currently on screen.
        return () -> texts().contains(string(id));
    }

    // ---- J42 my QR code ----

    @Test
    public void myQrCodeShowsTheRegistrationId() throws Exception {
        signedInAs("user");
        open(25);
        Result code = barcode(R.id.imageViewQRCode);
        assertEquals(BarcodeFormat.QR_CODE, code.getBarcodeFormat());
        // The signed-in user's registration id is what the code encodes.
        assertEquals("SUM-00003", code.getText());
    }

    /** The conference's qrCodeType 1 draws the registration id as a CODE_128 barcode instead. */
    @Test
    public void barcodeFormatChosenByTheConfig() throws Exception {
        // The stored config object is changed in place. The finally block writes 0 back even if an
        // assertion fails, so later tests see that value.
        com.google.gson.JsonObject config = Stored.data("kike-summit").getAsJsonObject("config");
        config.addProperty("qrCodeType", 1);
        try {
            signedInAs("user");
            open(25);
            Result code = barcode(R.id.imageViewQRCode);
            assertEquals(BarcodeFormat.CODE_128, code.getBarcodeFormat());
            assertEquals("SUM-00003", code.getText());
        } finally {
            config.addProperty("qrCodeType", 0);
        }
    }

    // ---- J46 QR scanner module ----

    @Test
    public void scannedSurveyTagOpensTheSurvey() throws Exception {
        summit();
        Camera camera = scanner();
        // next() is called twice here; because it only peeks, both calls see the same intent.
        // After scan settles, the survey screen is current, and its extras are checked.
        scan(camera, "open_12_KIKE-SURVEY-EVENT", () -> next() != null && SurveyActivity.class.getName().equals(next().getComponent().getClassName()));
        assertEquals(482, current().getIntent().getIntExtra("surveyId", 0));
    }

    @Test
    public void scannedUrlOpensThePageWhileACodeNeedsLogin() throws Exception {
        summit();
        Camera camera = scanner();
        // With no one signed in, this code only brings the must-login toast, while the URL below
        // still opens.
        scan(camera, "KIKE-BOOTH-A1", toast(R.string.alert_chat_must_be_login));
        settle(10_000);
        Intent[] page = new Intent[1];
        // getNextStartedActivity removes what it returns, so the first intent found is kept in
        // page[0] rather than being lost on the next round.
        scan(camera, "https://kike.example/booth", () -> (page[0] = page[0] != null ? page[0]
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, page[0].getAction());
        assertEquals(Uri.parse("https://kike.example/booth"), page[0].getData());
    }

    @Test
    public void scannedCodeIsSentOnceAndUnknownCodesAreRefused() throws Exception {
        signedInAs("user");
        Camera camera = scanner();
        // The first scan is accepted; the same code again reports it as used; an unknown code is
        // not handled. A settle between scans lets each reply finish first.
        scan(camera, "KIKE-KEYNOTE", shown(R.string.alert_qr_code_send));
        settle(10_000);
        scan(camera, "KIKE-KEYNOTE", shown(R.string.qr_error_used));
        settle(10_000);
        scan(camera, "KIKE-NO-SUCH-CODE", shown(R.string.qr_error_not_handled));
    }

    // ---- J43 business cards ----

    @Test
    public void businessCardCollectedByScanIsSharedMailedCalledAndDeleted() throws Exception {
        signedInAs("anna");
        Camera camera = scanner();
        // Either the sent message or the card-already-exists message counts, so the test passes
        // whether or not this card was already collected.
        scan(camera, "SUM-00003", () -> texts().contains(string(R.string.alert_qr_code_send)) || texts().contains(string(R.string.qr_error_buisness_exists)));
        open(26);
        until(() -> texts().contains("Jan Kowalski"));
        RecyclerView list = view(R.id.recyclerViewBusinessCard);
        View row = withText(list, "Jan Kowalski");
        while (row.getParent() != list) row = (View) row.getParent();
        // A final copy, so the lambdas below can use the row.
        View card = row;
        Intent mail = started(() -> card.findViewById(R.id.buttonEmail).performClick());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {"user@eventapp.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent call = started(() -> card.findViewById(R.id.buttonPhone).performClick());
        assertEquals(Uri.parse("tel:+48600100003"), call.getData());
        Intent share = started(() -> card.findViewById(R.id.buttonSave).performClick());
        Uri vcf = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream's last path segment names the vCard file under files/temp. vCard lines
        // end in CRLF.
        String text = new String(java.nio.file.Files.readAllBytes(new java.io.File(new java.io.File(current().getFilesDir(), "temp"), vcf.getLastPathSegment()).toPath()));
        assertTrue(text, text.startsWith("BEGIN:VCARD\r\n") && text.contains("N:Kowalski;Jan\r\n") && text.contains("ORG:Orange Polska\r\n"));
        card.findViewById(R.id.imageButtonDelete).performClick();
        settle(10_000);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !texts().contains("Jan Kowalski"));
    }

    @Test
    public void ownCardNeedsANameAndEmailOrPhoneBeforeSaving() {
        signedInAs("user");
        open(26);
        click(R.id.buttonEditBusinessCard);
        until(() -> current() instanceof BusinessCardActivity);
        assertEquals("Jan", AppRun.<TextView>view(R.id.editTextUserName).getText().toString());
        // With name, e-mail and phone all empty, saving shows both the required-name error and the
        // e-mail-or-phone error.
        type(R.id.editTextUserName, "");
        type(R.id.editTextUserEmail, "");
        type(R.id.editTextUserPhoneNumber, "");
        click(R.id.buttonSave);
        assertEquals(string(R.string.required_field), AppRun.<com.google.android.material.textfield.TextInputLayout>view(R.id.textInputLayoutFirstName).getError());
        assertEquals(string(R.string.required_field_email_or_phone), AppRun.<com.google.android.material.textfield.TextInputLayout>view(R.id.textInputLayoutPhone).getError());
        // After buttonCopy is clicked and a title is typed, saving succeeds with the saved toast.
        click(R.id.buttonCopy);
        type(R.id.editTextUserTitle, "Senior network engineer");
        click(R.id.buttonSave);
        until(toast(R.string.alert_business_card_saved));
    }

    // ---- J44 web page ----

    @Test
    public void webModuleShowsTheConfiguredPageAndHandsMailLinksOn() {
        summit();
        open(27);
        WebView web = view(R.id.webView);
        assertEquals("https://kike.example/summit", shadowOf(web).getLastLoadedUrl());
        Uri mailto = Uri.parse("mailto:office@kike.example");
        // Built by hand so the WebView client's shouldOverrideUrlLoading can be called directly
        // with a mailto link.
        android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return mailto; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        boolean[] handled = new boolean[1];
        // A true result means the client took the link itself, and the intent it started carries
        // the mailto Uri as data.
        Intent mail = started(() -> handled[0] = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request));
        assertTrue(handled[0]);
        assertEquals(mailto, mail.getData());
    }

    @Test
    public void plainPageShowsTheGroupsPrivacyNotice() {
        signedInAs("user");
        click(R.id.imageButtonEditUser);
        until(() -> current() instanceof UserActivity);
        click(R.id.buttonRodo);
        until(() -> current() instanceof WebActivity);
        // The on-screen texts serve as the failure message.
        assertTrue(texts(), texts().contains("GDPR notice: you can ask us to delete your data at any time."));
    }

    // ---- J45 floor plans ----

    @Test
    public void floorPlansZoomShareAndSave() {
        summit();
        open(28);
        until(() -> texts().contains("Ground floor"));
        assertEquals(2, AppRun.<RecyclerView>view(R.id.listViewGallery).getAdapter().getItemCount());
        RecyclerView list = view(R.id.listViewGallery);
        View plan = withText(list, "Ground floor");
        while (plan.getParent() != list) plan = (View) plan.getParent();
        View row = plan;
        Intent share = started(() -> row.findViewById(R.id.imageButtonGalleryShare).performClick());
        assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        Intent save = started(() -> row.findViewById(R.id.imageButtonGallerySave).performClick());
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // The suggested file name is the plan's image name with .jpeg appended.
        assertEquals("plan-ground.png.jpeg", save.getStringExtra(Intent.EXTRA_TITLE));
        settle(10_000);
        // A tap on the row opens the detail pager, which shows both plans and starts at the first.
        row.performClick();
        settle(10_000);
        until(() -> current() instanceof GalleryDetailActivity);
        ViewPager2 pager = view(R.id.viewPagerPhotos);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(0, pager.getCurrentItem());
    }

    // ---- J47 weather ----

    @Test
    public void weatherForecastOpensTheDay() {
        summit();
        open(32);
        // now's forecast fills the header and the first row, then one row a day
        until(() -> "7°C".contentEquals(AppRun.<TextView>view(R.id.textViewTemperature).getText()));
        RecyclerView days = view(R.id.listViewWeather);
        assertEquals(3, days.getAdapter().getItemCount());
        // Scrolling binds the row at position 1, so its temperature appears among the texts.
        days.scrollToPosition(1);
        until(() -> texts().contains("19°C"));
        tap("19°C");
        until(() -> current() instanceof WeatherDayActivity);
        // the day of the stand-in's forecast (its "tomorrow" is a Warsaw day's)
        long day = ((com.google.gson.JsonObject) Stored.call(Stored.conf("kike-summit"), "find", "weather_items", 411)).get("date").getAsLong();
        assertEquals(new java.text.SimpleDateFormat("EEEE, dd MMMM", java.util.Locale.getDefault()).format(new java.util.Date(day * 1000)), current().getTitle().toString());
        until(() -> texts().contains("19°C"));
        assertEquals(2, AppRun.<RecyclerView>view(R.id.listViewWeather).getAdapter().getItemCount());
    }
}
