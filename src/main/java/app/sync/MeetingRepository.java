/*
 * Keeps a per-user SQLite copy of meetings, meeting places and business cards in step with the
 * server, and sends meeting and business-card actions to it. Each request method refreshes the
 * account endpoints, builds its URL from baseUrl and enqueues an OkHttp call. In the callback it
 * reports success to the listener, after storing parsed data where the method syncs, or hands a
 * non-success response to handleError. Sync requests put stored version numbers into the URL,
 * delete rows whose status is "d", replace the others by id, and record the highest version seen.
 * Read methods map columns by position, so they depend on the schema's column order.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Meeting;
import app.model.Option;
import app.model.Speaker2;
import app.model.Tag;
import app.auth.ResponseListener;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import pl.elnobex.mkonferencja.MKApp;

/**
 * Request helpers such as get, postJson, readJson, deliverJson and handleError come from
 * ApiClient; this class adds the meeting endpoints and the local tables.
 */
public class MeetingRepository extends ApiClient {

    /**
     * Key of the user whose data this repository holds; it also names the database file through
     * MeetingDbHelper.
     */
    public final String userKey;
    /**
     * Opens the "meeting_" + userKey database, so each user key gets its own tables; every read
     * and write in this class goes through it.
     */
    public final MeetingDbHelper dbHelper;

    public MeetingRepository(Context context, final String userKey) {
        super(context);
        this.userKey = userKey;
        dbHelper = new MeetingDbHelper(context, userKey);

    }

    /**
     * Sends an edit of an existing meeting. The server's copy of the meeting from the response is
     * saved locally before the listener hears of success, so a caller that reloads from the
     * database afterwards finds the change.
     */
    public void updateMeeting(final int meetingId, final String desc, final int start, final int end, final int placeId, final int status, final ResponseListener<JSONObject> listener) {
        final JSONObject data = new JSONObject();
        try {
            data.put("why", desc);
            data.put("id", meetingId);
            data.put("status", status);
            data.put("place", placeId);
            data.put("when", start);
            data.put("when_until", end);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // refreshEndpoints is called before baseUrl is read, as in every request method here, so
        // the URL is built from the account info as it stands at call time.
        ApiEndpoints ac = MKApp.instance.getAccountInfo();
        ac.refreshEndpoints();
        Call call = postJson(ac.baseUrl + "/meeting/change.json" + buildLangQuery(), data);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                deliverFailure(listener);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                JSONObject resultJson = readJson(response);

                if (response.isSuccessful()) {


                    // Collects the meeting version and config key that parseMeeting finds; see
                    // parseMeeting for how its fields are filled.
                    Tag t = new Tag();

                    // A missing "meeting" object, or one without "id", gives null; nothing is
                    // stored then, but saveConfigEntry and the listener still run.
                    Meeting m = parseMeeting(resultJson.optJSONObject("meeting"), t);
                    if (m != null) {
                        MeetingDbHelper.saveMeeting(dbHelper, m);
                    }
                    saveConfigEntry(t);

                    deliverJson(listener, resultJson.optJSONObject("meeting"));
                } else {
                    // A non-success response goes to handleError together with a task built from
                    // the same arguments and listener, the pattern every request method here
                    // follows.
                    handleError(response, resultJson, listener, new UpdateMeetingTask(MeetingRepository.this, meetingId, desc, start, end, placeId, status, listener));
                }
            }
        });
    }


    /**
     * Asks the server to delete a business card by id. This method does not touch the local
     * BusinessCard table; a later syncBusinessCards that returns the card with status "d" removes
     * the row.
     */
    public void deleteBusinessCard(final int id, final ResponseListener<JSONObject> listener) {
        final JSONObject data = new JSONObject();
        try {
            data.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiEndpoints ac = MKApp.instance.getAccountInfo();
        ac.refreshEndpoints();
        Call call = postJson(ac.baseUrl + "/meeting/business-card/delete.json" + buildLangQuery(), data);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                deliverFailure(listener);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                JSONObject resultJson = readJson(response);

                if (response.isSuccessful()) {
                    deliverEmpty(listener);
                } else {
                    handleError(response, resultJson, listener, new NotifyRunnable(MeetingRepository.this, id, listener));
                }
            }
        });
    }


    /**
     * Fetches business cards and applies them to the BusinessCard table, then reports success to
     * the listener. The enqueued Call is returned to the caller.
     */
    public Call syncBusinessCards(final ResponseListener<JSONObject> listener) {
        ApiEndpoints ac = MKApp.instance.getAccountInfo();
        ac.refreshEndpoints();
        // The path segment is the stored card version from getConfigInt, e.g.
        // /meeting/7/business-cards.json.
        Call call = get(ac.baseUrl + "/meeting/" + getConfigInt("MEETING_BUISSNES_CARD_VERSION") + "/business-cards.json" + buildLangQuery());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                deliverFailure(listener);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                JSONObject resultJson = readJson(response);
                if (response.isSuccessful()) {
                    JSONArray cards = resultJson.optJSONArray("businessCards");
                    // A missing "businessCards" array skips all storage, but the listener is still
                    // told of success.
                    if (cards != null) {
                        int version = 0;
                        String configName = null;
                        for (int i = 0; i < cards.length(); i++) {
                            Speaker2 card = parseBusinessCard(cards.optJSONObject(i));
                            // Entries without "id" parse to null and are skipped entirely, so they
                            // neither change rows nor count toward the version.
                            if (card != null) {
                                // Status "d" marks a deleted card; any other status is stored with
                                // replace, which overwrites the row with the same primary key id
                                // or inserts a new one.
                                if (0 == card.status.compareTo("d")) {
                                    final SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    db.delete("BusinessCard", "id = ?", new String[]{card.id + ""});
                                } else {
                                    final SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    final ContentValues values = new ContentValues();
                                    values.put("id", card.id);
                                    // The card's rank field carries participantId both ways:
                                    // parseBusinessCard fills it from "participantId" and
                                    // getBusinessCards reads it back from column 14.
                                    values.put("participantId", card.rank);
                                    values.put("firstName", card.firstName);
                                    values.put("lastName", card.lastName);
                                    values.put("title", card.title);
                                    values.put("bio", card.bio);
                                    values.put("photo", card.photo);
                                    values.put("contactPhone", card.phoneNumber);
                                    values.put("socialFacebook", card.socialFacebook);
                                    values.put("socialGoogle", card.socialGoogle);
                                    values.put("socialTwitter", card.socialTwitter);
                                    values.put("socialLinkedIn", card.socialLinkedIn);
                                    values.put("socialEmail", card.socialEmail);
                                    values.put("socialYoutube", card.socialYoutube);
                                    values.put("socialInstagram", card.socialInstagram);
                                    values.put("company", card.company);
                                    db.replace("BusinessCard", null, values);
                                }
                                // configName is set only once a card has been parsed, so an array
                                // with no usable cards leaves the stored version alone. version
                                // ends as the largest card version, deleted cards included:
                                // versions 3, 7 and 5 give 7.
                                configName = "MEETING_BUISSNES_CARD_VERSION";
                                version = card.version > version ? card.version : version;
                            }
                        }

                        if(!TextUtils.isEmpty(configName)){
                            PrefsStore ps = new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false);
                            int localCardsVersion = ps.getInt(configName + MKApp.instance.getAccountInfo().language, 0);
                            // The version only moves forward: a lower value from the server never
                            // rewinds the stored one. The key is the config name plus language, in
                            // a prefs store named after the slug.
                            if (version > localCardsVersion)
                                ps.putInt(configName + MKApp.instance.getAccountInfo().language, version);
                        }
                    }
                    deliverEmpty(listener);
                } else {
                    handleError(response, resultJson, listener, new FetchDataTask(MeetingRepository.this, listener));
                }
            }
        });
        return call;
    }

    /**
     * Reads every stored card, mapping columns by position in the order onCreate declares them: 0
     * id, 1 socialEmail, 2 contactPhone, then names, title, bio, photo and the social links, 14
     * participantId and 15 company. Upgraded databases keep that order because company is appended
     * last. An empty table gives an empty list, since after moveToFirst fails the cursor already
     * reports isAfterLast.
     */
    public ArrayList<Speaker2> getBusinessCards() {

        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cr = db.rawQuery("SELECT * FROM BusinessCard", null);
        cr.moveToFirst();
        final ArrayList<Speaker2> companyCards = new ArrayList<>();
        while (!cr.isAfterLast()) {
            final Speaker2 card = new Speaker2();
            card.id = cr.getInt(0);

            card.socialEmail = cr.getString(1);
            card.phoneNumber = cr.getString(2);
            card.firstName = cr.getString(3);
            card.lastName = cr.getString(4);
            card.title = cr.getString(5);
            card.bio = cr.getString(6);
            card.photo = cr.getString(7);

            card.socialFacebook = cr.getString(8);
            card.socialTwitter = cr.getString(9);
            card.socialGoogle = cr.getString(10);
            card.socialLinkedIn = cr.getString(11);
            card.socialYoutube = cr.getString(12);
            card.socialInstagram = cr.getString(13);

            card.rank = cr.getInt(14);
            card.company = cr.getString(15);

            companyCards.add(card);
            cr.moveToNext();
        }
        cr.close();
        return companyCards;
    }

    /**
     * Returns stored meetings whose start lies in the inclusive range, ordered by meetingStatus
     * and then start. Each row costs one extra query, because readMeeting looks up its place by
     * id.
     */
    public ArrayList<Meeting> getMeetingsBetween(int rangeStartSeconds, int rangeEndSeconds) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor cr = db.rawQuery("SELECT * FROM Meeting WHERE start >= ? AND start <= ? ORDER BY meetingStatus, start",
                new String[]{
                        rangeStartSeconds + "",
                        rangeEndSeconds + ""
                });
        cr.moveToFirst();
        final ArrayList<Meeting> meetings = new ArrayList<>();
        while (!cr.isAfterLast()) {
            final Meeting meeting = dbHelper.readMeeting(cr);
            meetings.add(meeting);
            cr.moveToNext();
        }
        cr.close();
        return meetings;
    }

    /**
     * Fetches meetings, places, tags and users in one request, stores them, then reports success.
     * The path carries four stored versions in the order MEETING_PLACE_VERSION, MEETING_VERSION,
     * PARTICIPANTS_VERSION, TAG_VERSION, e.g. /meeting/2/10/4/1/meetings-integrated.json. The
     * enqueued Call is returned.
     */
    public Call syncMeetings(final ResponseListener<JSONObject> listener) {
        ApiEndpoints ac = MKApp.instance.getAccountInfo();
        ac.refreshEndpoints();
        Call call = get(ac.baseUrl
                + "/meeting/"
                + getConfigInt("MEETING_PLACE_VERSION") + "/"
                + getConfigInt("MEETING_VERSION") + "/"
                + getConfigInt("PARTICIPANTS_VERSION") + "/"
                + getConfigInt("TAG_VERSION")
                + "/meetings-integrated.json" + buildLangQuery());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                deliverFailure(listener);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                JSONObject resultJson = readJson(response);
                if (response.isSuccessful()) {
                    JSONArray meetings = resultJson.optJSONArray("meetings");
                    Tag t = new Tag();

                    // When AppUtils.isEmpty reports the array empty, both the loop and
                    // saveConfigEntry are skipped, so the stored meeting version is left as it is.
                    if (!AppUtils.isEmpty(meetings)) {
                        for (int i = 0; i < meetings.length(); i++) {
                            Meeting m = parseMeeting(meetings.optJSONObject(i), t);
                            if (m != null) {
                                // Meetings with status "d" are deleted by id; all others go
                                // through saveMeeting, which replaces any row with that id. The
                                // version of a deleted meeting still reaches t, because
                                // parseMeeting records it before this check.
                                if (TextUtils.equals(m.status, "d")) {
                                    final SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    db.delete("Meeting", "id = ?", new String[]{m.id + ""});
                                } else {
                                    MeetingDbHelper.saveMeeting(dbHelper, m);
                                }
                            }
                        }
                        saveConfigEntry(t);
                    }


                    JSONArray places = resultJson.optJSONArray("places");
                    if (!AppUtils.isEmpty(places)) {
                        int version = 0;
                        String configName = null;
                        for (int i = 0; i < places.length(); i++) {
                            JSONObject placeJson = places.optJSONObject(i);
                            Option place;
                            // Entries without "id" become null and neither touch the table nor
                            // raise the version. Option's fields are reused here: code holds the
                            // photo and hint holds the status.
                            if (!placeJson.has("id")) {
                                place = null;
                            } else {
                                place = new Option();
                                place.id = placeJson.optInt("id");
                                place.title = AppUtils.optString(placeJson, "name");
                                place.position = placeJson.optInt("position");
                                place.code = AppUtils.optString(placeJson, "photo");
                                place.hint = AppUtils.optString(placeJson, "status");
                                int placeVersion = placeJson.optInt("version");
                                // Deleted places count toward the version too, so the stored
                                // MEETING_PLACE_VERSION also moves past deletions.
                                if (version < placeVersion) {
                                    version = placeVersion;
                                }
                                configName = "MEETING_PLACE_VERSION";
                            }
                            if (place != null) {
                                if(TextUtils.equals(place.hint, "d")) {
                                    final SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    db.delete("MeetingPlace", "id = ?", new String[]{place.id + ""});
                                } else { //new or edited
                                    final SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    final ContentValues values = new ContentValues();
                                    values.put("id", place.id);
                                    values.put("name", place.title);
                                    values.put("position", place.position);
                                    values.put("photo", place.code);
                                    db.replace("MeetingPlace", null, values);
                                }
                            }
                        }
                        if(!TextUtils.isEmpty(configName)) {
                            PrefsStore ps = new PrefsStore("config_" + MKApp.instance.getAccountInfo().slug, false);
                            int localConfigVersion = ps.getInt(configName + MKApp.instance.getAccountInfo().language, 0);
                            if (version > localConfigVersion)
                                ps.putInt(configName + MKApp.instance.getAccountInfo().language, version);
                        }
                    }



                    // Tags and users are handed to ApiClient2 after the meeting and place writes
                    // and before the listener is told of success; a missing array is passed as
                    // null, since optJSONArray returns null for an absent key.
                    ApiClient2.syncTags(MeetingRepository.this, resultJson.optJSONArray("tags"));
                    ApiClient2.syncUsers(MeetingRepository.this, resultJson.optJSONArray("users"));
                    deliverEmpty(listener);
                } else {
                    handleError(response, resultJson, listener, new OwnerCallbackTask(MeetingRepository.this, listener));
                }
            }
        });

        return call;
    }

    /**
     * Posts the invited value and, on success, delivers the whole response object rather than a
     * nested part of it; nothing is stored locally.
     */
    public void loadCalendar(final int invited, final ResponseListener<JSONObject> listener) {
        ApiEndpoints ac = MKApp.instance.getAccountInfo();
        ac.refreshEndpoints();
        String url = ac.baseUrl + "/meeting/calendar.json" + buildLangQuery();
        JSONObject params = new JSONObject();
        try {
            params.put("invited", invited);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Call call = postJson(url, params);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                deliverFailure(listener);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                JSONObject resultJson = readJson(response);

                if (response.isSuccessful()) {
                    deliverJson(listener, resultJson);
                } else {
                    handleError(response, resultJson, listener, new IdCallbackTask(MeetingRepository.this, invited, listener));
                }
            }
        });
    }


    /**
     * Sends an invitation. A placeId of -1 leaves the "place" key out of the body; any other value
     * is sent. Nothing is stored locally on success.
     */
    public void inviteToMeeting(final int invited, final String desc, final int start, final int end, final int placeId, final ResponseListener<JSONObject> listener) {
        final JSONObject data = new JSONObject();
        try {
            data.put("why", desc);
            data.put("invited", invited);
            if (placeId != -1)
                data.put("place", placeId);
            data.put("when", start);
            data.put("when_until", end);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiEndpoints ac = MKApp.instance.getAccountInfo();
        ac.refreshEndpoints();
        Call call = postJson(ac.baseUrl + "/meeting/invite.json" + buildLangQuery(), data);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                deliverFailure(listener);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                JSONObject resultJson = readJson(response);
                if (response.isSuccessful()) {
                    deliverEmpty(listener);
                } else {
                    handleError(response, resultJson, listener, new PagedQueryTask(MeetingRepository.this, invited, desc, start, end, placeId, listener));
                }
            }
        });
    }

    /**
     * Builds a Meeting from server JSON, or returns null for a null object or one without "id",
     * leaving tag untouched then. Otherwise tag.id is raised to the meeting's "version" when that
     * is larger and tag.name is set to "MEETING_VERSION", so one Tag shared over a loop ends with
     * the highest version: versions 4, 9 and 2 leave tag.id at 9.
     */
    public Meeting parseMeeting(final JSONObject j, Tag tag) {
        if (j == null || !j.has("id"))
            return null;

        final Meeting m = new Meeting();
        m.id = j.optInt("id");
        m.description = AppUtils.optString(j, "why");
        // start and end come from "when" and "when_until", the same keys updateMeeting and
        // inviteToMeeting send.
        m.start = j.optInt("when");
        m.end = j.optInt("when_until");
        m.invited = j.optInt("invited");
        m.createdBy = j.optInt("createdBy");
        m.placeId = j.optInt("place");
        m.meetingStatus = j.optInt("meeting_status");
        m.awaitsFrom = j.optInt("awaits_from");
        m.status = AppUtils.optString(j, "status");

        int version = j.optInt("version");
        if (tag.id < version) {
            tag.id = version;
        }
        tag.name = "MEETING_VERSION";
        return m;
    }

    /**
     * Builds a card from server JSON, or returns null when "id" is absent. Several keys differ
     * from the field names: contactEmail fills socialEmail, contactPhone fills phoneNumber and
     * participantId fills rank.
     */
    private Speaker2 parseBusinessCard(final JSONObject j) {
        if (!j.has("id"))
            return null;

        Speaker2 card = new Speaker2();
        card.id = j.optInt("id");
        card.firstName = AppUtils.optString(j, "firstName");
        card.lastName = AppUtils.optString(j, "lastName");
        // Each comma becomes a line break, swallowing the spaces around it: "Dr, PhD , Prof,MBA"
        // becomes "Dr\nPhD\nProf\nMBA". The order matters, since replacing "," first would leave
        // the spaces behind.
        card.title = AppUtils.optString(j, "title").replace(" , ", "\n").replace(", ", "\n").replace(",", "\n");
        card.company = AppUtils.optString(j, "company");
        card.bio = AppUtils.optString(j, "bio");
        card.status = AppUtils.optString(j, "status");
        card.photo = AppUtils.optString(j, "photo");
        card.socialFacebook = AppUtils.optString(j, "socialFacebook");
        card.socialTwitter = AppUtils.optString(j, "socialTwitter");
        card.socialGoogle = AppUtils.optString(j, "socialGoogle");
        card.socialLinkedIn = AppUtils.optString(j, "socialLinkedin");
        card.socialEmail = AppUtils.optString(j, "contactEmail");
        card.socialYoutube = AppUtils.optString(j, "socialYouTube");
        card.socialInstagram = AppUtils.optString(j, "socialInstagram");
        card.rank = j.optInt("participantId");
        card.phoneNumber = AppUtils.optString(j, "contactPhone");
        card.version = j.optInt("version");
        return card;
    }

    /**
     * SQLite helper for one user's database holding the MeetingPlace, Meeting and BusinessCard
     * tables.
     */
    public static class MeetingDbHelper extends SQLiteOpenHelper {
        /**
         * Schema version passed to SQLiteOpenHelper; an existing database with a lower version is
         * brought up to it by onUpgrade.
         */
        private final static int version = 5;

        public MeetingDbHelper(final Context aContext, final String userKey) {
            super(aContext, "meeting_" + userKey, null, version);
        }

        /**
         * Inserts the meeting, or overwrites the row with the same id. It also changes the Meeting
         * passed in: a meetingStatus of 2 is rewritten to 0 in the object itself, not only in the
         * stored values.
         */
        public static void saveMeeting(final MeetingDbHelper dbHelper, final Meeting meeting) {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            final ContentValues values = new ContentValues();
            values.put("id", meeting.id);
            values.put("start", meeting.start);
            values.put("end", meeting.end);
            values.put("description", meeting.description);
            values.put("createdBy", meeting.createdBy);
            values.put("placeId", meeting.placeId);
            // meeting status 2 is stored as 0
            if (meeting.meetingStatus == 2) {
                meeting.meetingStatus = 0;
            }
            values.put("meetingStatus", meeting.meetingStatus);
            values.put("invited", meeting.invited);
            values.put("awaitsFrom", meeting.awaitsFrom);
            db.replace("Meeting", null, values);
        }


        /**
         * Maps a Meeting row by column position in onCreate's order; databases upgraded from
         * version 1 get awaitsFrom appended last, at the same index 8. The place comes from a
         * separate query and is null when no MeetingPlace row has that id.
         */
        public final Meeting readMeeting(Cursor cr) {
            final Meeting meeting = new Meeting();
            meeting.id = cr.getInt(0);
            meeting.start = cr.getInt(1);
            meeting.end = cr.getInt(2);
            meeting.description = cr.getString(3);
            meeting.createdBy = cr.getInt(4);
            meeting.placeId = cr.getInt(5);
            meeting.meetingStatus = cr.getInt(6);
            meeting.invited = cr.getInt(7);
            meeting.awaitsFrom = cr.getInt(8);
            meeting.place = findPlace(meeting.placeId);
            return meeting;
        }


        @Override
        public void onCreate(final SQLiteDatabase db) {
            // readPlace, readMeeting and getBusinessCards read columns by index, so the column
            // order in these statements is what they rely on.
            db.execSQL("CREATE TABLE 'MeetingPlace' ('id' integer PRIMARY KEY, 'name' text,'position' integer,'photo' text);");
            db.execSQL("CREATE TABLE 'Meeting' ('id' integer, 'start' integer, 'end' integer, 'description' text, 'createdBy' integer, 'placeId' integer, 'meetingStatus' integer, 'invited' integer, 'awaitsFrom' integer, PRIMARY KEY (id));");
            db.execSQL("CREATE TABLE 'BusinessCard' ('id' integer, 'socialEmail' text, 'contactPhone' text, 'firstName' text, 'lastName' text, 'title' text, 'bio' text, 'photo' text, 'socialFacebook' text, 'socialTwitter' text, 'socialGoogle' text, 'socialLinkedin' text, 'socialYouTube' text, 'socialInstagram' text, 'participantId' integer, 'company' text, PRIMARY KEY (id));");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // The steps run cumulatively from the old version. From 1, awaitsFrom is added,
            // BusinessCard is created already holding company, and photo is added to MeetingPlace,
            // while the company ALTER is skipped. From 3, only photo and company are added; from
            // 4, only company.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE 'Meeting' ADD 'awaitsFrom' integer;");
            }
            if (oldVersion < 3) {
                db.execSQL("CREATE TABLE 'BusinessCard' ('id' integer, 'socialEmail' text, 'contactPhone' text, 'firstName' text, 'lastName' text, 'title' text, 'bio' text, 'photo' text, 'socialFacebook' text, 'socialTwitter' text, 'socialGoogle' text, 'socialLinkedin' text, 'socialYouTube' text, 'socialInstagram' text, 'participantId' integer, 'company' text, PRIMARY KEY (id));");
            }
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE 'MeetingPlace' ADD 'photo' text;");
            }
            // a table created above already has the 'company' column
            if (oldVersion >= 3 && oldVersion < 5) {
                db.execSQL("ALTER TABLE 'BusinessCard' ADD 'company' text;");
            }
        }

        /**
         * Reads columns 0 to 3 as id, name, position and photo; the photo goes into code, matching
         * how syncMeetings fills places.
         */
        public final Option readPlace(Cursor cr) {
            Option place = new Option();
            place.id = cr.getInt(0);
            place.title = cr.getString(1);
            place.position = cr.getInt(2);
            place.code = cr.getString(3);
            return place;
        }

        /**
         * Returns null when no row matches; since id is the primary key, the loop sees at most one
         * row.
         */
        public final Option findPlace(final int placeId) {
            final SQLiteDatabase db = getReadableDatabase();
            final Cursor cr = db.rawQuery("SELECT * FROM MeetingPlace WHERE id = ?", new String[]{String.valueOf(placeId)});
            cr.moveToFirst();
            Option place = null;
            while (!cr.isAfterLast()) {
                place = readPlace(cr);
                cr.moveToNext();
            }
            cr.close();
            return place;
        }

    }

    /**
     * Posts the participant id under the key "respondent"; nothing is stored locally on success.
     */
    public void sendBusinessCard(final int participantId, final ResponseListener<JSONObject> listener) {
        final JSONObject data = new JSONObject();
        try {
            data.put("respondent", participantId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiEndpoints ac = MKApp.instance.getAccountInfo();
        ac.refreshEndpoints();
        Call call = postJson(ac.baseUrl + "/meeting/business-card/send.json" + buildLangQuery(), data);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                deliverFailure(listener);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                JSONObject resultJson = readJson(response);

                if (response.isSuccessful()) {
                    deliverEmpty(listener);
                } else {
                    handleError(response, resultJson, listener, new CallbackRunnable2(MeetingRepository.this, participantId, listener));
                }
            }
        });
    }

    /**
     * Loads the hotel-match participants list, newer than the stored participants version; the
     * response goes through ParticipantsCallback, which stores the participants first.
     */
    public Call requestParticipants(final ResponseListener<JSONObject> listener) {
        ApiEndpoints ac = MKApp.instance.getAccountInfo();
        ac.refreshEndpoints();
        // The path segment is the stored PARTICIPANTS_VERSION, the same value syncMeetings puts
        // third in its URL.
        Call call = get(ac.baseUrl + "/hotel-match/" + getConfigInt("PARTICIPANTS_VERSION") + "/list.json" + buildLangQuery());
        call.enqueue(new ParticipantsCallback(this, listener));
        return call;
    }
}
