/*
 * Covers the app's start: reaching the event switcher, entering an event code by typing it or by
 * scanning a drawn QR image, the switcher's sort sheet and an event's password dialog. Its static
 * helpers, also imported by the other shell tests, wait for a screen type, answer the latest input
 * dialog, open an event by its shown name and read the latest dialog's message. The app answers in
 * real time, so each action is followed by a settle or by at(), which polls until the expected
 * activity is on top.
 */
package jobs.shell;

import static launcher.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;
import app.qrscanner.CameraSource;
import app.qrscanner.QrScannerFragment;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.lang.reflect.Field;
import launcher.AppRun;
import launcher.AppTest;
import launcher.Stored;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import pl.elnobex.base.qr.qrscanner.CameraSourcePreview;
import pl.elnobex.mkonferencja.activities.EventSwitcherActivity;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.QRActivity;
import pl.elnobex.mkonferencja.activities.SplashActivity;
import pl.mkonferencja.kikeevents.R;

/** J1-J3: the start, the event code typed or scanned at the splash, the event switcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @After
    public void quiet() {
        // Lets work that is still pending settle before the next test.
        settle(10_000);
    }

    /** Waits (settling) until the screen on top is of this type: the server answers in real time. */
    static <T extends Activity> T at(Class<T> type) {
        // Tries at most 10 times, each with a 100 ms sleep and then a settle; if the type is still
        // not on top, the assertion fails with a description of the current screen.
        for (int i = 0; i < 10 && !type.isInstance(current()); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Turns an interrupt into an unchecked failure, since the helper declares no
                // checked exception.
                throw new IllegalStateException(e);
            }
            settle(10_000);
        }
        assertTrue(describe(current()), type.isInstance(current()));
        return type.cast(current());
    }

    /** The switcher's "Add" button opens the splash with the code entry. */
    static Activity codeEntry() {
        launch();
        at(EventSwitcherActivity.class);
        click(R.id.fabEventsAdd);
        return at(SplashActivity.class);
    }

    static void answer(String text, int button) {
        // Assumes that the latest dialog is an AppCompat AlertDialog with an editTextInput field;
        // the button argument selects positive or negative.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editTextInput)).setText(text);
        ((androidx.appcompat.app.AlertDialog) d).getButton(button).performClick();
        settle(10_000);
    }

    static void openEvent(String name) {
        ListView list = view(R.id.listViewEvents);
        // Only the list's child views, the rows laid out now, are searched, so an event scrolled
        // out of view is not found and the test fails naming the screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((android.widget.TextView) list.getChildAt(i).findViewById(R.id.textViewEventName)).getText().toString().equals(name)) {
                // Passes i as both the position and the id.
                list.performItemClick(list.getChildAt(i), i, i);
                settle(10_000);
                return;
            }
        }
        fail("no event " + name + " on " + describe(current()));
    }

    static String message() {
        android.widget.TextView m = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Null when the latest dialog has no standard message view, as with a custom layout.
        return m == null ? null : m.getText().toString();
    }

    @Test
    public void typedCodeOpensTheGroupsEvents() {
        codeEntry();
        type(R.id.editTextGuid, "3983");
        click(R.id.buttonGuid);
        at(EventSwitcherActivity.class);
        assertTrue(texts().contains("KIKE Workshops Day"));
    }

    @Test
    public void wrongCodeIsRejectedOnTheSplash() {
        codeEntry();
        type(R.id.editTextGuid, "0000");
        click(R.id.buttonGuid);
        // An unknown code keeps the splash on top and shows its error as a toast.
        assertTrue(current() instanceof SplashActivity);
        assertEquals(current().getString(R.string.error_incorrect_reset_code), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedCodeOpensTheGroupsEvents() throws Exception {
        Activity splash = codeEntry();
        // Grants the camera permission and registers camera 0 so that the scanner can open a
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        click(R.id.buttonGuidQR);
        QRActivity qr = (QRActivity) current();
        QrScannerFragment fragment = (QrScannerFragment) qr.getSupportFragmentManager().getFragments().get(0);
        SurfaceView surface = (SurfaceView) ((CameraSourcePreview) fragment.getCameraPreview()).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(surface)).getFakeSurfaceHolder();
        // Calls surfaceCreated on each callback of the fake holder, as a real surface would, so
        // that the camera source can start.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        // Reads CameraSource's private camera field by reflection to reach the camera whose
        // preview frames are fed below.
        Field f = CameraSource.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(fragment.getCameraSource());
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
        // The QR square is as large as the shorter side and is centred: for a 640×480 preview,
        // side is 480, rows start at 0 and columns start at 80.
        int side = Math.min(size.width, size.height);
        BitMatrix qrImage = new QRCodeWriter().encode("3983", BarcodeFormat.QR_CODE, side, side);
        // White background first, then one byte per pixel in the first width×height bytes: 0 for a
        // dark module and 255 for a light one.
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                frame[(y + (size.height - side) / 2) * size.width + x + (size.width - side) / 2] = qrImage.get(x, y) ? 0 : (byte) 255;
        // Feeds the same frame up to 50 times, 100 ms apart, idling the main looper each time,
        // until the scan screen finishes.
        for (int i = 0; i < 50 && !qr.isFinishing(); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        // The splash started the scan for a result, so its intent and the scan screen's result are
        // handed back to it.
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(qr).getResultIntent());
        settle(10_000);
        at(EventSwitcherActivity.class);
    }

    /** J3: the switcher's Sort sheet reorders the open list at once and hides past events (the workshops made past). */
    @Test
    public void sortAndPastEventsApplyAtOnce() {
        JsonObject workshops = Stored.data("kike-workshops").getAsJsonObject("info");
        String start = workshops.get("startDate").getAsString();
        synchronized (Stored.store()) {
            // A 2020 start date makes the workshops a past event; both this change and the restore
            // in finally happen under the store's lock.
            workshops.addProperty("startDate", "2020-05-10");
        }
        try {
            launch();
            at(EventSwitcherActivity.class).onOptionsItemSelected(new RoboMenuItem(R.id.nav_sort));
            settle(10_000);
            Dialog sheet = ShadowDialog.getLatestDialog();
            // The same sheet object is clicked again after each choice, and every click must
            // reorder the list at once.
            sheet.findViewById(R.id.radioButtonSortOldest).performClick();
            settle(10_000);
            assertEquals("KIKE Workshops Day", firstEvent());
            sheet.findViewById(R.id.radioButtonSortNewest).performClick();
            settle(10_000);
            assertEquals("KIKE Telecom Summit", firstEvent());
            sheet.findViewById(R.id.checkBoxHideOldEvents).performClick();
            settle(10_000);
            assertFalse(texts().contains("KIKE Workshops Day"));
        } finally {
            synchronized (Stored.store()) {
                workshops.addProperty("startDate", start);
            }
        }
    }

    static String firstEvent() {
        // Child 0 is the top row laid out, which is the first event in the shown order.
        return ((android.widget.TextView) ((ListView) view(R.id.listViewEvents)).getChildAt(0).findViewById(R.id.textViewEventName)).getText().toString();
    }

    @Test
    public void switcherChecksEventPasswordThenOpensEvent() {
        launch();
        at(EventSwitcherActivity.class);
        openEvent("KIKE Workshops Day");
        // A wrong event password leaves an error dialog, which is dismissed before the retry.
        answer("nope", DialogInterface.BUTTON_POSITIVE);
        assertEquals(current().getString(R.string.error_incorrect_code), message());
        ShadowDialog.getLatestDialog().dismiss();
        openEvent("KIKE Workshops Day");
        answer("Warsztaty#2025", DialogInterface.BUTTON_POSITIVE);
        // After the right password the switcher is on top again, as workshopsLogin explains; the
        // summit then opens straight to its main screen with no password asked.
        at(EventSwitcherActivity.class);
        openEvent("KIKE Telecom Summit");
        at(MainActivity.class);
    }
}
