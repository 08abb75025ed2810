/*
 * Holds one event's remote configuration as public fields (colours, language locales, menu items,
 * module flags, curfew windows, photo booth, banner and profile settings) parsed from a JSON
 * object. The JSON is cached under "configData" in a preference store named "config_" plus the
 * event key. loadConfig reapplies that cache, and refreshConfig downloads a fresh copy, stores it,
 * applies it and then reloads from the cache before notifying its listener. applyConfig rebuilds
 * the locales, colours, the sorted primary menu and a fixed list of module features kept as
 * secondary items, which the lookup methods read. Curfew times are kept as minutes past midnight
 * UTC and turned into warnings by getCurfewWarning and curfewMessage.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Feature;
import app.model.NotificationTag;
import app.auth.ResponseListener;
import app.auth.UserService;

import pl.mkonferencja.kikeevents.R;
import pl.elnobex.mkonferencja.MKApp;
import pl.elnobex.mkonferencja.manager.PushMessagingService;

public class AppConfig extends ApiClient {

    /**
     * Per-event store named "config_" + eventKey; it holds the cached config JSON ("configData"),
     * the saved language ("lang") and the last refresh time ("refreshConfig").
     */
    public final PrefsStore prefs;
    /**
     * Language code to Locale, rebuilt by each applyConfig; a code listed twice collapses onto one
     * key, and clearTopics treats a size above 1 as a multi-language event.
     */
    public final HashMap<String, Locale> locales = new HashMap<>();

    public int primaryColor;
    public int primaryDarkColor;
    public int accentColor;
    public int drawerBgColor;
    public int drawerLineColor;
    public String defaultLanguage;
    public int drawerTextColor;
    public int drawerTextSelectedColor;
    public int drawerItemSelectedColor;
    public int drawerIconColor;
    public int drawerIconSelectedColor;
    public int drawerDividerColor;

    public int chatNameTextColor;
    public int chatUserBgColor;
    public int chatUserTextColor;
    public int chatUserDateColor;
    public int chatInterlocutorBgColor;
    public int chatInterlocutorTextColor;
    public int chatInterlocutorDateColor;

    public int avatarBgColor;
    public int goldColor;
    public int silverColor;
    public int brownColor;

    /**
     * Zero-based menu index: applyConfig stores "default_menu_item" minus one, so a missing value
     * (server default 2) gives 1; it is only updated when the config has a non-empty menu.
     */
    public int defaultMenuItem = 1;
    public int meetingType;
    public int switcherPosition;
    public int agendaType;
    public int speakersOrder = 1;
    public int qrCodeType;
    /**
     * All four curfew fields hold minutes past midnight UTC in 0..1439; 0 is also what a missing
     * or unparsable time produces, and getCurfewWarning reads a start of 0 as no curfew.
     */
    public int wallCurfewStart;
    public int wallCurfewEnd;
    public int chatCurfewStart;
    public int chatCurfewEnd;
    public String timezone;
    /**
     * Epoch milliseconds of UTC midnight for "meeting_date_from" and "meeting_date_to"; if either
     * key is missing or unparsable the parse stops there and the rest keep their previous values.
     */
    public long meetingDateFrom, meetingDateTo;
    /**
     * Null when the config has no such array; hasChatGroups and hasMeetingGroups treat null and
     * empty alike.
     */
    public JSONArray chatGroups;
    public JSONArray meetingGroups;
    public boolean activitiesBlocked;
    public boolean productsBlocked;

    public int photoBoothLayout;
    public double photoBoothWidth;
    public String photoBoothImage;
    public int photoBoothRatioX;
    public int photoBoothRatioY;

    public boolean userCanUploadPhoto;
    public boolean forceAvatar;

    public String bannerUrl;
    public int bannerDisplay, bannerDisplayTime;
    /**
     * Primary drawer entries, sorted and filtered by user groups, matched by type in findMenuItem;
     * the secondary list holds module flag features matched by id.
     */
    public ArrayList<Feature> menuItems = new ArrayList<>();
    public ArrayList<Feature> secondaryMenuItems = new ArrayList<>();

    public String mercureUrl;

    public String publicProfileText;
    public boolean askForPublicProfile;
    public boolean showUserSocial;
    public boolean requirePin;

    // questions
    public boolean voteForAgendaQuestions;
    public boolean questionsModerated;

    // wall
    public boolean wallModerated;

    /**
     * Used both in the preference store name and as the prefix of every push topic that
     * clearTopics unsubscribes from.
     */
    public final String eventKey;

    /**
     * Loads at once, so the fields come from the cached JSON or, with no cache, only the colours
     * get resource defaults.
     */
    public AppConfig(Context appContext, String eventKey) {
        super(appContext);
        this.eventKey = eventKey;
        this.prefs = new PrefsStore("config_" + eventKey, false);
        loadConfig();
    }

    /**
     * With shouldLoad false the fields keep their Java defaults and initialisers until loadConfig
     * or applyConfig is called.
     */
    public AppConfig(Context appContext, String eventKey, boolean shouldLoad) {
        super(appContext);
        this.eventKey = eventKey;
        this.prefs = new PrefsStore("config_" + eventKey, false);
        if (shouldLoad) {
            loadConfig();
        }
    }

    public final void applyConfig(JSONObject data) {
        System.currentTimeMillis();

        // Parse languages
        defaultLanguage = AppUtils.optString(data, "default_language");
        timezone = AppUtils.optString(data, "timezone");
        JSONArray langs = data.optJSONArray("languages");
        // The default language is inserted first so it is a key even when the "languages" array
        // omits it or is missing.
        locales.clear();
        locales.put(defaultLanguage, new Locale(defaultLanguage));
        if (langs != null) {
            for (int i = 0; i < langs.length(); i++) {
                String l = langs.optString(i);
                locales.put(l, new Locale(l));
            }
        }

        // Colours are read from the same object; data is non-null here, so loadColors never falls
        // back to the cache on this path.
        loadColors(appContext.getApplicationContext(), data);
        Context context = appContext.getApplicationContext();
        // The saved language is applied to the app context and is also the key used below to pick
        // localized menu titles; nothing is applied when no language was saved.
        String defaultLocale = savedLanguage();
        if (defaultLocale != null) {
            LocaleUtils.INSTANCE.setLocale(context, new Locale(defaultLocale));
        }

        ArrayList<Feature> newItems = new ArrayList<>();
        ArrayList<Feature> newSecondaryItems = new ArrayList<>();

        // Every module feature starts with featured false, and the switch below sets it for each
        // code found in "modules"; unknown codes are ignored and repeated codes change nothing.
        Feature moduleBusinessCards = new Feature(105, false, 0);
        Feature moduleHowToGet = new Feature(115, false, 0);
        Feature moduleShop = new Feature(108, false, 0);
        Feature moduleMeetings = new Feature(102, false, 0);
        Feature moduleWall = new Feature(103, false, 0);
        Feature moduleMaterials = new Feature(109, false, 0);
        Feature moduleShowContactInfo = new Feature(1002, false, 0);
        Feature moduleAllowEditUserInfo = new Feature(1001, false, 0);
        Feature moduleShowUserSocial = new Feature(1003, false, 0);
        Feature moduleGamification = new Feature(101, false, 0);
        Feature moduleExhibitors = new Feature(111, false, 0);
        Feature moduleParticipants = new Feature(113, false, 0);
        Feature moduleActivities = new Feature(106, false, 0);

        JSONArray modules = data.optJSONArray("modules");
        if (modules != null && modules.length() > 0) {
            for (int i = 0, count = modules.length(); i < count; i++) {
                int module = modules.optInt(i);
                switch (module) {
                    case 101:
                        moduleGamification.featured = true;
                        break;
                    case 102:
                        moduleMeetings.featured = true;
                        break;
                    case 103:
                        moduleWall.featured = true;
                        break;
                    case 108:
                        moduleShop.featured = true;
                        break;
                    case 105:
                        moduleBusinessCards.featured = true;
                        break;
                    case 106:
                        moduleActivities.featured = true;
                        break;
                    case 115:
                        moduleHowToGet.featured = true;
                        break;
                    case 109:
                        moduleMaterials.featured = true;
                        break;
                    case 111:
                        moduleExhibitors.featured = true;
                        break;
                    case 113:
                        moduleParticipants.featured = true;
                        break;
                }
            }
        }
        // These three flags come from plain booleans rather than the modules list; a missing key
        // yields false.
        moduleShowContactInfo.featured = data.optBoolean("show_user_contact_info");
        moduleAllowEditUserInfo.featured = data.optBoolean("can_edit_user_info");
        moduleShowUserSocial.featured = data.optBoolean("show_user_social");

        // All thirteen module features go into the secondary list whether featured or not, so
        // lookups find them and read the flag.
        newSecondaryItems.add(moduleGamification);
        newSecondaryItems.add(moduleMeetings);
        newSecondaryItems.add(moduleWall);
        newSecondaryItems.add(moduleBusinessCards);
        newSecondaryItems.add(moduleActivities);
        newSecondaryItems.add(moduleShowContactInfo);
        newSecondaryItems.add(moduleAllowEditUserInfo);
        newSecondaryItems.add(moduleShowUserSocial);
        newSecondaryItems.add(moduleHowToGet);
        newSecondaryItems.add(moduleShop);
        newSecondaryItems.add(moduleMaterials);
        newSecondaryItems.add(moduleExhibitors);
        newSecondaryItems.add(moduleParticipants);

        chatGroups = data.optJSONArray("allowChatForGroups");
        meetingGroups = data.optJSONArray("allowMeetingsForGroups");

        // The date-only pattern is parsed in UTC, so each value becomes the start of that calendar
        // day in UTC regardless of the device zone.
        SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // getString throws when the key is absent, and the catch below leaves the previous
            // values in place.
            meetingDateFrom = dateSdf.parse(data.getString("meeting_date_from")).getTime();
            meetingDateTo = dateSdf.parse(data.getString("meeting_date_to")).getTime();
        } catch (Exception e) {
            // ignore
        }
        meetingType = data.optInt("meeting_type");
        switcherPosition = data.optInt("switcher_position");
        bannerUrl = AppUtils.optString(data, "banner");
        bannerDisplay = data.optInt("banner_display");
        bannerDisplayTime = data.optInt("banner_display_time");

        activitiesBlocked = data.optBoolean("activities_blocked");
        productsBlocked = data.optBoolean("products_blocked");
        userCanUploadPhoto = data.optBoolean("user_can_upload_photo");
        forceAvatar = data.optBoolean("forceAvatar");
        publicProfileText = AppUtils.optString(data, "askForPublicProfileText");
        askForPublicProfile = data.optBoolean("askForPublicProfile");
        showUserSocial = data.optBoolean("show_user_social");
        requirePin = data.optBoolean("requirePin");
        voteForAgendaQuestions = data.optBoolean("voteForAgendaQuestions");
        questionsModerated = data.optBoolean("questionsModerated");
        qrCodeType = data.optInt("qrCodeType");
        wallModerated = data.optBoolean("wallModerated");

        AppUtils.optString(data, "zoomSDKKey");
        AppUtils.optString(data, "zoomSDKSecret");

        mercureUrl = AppUtils.optString(data, "mercureUrl");

        photoBoothImage = AppUtils.optString(data, "photoBoothImage");
        photoBoothLayout = data.optInt("photoBoothLayout");
        photoBoothWidth = data.optDouble("photoBoothWidth");
        photoBoothRatioX = data.optInt("photoBoothRatioX");
        photoBoothRatioY = data.optInt("photoBoothRatioY");


        // With no menu, a single about entry (type 17) replaces the drawer and the secondary list
        // is emptied, so isModuleEnabled is false for every module; agendaType and defaultMenuItem
        // keep earlier values.
        JSONArray menuArray = data.optJSONArray("menu");
        if (menuArray == null || menuArray.length() == 0) {
            newItems.add(new Feature(17, "ic_menu_about_app", getMenuTitle(context, 17), new ArrayList<Integer>(), "", 6, true, 0, "", false));
            menuItems = newItems;
            secondaryMenuItems = new ArrayList<>();
        } else {
            agendaType = data.optInt("agenda_type", 0);
            // For example, "default_menu_item": 3 gives index 2.
            defaultMenuItem = (data.optInt("default_menu_item", 2) - 1);

            UserService userService = new UserService(context);
            for (int i = 0; i < menuArray.length(); i++) {
                JSONObject menuJson = menuArray.optJSONObject(i);
                // "ids" is optional; without it the feature gets an empty list.
                JSONArray idsArray = menuJson.optJSONArray("ids");
                ArrayList<Integer> ids = new ArrayList<>();
                if (idsArray != null) {
                    for (int idx = 0; idx < idsArray.length(); idx++) {
                        ids.add(idsArray.optInt(idx));
                    }
                }

                String icon = AppUtils.optString(menuJson, "icon");
                int type = menuJson.optInt("type");
                // The title is the built-in string for the type, "-" for an unknown type; a
                // "titles" entry for the saved language may fill description below.
                String title = getMenuTitle(context, menuJson.optInt("type"));
                Feature feature = new Feature(
                        type,
                        TextUtils.isEmpty(icon) ? "ic_menu_static_page" : icon,
                        title,
                        ids,
                        AppUtils.optString(menuJson, (type == 27 || type == 31) ? "data" : "condition"),
                        menuJson.optInt("position"),
                        true,
                        menuJson.optInt("viewtype"),
                        AppUtils.optString(menuJson, "order"),
                        menuJson.optInt("security") == 1);
                JSONObject titles = menuJson.optJSONObject("titles");
                if (titles != null && titles.has(defaultLocale)) {
                    feature.description = titles.optString(defaultLocale);
                }
                // An item with no "userGroups" is always shown; one with groups is shown only when
                // the user is logged in and UserService.hasAnyGroup matches, so anonymous users
                // never see group-restricted items.
                JSONArray userGroups = menuJson.optJSONArray("userGroups");
                if (userService.isLoggedIn() || AppUtils.isEmpty(userGroups)) {
                    if (AppUtils.isEmpty(userGroups) || UserService.hasAnyGroup(userGroups)) {
                        newItems.add(feature);
                    }
                }
            }

            try {
                // menuItems is replaced only after the sort succeeds; if the comparator throws,
                // the previous menu stays in use.
                Collections.sort(newItems, SortOrderComparator.INSTANCE);
                menuItems = newItems;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                secondaryMenuItems = newSecondaryItems;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Curfew times are read as HH:mm in the event timezone; TimeZone.getTimeZone falls back to
        // GMT for an unknown ID.
        SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        timeSdf.setTimeZone(TimeZone.getTimeZone(timezone));

        try {
            Date startTime = timeSdf.parse(AppUtils.optString(data, "wall_curfew_start"));
            // The pattern has no date, so the parse lands on the epoch day in the event timezone;
            // the time of day is turned into minutes past midnight UTC using the zone's current
            // offset, kept within 0..1439. With timezone "UTC", "22:30" gives 1350; with a zone
            // one hour ahead the same text gives 1290. An unparsable value gives 0.
            wallCurfewStart = curfewMinutesUtc(startTime, timeSdf.getTimeZone());
        } catch (ParseException ignore) {
            wallCurfewStart = 0;
        }
        // Same conversion for the wall curfew end; a bad or missing value gives 0.
        try {
            Date endTime = timeSdf.parse(AppUtils.optString(data, "wall_curfew_end"));
            wallCurfewEnd = curfewMinutesUtc(endTime, timeSdf.getTimeZone());
        } catch (ParseException ignore) {
            wallCurfewEnd = 0;
        }

        // The chat window uses the same event-timezone parse and UTC conversion as the wall
        // window.
        try {
            Date startTime = timeSdf.parse(AppUtils.optString(data, "chat_curfew_start"));
            chatCurfewStart = curfewMinutesUtc(startTime, timeSdf.getTimeZone());
        } catch (ParseException ignore) {
            chatCurfewStart = 0;
        }
        try {
            Date endTime = timeSdf.parse(AppUtils.optString(data, "chat_curfew_end"));
            chatCurfewEnd = curfewMinutesUtc(endTime, timeSdf.getTimeZone());
        } catch (ParseException ignore) {
            chatCurfewEnd = 0;
        }

        // A missing key resets the order to 1, the same as the field initialiser.
        speakersOrder = data.optInt("speakers_order", 1);

        System.currentTimeMillis();
    }

    /**
     * Zwraca komunikat o tym, że ekran jest niedostępny w podanych godzinach
     */
    public String getCurfewWarning(Context context, int type) {
        // Type 1 selects the wall window; any other type selects the chat window.
        int wallStart, wallEnd;
        boolean isWallScreen = type == 1;

        // Sprawdzamy godziny ciszy dla danego ekranu
        if (isWallScreen) {
            wallStart = wallCurfewStart;
            wallEnd = wallCurfewEnd;
        } else {
            wallStart = chatCurfewStart;
            wallEnd = chatCurfewEnd;
        }

        // A start of 0 is read as no curfew, so the check is skipped and null is returned.
        if (wallStart != 0) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Current time as minutes past midnight UTC, the same scale as the stored curfew
            // fields.
            int currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

            // With start 600 and end 720 the warning shows from 600 to 720 inclusive; with start
            // 1320 and end 360 the window wraps midnight, so 1400 warns and 600 does not; when
            // start equals end neither branch matches.
            boolean betweenStartAndEnd = currentTime >= Math.min(wallStart, wallEnd) && currentTime <= Math.max(wallStart, wallEnd);
            if ((wallStart < wallEnd && betweenStartAndEnd)
                    || (wallStart > wallEnd && !betweenStartAndEnd)) {
                return curfewMessage(context, type);
            }
        }
        return null;
    }

    /**
     * Adding the zone's offset at the parsed instant recovers the local clock time, and
     * subtracting today's offset moves it to UTC with the current daylight-saving state; for
     * example, 00:30 in a zone one hour ahead gives -30, which becomes 1410.
     */
    private static int curfewMinutesUtc(Date time, TimeZone zone) {
        if (time == null) {
            return 0;
        }
        long ms = time.getTime() + zone.getOffset(time.getTime()) - zone.getOffset(System.currentTimeMillis());
        int minutes = (int) ((ms / 60000L) % 1440L);
        return minutes < 0 ? minutes + 1440 : minutes;
    }

    public boolean hasChatGroups() {
        return chatGroups != null && chatGroups.length() > 0;
    }

    public boolean hasMeetingGroups() {
        return meetingGroups != null && meetingGroups.length() > 0;
    }

    @SuppressLint("SwitchIntDef")
    public final String getMenuTitle(Context context, int menu) {
        switch (menu) {
            case 17:
                return context.getString(R.string.drawer_about);
            case 2:
                return context.getString(R.string.drawer_news);
            case 8:
                return context.getString(R.string.drawer_push);
            case 20:
                return context.getString(R.string.drawer_how_to_get);
            case 9:
                return context.getString(R.string.drawer_hotels);
            case 4:
                return context.getString(R.string.drawer_contact);
            case 1:
                return context.getString(R.string.drawer_conference_info);
            case 18:
                return context.getString(R.string.drawer_static_page);
            case 5:
                return context.getString(R.string.drawer_feedback);
            case 12:
                return context.getString(R.string.drawer_surveys);
            case 3:
                return context.getString(R.string.drawer_agenda);
            case 15:
                return context.getString(R.string.drawer_materials);
            case 21:
                return context.getString(R.string.drawer_activities);
            case 7:
                return context.getString(R.string.drawer_partners);
            case 6:
                return context.getString(R.string.drawer_speakers);
            case 10:
                return context.getString(R.string.drawer_gallery);
            case 16:
                return context.getString(R.string.drawer_settings);
            case 13:
                return context.getString(R.string.drawer_participants);
            case 14:
                return context.getString(R.string.drawer_chat);
            case 19:
                return context.getString(R.string.drawer_wall);
            case 22:
                return context.getString(R.string.drawer_shop);
            case 24:
                return context.getString(R.string.register_user);
            case 25:
                return context.getString(R.string.qr_code);
            case 26:
                return context.getString(R.string.drawer_business_card);
            case 11:
                return context.getString(R.string.drawer_login);
            case 23:
                return context.getString(R.string.drawer_meetings);
            case 28:
                return context.getString(R.string.drawer_maps);
            case 29:
                return context.getString(R.string.drawer_qr_scanner);
            case 27:
                return context.getString(R.string.drawer_web);
            case 31:
                return context.getString(R.string.rss);
            case 33:
                return context.getString(R.string.group_ranking);
            case 34:
                return context.getString(R.string.matching_title);
            case 35:
                return context.getString(R.string.live_stream);
            case 36:
                return context.getString(R.string.photo_booth);
            case 32:
                return context.getString(R.string.weather);
            default:
                return "-";
        }
    }

    /**
     * With null data the cached JSON is tried; if that is missing or malformed an empty object is
     * used, so every colour falls back to its resource. The three gamification colours always come
     * from resources.
     */
    public final void loadColors(Context context, JSONObject data) {
        if (data == null) {
            String savedConfig = prefs.getString("configData", "");
            if (savedConfig != null && !savedConfig.isEmpty()) {
                try {
                    data = new JSONObject(savedConfig);
                } catch (JSONException ignore) {
                }
            }
        }
        if (data == null) {
            data = new JSONObject();
        }
        primaryColor = parseColor(context, data, "color_primary", R.color.primary);
        primaryDarkColor = parseColor(context, data, "color_primary_dark", R.color.primary_dark);
        accentColor = parseColor(context, data, "color_accent", R.color.accent2);
        drawerBgColor = parseColor(context, data, "color_drawer_bg", R.color.drawer_background);
        drawerLineColor = parseColor(context, data, "color_drawer_line", R.color.drawer_line);
        drawerTextColor = parseColor(context, data, "color_drawer_text", R.color.drawer_text);
        drawerTextSelectedColor = parseColor(context, data, "color_drawer_text_selected", R.color.drawer_text_selected);
        drawerItemSelectedColor = parseColor(context, data, "color_drawer_item_selected", R.color.drawer_item_selected);
        drawerIconColor = parseColor(context, data, "color_drawer_icon", R.color.drawer_icon);
        drawerIconSelectedColor = parseColor(context, data, "color_drawer_icon_selected", R.color.drawer_icon_selected);
        drawerDividerColor = parseColor(context, data, "color_drawer_divider", R.color.drawer_divider);

        chatNameTextColor = parseColor(context, data, "color_chat_name_text", R.color.primary_dark);

        chatUserBgColor = parseColor(context, data, "color_chat_user_bg", R.color.chat_user_bg);
        chatUserTextColor = parseColor(context, data, "color_chat_user_text", R.color.chat_user_text);
        chatUserDateColor = parseColor(context, data, "color_chat_user_text_date", R.color.chat_user_date_text);
        chatInterlocutorBgColor = parseColor(context, data, "color_chat_interlocutor_bg", R.color.chat_participant_bg);
        chatInterlocutorTextColor = parseColor(context, data, "color_chat_interlocutor_text", R.color.chat_participant_text);
        chatInterlocutorDateColor = parseColor(context, data, "color_chat_interlocutor_text_date", R.color.chat_participant_date_text);
        avatarBgColor = parseColor(context, data, "color_avatar_bg", R.color.accent);

        // These three colours are not configurable and are read directly from resources on every
        // call.
        goldColor = context.getResources().getColor(R.color.gamification_gold_color);
        silverColor = context.getResources().getColor(R.color.gamification_silver_color);
        brownColor = context.getResources().getColor(R.color.gamification_brown_color);
    }

    /**
     * Always leaves the event's wall topic. When more than one locale is configured, it also
     * leaves, for each language other than the account's, the general, wall and notification-tag
     * topics, reading the tags from that language's database, which is closed afterwards.
     */
    public void clearTopics() {
        PushMessagingService.Companion.unsubscribeFromTopic(this.eventKey + "_wall");
        if (locales.size() > 1) {
            for (Locale lang : locales.values()) {
                final String code = lang.getLanguage();
                if (!TextUtils.equals(code, MKApp.instance.getAccountInfo().language)) {
                    // unsubscribe from the per-language topics
                    PushMessagingService.Companion.unsubscribeFromTopic(this.eventKey + "__" + lang.getLanguage());
                    PushMessagingService.Companion.unsubscribeFromTopic(this.eventKey + "_wall_" + lang.getLanguage());
                    DatabaseHelper db = new DatabaseHelper(appContext, eventKey, code);
                    List<NotificationTag> tags = db.loadNotificationTags();
                    for (NotificationTag tag : tags) {
                        PushMessagingService.Companion.unsubscribeFromTopic(this.eventKey + "_" + tag.getSlug() + "_" + lang.getLanguage());
                    }
                    db.close();
                }
            }
        }
    }

    /**
     * True only when findMenuItem finds a feature and that feature's featured flag is set; false
     * when nothing matches.
     */
    public boolean isModuleEnabled(int moduleId) {
        Feature feature = findMenuItem(moduleId);
        return feature != null && feature.featured;
    }

    /**
     * Types treated as special are skipped by findNavigableItem when it picks a replacement item
     * for a logged-in user.
     */
    public boolean isSpecialItem(Feature item) {
        switch (item.type) {
            case 13:
            case 19:
            case 26:
            case 14:
            case 23:
            case 34:
            case 33:
            case 30:
                return true;
        }
        return false;
    }

    /**
     * Primary items are matched by type and take precedence; secondary module items are matched by
     * id. A null primary list returns null before the secondary list is searched.
     */
    public Feature findMenuItem(int menuId) {
        if (menuItems == null) {
            return null;
        }
        for (int i = 0; i < this.menuItems.size(); i++) {
            Feature item = this.menuItems.get(i);
            if (item.type == menuId) {
                return item;
            }
        }
        for (int i = 0; i < this.secondaryMenuItems.size(); i++) {
            Feature item = this.secondaryMenuItems.get(i);
            if (item.id == menuId) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns the resource colour when the key is empty; otherwise adds a missing "#" (so "FF0000"
     * becomes "#FF0000") and falls back to the resource if Color.parseColor rejects the text.
     */
    public final int parseColor(Context context, JSONObject data, String color, int defaultRes) {
        String c = AppUtils.optString(data, color);
        if (TextUtils.isEmpty(c)) {
            return context.getResources().getColor(defaultRes);
        }
        try {
            return Color.parseColor((c.contains("#") ? "" : "#") + c);
        } catch (Exception ignore) {
            // unable to parse color
        }
        return context.getResources().getColor(defaultRes);
    }

    /**
     * Refreshes endpoints, then requests userApiUrl + "/config/android.json" with the language
     * query. On success the "config" object is cached and applied, the refresh time is stored, and
     * loadConfig reapplies whatever is cached before deliverEmpty notifies the listener.
     */
    public void refreshConfig(final ResponseListener<JSONObject> listener) {
        ApiEndpoints accountInfo = MKApp.instance.getAccountInfo();
        accountInfo.refreshEndpoints();
        okhttp3.Call call = get(accountInfo.userApiUrl + "/config/android.json" + buildLangQuery());

        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                // OkHttp runs this callback on a background thread, so applyConfig and loadConfig
                // run there too.
                JSONObject data = readJson(response);
                if (response.isSuccessful()) {
                    JSONObject configData = data.optJSONObject("config");
                    if (configData != null) {
                        prefs.putString("configData", configData.toString());
                        applyConfig(configData);
                    }
                    prefs.putLong("refreshConfig", System.currentTimeMillis());

                    // Reapplies from the cache; when the response had no "config" object, this
                    // restores the previously cached configuration.
                    loadConfig();
                    deliverEmpty(listener);
                } else {
                    // Non-2xx responses go to handleError with a ListCallbackTask built from this
                    // config and the listener; network failures go to deliverFailure instead.
                    handleError(response, data, listener, new ListCallbackTask(AppConfig.this, listener));
                }
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                deliverFailure(listener);
            }
        });
    }

    /**
     * Returns 0 when the key was never written, for example "refreshConfig" before the first
     * successful refresh.
     */
    public long getLongPref(String key) {
        return prefs.getLong(key, 0L);
    }

    /**
     * Cached JSON is fully applied; malformed JSON is only logged and leaves the fields unchanged;
     * with no cache only the colours are set, to their resource defaults.
     */
    public final void loadConfig() {
        String configData = prefs.getString("configData", "");
        if (configData != null && !configData.isEmpty()) {
            try {
                applyConfig(new JSONObject(configData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            loadColors(appContext, null);
        }
    }

    /**
     * Writes to the store of the event given by code, not necessarily this instance's own store,
     * under key code + "_wall"; a null code writes nothing.
     */
    public void setWallEnabled(boolean enabled, String code) {
        if (code == null) {
            return;
        }
        final PrefsStore store = new PrefsStore("config_" + code, false);
        store.putBoolean(code + "_wall", enabled);
    }

    /**
     * Defaults to true when nothing was stored for that event code.
     */
    public boolean isWallEnabled(String code) {
        final PrefsStore store = new PrefsStore("config_" + code, false);
        return store.getBoolean(code + "_wall", true);
    }

    /**
     * Fills the alert_wall_disabled string with the screen name (wall for type 1, chat otherwise)
     * and the from and to times.
     */
    public String curfewMessage(Context context, int type) {
        int fromTime, toTime;
        if (type == 1) {
            fromTime = wallCurfewStart;
            toTime = wallCurfewEnd;
        } else {
            fromTime = chatCurfewStart;
            toTime = chatCurfewEnd;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Minutes are turned back into a time of day with the device timezone's current offset, so
        // 1350 shows as 22:30 on a device set to UTC and 23:30 on one an hour ahead.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // Minutes are converted to milliseconds since the epoch, shifted by the device offset, and
        // formatted in UTC.
        String from = sdf.format(new Date(fromTime * 60 * 1000L + offset));
        String to = sdf.format(new Date(toTime * 60 * 1000L + offset));
        return context.getString(R.string.alert_wall_disabled, context.getString(type == 1 ? R.string.drawer_wall : R.string.drawer_chat), from, to);
    }

    /**
     * Null when no language has been saved for this event.
     */
    public String savedLanguage() {
        return prefs.getString("lang", null);
    }

    /**
     * Only the language part is compared, so a Locale for "de_AT" looks up "de"; a language not
     * configured resolves to defaultLanguage.
     */
    public String resolveLanguage(Locale language) {
        final String lang = language.getLanguage();
        if (!locales.containsKey(lang)) {
            return defaultLanguage;
        }
        return locales.get(lang).getLanguage();
    }

    public Feature getMenuItem(int position) {
        // A position at or past the end gives null; a negative position is treated as 0 when the
        // list is non-empty.
        if (menuItems == null || menuItems.size() <= position || menuItems.size() == 0) {
            return null;
        }
        if (position < 0) {
            position = 0;
        }
        return menuItems.get(position);
    }

    /**
     * Uses the same bounds rule as getMenuItem, then checks whether the chosen item needs
     * replacing.
     */
    public Feature findNavigableItem(boolean isAnonymous, int position) {
        if (menuItems == null || menuItems.size() <= position || menuItems.size() == 0) {
            return null;
        }
        if (position < 0) {
            position = 0;
        }
        final Feature item = menuItems.get(position);
        // Tutaj trzeba inaczej domyślny element wybrać, jeśli jest typu login lub public profile zdefiniowany
        if ((!isAnonymous && item.pinned) || (askForPublicProfile && !UserService.isPublicProfile())
                || (isAnonymous && item.type == 11)) {
            // Anonymous users get the first non-login item, but only when no public profile is
            // requested. Logged-in users get the first item that is not pinned, not login and not
            // special, and only while a public profile is requested but not yet set. Otherwise the
            // loop finds nothing and the original item is returned; for example, a pinned item
            // with askForPublicProfile false is returned as is.
            for (int i = 0; i < menuItems.size(); i++) {
                final Feature f = menuItems.get(i);
                if (isAnonymous) {
                    if (f.type != 11 && (!askForPublicProfile)) {
                        return f;
                    }
                } else if (!f.pinned && f.type != 11 && askForPublicProfile && (!UserService.isPublicProfile()) && !isSpecialItem(f)) {
                    return f;
                }
            }
        }
        return item;
    }
}
