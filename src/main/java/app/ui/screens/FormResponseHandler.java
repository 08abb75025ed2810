/*
 * Handles the registration form download. On success it caches the response and copies cart items,
 * step config, current step, submit token and the workshop flag onto the form. It then renders
 * either the current form step or, for a logged-in user whose step is not open, a read-only
 * summary. The summary lists general answers, the ticket's payment status with a pay button while
 * payment is possible, the selected workshops grouped by day, and then buyer and participant
 * answers. On error it rebuilds the step from the cached response. Both paths clear the form's
 * pending download first and do nothing more once the fragment is detached.
 */
package app.ui.screens;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.ResponseListener;
import app.auth.UserService;
import app.model.Session;
import app.model.Venue;
import app.sync.ApiClient.ApiResponse;
import app.sync.AppUtils;
import app.sync.DateFormats;
import pl.mkonferencja.kikeevents.R;
import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.activities.PaymentActivity;

public class FormResponseHandler implements ResponseListener {
    public final RegistrationFragment form;
    public final UserService loader;

    public FormResponseHandler(RegistrationFragment form, UserService loader) {
        this.form = form;
        this.loader = loader;
    }

    @Override
    public void onSuccess(Object result) {
        JSONObject root = (JSONObject) result;
        // Cleared before the attached check, so the form no longer sees a download in flight even
        // when it has been detached.
        this.form.pendingDownload = null;
        if (this.form.getActivity() != null) {
            // Drops every pending callback and message on the form's handler, including any queued
            // scroll runnables, before the views are rebuilt.
            this.form.handler.removeCallbacksAndMessages(null);
            // The raw response is cached under "formData"; onError reads this same key back when a
            // request fails.
            this.form.getAppPrefs().prefs.putString("formData", root.toString());
            this.form.cartItems = root.optJSONArray("paymentSumup");
            // A response without "config" makes this chained call throw a NullPointerException.
            this.form.steps = root.optJSONObject("config").optJSONArray("registerForm");
            // The server's userStep becomes the 1-based step shown next: userStep 2 gives
            // currentStep 3, which reads steps entry 2 below.
            if (root.has("userStep")) this.form.currentStep = root.optInt("userStep") + 1;
            if (root.has("token")) this.form.submitUrl = root.optString("token");
            this.form.hasAgenda = root.optBoolean("canBuyWorkshops");

            boolean showForm;
            // Only steps before the last configured one are time-gated. For example, with 4 steps,
            // currentStep 1 to 3 check "availableFrom".
            if (this.form.currentStep < this.form.steps.length()) {
                JSONObject questions = this.form.steps.optJSONObject(this.form.currentStep - 1);
                String visibilityDate = AppUtils.optString(questions, "availableFrom");
                if (!TextUtils.isEmpty(visibilityDate)) {
                    // If parsing fails, the timestamp stays 0, which is never after now, so the
                    // step is shown.
                    long visibilityTimestamp = 0L;
                    try {
                        visibilityTimestamp = this.form.dateFormat.parse(visibilityDate).getTime();
                    } catch (ParseException parseException) {
                        parseException.printStackTrace();
                    }
                    // The step opens once its availableFrom instant has passed; a date one hour
                    // ahead gives showForm false.
                    showForm = visibilityTimestamp <= System.currentTimeMillis();
                } else {
                    showForm = true;
                }
            } else {
                showForm = true;
            }

            // A step past the last configured one means the form is finished: with 4 steps,
            // currentStep 5 never shows the form.
            if (this.form.currentStep > this.form.steps.length()) showForm = false;

            // Only logged-in users whose step is closed or finished get the summary; a logged-out
            // user always gets the current step rendered, even when it is not yet available.
            if (this.loader.isLoggedIn() && !showForm) {
                JSONObject userData = root.optJSONObject("userData");
                // Without userData nothing is rebuilt and the previous views stay, though the
                // refresh indicator is still stopped below.
                if (userData != null) {
                    this.form.scrollView.setVisibility(View.VISIBLE);
                    this.form.formLayout.removeAllViews();
                    LinearLayout container = this.form.formLayout;
                    container.addView(this.form.createTitleView(this.form.getString(R.string.register_user_title1)));
                    this.form.addAnswerRows(userData.optJSONArray("general"), container);
                    container.addView(View.inflate(this.form.getActivity(), R.layout.item_reg_view_divider, null));
                    JSONObject ticket = userData.optJSONObject("ticket");
                    if (ticket != null) {
                        // The payment block appears only when the ticket reports a status; the
                        // workshop list below is built for any ticket.
                        if (ticket.has("status")) {
                            int status = ticket.optInt("status");
                            container.addView(this.form.createTitleView(this.form.getString(R.string.payment)));
                            String statusLabel = this.form.getString(R.string.payment_status);
                            String statusText;
                            // Statuses 0 to 6 map to their labels, and any other value shows an
                            // empty status text.
                            switch (status) {
                                case 0:
                                    statusText = this.form.getString(R.string.payment_status_new);
                                    break;
                                case 1:
                                    statusText = this.form.getString(R.string.payment_status_awaiting_payment);
                                    break;
                                case 2:
                                    statusText = this.form.getString(R.string.payment_status_awaiting_confirmation);
                                    break;
                                case 3:
                                    statusText = this.form.getString(R.string.payment_status_paid);
                                    break;
                                case 4:
                                    statusText = this.form.getString(R.string.payment_status_cancelled);
                                    break;
                                case 5:
                                    statusText = this.form.getString(R.string.payment_status_returned);
                                    break;
                                case 6:
                                    statusText = this.form.getString(R.string.payment_status_failed);
                                    break;
                                default:
                                    statusText = "";
                                    break;
                            }
                            container.addView(this.form.createSummaryRow(statusLabel, statusText));
                            // Payment can still be made for new, unpaid, cancelled and failed tickets
                            // (PaymentActivity: the ticket's prices, paid workshops when they can be bought, then payment)
                            if (status == 0 || status == 1 || status == 4 || status == 6) {
                                // The click lambda captures this response's root and ticket, so
                                // the intent is built from them when the button is tapped.
                                this.form.addButton("Zamawiam i p\u0142ac\u0119", container, 0).findViewById(R.id.button).setOnClickListener(v -> this.form.startActivity(
                                        new Intent(this.form.getActivity(), PaymentActivity.class).putExtra("canBuyWorkshops", root.optBoolean("canBuyWorkshops")).putExtra("ticket", ticket.toString())));
                            }
                            container.addView(View.inflate(this.form.getActivity(), R.layout.item_reg_view_divider, null));
                        }
                        // Counts the registrable sessions already in the form's agenda first, so
                        // the workshops heading and its divider are added only when at least one
                        // is selected.
                        MKApp app = MKApp.instance;
                        ArrayList<Session> sessions = app.getDataStorage().loadRegistrableAgendaItems();
                        int selectedCount = 0;
                        for (int index = 0; index < sessions.size(); index++) {
                            if (this.form.isInAgenda(sessions.get(index).id)) {
                                selectedCount++;
                            }
                        }
                        if (selectedCount > 0) {
                            // selectedDate is reset here and then holds the last rendered
                            // session's start, so a day header is made only when the day changes.
                            // For sessions at day 1 10:00, day 1 14:00 and day 2 9:00, headers are
                            // made for the first and third.
                            this.form.selectedDate = null;
                            container.addView(this.form.createTitleView(this.form.getString(R.string.workshops_choosed)));
                            for (int index = 0; index < sessions.size(); index++) {
                                Session session = sessions.get(index);
                                if (this.form.isInAgenda(session.id)) {
                                    LinearLayout item = (LinearLayout) View.inflate(this.form.getActivity(),
                                            R.layout.item_agenda_child, null);
                                    item.setTag(session);
                                    LinearLayout dateContainer = new LinearLayout(this.form.getContext());
                                    dateContainer.setLayoutParams(new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    dateContainer.setOrientation(LinearLayout.VERTICAL);
                                    Date lastDate = this.form.selectedDate;
                                    if (lastDate == null || !AppUtils.isSameDay(lastDate.getTime(), session.startDate.getTime())) {
                                        TextView dateView = (TextView) View.inflate(this.form.getContext(), R.layout.text_date2, null);
                                        // Formats the start as day and month in the app's
                                        // configured timezone, passing the timestamp in whole
                                        // seconds.
                                        dateView.setText(DateFormats.formatTimestampInZone(this.form.getAppPrefs().timezone,
                                                (int) (session.startDate.getTime() / 1000L), DateFormats.dayMonth, false));
                                        dateContainer.addView(dateView);
                                    }
                                    this.form.selectedDate = session.startDate;
                                    // The row reuses the agenda item layout as read-only: the
                                    // favorite box and register button are made non-clickable, and
                                    // the button is tinted with the primary color.
                                    CheckBox favoriteBox = (CheckBox) item.findViewById(R.id.chbFavorite);
                                    favoriteBox.setClickable(false);
                                    TextView hourView = (TextView) item.findViewById(R.id.textViewAgendaHour);
                                    TextView durationView = (TextView) item.findViewById(R.id.textViewAgendaDate);
                                    durationView.setBackgroundColor(this.form.getAppPrefs().primaryColor);
                                    TextView titleView = (TextView) item.findViewById(R.id.textViewAgendaText);
                                    TextView roomView = (TextView) item.findViewById(R.id.txtAgendaRoom);
                                    TextView seatsView = (TextView) item.findViewById(R.id.textViewSeats);
                                    ((TextView) item.findViewById(R.id.txtAgendaSpeakers)).setVisibility(View.GONE);
                                    ImageButton registerButton = (ImageButton) item.findViewById(R.id.imageButtonRegister);
                                    registerButton.setColorFilter(this.form.getAppPrefs().primaryColor);
                                    registerButton.setClickable(false);
                                    // A color that is empty, only "#" or too short to parse keeps
                                    // the primary color set above.
                                    if (!AppUtils.isEmpty(session.code.replace("#", "")) && session.code.length() >= 6) {
                                        durationView.setBackgroundColor(Color.parseColor(session.code));
                                    }
                                    titleView.setText(AppUtils.htmlToSpannable(session.title));
                                    hourView.setText(DateFormats.formatTimestampInZone(this.form.getAppPrefs().timezone,
                                            (int) (session.startDate.getTime() / 1000L), DateFormats.timeOnly, false));
                                    Date end = session.endDate;
                                    if (end != null) {
                                        // Duration in whole minutes, truncated, so 90 minutes 30
                                        // seconds shows 90. The space flag in the format puts a
                                        // leading space before non-negative numbers, and a zero
                                        // duration is made invisible but keeps its space.
                                        int minutes = (int) ((end.getTime() - session.startDate.getTime()) / 1000L / 60L);
                                        durationView.setText(String.format("% dmin.", Integer.valueOf(minutes)));
                                        if (minutes == 0) {
                                            durationView.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                    Venue venue = session.venue;
                                    if (venue != null) {
                                        roomView.setText(venue.name);
                                    }
                                    seatsView.setVisibility(View.VISIBLE);
                                    // Sets favorite on the loaded session object to match the
                                    // registered icon and signed-in label set below.
                                    session.favorite = true;
                                    registerButton.setImageResource(R.drawable.ic_registered);
                                    registerButton.setVisibility(View.VISIBLE);
                                    favoriteBox.setVisibility(View.GONE);
                                    seatsView.setText(R.string.signed_in);
                                    container.addView(item);
                                }
                            }
                            container.addView(View.inflate(this.form.getActivity(), R.layout.item_reg_view_divider, null));
                        }
                    }
                    // Buyer and participant sections are added to every summary, after the ticket
                    // sections when there are any.
                    container.addView(this.form.createTitleView(this.form.getString(R.string.register_user_title2)));
                    this.form.addAnswerRows(userData.optJSONArray("buyerInfo"), container);
                    container.addView(View.inflate(this.form.getActivity(), R.layout.item_reg_view_divider, null));
                    container.addView(this.form.createTitleView(this.form.getString(R.string.register_user_title3)));
                    this.form.addAnswerRows(userData.optJSONArray("participant"), container);
                    container.addView(View.inflate(this.form.getActivity(), R.layout.item_reg_view_divider, null));
                }
            } else {
                this.form.scrollView.setVisibility(View.VISIBLE);
                this.form.formLayout.removeAllViews();
                this.form.showCurrentStep(this.form.formLayout);
            }
            // Stops the pull-to-refresh indicator after either rendering path, as long as the
            // fragment is attached.
            this.form.refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onError(ApiResponse apiResponse) {
        // Cleared before the attached check, as in onSuccess.
        this.form.pendingDownload = null;
        if (this.form.getActivity() != null) {
            // The connection snackbar appears only when the error carries no JSON body; errors
            // with a body fall through silently to the cached form.
            if (apiResponse.json == null) {
                AppUtils.showSnackbar(this.form.rootView, this.form.getString(R.string.error_connection), Color.RED, Color.WHITE);
            }

            JSONObject root;
            try {
                this.form.handler.removeCallbacksAndMessages(null);
                // Falls back to the form cached under "formData". If nothing is cached, the
                // empty default fails to parse and only the refresh indicator is stopped.
                root = new JSONObject(this.form.getAppPrefs().prefs.getString("formData", ""));

                this.form.cartItems = root.optJSONArray("paymentSumup");
                this.form.steps = root.optJSONObject("config").optJSONArray("registerForm");
                this.form.scrollView.setVisibility(View.VISIBLE);
                this.form.formLayout.removeAllViews();
                // Unlike onSuccess, currentStep, the token and the workshop flag are not restored
                // from the cache, so the step already set on the form is rendered.
                this.form.showCurrentStep(this.form.formLayout);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.form.refreshLayout.setRefreshing(false);
        }
    }
}
