/*
 * Walks a user through a server-defined registration flow, one step at a time, inside a single
 * scrolling form. refreshData resets the step counter and selections, fetches the agenda, then
 * calls loadForm to request registration data. advanceStep and showCurrentStep read the step at
 * index currentStep - 1 of steps and either build form fields into formLayout, show a text or
 * payment-summary view, skip a request-only step, or start the payment call in finishRegistration.
 * Built field views are kept in fieldViews, each tagged with its JSON definition, and listeners
 * are attached to them only after the whole form is built. After the payment page opens,
 * returnedFromPayment makes onResume reload everything.
 */
package app.ui.screens;

import androidx.core.text.HtmlCompat;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.elnobex.mkonferencja.MKApp;
import pl.mkonferencja.kikeevents.R;

import app.auth.ResponseListener;
import app.auth.UserService;
import app.base.BaseFragment;
import app.base.ConfirmDialogFragment;
import app.model.Session;
import app.photo.PhotoPicker;
import app.sync.ApiClient;
import app.sync.ApiClient2;
import app.sync.AppUtils;
import app.sync.DateFormats;
import app.sync.RegistrationApi;

/**
 * Multi-step registration form built from the step definitions sent by the server.
 */
public class RegistrationFragment extends BaseFragment {

    public static final int START_INDEX = 0;

    /**
     * Views of the current form step in build order, each tagged with the JSONObject that defines
     * it; findFieldById, findDependentFields and bindFieldListeners all look fields up through
     * these tags.
     */
    public final ArrayList<View> fieldViews = new ArrayList<>();
    /**
     * Bound to the main looper so posted work runs on the UI thread; onDestroy clears it so
     * nothing queued runs after the fragment is gone.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public View rootView;
    /**
     * Server step definitions; step numbers are 1-based, so step n is read from index n - 1.
     */
    public JSONArray steps;
    /**
     * The "main" field array of the form step now on screen; it is replaced each time a form step
     * is shown.
     */
    public JSONArray mainForm;
    /**
     * 1-based position in steps; refreshData resets it to 1 and advanceStep increments it before
     * reading.
     */
    public int currentStep = 1;
    public Date selectedDate;

    /**
     * When false, an agendaItems field skips the workshop list and submits the step, and
     * finishRegistration sends an empty workshop array.
     */
    public boolean hasAgenda = false;
    // set after opening the payment page, so the form is reloaded on resume
    public boolean returnedFromPayment = false;
    /**
     * Maps a session id to whether it is chosen; finishRegistration sends only the keys whose
     * value is true.
     */
    public final SparseBooleanArray selectedAgendaIds = new SparseBooleanArray();

    public SwipeRefreshLayout refreshLayout;
    /**
     * ISO country codes behind the country spinner, with the device's own country code placed
     * first before sorting.
     */
    public String[] countryCodes;
    public ScrollView scrollView;

    /**
     * Counts listed workshops the user is already signed in to; it is reset on refresh and after a
     * successful or 1043-failed registration call.
     */
    public int registeredCount = 0;
    /**
     * Workshop row views, each tagged with its Session, added in the same order as agendaItems.
     */
    public final ArrayList<View> agendaViews = new ArrayList<>();
    // list of workshops
    public ArrayList<Session> agendaItems;
    /**
     * Parses a step's availableFrom text in the device locale and default time zone.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public LinearLayout formLayout;
    public JSONObject registrationData;
    public View photoContainer;
    public PhotoPicker imagePicker;
    public String submitUrl;
    /**
     * Rows shown by showPaymentSummary; each object's keys become label/value rows.
     */
    public JSONArray cartItems;

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Only the refresh item is forced visible; handling it is in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_register, menu);
        menu.findItem(R.id.nav_refresh).setVisible(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register_user1, container, false);

        setHasOptionsMenu(true);

        // The callback fills in the photo of whichever file field registrationData refers to at
        // the time, so that field must be set before the picker returns a result.
        imagePicker = PhotoPicker.Companion.createForFragment(this, "temp.jpeg", null, 0, 0, new PhotoPicker.PickerCallback() {
            @Override
            public void onVideoReady(Bitmap thumbnail, String path, String videoPath) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onRecordVideo() {
                ((ImageView)photoContainer.findViewById(R.id.imageViewReg)).setImageDrawable(null);
                // Recording a video clears the shown image and drops any stored photo path, so a
                // stale answer is not sent.
                registrationData.remove("answer");
            }
            @Override
            public void onStart() {

            }

            @Override
            public void onImageReady(Bitmap bitmap, String path) {
                // A result arriving after the fragment is detached is ignored, since the cache
                // directory below needs the activity.
                if (getActivity() == null)
                    return;

                // The picked image is decoded again through decodeScaledBitmap with a limit of
                // 1280; if decoding fails, nothing is shown or stored.
                final Bitmap image = AppUtils.decodeScaledBitmap(path, 1280);
                if (image != null) {
                    ((ImageView) photoContainer.findViewById(R.id.imageViewReg)).setImageBitmap(image);
                    // The file is named after the field id, so picking again for the same field
                    // overwrites the earlier file.
                    String imagePath = getActivity().getCacheDir() + "/" + registrationData.optString("id") + ".jpeg";
                    AppUtils.saveJpeg(image, imagePath);

                    try {
                        // The local file path, not the image data, is stored as the field's
                        // answer.
                        registrationData.put("answer", imagePath);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onProgress(double progress) {

            }

            @Override
            public void onDismiss() {

            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayoutRegister);
        scrollView = (ScrollView)rootView.findViewById(R.id.scrollView);
        // Pull-to-refresh is turned off, so the layout is used only for its spinner, which
        // refreshData turns on; refreshing is started from the menu item instead.
        refreshLayout.setEnabled(false);

        // create layout for all content
        formLayout = (LinearLayout) rootView.findViewById(R.id.linearForm);
        // Must run after formLayout, refreshLayout and scrollView are looked up, because
        // refreshData shows the spinner and the load it starts builds into formLayout.
        refreshData();

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // reload the form after coming back from the payment page
        if (returnedFromPayment) {
            // The flag is cleared after the reload starts, so one return from the payment page
            // triggers one reload.
            refreshData();
            returnedFromPayment = false;
        }
    }

    /**
     * Moves to the next step and shows it; the counter is incremented even when the step is then
     * refused, so a refused step is not retried by a later call. Example: with currentStep 2, the
     * step at index 2 (step 3) is read.
     */
    public final void advanceStep() {
        currentStep++;
        JSONObject task = steps.optJSONObject(currentStep - 1);

        // Past the end of steps, optJSONObject returns null and nothing is shown.
        if (task == null)
            return;

        if (task.optBoolean("needsLogin", false))// we should stop - user needs to login
            return;

        // A step with a future availableFrom is not shown yet; an empty value means no
        // restriction.
        String availableFrom = AppUtils.optString(task, "availableFrom");
        if (!TextUtils.isEmpty(availableFrom)) {
            Date date;
            try {
                date = dateFormat.parse(availableFrom);
            } catch (ParseException e) {
                // An unparsable date becomes the epoch, which is always in the past, so the step
                // is treated as available.
                date = new Date(0);
                e.printStackTrace();
            }

            if (date.getTime() > System.currentTimeMillis())
                return;
        }

        // The scroll view is made visible only for form steps; the form is cleared before the new
        // fields are built.
        if (task.has("form")) {
            scrollView.setVisibility(View.VISIBLE);
            formLayout.removeAllViews();
            showCurrentStep(formLayout);
        } else if (task.optBoolean("handleRequest")) {
            advanceStep();
        } else if (task.optBoolean("showView")) {
            String viewType = task.optString("viewType");
            switch (viewType)  {
                case "text":
                    showTextView(task);
                    break;
                case "paymentSumup":
                    showPaymentSummary();
                    break;
            }

        } else if (task.optBoolean("makePayment", false)) {
            // Passing 0 makes finishRegistration send the current step and open the returned
            // payment URL.
            finishRegistration(0);
        }
    }


    /**
     * Static so callers holding only the fragment can start the load; the request handle is kept
     * in pendingDownload.
     */
    public static void loadForm(RegistrationFragment fragment) {
        fragment.pendingDownload = new RegistrationApi(fragment.getActivity()).fetchRegistrationData(new FormResponseHandler(fragment, new UserService(fragment.getContext()))
        );
    }

    /**
     * Renders a task's label as clickable rich text so links inside it work; the view is tagged
     * with the task and returned to the caller.
     */
    public final View addStaticText(JSONObject task, LinearLayout layout) {
        View view = View.inflate(getActivity(), R.layout.item_reg_static, null);
        view.setTag(task);
        TextView textView = ((TextView) view.findViewById(R.id.textViewRegStatic));
        // An empty suffix means static text never gets the required mark.
        Spannable spannable = formatLabel(task, "");
        textView.setText(spannable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setClickable(true);
        layout.addView(view);
        return view;
    }

    /**
     * Tagged with the button text rather than a JSON task, so this view must not be put into
     * fieldViews, whose tags are cast to JSONObject.
     */
    public final View addButton(String name, LinearLayout layout, int step) {
        View view = View.inflate(getActivity(), R.layout.item_reg_button, null);
        view.setTag(name);
        MaterialButton button = view.findViewById(R.id.button);
        button.setText(name);
        // The click handler receives the step value given here; the agenda list passes 1.
        button.setOnClickListener(new IndexClickListener(this, step));
        button.setBackgroundColor(getAppPrefs().accentColor);
        layout.addView(view);
        return view;

    }

    /**
     * Shows the step at currentStep without incrementing it first, unlike advanceStep; any
     * exception, including a missing step, is caught and logged.
     */
    public final void showCurrentStep(LinearLayout layout) {
        try {
            // parse from current step down
            JSONObject task = steps.optJSONObject(currentStep - 1);

            if (task.has("form")) {
                JSONObject form = task.optJSONObject("form");
                // fieldViews is cleared before building so lookups only see this step's fields.
                mainForm = form.optJSONArray("main");
                fieldViews.clear();
                try {
                    // Listeners are bound only after every field exists, so no listener fires
                    // while a later field is still being built.
                    buildFields(layout, mainForm);
                    bindFieldListeners();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (task.optBoolean("handleRequest", false)) {
                advanceStep();
            } else if (task.optBoolean("showView", false)) {
                String viewType = task.optString("viewType");
                switch (viewType) {
                    case "text":
                        showTextView(task);
                        break;
                    case "paymentSumup":
                        showPaymentSummary();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // show some simple text as separate step
    public final void showTextView(JSONObject task) {
        // The text becomes a label-only task so addStaticText can render it; the step is then
        // submitted at once, and the text stays on screen until the next step replaces it.
        formLayout.removeAllViews();
        final JSONObject obj = new JSONObject();
        try {
            obj.put("label", task.optString("viewText"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addStaticText(obj, formLayout);
        submitForm();
    }

    /**
     * Builds the order summary from cartItems and sums the price values into a total row, ending
     * with an order-and-pay button.
     */
    public final void showPaymentSummary() {
        formLayout.removeAllViews();

        int price = 0;
        LinearLayout layout = formLayout;

        // cartItems must be set before this runs; it is not checked for null.
        JSONArray objArray = cartItems;

        for (int k=0; k<objArray.length(); k++) {
            JSONObject obj = objArray.optJSONObject(k);

            // The counter restarts for each cart item, so a divider follows every second shown row
            // within an item and never joins rows of two items.
            int columnCount = 0;
            Iterator<String> iterator = obj.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                String value = AppUtils.optString(obj, key);

                // Empty values and the position and id keys produce no row and do not advance the
                // divider count.
                if (TextUtils.isEmpty(value))
                    continue;

                if (TextUtils.equals("position", key))
                    continue;

                if (TextUtils.equals(key, "id"))
                    continue;

                // The price key is relabelled and its value added to the total; values that are
                // not whole numbers are shown but left out of the sum.
                boolean isPrice = false;
                if (TextUtils.equals(key, "price")) {
                    key = "Cena";
                    isPrice = true;
                }

                View child = createSummaryRow(key, value);
                layout.addView(child);
                columnCount ++;

                if (columnCount == 2) {
                    layout.addView(View.inflate(getContext(), R.layout.view_divider, null));
                    columnCount = 0;
                }

                if (isPrice) {
                    try {
                        price += Integer.parseInt(value);
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        // Example: two items with prices "100" and "50" give a total row of 150.
        View child = createSummaryRow("Razem do zapłaty", "" + price);
        layout.addView(child);

        layout = formLayout;
        View view = View.inflate(getActivity(), R.layout.item_reg_button, null);
        view.setTag("Zamawiam i płacę");
        MaterialButton button = view.findViewById(R.id.button);
        button.setText("Zamawiam i płacę");
        // Unlike the form's submit button, this uses SubmitClickListener2.
        button.setOnClickListener(new SubmitClickListener2(this));
        button.setBackgroundColor(getAppPrefs().accentColor);
        layout.addView(view);
    }

    /**
     * Sends the step request and moves on to the next step.
     * */
    public final void submitForm() {
        // Shows the sending message; both callbacks dismiss it.
        showMessageRes(R.string.sending);

        // Posts to submitUrl, which must already be set; on success the flow moves on, on error it
        // stays on the current step with no message.
        new RegistrationApi(getActivity()).increaseStep(submitUrl, new ResponseListener() {
            @Override
            public void onSuccess(Object responseData) {
                JSONObject json = (JSONObject)responseData;
                dismissProgress();
                advanceStep();
            }

            @Override
            public void onError(ApiClient.ApiResponse response) {
                dismissProgress();
            }
        });
    }

    /**
     * Attaches the change listener that fits each field type, using the field's tag to pick it.
     */
    public final void bindFieldListeners() {
        for (int i = 0; i < fieldViews.size(); i++) {
            View view = fieldViews.get(i);
            JSONObject task = (JSONObject) view.getTag();

            // Scanning stops at the first agendaItems field, so fields after it get no listeners.
            if (TextUtils.equals(task.optString("id"), "agendaItems"))
                break;

            // Types without an entry here, such as button, file, legend and static, get no change
            // listener; button and file fields set their click handlers in buildFields.
            switch (task.optString("type")) {
                case "text":
                    if (task.optString("fieldType").compareTo("country") == 0) {
                        ((Spinner) view.findViewById(R.id.spinnerReg)).setOnItemSelectedListener(new SpinnerAnswerListener(this, task));
                    } else {
                        ((EditText) view.findViewById(R.id.editTextReg)).addTextChangedListener(new FieldTextWatcher(this, task));
                    }
                    break;
                case "choice":
                    if (task.optString("fieldType").compareTo("radio") == 0) {
                        ((RadioGroup) view.findViewById(R.id.radioGroupReg)).setOnCheckedChangeListener(new RadioAnswerListener(this, task));
                    } else if (task.optString("fieldType").compareTo("select") == 0) {
                        ((Spinner) view.findViewById(R.id.spinnerReg)).setOnItemSelectedListener(new ChoiceSelectListener(this, task));
                    }
                    break;
                case "checkbox":
                    ((CheckBox) view.findViewById(R.id.checkBoxReg)).setOnCheckedChangeListener(new ToggleListener(this, task));
                    break;
            }
        }
    }

    /**
     * Pairs a country code with its localized name so codes can be reordered to follow the sorted
     * names.
     */
    public static class CountryEntry {
        public final String code;
        public final String name;

        public CountryEntry(String key, String name) {
            this.code = key;
            this.name = name;
        }
    }

    /**
     * Inflates one view per field definition into layout and records it in fieldViews; every field
     * is first marked active, and conditional fields are then hidden and marked inactive.
     */
    public final void buildFields(LinearLayout layout, JSONArray fields) {

        for (int i = 0; i < fields.length(); i++) {
            JSONObject task = fields.optJSONObject(i);
            View child = null;
            try {
                // "active" is written into the shared task object, so other code reading the task
                // sees the flag.
                task.put("active", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An agendaItems field ends the build: later fields in the array are not built and the
            // dependency note at the end is not added.
            if (TextUtils.equals(task.optString("id"), "agendaItems")) {
                if (hasAgenda) {
                    addStaticText(task, formLayout);
                    Date prevDate = null;

                    LinearLayout layoutList = formLayout;
                    agendaViews.clear();
                    MKApp app = MKApp.instance;
                    // Loaded from local storage, so refreshData fetches the agenda first to keep
                    // seat counts current.
                    agendaItems = app.getDataStorage().loadRegistrableAgendaItems();

                    for (int index = 0; index < agendaItems.size(); index++) {
                        Session data = agendaItems.get(index);

                        LinearLayout layoutItem = new LinearLayout(getContext());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutItem.setLayoutParams(layoutParams);
                        layoutItem.setOrientation(LinearLayout.VERTICAL);

                        // day header
                        if (prevDate == null || !AppUtils.isSameDay(prevDate.getTime(), data.startDate.getTime())) {
                            // A date header is added before the first workshop and whenever a
                            // workshop falls on a different day from the previous one.
                            TextView textView = (TextView) View.inflate(getContext(), R.layout.text_date2, null);
                            textView.setText(DateFormats.formatTimestampInZone(getTimeZoneId(), (int) (data.startDate.getTime() / 1000), DateFormats.dayMonth, false));
                            layoutItem.addView(textView);
                        }
                        prevDate = data.startDate;
                        // workshop
                        LinearLayout listItemContent = (LinearLayout) View.inflate(getContext(), R.layout.item_agenda_child, null);
                        agendaViews.add(listItemContent);
                        listItemContent.setTag(data);
                        final CheckBox chbFavorite = listItemContent.findViewById(R.id.chbFavorite);
                        chbFavorite.setClickable(false);
                        TextView textViewTime = listItemContent.findViewById(R.id.textViewAgendaHour);
                        TextView textViewLength = listItemContent.findViewById(R.id.textViewAgendaDate);
                        textViewLength.setBackgroundColor(getAppPrefs().accentColor);
                        TextView textViewTitle = listItemContent.findViewById(R.id.textViewAgendaText);
                        TextView textViewRoom = listItemContent.findViewById(R.id.txtAgendaRoom);
                        TextView textViewSeats = listItemContent.findViewById(R.id.textViewSeats);
                        TextView textViewSpeakers = listItemContent.findViewById(R.id.txtAgendaSpeakers);
                        textViewSpeakers.setVisibility(View.GONE);

                        ImageButton buttonRegister = listItemContent.findViewById(R.id.imageButtonRegister);
                        buttonRegister.setColorFilter(getAppPrefs().accentColor);
                        buttonRegister.setClickable(false);

                        // A code long enough to parse is passed to Color.parseColor as is.
                        if (!AppUtils.isEmpty(data.code.replace("#", "")) && data.code.length() >= 6) {
                            // Example: "#ff8800" passes the check and colours the duration label;
                            // a shorter code keeps the accent colour set above.
                            textViewLength.setBackgroundColor(Color.parseColor(data.code));
                        }

                        textViewTitle.setText(AppUtils.htmlToSpannable(data.title));
                        textViewTime.setText(DateFormats.formatTimestampInZone(getTimeZoneId(), (int) (data.startDate.getTime() / 1000), DateFormats.timeOnly, false));
                        if (data.endDate != null) {
                            // Length in whole minutes; the "% d" format puts a space before a
                            // positive number, so 45 shows as " 45min.". A zero length hides the
                            // label but keeps its space.
                            int length = (int) ((data.endDate.getTime() - data.startDate.getTime()) / 1000 / 60);

                            textViewLength.setText(String.format("% dmin.", length));

                            if (length == 0)
                                textViewLength.setVisibility(View.INVISIBLE);
                        }

                        if (data.venue != null) {
                            textViewRoom.setText(data.venue.name);
                        }

                        // Free seats are capacity minus participants and can be zero or negative
                        // when full.
                        int freeSpace = data.maxParticipants - data.participantsCount;
                        textViewSeats.setText(String.format("%s %d", getString(R.string.available), freeSpace));
                        textViewSeats.setVisibility(View.VISIBLE);

                        // Workshops the user already has show the registered icon and cannot be
                        // toggled; marking them favorite makes disableOverlappingAgenda dim other
                        // workshops starting at the same moment.
                        if (isInAgenda(data.id)) {
                            data.favorite = true;
                            buttonRegister.setImageResource(R.drawable.ic_registered);
                            buttonRegister.setVisibility(View.VISIBLE);
                            chbFavorite.setVisibility(View.GONE);
                            textViewSeats.setText(R.string.signed_in);
                            registeredCount++;
                        } else {
                            buttonRegister.setVisibility(View.GONE);
                            chbFavorite.setVisibility(View.VISIBLE);
                            // No seats left hides the checkbox and removes the click listener.
                            if (freeSpace <= 0) {
                                // Full workshops get no checkbox and no click handler, so they
                                // cannot be chosen.
                                chbFavorite.setVisibility(View.GONE);
                                listItemContent.setOnClickListener(null);
                            } else {
                                listItemContent.setOnClickListener(new WorkshopCheckListener(this, chbFavorite, data));
                            }
                        }

                        layoutItem.addView(listItemContent);
                        layoutList.addView(layoutItem);
                    }

                    // Run once after all rows exist, since it needs both agendaViews and
                    // agendaItems complete.
                    disableOverlappingAgenda();

                    // The continue button goes at the bottom of the workshop list.
                    addButton("Kontynuuj", formLayout, 1);
                }
                else {
                    // Without an agenda, the workshop step is submitted straight away.
                    submitForm();
                }
                return;
            }

            switch (task.optString("type")) {
                case "text":
                    if (task.optString("fieldType").compareTo("country") == 0) {
                        child = View.inflate(getActivity(), R.layout.item_reg_select, null);
                        child.setTag(task);
                        Spinner spinner = ((Spinner) child.findViewById(R.id.spinnerReg));
                        TextView label = ((TextView) child.findViewById(R.id.textViewRegSelect));
                        if (task.has("label")) {
                            Spannable spannable = formatLabel(task, requiredMark(task));
                            label.setText(spannable);
                        } else {
                            label.setVisibility(View.GONE);
                        }
                        Context context = requireActivity();
                        // The device's country code is put in front of the ISO list, so the list
                        // holds that code twice.
                        countryCodes = Locale.getISOCountries();
                        String[] temp = new String[countryCodes.length + 1];
                        temp[0] = Locale.getDefault().getCountry();
                        System.arraycopy(countryCodes, 0, temp, 1, countryCodes.length);
                        countryCodes = temp;

                        String[] array = new String[countryCodes.length];

                        CountryEntry[] list = new CountryEntry[countryCodes.length];
                        int index = 0;
                        for (String key : countryCodes) {
                            Locale loc = new Locale("", key);
                            String country = loc.getDisplayCountry();
                            list[index] = new CountryEntry(key, country);
                            array[index] = country;
                            index++;
                        }

                        // Only the names are sorted; the loop below copies each sorted name's code
                        // into countryCodes, taking the first entry whose name matches.
                        Arrays.sort(array);

                        // reorder the codes to follow the sorted country names
                        for (int j = 0; j < array.length; j++) {
                            for (int i1 = 0; i1< list.length; i1++) {
                                CountryEntry entry = list[i1];

                                if (TextUtils.equals(entry.name, array[j])) {
                                    countryCodes[j] = entry.code;
                                    break;
                                }
                            }
                        }

                        // The device's country name is put again at the top of the names so it is
                        // the first spinner entry; countryCodes is not lengthened to match.
                        String defaultName = Locale.getDefault().getDisplayCountry();
                        if (!TextUtils.isEmpty(defaultName)) {
                            String[] temp2 = new String[array.length + 1];
                            temp2[0] = defaultName;
                            System.arraycopy(array, 0, temp2, 1, array.length);
                            array = temp2;
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, array);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        layout.addView(child);
                    } else {
                        child = View.inflate(getActivity(), R.layout.item_reg_edittext, null);
                        child.setTag(task);
                        ((TextView) child.findViewById(R.id.textViewRegEditText)).setText(task.optString("label") + requiredMark(task));
                        EditText editText = ((EditText) child.findViewById(R.id.editTextReg));
                        // Only the listed mobileType values change the keyboard; any other value
                        // keeps the layout's input type.
                        switch (task.optString("mobileType")) {
                            case "phone":
                                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                                break;
                            case "email":
                                editText.setInputType(InputType.TYPE_CLASS_TEXT
                                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                break;
                            case "numeric":
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                break;
                            case "text":
                                editText.setInputType(InputType.TYPE_CLASS_TEXT
                                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                break;
                        }
                        layout.addView(child);
                    }
                    break;
                case "checkbox":
                    child = View.inflate(getActivity(), R.layout.item_reg_checkbox, null);
                    child.setTag(task);
                    ((CheckBox)child.findViewById(R.id.checkBoxReg)).setText(formatLabel(task, requiredMark(task)));
                    // The terms checkbox gets an extra underlined button that opens the rules
                    // through PrivacyPolicyClickListener.
                    if (TextUtils.equals(task.optString("id"), "terms")) {
                        Button button = ((Button) child.findViewById(R.id.buttonRegCheckBox));
                        String str = "<u>" + getString(R.string.menu_main_regulation) + "</u>";
                        button.setText(HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_LEGACY));
                        button.setVisibility(View.VISIBLE);
                        button.setOnClickListener(new PrivacyPolicyClickListener(this));
                    }
                    layout.addView(child);
                    break;
                case "choice":
                    if (task.optString("fieldType").compareTo("radio") == 0) {
                        child = View.inflate(getActivity(), R.layout.item_reg_radio, null);
                        child.setTag(task);
                        RadioGroup group = ((RadioGroup)child.findViewById(R.id.radioGroupReg));
                        TextView label = ((TextView)child.findViewById(R.id.textViewRegRadio));
                        if (task.has("label")) {
                            Spannable spannable = formatLabel(task, requiredMark(task));
                            label.setText(spannable);
                        } else {
                            label.setVisibility(View.GONE);
                        }

                        // Each radio button is tagged with its choice id so the selected answer
                        // can be read back; a missing choices array is not checked.
                        JSONArray options = task.optJSONArray("choices");

                        int j = 0;
                        for (int i1 = 0; i1 < options.length(); i1++, j++) {
                            JSONObject option = options.optJSONObject(i1);
                            RadioButton button = new RadioButton(getActivity());
                            button.setTag(option.optString("id"));
                            button.setText(AppUtils.htmlToSpannable(option.optString("label")));
                            group.addView(button, j, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                         layout.addView(child);
                    } else if (task.optString("fieldType").compareTo("select") == 0) {
                        child = View.inflate(getActivity(), R.layout.item_reg_select, null);
                        child.setTag(task);
                        Spinner spinner = ((Spinner)child.findViewById(R.id.spinnerReg));
                        TextView label = ((TextView)child.findViewById(R.id.textViewRegSelect));
                        if (task.has("label")) {
                            label.setText(formatLabel(task, requiredMark(task)));
                        } else {
                            label.setVisibility(View.GONE);
                        }
                        JSONArray options = task.optJSONArray("choices");
                        if (options != null && options.length() > 0) {
                            // An empty first entry leaves nothing chosen at first, so spinner
                            // position k maps to choices[k - 1]; example: three choices give four
                            // entries.
                            String[] array = new String[options.length() + 1];
                            array[0] = "";
                            int current = 1;
                            for (int j = 0; j < options.length(); j++, current++) {
                                array[current] = options.optJSONObject(j).optString("label");
                            }

                            Context context = requireActivity();
                            ArrayAdapter<String> adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, array);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(adapter);
                        }
                        layout.addView(child);
                    }
                    break;
                case "button": {
                    child = View.inflate(getActivity(), R.layout.item_reg_button, null);
                    child.setTag(task);
                    MaterialButton button = child.findViewById(R.id.button);
                    button.setText(formatLabel(task, requiredMark(task)));
                    button.setOnClickListener(new SubmitClickListener(this));
                    button.setBackgroundColor(getAppPrefs().accentColor);
                    layout.addView(child);
                    break;
                }
                case "file":
                    child = View.inflate(getActivity(), R.layout.item_reg_file, null);
                    child.setTag(task);
                    ((TextView)child.findViewById(R.id.textViewRegFileTitle)).setText(formatLabel(task, requiredMark(task)));

                    Button buttonFile = ((Button)child.findViewById(R.id.buttonReg));
                    // The accent colour is drawn over the button background, keeping its shape.
                    buttonFile.getBackground().setColorFilter(getAppPrefs().accentColor, PorterDuff.Mode.SRC_ATOP);

                    // One listener handles taps on both the thumbnail and the button of the same
                    // file field.
                    FocusAndEditListener listener = new FocusAndEditListener(this, task, child);
                    child.findViewById(R.id.imageViewReg).setOnClickListener(listener);
                    buttonFile.setOnClickListener(listener);

                    layout.addView(child);
                    break;
                case "legend":
                    child = View.inflate(getActivity(), R.layout.item_reg_legend, null);
                    child.setTag(task);
                    ((TextView)child.findViewById(R.id.textViewRegLegend)).setText(formatLabel(task, ""));
                    layout.addView(child);
                    break;
                case "static": {
                    child = addStaticText(task, layout);
                    break;
                }
            }

            if (child != null) {
                // conditional fields start hidden
                if (task.has("showIf") || task.has("hideIf")) {
                    // Fields with showIf or hideIf start hidden and inactive until a listener on
                    // the field they depend on shows them.
                    child.setVisibility(View.GONE);
                    try {
                        task.put("active", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                fieldViews.add(child);
            }
        }

        // add info that some fields are depending from other fields
        if (fields.length() > 0 && fields.toString().contains("dependsOn")) {
            // The note is added when the serialized fields contain the text dependsOn anywhere,
            // including inside labels or values.
            View child = View.inflate(getActivity(), R.layout.item_reg_required, null);
            ((TextView) child.findViewById(R.id.textViewRegRequired)).setText(getString(R.string.required_field));
            layout.addView(child);
        }
    }

    /**
     * Returns "*" only when options.required is true; a missing options object gives an empty
     * mark.
     */
    public final String requiredMark(JSONObject task) {
        JSONObject options = task.optJSONObject("options");
        return (options != null && options.optBoolean("required")) ? "*" : "";
    }

    public final Spannable formatLabel(JSONObject task, String prefix) {
        // Appends a space and the suffix to the label before HTML conversion. Example: label
        // "Name" with a required field gives "Name *"; a null task gives empty text.
        return (task != null) ? AppUtils.htmlToSpannable(AppUtils.optString(task, "label") + " " + prefix) : new SpannableString("");
    }

    /**
     * Sends the registration step with the chosen workshops; with nextStep 0 it opens the returned
     * payment URL, otherwise it reloads the form.
     */
    public final void finishRegistration(int nextStep) {
        showProgress(getString(R.string.in_progress));

        // Only session ids whose value is true are sent; without an agenda the array stays empty.
        JSONArray workshops = new JSONArray();
        if (hasAgenda) {
            for (int j=0; j<selectedAgendaIds.size(); j++) {
                if (selectedAgendaIds.valueAt(j))
                    workshops.put(selectedAgendaIds.keyAt(j));
            }
        }
        // The counter is clamped to the last step, since advanceStep can push it past the end.
        // Example: with 5 steps and currentStep 6, step 5 is sent, or 6 when nextStep is non-zero.
        if (currentStep > steps.length())
            currentStep = steps.length();

        // final request with data need to be send
        new RegistrationApi(getContext()).register((nextStep != 0) ? (currentStep+1) : currentStep, null, null, workshops, new ResponseListener() {
            @Override
            public void onSuccess(Object response) {
                JSONObject json = (JSONObject)response;
                dismissProgress();
                selectedAgendaIds.clear();
                registeredCount = 0;

                // Selections and the registered count are cleared on any success, before the
                // branch on nextStep.
                if (nextStep == 0) {
                    // A missing redirect URL shows an error and does not set returnedFromPayment,
                    // so no reload happens.
                    String url = json.optString("redirectUrl");
                    if (TextUtils.isEmpty(url))
                        AppUtils.showSnackbar(rootView, getString(R.string.error_payu_redirect_url), Color.RED, Color.WHITE);
                    else {
                        // open the payment page in a custom tab; the form is reloaded on return
                        int toolbarColor = getAppPrefs().primaryColor | 0xff000000;
                        // The toolbar colour is the primary colour with its alpha forced to
                        // opaque; example: 0x00336699 becomes 0xff336699.
                        Context context = getContext();
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Bundle startAnimations = ActivityOptions.makeCustomAnimation(context,
                                    R.anim.slide_in_right, R.anim.slide_from_center_to_left).toBundle();
                            intent.putExtra("android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE",
                                    ActivityOptions.makeCustomAnimation(context,
                                            R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right).toBundle());
                            // Adding a null session binder under the custom tab session key marks
                            // the VIEW intent as a custom tab request; a browser without support
                            // just opens the URL.
                            if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
                                Bundle session = new Bundle();
                                session.putBinder("android.support.customtabs.extra.SESSION", null);
                                intent.putExtras(session);
                            }
                            intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                            Bundle colors = new Bundle();
                            colors.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", toolbarColor);
                            intent.putExtras(colors);
                            intent.setData(Uri.parse(url));
                            // A failure to start the activity shows an error and leaves the flag
                            // below unset.
                            context.startActivity(intent, startAnimations);
                        } catch (Exception e) {
                            AppUtils.showSnackbar(rootView, rootView.getContext().getString(R.string.error), Color.RED, Color.WHITE);
                            return;
                        }
                        // Set only after the page opened, so onResume reloads the form when the
                        // user comes back.
                        returnedFromPayment = true;
                    }
                } else {
                    // refresh all User data
                    refreshData();
                }
            }

            @Override
            public void onError(ApiClient.ApiResponse response) {
                dismissProgress();

                // A response without JSON is shown as a connection error.
                JSONObject json = response.json;
                if (json == null)
                    AppUtils.showSnackbar(rootView, getString(R.string.error_connection), Color.RED, Color.WHITE);// no internet connection
                else if (response.hasErrorCode(1046)) {
                    // Error 1046 is checked through hasErrorCode; the later checks only search the
                    // response text for 1043 or 1044.
                    AppUtils.showSnackbar(rootView, getString(R.string.error_payment_paid), Color.RED, Color.WHITE);
                } else if (json.toString().contains("1043")) {
                    // On 1043 the selections are dropped and the agenda is fetched again so
                    // FormRefreshCallback can rebuild with fresh seat counts.
                    selectedAgendaIds.clear();
                    registeredCount = 0;

                    // retrieve refreshed agenda list to change available slots
                    showProgress(getString(R.string.loading));
                    new ApiClient2(getContext()).fetchAgenda(UserService.getGroupsArray(), new FormRefreshCallback(RegistrationFragment.this));

                    // The message of a 1043 error is read as comma-separated workshop ids; if
                    // several 1043 errors exist, the last one wins.
                    JSONArray errors = json.optJSONArray("errors");
                    String[] ids = null;
                    // ids of the workshops that are no longer available
                    if (errors != null)
                        for (int i = 0; i < errors.length(); i++) {
                            JSONObject error = errors.optJSONObject(i);

                            if (error.optInt("code") == 1043)
                                ids = error.optString("message").split(",");
                        }

                    StringBuilder stringBuilder = new StringBuilder();

                    // Each id is parsed as an integer and matched against agendaItems to list the
                    // titles; without ids the list shows "-".
                    if (ids != null)
                        for (int i = 0; i < ids.length; i++) {
                            for (int j = 0; j < agendaItems.size(); j++) {
                                Session session = agendaItems.get(j);
                                if (Integer.parseInt(ids[i]) == session.id)
                                    stringBuilder.append(session.title).append("\n");
                            }
                        }
                    else
                        stringBuilder.append("-");

                    // show error that some of workshops are no longer available
                    String title = getString(R.string.info);
                    String message = getString(R.string.error_workshop_unavaiable, stringBuilder.toString());
                    String buttonOK = getString(R.string.ok);
                    ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                    dialogFragment.title = title;
                    dialogFragment.message = message;
                    dialogFragment.negativeText = null;
                    dialogFragment.positiveText = buttonOK;
                    // The positive action only closes the dialog.
                    dialogFragment.setOnPositive(() -> kotlin.Unit.INSTANCE);

                    dialogFragment.show(getActivity().getSupportFragmentManager(), "Dialog");
                } else if (json.toString().contains("1044")) {
                    AppUtils.showSnackbar(rootView, getString(R.string.error_payu_redirect_url), Color.RED, Color.WHITE);
                } else
                    AppUtils.showSnackbar(rootView, getString(R.string.error), Color.RED, Color.WHITE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_refresh) {
            refreshData();
        }
        return false;
    }

    /**
     * Resets to step 1 and clears selections, then fetches the agenda and loads the form.
     */
    public final void refreshData() {
        refreshLayout.setRefreshing(true);
        currentStep = 1;

        selectedAgendaIds.clear();
        registeredCount = 0;

        // The form loads on both success and failure of the agenda fetch, but only while the
        // fragment is still attached.
        pendingRequest = new ApiClient2(requireActivity()).fetchAgenda(UserService.getGroupsArray(), new ResponseListener() {
            @Override
            public void onSuccess(Object response) {
                JSONObject responseJSON = (JSONObject)response;
                pendingRequest = null;
                Context context = getActivity();
                if (context != null) {
                    loadForm(RegistrationFragment.this);
                }
            }

            @Override
            public void onError(ApiClient.ApiResponse error) {
                pendingRequest = null;
                Context context = getActivity();
                if (context != null) {
                    loadForm(RegistrationFragment.this);
                }
            }
        });
    }

    /**
     * Returns the first field whose definition id matches exactly, or null if none does.
     */
    public final View findFieldById(String id) {
        for (int i = 0; i < fieldViews.size(); i++) {
            View field = fieldViews.get(i);
            if (((JSONObject)field.getTag()).optString("id").compareTo(id) == 0)
                return field;
        }
        return null;
    }

    /**
     * Returns every field whose dependsOn equals id, in form order; the list is empty, never null,
     * when none match.
     */
    public final ArrayList<View> findDependentFields(String id) {
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < fieldViews.size(); i++) {
            View field = fieldViews.get(i);
            if (((JSONObject)field.getTag()).optString("dependsOn").compareTo(id) == 0)
                views.add(field);
        }

        return views;
    }

    /**
     * Fades the background from color1 to color2 in 500 ms, then back to color1 in another 500 ms,
     * so it ends on color1 after one second.
     */
    public final void flashHighlight(final View view, int color1, int color2) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), color1, color2);
        colorAnimation.setDuration(500); // milliseconds

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                view.setBackgroundColor((int) animator.getAnimatedValue());
            }

        });

        final int intFrom = color2;
        final int intTo = color1;
        // animate back to the starting color
        colorAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ValueAnimator color2Animation = ValueAnimator.ofObject(new ArgbEvaluator(), intFrom,intTo);
                color2Animation.setDuration(500); // milliseconds

                color2Animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        view.setBackgroundColor((int) animator.getAnimatedValue());
                    }
                });
                color2Animation.start();
            }

        });

        colorAnimation.start();
    }

    // dims workshops starting at the same time as an already chosen one
    public final void disableOverlappingAgenda() {
        // Every row is first reset to full opacity and clickable, so running this again after a
        // selection changes undoes earlier dimming.
        for (int i=0; i<agendaViews.size(); i++) {
            View view = agendaViews.get(i);
            view.setAlpha(1.0f);
            view.setClickable(true);
        }
        // For each favorite session, every other row with exactly the same start time is dimmed
        // and made unclickable; example: two sessions both starting at 10:00 on one day, with one
        // chosen, dim the other.
        for (int i=0; i<agendaItems.size(); i++) {
            Session item = agendaItems.get(i);
            if (item.favorite) {
                for (int j = 0; j < agendaViews.size(); j++) {
                    Session tag = ((Session) agendaViews.get(j).getTag());
                    if (tag == item) // skip self
                        continue;
                    if (AppUtils.isSameDay(tag.startDate.getTime(), item.startDate.getTime()) && item.startDate.getTime() == tag.startDate.getTime()) {
                        View view = agendaViews.get(j);
                        view.setAlpha(0.5f);
                        view.setClickable(false);
                    }
                }
            }
        }
    }

    /**
     * Inflates a label/value row, rendering both texts as HTML.
     */
    public final View createSummaryRow(String key, String value) {

        View child = View.inflate(getActivity(), R.layout.item_reg_user_data, null);
        final TextView textView = (TextView)child.findViewById(R.id.textViewRegUserDataTitle);
        final TextView textViewDesc = (TextView)child.findViewById(R.id.textViewRegUserDataDesc);

        textView.setText(AppUtils.htmlToSpannable(key));
        textViewDesc.setText(AppUtils.htmlToSpannable(value));

        return child;
    }

    /**
     * Inflates a title row with plain text; unlike createSummaryRow, the title is not rendered as
     * HTML.
     */
    public final View createTitleView(String title) {
        View child = View.inflate(getActivity(), R.layout.item_reg_user_title, null);
        ((TextView) child.findViewById(R.id.textViewRegUserTitle)).setText(title);
        return child;
    }

    /**
     * Checks whether id is in the JSON array stored under myAgendaItems in preferences.
     */
    public final boolean isInAgenda(int id) {

        JSONArray array = null;
        try {
            array = new JSONArray(getAppPrefs().prefs.getString("myAgendaItems", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stored text that does not parse as a JSON array leaves array null, which counts as not
        // registered.
        if (array == null)
            return false;

        int len = array.length();
        for (int i=0; i<len; i++) {
            int itemID = array.optInt(i);
            if (itemID == id)
                return true;
        }
        return false;
    }

    /**
     * Adds one row per key of each object, descending into additionalInfo arrays at any depth.
     */
    public final void addAnswerRows(JSONArray array, LinearLayout layout) {
        for (int j=0; j<array.length(); j++) {
            JSONObject obj = array.optJSONObject(j);

            Iterator<String> iterator = obj.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();

                if (TextUtils.equals(key, "additionalInfo")) {
                    addAnswerRows(obj.optJSONArray(key), layout);
                    continue;
                }

                String value = AppUtils.optString(obj, key);

                // createdAt holds seconds; multiplying by 1000L gives milliseconds in long
                // arithmetic, so large values do not overflow an int. Example: "60" becomes 60000
                // ms.
                if (TextUtils.equals(key, "createdAt")) {
                    key = getString(R.string.registration_date);
                    Date date = new Date(Integer.parseInt(value) * 1000L);
                    value = DateFormats.longDateTime.format(date);
                }

                // Keys are relabelled before the skip checks below, so a relabelled row with an
                // empty value is still skipped.
                if (TextUtils.equals(key, "registrationId"))
                    key = getString(R.string.registration_id);

                if (TextUtils.isEmpty(value))
                    continue;

                if (TextUtils.equals("position", key))
                    continue;

                if (TextUtils.equals(key, "id"))
                    continue;

                View child = createSummaryRow(key, value);
                layout.addView(child);
            }
        }
    }
}
