package jobs.events;

import static launcher.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import java.util.Calendar;
import java.util.TimeZone;
import launcher.AppRun;
import launcher.AppTest;
import launcher.Stored;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.activities.*;
import pl.elnobex.mkonferencja.manager.PushMessagingService;
import pl.mkonferencja.kikeevents.R;

/** J38-J41 from the app's start: side activities, shop and auction, meetings, registration and ticket payment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsTest extends AppTest {

    /** J38: Activities -> category -> activity detail; sign up (confirmed), the button turns "Signed up"; the photo opens the gallery; a full activity offers no sign-up. */
    @Test
    public void sideActivityRegisterAndGallery() {
        signedIn("speaker");
        open(21);
        tapExact("Evening");
        assertTrue(current() instanceof ActivitiesActivity);
        until(() -> texts().contains("Vodka tasting"));
        tapExact("Vodka tasting");
        assertTrue(texts().contains(current().getString(R.string.alert_activity_limit)));
        assertFalse(view(R.id.buttonRegisterActivity).isEnabled());
        back();
        tapExact("Gala dinner");
        assertTrue(current() instanceof ActivityDetailActivity);
        assertTrue(texts().contains("Old Town Hall, 19:30."));
        click(R.id.buttonRegisterActivity);
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> current().getString(R.string.signed_in).contentEquals(((TextView) view(R.id.buttonRegisterActivity)).getText()));
        assertFalse(view(R.id.buttonRegisterActivity).isEnabled());
        click(R.id.imageButtonFullscreen);
        assertTrue(current() instanceof GalleryDetailActivity);
        // Opened again once signed up, the activity offers no add button.
        back();
        back();
        tapExact("Gala dinner");
        settle(2_000);
        assertNotEquals(View.VISIBLE, view(R.id.fabAddActivity).getVisibility());
    }

    /** J39: Shop -> Merchandise -> hoodie: pick a size and sign up; Charity auction -> router: bid the offered minimum, the price shows the bid. */
    @Test
    public void productRegisterAndBid() {
        signedIn("admin");
        open(22);
        tapExact("Merchandise");
        until(() -> texts().contains("KIKE hoodie"));
        tapExact("KIKE hoodie");
        assertTrue(current() instanceof ProductDetailActivity);
        settle(2_000);
        assertNotEquals("no size chosen yet", View.VISIBLE, view(R.id.fabAddActivity).getVisibility());
        assertFalse(withText(current().getWindow().getDecorView(), "L (0/10)").isEnabled());
        tap("XL (5/5)");
        click(R.id.buttonRegisterActivity);
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> !view(R.id.buttonRegisterActivity).isEnabled() && texts().contains(current().getString(R.string.choosed)));
        back();
        back();
        tapExact("Charity auction");
        until(() -> texts().contains("Signed 5G router"));
        tap("Signed 5G router");
        ProductDetailActivity detail = (ProductDetailActivity) current();
        double before = detail.getProduct().auctionCurrentBid;
        click(R.id.buttonRegisterActivity);
        press(DialogInterface.BUTTON_POSITIVE); // the bid dialog, at its minimum
        press(DialogInterface.BUTTON_POSITIVE); // "yes" to the confirmation
        until(() -> detail.getProduct().auctionCurrentBid > before);
        double bid = detail.getProduct().auctionCurrentBid;
        assertEquals(before > 0 ? before + 20 : 200, bid, 0.001);
        assertTrue(texts(), texts().contains(current().getString(R.string.actual_price, bid, "PLN")));
        // A higher bid, typed digit by digit, is placed as typed.
        click(R.id.buttonRegisterActivity);
        android.widget.EditText amount = ShadowDialog.getLatestDialog().findViewById(R.id.editTextInput);
        amount.requestFocus();
        amount.getText().clear();
        int higher = (int) bid + 100;
        for (char digit : String.valueOf(higher).toCharArray()) {
            amount.append(String.valueOf(digit));
        }
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> detail.getProduct().auctionCurrentBid > bid);
        assertEquals(higher, detail.getProduct().auctionCurrentBid, 0.001);
    }

    /** J39 rules: a bid below the server's current price (someone outbid the shown one) is refused with 1052's message; the auction push then brings the live price. */
    @Test
    public void staleBidRefusedAndLivePriceArrives() throws Exception {
        signedIn("anna");
        open(22);
        tapExact("Charity auction");
        until(() -> texts().contains("Signed 5G router"));
        tap("Signed 5G router");
        ProductDetailActivity detail = (ProductDetailActivity) current();
        double shown = detail.getProduct().auctionCurrentBid;
        JsonObject router = find("products", 473);
        double outbid = Math.max(shown, 200) + 500;
        synchronized (Stored.store()) {
            router.addProperty("auctionCurrentBid", outbid);
            touch(router);
        }
        click(R.id.buttonRegisterActivity);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> shown(current().getString(R.string.error_auction_wrong_price)));
        assertEquals(shown, detail.getProduct().auctionCurrentBid, 0.001);
        PushMessagingService push = Robolectric.setupService(PushMessagingService.class);
        push.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "auction.CHANGED")
                .addData("slug", MKApp.instance.getAccountInfo().slug).addData("action_id", "473").addData("bid", String.valueOf(outbid)).build());
        until(() -> detail.getProduct().auctionCurrentBid == outbid);
        assertTrue(texts().contains(current().getString(R.string.actual_price, outbid, "PLN")));
    }

    /** J40: Meetings: a tab per meeting day; the invitation waiting for this user is accepted, reminded (menu), then cancelled; a new meeting (picked participant, day, hours, place) is sent and edited. */
    @Test
    public void meetingAcceptRemindCancelCreateEdit() throws Exception {
        MainActivity main = signedIn("user");
        open(23);
        assertEquals(2, ((com.google.android.material.tabs.TabLayout) view(R.id.tabLayout)).getTabCount());
        tapExact("Anna Nowak");
        assertTrue(current() instanceof MeetingPreviewActivity);
        assertTrue(texts().contains(current().getString(R.string.meeting_to_accept)));
        MeetingPreviewActivity invitation = (MeetingPreviewActivity) current();
        click(R.id.imageButtonChat);
        until(() -> current() instanceof ChatActivity);
        back();
        assertSame(invitation, current());
        click(R.id.buttonMeetingAccept);
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> current() == main);
        JsonObject seeded = find("meetings", 561);
        assertEquals(1, seeded.get("meeting_status").getAsInt());
        until(() -> texts().contains("Anna Nowak"));
        main.getSupportFragmentManager().findFragmentById(R.id.container).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nav_notifi_meeting));
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf(main.getSystemService(android.app.AlarmManager.class));
        assertEquals(seeded.get("when").getAsLong() * 1000L - 900_000L, alarms.peekNextScheduledAlarm().triggerAtTime);
        tapExact("Anna Nowak");
        click(R.id.buttonMeetingReject); // reads "Cancel" once accepted
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> current() == main);
        assertEquals(4, seeded.get("meeting_status").getAsInt());

        MeetingActivity form = newMeetingWith("Sara Speaker");
        settle(1000);
        assertEquals("Sara Speaker", ((TextView) view(R.id.textViewMeetingUserName)).getText().toString());
        pickDayAndHours(form, 1, 10, 0, 10, 30);
        assertEquals("10:00", ((TextView) view(R.id.editTextMeetingStartHour)).getText().toString()); // in the conference's zone
        ((android.widget.Spinner) view(R.id.spinnerMeetingPlaces)).setSelection(1);
        type(R.id.editTextMeetingDescription, "Roaming deal");
        click(R.id.buttonMeetingInvite);
        until(() -> current() == main);
        assertEquals(current().getString(R.string.alert_meeting_added), ShadowToast.getTextOfLatestToast());
        JsonObject sent = mine(3, "Roaming deal");
        assertEquals(2, sent.get("invited").getAsInt());
        assertEquals(552, sent.get("place").getAsInt());
        until(() -> texts().contains("Sara Speaker"));
        assertTrue(texts().contains("10:00 - 10:30"));
        tapExact("Sara Speaker");
        MeetingPreviewActivity preview = (MeetingPreviewActivity) current();
        assertTrue(texts().contains(", 10:00 - 10:30"));
        click(R.id.buttonMeetingEdit);
        MeetingActivity edit = (MeetingActivity) current();
        type(R.id.editTextMeetingDescription, "Roaming deal, draft terms");
        click(R.id.buttonMeetingInvite);
        until(() -> current() == preview);
        assertEquals("Roaming deal, draft terms", sent.get("why").getAsString());
        shadowOf(preview).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        settle(1000);
        assertTrue(texts().contains("Roaming deal, draft terms"));
    }

    /** The meetings' "Meet" form with this participant picked from the list, as the picker hands it back. */
    private static MeetingActivity newMeetingWith(String name) {
        click(R.id.fabNewMeeting);
        MeetingActivity form = (MeetingActivity) current();
        click(R.id.cardViewUser);
        ParticipantsActivity picker = (ParticipantsActivity) current();
        pickRow(name);
        until(() -> current() == form);
        shadowOf(form).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        return form;
    }

    /** J40 rule: a meeting in a slot this user already has is refused (1026) and the form stays. */
    @Test
    public void meetingSlotTakenRefused() throws Exception {
        signedIn("anna");
        open(23);
        for (String why : new String[] {"Spectrum talk", "Spectrum talk again"}) {
            MeetingActivity form = newMeetingWith("Sara Speaker");
            pickDayAndHours(form, 2, 11, why.endsWith("again") ? 15 : 0, 11, why.endsWith("again") ? 45 : 30);
            type(R.id.editTextMeetingDescription, why);
            click(R.id.buttonMeetingInvite);
        }
        until(() -> shown(current().getString(R.string.error_meeting_date1)));
        assertTrue(current() instanceof MeetingActivity);
        assertNotNull(mine(4, "Spectrum talk"));
        assertNull(mine(4, "Spectrum talk again"));
    }

    /** Picks, on the meeting form, the conference's day (1 or 2) and the start and end hours through their pickers. */
    private static void pickDayAndHours(MeetingActivity form, int day, int h1, int m1, int h2, int m2) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(form.getTimeZone()));
        c.add(Calendar.DAY_OF_MONTH, day);
        click(R.id.editTextMeetingDay);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.editTextMeetingStartHour);
        TimePickerDialog start = (TimePickerDialog) ShadowDialog.getLatestDialog();
        start.updateTime(h1, m1);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.editTextMeetingEndHour);
        TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
        end.updateTime(h2, m2);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1000);
    }

    /** The server's meeting this user created with this description (or its edit), or null. */
    private static JsonObject mine(int creator, String why) throws ReflectiveOperationException {
        for (com.google.gson.JsonElement e : (com.google.gson.JsonArray) list("meetings")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("createdBy").getAsInt() == creator && (m.get("why").getAsString() + ",").startsWith(why + ",")) {
                return m;
            }
        }
        return null;
    }

    private static Object list(String name) {
        return Stored.call(Stored.conf("kike-summit"), "list", name);
    }

    /** J41: Registration: step 1 (names, e-mail, diet, terms), step 2 (company), a workshop, the summary with prices, order and pay: the billing page stays unpaid and the form then shows "Awaiting payment". */
    @Test
    public void registrationStepsWorkshopAndUnpaidTicket() throws Exception {
        MainActivity main = signedIn("admin");
        open(24);
        app.ui.screens.RegistrationFragment form = (app.ui.screens.RegistrationFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        until(() -> texts().contains("First name*"));
        answer(form, "firstName", "Adam");
        answer(form, "lastName", "Admin");
        answer(form, "email", "adam@eventapp.example");
        tap("Standard");
        ((android.widget.CheckBox) form.findFieldById("terms").findViewById(R.id.checkBoxReg)).setChecked(true);
        tap("Next");
        until(() -> texts().contains("Company (for the invoice)*"));
        answer(form, "company", "KIKE Sp. z o.o.");
        tap("Next");
        until(() -> texts().contains("Workshop: Open RAN hands-on"));
        tap("Workshop: Open RAN hands-on");
        tap("Kontynuuj");
        until(() -> texts().contains("Razem do zapłaty"));
        String summary = texts();
        assertTrue(summary, summary.contains("Conference ticket") && summary.contains("Workshop: Open RAN hands-on") && summary.contains("640"));
        tap("Zamawiam i płacę");
        until(() -> form.returnedFromPayment);
        JsonObject order = order(1);
        assertEquals("unpaid", order.get("status").getAsString());
        assertEquals(640, order.get("amount").getAsDouble(), 0.001);
        reopen(); // back from the payment page
        until(() -> texts().contains(main.getString(R.string.payment_status_awaiting_payment)));
        assertTrue(texts().contains("SUM-00001"));
        assertTrue(texts().contains("Zamawiam i płacę")); // still to be paid
    }

    /** J41 rules: a step is not sent while a required answer is missing or the e-mail is invalid; the country list gives the code of the country shown; at most three workshops can be chosen. */
    @Test
    public void registrationValidationCountryAndWorkshopLimit() throws Exception {
        labWorkshops();
        MainActivity main = signedIn("press");
        open(24);
        app.ui.screens.RegistrationFragment form = (app.ui.screens.RegistrationFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        until(() -> texts().contains("First name*"));
        tap("Next");
        assertEquals(1, form.currentStep);
        answer(form, "firstName", "Piotr");
        answer(form, "lastName", "Prasa");
        answer(form, "email", "piotr@");
        tap("Standard");
        ((android.widget.CheckBox) form.findFieldById("terms").findViewById(R.id.checkBoxReg)).setChecked(true);
        tap("Next");
        assertEquals(1, form.currentStep);
        assertTrue(texts().contains("First name*"));
        android.widget.Spinner country = form.findFieldById("country").findViewById(R.id.spinnerReg);
        for (int at : new int[] {1, country.getCount() / 2, country.getCount() - 1}) {
            country.getOnItemSelectedListener().onItemSelected(country, null, at, at);
            String code = ((org.json.JSONObject) form.findFieldById("country").getTag()).optString("answer");
            assertEquals(country.getItemAtPosition(at), new java.util.Locale("", code).getDisplayCountry());
        }
        answer(form, "email", "piotr@eventapp.example");
        tap("Next");
        until(() -> texts().contains("Company (for the invoice)*"));
        answer(form, "company", "Prasa");
        tap("Next");
        until(() -> texts().contains("Workshop: lab 9472"));
        int chosen = 0;
        for (String title : new String[] {"Workshop: Open RAN hands-on", "Workshop: Kubernetes for telco", "Workshop: lab 9471", "Workshop: lab 9472"}) {
            tap(title);
            chosen = form.registeredCount;
        }
        assertEquals(3, chosen);
        assertEquals(3, form.selectedAgendaIds.size());
    }

    /** J41 PaymentActivity: a registered user whose ticket awaits payment taps the summary's "Zamawiam i płacę": the ticket's price, up to three paid workshops (a fourth is refused), the total by the count's tier; confirm: the server adds the workshops to an unpaid order of that total and the screen closes for the billing page. */
    @Test
    public void paymentActivityWorkshopsTotalAndUnpaidOrder() throws Exception {
        labWorkshops();
        JsonObject speaker = find("users", 2);
        synchronized (Stored.store()) { // registered earlier: the form finished, the ticket awaiting payment
            speaker.add("_reg", com.google.gson.JsonParser.parseString("{\"token\":\"reg-2\",\"step\":5,\"ticket\":1,\"createdAt\":" + System.currentTimeMillis() / 1000 + "}"));
        }
        MainActivity main = signedIn("speaker");
        open(24);
        until(() -> texts().contains(main.getString(R.string.payment_status_awaiting_payment)));
        tap("Zamawiam i płacę");
        until(() -> current() instanceof PaymentActivity && texts().contains("Workshop: lab 9472"));
        PaymentActivity payment = (PaymentActivity) current();
        assertTrue(texts(), texts().contains("Conference ticket\n490 PLN"));
        for (String title : new String[] {"Workshop: Open RAN hands-on", "Workshop: Kubernetes for telco", "Workshop: lab 9471", "Workshop: lab 9472"}) {
            tap(title);
        }
        assertTrue(shown(payment.getString(R.string.error_workshops_limit)));
        assertEquals(3, payment.getCheckedItems().size());
        assertTrue(texts(), texts().contains(payment.getString(R.string.summary_price, "940 PLN"))); // 490 + the tier of 3 workshops
        click(R.id.buttonPay);
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> current() == main);
        JsonObject order = order(2);
        assertEquals("unpaid", order.get("status").getAsString());
        assertEquals(940, order.get("amount").getAsDouble(), 0.001);
        assertEquals("[204,207,9471]", speaker.getAsJsonObject("_reg").get("workshops").toString());
    }

    /** Two more paid workshops on the server (copies of the Open RAN one, an hour and two later), so that four can be tried. */
    private static void labWorkshops() throws ReflectiveOperationException {
        JsonObject workshop = find("agenda_items", 204);
        synchronized (Stored.store()) {
            for (int id : new int[] {9471, 9472}) {
                if (find("agenda_items", id) == null) {
                    JsonObject copy = workshop.deepCopy();
                    copy.addProperty("id", id);
                    copy.addProperty("title", "Workshop: lab " + id);
                    copy.addProperty("start_ts", workshop.get("start_ts").getAsInt() + (id - 9470) * 3600);
                    copy.addProperty("end_ts", workshop.get("end_ts").getAsInt() + (id - 9470) * 3600);
                    copy.addProperty("usedCounter", 0);
                    ((com.google.gson.JsonArray) list("agenda_items")).add(copy);
                    touch(copy);
                }
            }
        }
    }

    /** Types into the registration field with this id. */
    private static void answer(app.ui.screens.RegistrationFragment form, String id, String text) {
        ((TextView) form.findFieldById(id).findViewById(R.id.editTextReg)).setText(text);
    }

    /** The screen on top paused and resumed, as when the user comes back from another app. */
    @SuppressWarnings("unchecked")
    private static void reopen() throws ReflectiveOperationException {
        java.util.List<org.robolectric.android.controller.ActivityController<?>> stack =
                (java.util.List<org.robolectric.android.controller.ActivityController<?>>) field(null, "stack", AppRun.class);
        stack.get(stack.size() - 1).pause().stop().restart().resume();
        settle(10_000);
    }

    private static Object field(Object o, String name, Class<?> type) throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The stand-in's last order of this user. */
    private static JsonObject order(int user) throws ReflectiveOperationException {
        JsonObject order = null;
        for (com.google.gson.JsonElement e : (com.google.gson.JsonArray) list("payments")) {
            if (e.getAsJsonObject().get("user").getAsInt() == user) {
                order = e.getAsJsonObject();
            }
        }
        return order;
    }

    private static JsonObject find(String list, int id) {
        return (JsonObject) Stored.call(Stored.conf("kike-summit"), "find", list, id);
    }

    private static void touch(JsonObject row) {
        Stored.call(Stored.conf("kike-summit"), "touch", row);
    }

    /** From the start to the summit's main screen signed in as this seeded user. */
    static MainActivity signedIn(String user) {
        return launcher.AppRun.signedIn(user);
    }

    /** Taps the view whose whole text is this one (its clickable parent, or its list row). */
    static void tapExact(String text) {
        View v = exact(current().getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on " + describe(current()), v);
        tap(v);
    }

    private static View exact(View root, String text) {
        if (root.isShown() && root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View hit = exact(((android.view.ViewGroup) root).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Taps the row of the list on screen that shows this text, scrolling the list to it. */
    static void pickRow(String text) {
        android.widget.ListView list = (android.widget.ListView) view(R.id.listViewSpeakers);
        until(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount() && withText(list, text) == null; i++) {
            list.setSelection(i);
            settle(1000);
        }
        tap(text);
    }

    /** Presses a button of the dialog on top and settles. */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog on " + describe(current()), d);
        View b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        settle(10_000);
    }

    /** Whether the screen, its latest toast or its open dialog shows this text. */
    static boolean shown(String text) {
        if (texts().contains(text) || text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))) {
            return true;
        }
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && withText(d.getWindow().getDecorView(), text) != null;
    }

    /** Closes the screen on top, as the back key does. */
    static void back() {
        Activity top = current();
        top.finish();
        until(() -> current() != top);
    }
}
