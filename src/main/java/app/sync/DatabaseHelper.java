/*
 * Keeps the app's event content in a local SQLite database. onCreate builds every table, onUpgrade
 * moves older files forward one schema step at a time, and each table has save and delete methods
 * that mirror items coming from sync. Readers turn cursors back into model objects by column
 * index, so each SELECT list, each CREATE TABLE order and each reader method must stay aligned.
 * Several model classes are stored under column names that differ from their field names, and the
 * read side reverses the same pairing. Static caches are filled lazily through the helper returned
 * by MKApp.instance.getDataStorage(), and reset methods empty a table and drop its version key so
 * the next sync reloads it in full.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import app.model.Article;
import app.model.ArticleCategory;
import app.model.Banner;
import app.model.Contact;
import app.model.Contact2;
import app.model.Content;
import app.model.Conference2;
import app.model.DayForecast;
import app.model.Event;
import app.model.Feedback;
import app.model.NotificationTag;
import app.model.Participant;
import app.model.Partner;
import app.model.Place;
import app.model.Question;
import app.model.Quiz;
import app.model.Schedule;
import app.model.Session;
import app.model.Section;
import app.model.SlotBoard;
import app.model.Speaker;
import app.model.SpeakerCategory;
import app.model.SpeakerRole;
import app.model.Stream;
import app.model.Story;
import app.model.Setting;
import app.model.Tier;
import app.model.Tournament;
import app.model.Venue;
import app.auth.UserService;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

import pl.mkonferencja.kikeevents.R;
import pl.elnobex.mkonferencja.MKApp;

/**
 * As a SQLiteOpenHelper, the database file is created or upgraded on the first getReadableDatabase
 * or getWritableDatabase call, not in the constructor.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Process-wide participant cache keyed by participant id. getParticipant fills it on first use
     * and treats an empty map like a missing one, so it keeps reloading until the table has rows.
     */
    public static SparseArray<Participant> participants;
    /**
     * Conference cache filled by getConference. It stays null while the Conference table is empty,
     * so each call tries the load again.
     */
    public static Conference2 conference;
    /**
     * Agenda groups the current user belongs to that also appear on agenda items.
     * filterAgendaGroups builds it and getAgendaGroups reads it.
     */
    public static ArrayList<Setting> agendaGroups;
    /**
     * Agenda categories used by at least one agenda item, as returned by loadAgendaCategories.
     * getAgendaCategories sets it once.
     */
    public static ArrayList<Schedule> agendaCategories;
    /**
     * Tag cache. getTags fills it once, and reloadTags replaces it after the Tag table changes.
     */
    public static ArrayList<Feedback> tags;

    public final Context context;
    /**
     * Database name prefix. It also names the preference store "config_" + prefix that
     * loadNotificationTags reads subscriptions from.
     */
    public final String prefix;
    public final String suffix;

    /**
     * The file is named prefix + db, so each prefix gets its own database. Version 8 is the schema
     * onCreate builds and the last step onUpgrade handles, so a schema change needs both a higher
     * number and a new upgrade block.
     */
    public DatabaseHelper(Context context, String prefix, String db) {
        super(context, prefix + db, null, 8);
        this.context = context;
        this.prefix = prefix;
        this.suffix = db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Address stores Place objects. saveAddress and loadAddresses map Place fields onto these
        // columns by fixed pairs that do not follow the names, for example Place.region into city
        // and Place.title into oneLineAddress.
        db.execSQL("CREATE TABLE 'Address' ('id' integer PRIMARY KEY AUTOINCREMENT, 'buildingNumber' text, " +
                "'latitude' real, 'longitude' real, 'city' string, 'country' text, 'email' text, 'link' text, " +
                "'localNumber' text, 'name' text, 'phone' text, 'postalCode' text, 'street' text, 'icon' text, 'isMain' integer, 'pinColor' text, 'oneLineAddress' text);");

        // filter defaults to 1 and saveAgendaCategory never writes it, so a category saved through
        // that method reads back as visible.
        db.execSQL("CREATE TABLE 'AgendaCategories' ('id' integer PRIMARY KEY AUTOINCREMENT, 'position' integer, 'name' text, 'color' text, 'filter' integer DEFAULT 1, 'textColor' text);");

        // start and endD hold times in seconds; the readers multiply by 1000 to build Date values.
        // speakerType defaults to 1 and saveAgendaItem does not set it.
        db.execSQL("CREATE TABLE 'AgendaItems' ('id' integer PRIMARY KEY AUTOINCREMENT, 'categoryId' integer, 'roomId' integer, 'additionalSpeakers' text, " +
                "'title' text, 'descriptionText' text, 'endD' integer, 'start' integer, 'ratable' integer, 'showRate' integer, 'askable' integer, 'speakerType' integer DEFAULT 1," +
                " 'hideDate' integer, 'latitude' real, 'longitude' real, 'highlighted' integer, 'amountLimit' integer, 'usedCounter' integer, 'canRegister' integer, 'participants'" +
                " text, 'groupIds' text, 'amountLimitPerRegister' integer, 'highlightedColor' text, 'photo' text, 'showHighlightedLogoList' text, 'agendaItemSpeakers' text, 'streamType' integer," +
                " 'streamCode' integer, 'streamPassword' integer, 'chatRoomId' integer, 'version' integer );");

        db.execSQL("CREATE TABLE 'Conference' ('id' integer PRIMARY KEY AUTOINCREMENT, 'descriptionText' text, " +
                "'endDate' text, 'link' text, 'name' string, 'socialFacebook' text, 'socialGoogle' text, 'socialTwitter' text," +
                " 'socialLinkedIn' text, 'socialEmail' text, 'socialYouTube' text, 'socialInstagram' text, 'startDate' text," +
                " 'activitiesDescription' text, 'productsDescription' text, 'photo' text, 'hotelMatchingDescription' text);");

        db.execSQL("CREATE TABLE 'Contact' ('id' integer PRIMARY KEY AUTOINCREMENT, 'position' integer, " +
                "'descriptionText' text, 'email' text, 'name' string, 'phone' text, 'photo' text, 'type' integer,'additionalDescription' text, 'groupIds' text);");

        db.execSQL("CREATE TABLE 'Speaker' ('id' integer PRIMARY KEY AUTOINCREMENT, 'position' integer, " +
                "'descriptionText' text, 'name' text, 'photo' string, 'title' text, 'inList' integer, 'socialFacebook' text, 'socialTwitter' text," +
                " 'socialGoogle' text, 'socialLinkedIn' text, 'socialEmail' text, 'socialYouTube' text, 'socialInstagram' text,'firstName' text,'lastName' text,'prefix' text, 'socialLink' text, 'phoneNumber' text, 'userId' integer);");

        // This link table has no key or unique constraint. saveSpeakerToCategory's replace
        // therefore always adds a row, and the same pair can be stored more than once.
        db.execSQL("CREATE TABLE 'SpeakerToCategory' ('idSpeaker' integer, 'idCategorySpeaker' integer);");

        // These ids, like those of SpeakerRole, Survey, Question, Answer, Material, Tag, Weather
        // and Stream, have no AUTOINCREMENT. They come from the saved objects, and replace
        // overwrites the row with the same id.
        db.execSQL("CREATE TABLE 'SpeakerCategory' ('id' integer PRIMARY KEY, 'position' integer, " +
                "'name' text, 'bgColor' text, 'textColor' text);");

        db.execSQL("CREATE TABLE 'Participant' ('id' integer PRIMARY KEY AUTOINCREMENT, 'nick' text, " +
                "'firstName' text, 'lastName' text, 'title' string, 'bio' string, 'photo' text, 'socialFacebook' text, 'socialTwitter' text, 'socialGoogle' text," +
                " 'socialLinkedIn' text, 'socialEmail' text, 'socialYoutube' text, 'socialInstagram' text, 'points' integer, 'phoneNumber' text, " +
                "'tags' text, 'socialLink' text, 'company' text, 'checkedIn' integer, 'socialXing' text, 'socialEndomondo' text, 'vatId' text);");

        db.execSQL("CREATE TABLE 'Article' ('id' integer PRIMARY KEY AUTOINCREMENT, 'title' text, " +
                "'short_description' text, 'description' text, 'category_id' integer, 'photo' text, 'publishedAt' int, 'video' text, 'videoAlt' text);");

        db.execSQL("CREATE TABLE 'ArticleCategory' ('id' integer PRIMARY KEY AUTOINCREMENT, 'name' text, 'position' integer," +
                " 'showPublishedDate' integer, 'voteStartsAt' integer, 'voteEndsAt' integer, 'voteable' integer, " +
                "'voteMax' integer, 'groupIds' text, 'descriptionCategory' text);");

        db.execSQL("CREATE TABLE 'Photo' ('id' integer PRIMARY KEY AUTOINCREMENT, 'title' text, " +
                "'photo' text, 'video' text, 'photoOriginal' text, 'position' integer, 'photoAlbum' integer);");

        db.execSQL("CREATE TABLE 'Notification' ('id' integer PRIMARY KEY AUTOINCREMENT, 'title' text, " +
                "'message' text, 'publishAt' integer, 'groupIds' text);");

        db.execSQL("CREATE TABLE 'NotificationTag' ('id' integer PRIMARY KEY AUTOINCREMENT, 'name' text, " +
                "'description' text, 'slug' text);");

        // The composite primary key means saving the same agenda item and speaker pair twice
        // leaves one row.
        db.execSQL("CREATE TABLE 'AgendaItemsSpeakers' ('id_agendaItem' INTEGER NOT NULL , 'id_speaker' INTEGER NOT NULL , PRIMARY KEY ('id_agendaItem', 'id_speaker'))");

        db.execSQL("CREATE TABLE 'SpeakerRole' ('id' integer PRIMARY KEY, 'name' text)");

        db.execSQL("CREATE TABLE 'Partner' ('id' integer PRIMARY KEY AUTOINCREMENT, 'name' text, " +
                "'description' text, 'partnerTypeId' integer, 'photo' text, 'position' integer," +
                " 'link' text, 'socialFacebook' text, 'socialTwitter' text, " +
                "'socialGoogle' text, 'socialLinkedIn' text, 'socialEmail' text, 'socialYouTube' text, 'socialInstagram' text," +
                " 'voivodeship' text, 'booth' text, 'parentPartnerId' integer, 'exhibitorId' integer, 'user' integer," +
                " 'relatedUsers' text, 'shortDescription' text, 'socialPhone' text, 'materials' text, 'photos' text );");

        db.execSQL("CREATE TABLE 'PartnerType' ('id' integer PRIMARY KEY AUTOINCREMENT, 'name' text, " +
                "'position' integer, 'grid' integer, 'priority' integer);");

        db.execSQL("CREATE TABLE 'Hotel' ('id' integer PRIMARY KEY AUTOINCREMENT, 'name' text, " +
                "'description' text, 'position' integer, 'buildingNumber' text, 'latitude' real, 'longitude' real, 'city' string, 'country' text, 'email' text, 'link' text, " +
                "'localNumber' text, 'addressName' text, 'phone' text, 'postalCode' text, 'street' text, 'specialOffer' text, 'photo' text, 'groupIds' text);");

        db.execSQL("CREATE TABLE 'Room' ('id' integer PRIMARY KEY AUTOINCREMENT, 'name' text, 'position' int, 'color' text, 'textColor' text);");

        // readSurvey reads Survey by index from SELECT *, so adding a column anywhere but at the
        // end shifts those indexes.
        db.execSQL("CREATE TABLE 'Survey' ('id' integer PRIMARY KEY, 'name' text, 'position' integer, 'description' text, " +
                "'startDate' integer, 'endDate' integer, 'published' integer, 'agendaItemId' integer, 'tag' text, 'inList' integer DEFAULT 1);");

        db.execSQL("CREATE TABLE 'Question' ('id' integer PRIMARY KEY, 'surveyId' integer, 'question' text, " +
                "'questionType' integer, 'position' integer, 'scaleFrom' integer, 'scaleTo' integer, 'scaleStep' integer, " +
                "'isRequired' integer, 'minAnswers' integer, 'maxAnswers' integer);");

        db.execSQL("CREATE TABLE 'Answer' ('id' integer PRIMARY KEY, 'questionId' integer, 'answer' text, 'position' integer);");

        db.execSQL("CREATE TABLE 'Material' ('id' integer PRIMARY KEY, 'name' text, 'url' text, 'showInGeneral' integer, 'onlyLogged' integer, 'size' text, 'agendaItemId' integer, 'position' integer);");

        // idAgendaItem is UNIQUE, so addAgendaFavorite's replace keeps one row per agenda item.
        // Each replace inserts a fresh row, which gets a new id.
        db.execSQL("CREATE TABLE 'AgendaFavorites' ('id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , 'idAgendaItem' INTEGER NOT NULL UNIQUE );");

        db.execSQL("CREATE TABLE 'MapPlan' ('id' integer PRIMARY KEY AUTOINCREMENT, 'title' text, 'photo' text, 'position' integer);");

        // assignable defaults to 1, but saveTag always writes it from Feedback.rating.
        db.execSQL("CREATE TABLE 'Tag' ('id' integer PRIMARY KEY, 'name' text, 'assignable' integer DEFAULT 1);");

        db.execSQL("CREATE TABLE 'Weather' ('id' integer PRIMARY KEY, 'date' integer, 'precipitationMode' integer, 'temperatureEvening' text, 'pressure' text," +
                " 'clouds' integer, 'type' integer, 'windDirectionDegrees' text, 'version' integer, 'temperatureNight' text, 'precipitation' text," +
                " 'lastUpdate' integer, 'temperatureMorning' text, 'sunSet' integer, 'weather' integer, 'humidity' integer, 'windDirection' text, 'windSpeed' text," +
                " 'sunRise' integer, 'temperatureDay' text );");

        // groupIds holds the JSON array text saveStream builds, or an empty string when the stream
        // has no groups.
        db.execSQL("CREATE TABLE 'Stream' ('id' integer PRIMARY KEY, 'streamType' integer, 'streamStart' integer, 'streamEnd' integer, " +
                "'streamName' text, 'streamDescription' text, 'photo' text, 'streamPassword' text, 'streamCode' text, 'chatRoomId' integer, " +
                "'groupIds' text, 'streamStartPlayingAt' integer, 'version' integer );");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block runs when the file is older than that block's version, so an upgrade from 1
        // to 8 runs all seven blocks in order. Inside a block, the first exception ends that block
        // silently, and the next block still runs.
        if (oldVersion < 2) {
            try {
                db.execSQL("CREATE TABLE 'Stream' ('id' integer PRIMARY KEY, 'streamType' integer, 'streamStart' integer, 'streamEnd' integer, " +
                        "'streamName' text, 'streamDescription' text, 'photo' text, 'streamPassword' text, 'streamCode' text, 'chatRoomId' integer, " +
                        "'groupIds' text, 'streamStartPlayingAt' integer, 'version' integer );");

                db.execSQL("ALTER TABLE 'AgendaItems' ADD 'agendaItemSpeakers' text;");
                db.execSQL("ALTER TABLE 'AgendaItems' ADD 'streamType' integer;");
                db.execSQL("ALTER TABLE 'AgendaItems' ADD 'streamCode' text;");
                db.execSQL("ALTER TABLE 'AgendaItems' ADD 'streamPassword' text;");
                db.execSQL("ALTER TABLE 'AgendaItems' ADD 'chatRoomId' integer;");

                db.execSQL("CREATE TABLE 'SpeakerRole' ('id' integer PRIMARY KEY, 'name' text)");

                // The reset methods take the db handed to onUpgrade instead of calling
                // getWritableDatabase, which SQLiteOpenHelper refuses while it is still opening
                // the database. The agenda rows are emptied so they sync again with the new
                // columns filled.
                resetAgendaData(db);
            } catch (Exception ignore) {
            }
        }

        if (oldVersion < 3) {
            try {
                db.execSQL("ALTER TABLE 'Photo' ADD 'position' integer;");
                db.execSQL("ALTER TABLE 'Photo' ADD 'photoAlbum' integer;");
                // Stored photos have no position or album, so they are deleted and both photo
                // version keys cleared. The next sync then downloads them again.
                db.execSQL("DELETE FROM Photo");

                ApiClient apiClient = new ApiClient2(context);
                apiClient.clearConfig("PHOTOS_VERSION");
                apiClient.clearConfig("PHOTOS_ALBUM_VERSION");
            } catch (Exception ignore) {
            }
        }

        if (oldVersion < 4) {
            try {
                db.execSQL("ALTER TABLE 'Partner' ADD 'materials' text;");
                db.execSQL("ALTER TABLE 'Partner' ADD 'photos' text;");

                // Partner rows are cleared so the next sync fills the new materials and photos
                // columns.
                resetPartners(db);
            } catch (Exception ignore) {
            }
        }

        if (oldVersion < 5) {
            try {
                db.execSQL("ALTER TABLE 'AgendaItems' ADD 'version' integer;");

                // Agenda items are emptied again so every item comes back from sync with a version
                // value.
                resetAgendaData(db);
            } catch (Exception ignore) {
            }
        }

        if (oldVersion < 6) {
            try {
                db.execSQL("ALTER TABLE 'ArticleCategory' ADD 'descriptionCategory' text;");
                db.execSQL("ALTER TABLE 'Stream' ADD 'groupIds' text;");

                // Existing article categories are cleared so they return with descriptionCategory
                // filled.
                resetArticleCategories(db);
            } catch (Exception ignore) {
            }
        }

        if (oldVersion < 7) {
            try {
                db.execSQL("ALTER TABLE 'Stream' ADD 'streamStartPlayingAt' integer;");

                // Streams are cleared together with their version key, so they reload including
                // streamStartPlayingAt.
                resetStreams(db);
            } catch (Exception ignore) {
            }
        }

        if (oldVersion < 8) {
            try {
                db.execSQL("ALTER TABLE 'Stream' ADD 'version' integer;");

                // Same reset again, so streams reload with a version value.
                resetStreams(db);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Only delegates to SQLiteOpenHelper.close; the override adds no behaviour.
     */
    @Override
    public void close() {
        super.close();
    }

    /**
     * Resolves a participant id through the static cache. It returns the cached object when
     * present. When the cache has rows but not this id, it returns a new placeholder whose nick is
     * the R.string.hidden text. It returns null only when no participants could be loaded at all.
     * Example: with ids 3 and 8 cached, asking for 5 gives a Participant with id 5 and only nick
     * set.
     */
    public static Participant getParticipant(Context context, int participantId) {
        if (participants == null || participants.size() == 0) {
            // The load goes through the app-wide helper, not necessarily this context's instance,
            // so the cache reflects that helper's database.
            participants = MKApp.instance.getDataStorage().loadParticipants();
        }

        if (participants != null && participants.size() != 0) {
            Participant item = participants.get(participantId);
            if (item != null)
                return item;

            // Participant missing from the local list is shown as hidden
            Participant hidden = new Participant();
            hidden.id = participantId;
            hidden.nick = context.getString(R.string.hidden);
            return hidden;
        }

        return null;
    }

    /**
     * Reads the whole Participant table into a map keyed by id. The SELECT list is in the order
     * readParticipant expects for indexes 0 to 22.
     */
    public SparseArray<Participant> loadParticipants() {
        String query =                         "SELECT id, nick, firstName, lastName, title, bio, photo, socialFacebook, socialGoogle, socialTwitter, " +
                "socialLinkedIn, socialEmail, socialYoutube, socialInstagram, points, phoneNumber, tags, socialLink, company, checkedIn, socialXing, socialEndomondo, vatId" +
                " FROM Participant ";

        Cursor c = getReadableDatabase().rawQuery(query, null);
        c.moveToFirst();

        SparseArray<Participant> data = new SparseArray<>();
        while (!c.isAfterLast()) {
            Participant item = readParticipant(c);
            data.put(item.id, item);
            c.moveToNext();
        }

        c.close();
        return data;
    }

    /**
     * Finds participants whose nick, names, bio, title, tags or company contain q, skipping the
     * ids in excluded. excluded must not be null; an empty array gives the unfiltered search.
     * sortBy 1 ranks by points first; any other value sorts by last name, first name, then nick.
     */
    public ArrayList<Participant> searchParticipantsExcluding(String q, JSONArray excluded, int sortBy) {
        StringBuilder excludedIds = new StringBuilder();
        // Each id adds "id != n AND ". optInt gives 0 for an entry that is not a number, so that
        // entry excludes id 0.
        for (int i = 0; i < excluded.length(); i++) {
            int participantId = excluded.optInt(i);
            excludedIds.append("id != ").append(participantId).append(" AND ");
        }

        String sort;
        if (sortBy == 1)
            sort = "points DESC, lastName COLLATE LOCALIZED, firstName COLLATE LOCALIZED, nick COLLATE LOCALIZED";
        else
            sort = "lastName COLLATE LOCALIZED, firstName COLLATE LOCALIZED, nick COLLATE LOCALIZED";

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "";
        // Wrapping q in % makes LIKE match it anywhere in a column; a doubled % acts like a single
        // one. Lowercasing pairs with the LOWER(...) applied to every column. Example: "Ko"
        // becomes "%%ko%%" and matches any value containing "ko" in any case.
        q = "%%" + q + "%%";
        q = q.toLowerCase();

        Cursor c;
        // Only reached with at least one id. The trailing "AND " is four characters, so
        // substring(0, length - 4) turns the array [4, 9] into "id != 4 AND id != 9 ".
        if (excludedIds.length() > 0) {
            // name1 and name2 join the first and last name in both orders. A query that spans the
            // space, such as a first name followed by the start of a last name, still matches.
            // SQLite lets WHERE use these SELECT aliases, and they sit at indexes 23 and 24, past
            // what readParticipant reads.
            query += "SELECT id, nick, firstName, lastName, title, bio, photo, socialFacebook, socialGoogle, socialTwitter, "
                    + "socialLinkedIn, socialEmail, socialYoutube, socialInstagram, points, phoneNumber, tags, socialLink, company, checkedIn, socialXing, socialEndomondo, vatId, "
                    + "(firstName || ' ' || lastName) AS name1, (lastName || ' ' || firstName) AS name2 "
                    + " FROM Participant"
                    + " WHERE " + excludedIds.toString().substring(0, excludedIds.length() - 4)
                    + " AND (LOWER(nick) LIKE ? OR LOWER(firstName) LIKE ? OR LOWER(lastName) LIKE ? OR LOWER(name1) LIKE ? OR LOWER(name2) LIKE ? OR LOWER(bio) LIKE ? OR LOWER(title) LIKE ? OR LOWER(tags) LIKE ? OR LOWER(company) LIKE ?) "
                    + " ORDER BY " + sort;
            // The same lowered pattern fills all nine ? placeholders, one per LIKE.
            c = db.rawQuery(query, new String[]{q, q, q, q, q, q, q, q, q});

        } else {
            query = "SELECT id, nick, firstName, lastName, title, bio, photo, socialFacebook, socialGoogle, socialTwitter, "
                    + "socialLinkedIn, socialEmail, socialYoutube, socialInstagram, points, phoneNumber, tags, socialLink, company, checkedIn, socialXing, socialEndomondo, vatId, "
                    + "(firstName || ' ' || lastName) AS name1, (lastName || ' ' || firstName) AS name2 "
                    + " FROM Participant WHERE LOWER(nick) LIKE ? OR LOWER(firstName) LIKE ? OR LOWER(lastName) LIKE ? OR LOWER(name1) LIKE ? OR LOWER(name2) LIKE ? OR LOWER(bio) LIKE ? OR LOWER(title) LIKE ? OR LOWER(tags) LIKE ? OR LOWER(company) LIKE ?"
                    + " ORDER BY " + sort;
            c = db.rawQuery(query, new String[]{q, q, q, q, q, q, q, q, q});
        }

        c.moveToFirst();
        ArrayList<Participant> data = new ArrayList<>();
        while (!c.isAfterLast()) {
            Participant item = readParticipant(c);
            data.add(item);
            c.moveToNext();
        }
        c.close();

        return data;
    }

    /**
     * Same search as searchParticipantsExcluding, but limited to the ids in included. An empty
     * array drops the limit and searches everyone. included must not be null.
     */
    public ArrayList<Participant> searchParticipantsIncluding(String q, JSONArray included, int sortBy) {
        StringBuilder includedIds = new StringBuilder();
        for (int i = 0; i < included.length(); i++) {
            int participantId = included.optInt(i);

            includedIds.append("id = ").append(participantId).append(" OR ");
        }

        String sort;
        if (sortBy == 1)
            sort = "points DESC, lastName COLLATE LOCALIZED, firstName COLLATE LOCALIZED, nick COLLATE LOCALIZED";
        else
            sort = "lastName COLLATE LOCALIZED, firstName COLLATE LOCALIZED, nick COLLATE LOCALIZED";

        SQLiteDatabase db = this.getReadableDatabase();

        String query;
        q = "%%" + q + "%%";
        q = q.toLowerCase();

        Cursor c;
        // "OR " is three characters, so substring(0, length - 3) turns "id = 4 OR id = 9 OR " into
        // "id = 4 OR id = 9 ". The parentheses keep those ORs from mixing with the AND that
        // follows.
        if (includedIds.length() > 0) {
            query = "SELECT id, nick, firstName, lastName, title, bio, photo, socialFacebook, socialGoogle, socialTwitter, "
                    + "socialLinkedIn, socialEmail, socialYoutube, socialInstagram, points, phoneNumber, tags, socialLink, company, checkedIn, socialXing, socialEndomondo, vatId, "
                    + "(firstName || ' ' || lastName) AS name1, (lastName || ' ' || firstName) AS name2"
                    + " FROM Participant"
                    + " WHERE (" + includedIds.toString().substring(0, includedIds.length() - 3) + ")"
                    + " AND (LOWER(nick) LIKE ? OR LOWER(firstName) LIKE ? OR LOWER(lastName) LIKE ? OR LOWER(name1) LIKE ? OR LOWER(name2) LIKE ? OR LOWER(bio) LIKE ? OR LOWER(title) LIKE ? OR LOWER(tags) LIKE ? OR LOWER(company) LIKE ?) "
                    + " ORDER BY " + sort;

            c = db.rawQuery(query, new String[]{q, q, q, q, q, q, q, q, q});

        } else {
            query = "SELECT id, nick, firstName, lastName, title, bio, photo, socialFacebook, socialGoogle, socialTwitter, "
                    + "socialLinkedIn, socialEmail, socialYoutube, socialInstagram, points, phoneNumber, tags, socialLink, company, checkedIn, socialXing, socialEndomondo, vatId, "
                    + "(firstName || ' ' || lastName) AS name1, (lastName || ' ' || firstName) AS name2"
                    + " FROM Participant WHERE LOWER(nick) LIKE ? OR LOWER(firstName) LIKE ? OR LOWER(lastName) LIKE ? OR LOWER(name1) LIKE ? OR LOWER(name2) LIKE ? OR LOWER(bio) LIKE ? OR LOWER(title) LIKE ? OR LOWER(tags) LIKE ? OR LOWER(company) LIKE ? "
                    + " ORDER BY " + sort;

            c = db.rawQuery(query, new String[]{q, q, q, q, q, q, q, q, q});
        }

        c.moveToFirst();
        ArrayList<Participant> data = new ArrayList<>();
        while (!c.isAfterLast()) {
            Participant item = readParticipant(c);
            data.add(item);
            c.moveToNext();
        }
        c.close();

        return data;
    }

    /**
     * Lists participants without a text filter. A null array is accepted here and, like an empty
     * one, returns the whole table in the chosen order.
     */
    public ArrayList<Participant> listParticipantsIncluding(JSONArray included, int sortBy) {
        StringBuilder includedIds = new StringBuilder();
        if (included != null) {
            for (int i = 0; i < included.length(); i++) {
                int participantId = included.optInt(i);

                includedIds.append("id = ").append(participantId).append(" OR ");
            }
        }

        String sort;
        if (sortBy == 1)
            sort = "points DESC, lastName COLLATE LOCALIZED, firstName COLLATE LOCALIZED, nick COLLATE LOCALIZED";
        else
            sort = "lastName COLLATE LOCALIZED, firstName COLLATE LOCALIZED, nick COLLATE LOCALIZED";

        SQLiteDatabase db = this.getReadableDatabase();

        String query;
        Cursor c;
        if (includedIds.length() > 0) {
            query = "SELECT id, nick, firstName, lastName, title, bio, photo, socialFacebook, socialGoogle, socialTwitter, "
                    + "socialLinkedIn, socialEmail, socialYoutube, socialInstagram, points, phoneNumber, tags, socialLink, company, checkedIn, socialXing, socialEndomondo, vatId"
                    + " FROM Participant WHERE " + includedIds.toString().substring(0, includedIds.length() - 3)
                    + " ORDER BY " + sort;
            c = db.rawQuery(query, null);

        } else {
            query = "SELECT id, nick, firstName, lastName, title, bio, photo, socialFacebook, socialGoogle, socialTwitter, "
                    + "socialLinkedIn, socialEmail, socialYoutube, socialInstagram, points, phoneNumber, tags, socialLink, company, checkedIn, socialXing, socialEndomondo, vatId"
                    + " FROM Participant"
                    + " ORDER BY " + sort;
            c = db.rawQuery(query, null);
        }

        c.moveToFirst();
        ArrayList<Participant> data = new ArrayList<>();
        while (!c.isAfterLast()) {
            Participant item = readParticipant(c);
            data.add(item);
            c.moveToNext();
        }
        c.close();

        return data;
    }

    /**
     * Lists every participant except the ids in excluded, with the same sort codes as the
     * searches. excluded must not be null.
     */
    public ArrayList<Participant> listParticipantsExcluding(JSONArray excluded, int sortBy) {

        StringBuilder excludedIds = new StringBuilder();
        for (int i = 0; i < excluded.length(); i++) {
            int participantId = excluded.optInt(i);

            excludedIds.append("id != ").append(participantId).append(" AND ");
        }

        String sort;
        if (sortBy == 1)
            sort = "points DESC, lastName COLLATE LOCALIZED, firstName COLLATE LOCALIZED, nick COLLATE LOCALIZED";
        else
            sort = "lastName COLLATE LOCALIZED, firstName COLLATE LOCALIZED, nick COLLATE LOCALIZED";

        SQLiteDatabase db = this.getReadableDatabase();

        String query;
        Cursor c;
        if (excludedIds.length() > 0) {
            query = "SELECT id, nick, firstName, lastName, title, bio, photo, socialFacebook, socialGoogle, socialTwitter, "
                    + "socialLinkedIn, socialEmail, socialYoutube, socialInstagram, points, phoneNumber, tags, socialLink, company, checkedIn, socialXing, socialEndomondo, vatId"
                    + " FROM Participant WHERE " + excludedIds.toString().substring(0, excludedIds.length() - 4)
                    + " ORDER BY " + sort;
            c = db.rawQuery(query, null);

        } else {
            query = "SELECT id, nick, firstName, lastName, title, bio, photo, socialFacebook, socialGoogle, socialTwitter, "
                    + "socialLinkedIn, socialEmail, socialYoutube, socialInstagram, points, phoneNumber, tags, socialLink, company, checkedIn, socialXing, socialEndomondo, vatId"
                    + " FROM Participant"
                    + " ORDER BY " + sort;
            c = db.rawQuery(query, null);
        }

        c.moveToFirst();
        ArrayList<Participant> data = new ArrayList<>();
        while (!c.isAfterLast()) {
            Participant item = readParticipant(c);
            data.add(item);
            c.moveToNext();
        }
        c.close();

        return data;
    }

    /**
     * Fills a Participant from the first 23 columns, in the order every participant query above
     * selects them. Columns after index 22, such as name1 and name2, are ignored. Changing any of
     * those SELECT lists means changing these indexes to match.
     */
    public final Participant readParticipant(Cursor c) {
        Participant item = new Participant();
        item.id = c.getInt(0);
        item.nick = c.getString(1);
        item.firstName = c.getString(2);
        item.lastName = c.getString(3);
        item.title = c.getString(4);
        item.bio = c.getString(5);
        item.photo = c.getString(6);
        item.socialFacebook = c.getString(7);
        item.socialGoogle = c.getString(8);
        item.socialTwitter = c.getString(9);
        item.socialLinkedIn = c.getString(10);
        item.socialEmail = c.getString(11);
        item.socialYoutube = c.getString(12);
        item.socialInstagram = c.getString(13);
        item.points = c.getInt(14);
        item.phoneNumber = c.getString(15);
        item.tags = c.getString(16);
        item.socialLink = c.getString(17);
        item.company = c.getString(18);
        item.checkedIn = c.getInt(19);
        item.socialXing = c.getString(20);
        item.socialEndomondo = c.getString(21);
        item.vatId = c.getString(22);
        return item;
    }

    /**
     * replace deletes any row with the same id and inserts this one, so every column comes from
     * item. A field left null clears the stored value.
     */
    public void saveParticipant(Participant item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("nick", item.nick);
        values.put("firstName", item.firstName);
        values.put("lastName", item.lastName);
        values.put("title", item.title);
        values.put("company", item.company);
        values.put("bio", item.bio);
        values.put("photo", item.photo);
        values.put("socialFacebook", item.socialFacebook);
        values.put("socialGoogle", item.socialGoogle);
        values.put("socialTwitter", item.socialTwitter);
        values.put("socialLinkedIn", item.socialLinkedIn);
        values.put("socialEmail", item.socialEmail);
        values.put("socialYoutube", item.socialYoutube);
        values.put("socialInstagram", item.socialInstagram);
        values.put("socialLink", item.socialLink);
        values.put("socialXing", item.socialXing);
        values.put("socialEndomondo", item.socialEndomondo);
        values.put("vatId", item.vatId);
        values.put("points", item.points);
        values.put("phoneNumber", item.phoneNumber);
        values.put("tags", item.tags);
        values.put("checkedIn", item.checkedIn);
        db.replace("Participant", null, values);
    }

    public void deleteParticipant(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Participant", "id = ?", new String[]{"" + itemId});
    }

    /**
     * inList decides whether searchSpeakers lists the speaker, since only rows with inList 1 are
     * returned. Category and agenda links are stored separately through saveSpeakerToCategory and
     * saveAgendaItemSpeaker.
     */
    public void saveSpeaker(Speaker item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("position", item.position);
        values.put("descriptionText", item.descriptionText);
        values.put("name", item.name);
        values.put("firstName", item.firstName);
        values.put("lastName", item.lastName);
        values.put("prefix", item.prefix);
        values.put("photo", item.photo);
        values.put("title", item.title);
        values.put("inList", item.inList);
        values.put("socialFacebook", item.socialFacebook);
        values.put("socialGoogle", item.socialGoogle);
        values.put("socialTwitter", item.socialTwitter);
        values.put("socialLinkedIn", item.socialLinkedIn);
        values.put("socialEmail", item.socialEmail);
        values.put("phoneNumber", item.phoneNumber);
        values.put("socialYouTube", item.socialYouTube);
        values.put("socialInstagram", item.socialInstagram);
        values.put("socialLink", item.socialLink);
        values.put("userId", item.userId);
        db.replace("Speaker", null, values);
    }

    /**
     * Removes only the Speaker row. Its links in SpeakerToCategory and AgendaItemsSpeakers stay
     * until deleted by their own methods. The inner join in loadSpeakersForAgendaItem then yields
     * nothing for them.
     */
    public void deleteSpeaker(int speakerId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Speaker", "id = ?", new String[]{"" + speakerId});
    }

    /**
     * Stores one conference row. loadConference reads the table without a WHERE, so if rows with
     * several ids exist, the last one the cursor returns wins.
     */
    public void saveConference(Conference2 item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("descriptionText", item.descriptionText);
        values.put("endDate", item.endDate);
        values.put("link", item.link);
        values.put("name", item.name);
        values.put("socialFacebook", item.socialFacebook);
        values.put("socialGoogle", item.socialGoogle);
        values.put("socialTwitter", item.socialTwitter);
        values.put("socialLinkedIn", item.socialLinkedIn);
        values.put("socialEmail", item.socialEmail);
        values.put("socialYouTube", item.socialYouTube);
        values.put("socialInstagram", item.socialInstagram);
        values.put("startDate", item.startDate);
        values.put("activitiesDescription", item.activitiesDescription);
        values.put("productsDescription", item.productsDescription);
        values.put("hotelMatchingDescription", item.hotelMatchingDescription);
        values.put("photo", item.photo);
        db.replace("Conference", null, values);
    }

    /**
     * Place fields go into Address columns by fixed pairs, not by name. loadAddresses reads each
     * pair back, so the two methods must change together.
     */
    public void saveAddress(Place item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("buildingNumber", item.streetName);
        values.put("latitude", item.latitude);
        values.put("longitude", item.longitude);
        values.put("city", item.region);
        values.put("country", item.district);
        values.put("email", item.postalCode);
        values.put("link", item.locality);
        values.put("localNumber", item.houseNumber);
        values.put("name", item.building);
        values.put("phone", item.entrance);
        values.put("postalCode", item.city);
        values.put("street", item.streetType);
        values.put("icon", item.website);
        values.put("isMain", item.capacity);
        values.put("pinColor", item.description);
        values.put("oneLineAddress", item.title);
        db.replace("Address", null, values);
    }

    /**
     * Returns every stored address in table order as Place objects, reversing the pairing
     * saveAddress uses. isMain is read back into capacity as an int.
     */
    public final ArrayList<Place> loadAddresses() {
        String query = "SELECT id, buildingNumber, latitude, longitude, city, country, email, link, localNumber, name, phone, postalCode, street, icon, isMain, pinColor, oneLineAddress FROM Address";

        Cursor c = getReadableDatabase().rawQuery(query, null);
        c.moveToFirst();

        ArrayList<Place> data = new ArrayList<>();
        while (!c.isAfterLast()) {
            Place item = new Place();
            item.id = c.getInt(0);
            item.streetName = c.getString(1);
            item.latitude = c.getDouble(2);
            item.longitude = c.getDouble(3);
            item.region = c.getString(4);
            item.district = c.getString(5);
            item.postalCode = c.getString(6);
            item.locality = c.getString(7);
            item.houseNumber = c.getString(8);
            item.building = c.getString(9);
            item.entrance = c.getString(10);
            item.city = c.getString(11);
            item.streetType = c.getString(12);
            item.website = c.getString(13);
            item.capacity = c.getInt(14);
            item.description = c.getString(15);
            item.title = c.getString(16);
            c.moveToNext();
            data.add(item);
        }

        c.close();
        return data;
    }

    public void deleteAddress(Place item) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Address", "id = ?", new String[]{"" + item.id});
    }

    /**
     * Schedule.video carries the colour and description carries the text colour. replace rewrites
     * the whole row, so filter returns to its default 1 on every save.
     */
    public void saveAgendaCategory(Schedule item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("position", item.position);
        values.put("name", item.name);
        values.put("color", item.video);
        values.put("textColor", item.description);
        db.replace("AgendaCategories", null, values);
    }

    public void deleteAgendaCategory(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("AgendaCategories", "id = ?", new String[]{"" + itemId});
    }

    /**
     * The inner join with AgendaItems drops categories no agenda item uses. GROUP BY ac.id
     * collapses the one row per item back to one per category, ordered by position.
     */
    public final ArrayList<Schedule> loadAgendaCategories() {
        String query = "SELECT ac.id, ac.position, ac.name, ac.color, ac.filter, ac.textColor FROM AgendaCategories AS ac" +
                " INNER JOIN AgendaItems AS ai ON ac.id = ai.categoryId" +
                " GROUP BY ac.id" +
                " ORDER BY ac.position";

        Cursor c = getReadableDatabase().rawQuery(query, null);
        c.moveToFirst();

        ArrayList<Schedule> data = new ArrayList<>();
        while (!c.isAfterLast()) {
            Schedule item = new Schedule();
            item.id = c.getInt(0);
            item.position = c.getInt(1);
            item.name = c.getString(2);
            // The stored colour has no leading #, so one is added here. visible comes from filter
            // at column 4, which is read after the text colour at column 5.
            item.video = "#" + c.getString(3);
            item.description = c.getString(5);
            item.visible = c.getInt(4) == 1;
            data.add(item);
            c.moveToNext();
        }

        c.close();
        return data;
    }

    /**
     * Collects the distinct group ids used by agenda items. groupIds holds one JSON array per
     * item; each array is parsed and its ids merged without duplicates, in first-seen order.
     * Example: rows "[1,2]" and "[2,3]" give settings with values 1, 2 and 3.
     */
    public final ArrayList<Setting> loadAgendaGroups() {
        // != '' also drops NULL values, since a comparison with NULL is never true in SQLite.
        // DISTINCT only removes identical strings, so "[1,2]" and "[2,1]" are both read, and the
        // merge below handles the overlap.
        String query = "SELECT DISTINCT groupIds FROM AgendaItems WHERE groupIds != ''";

        Cursor c = getReadableDatabase().rawQuery(query, null);
        c.moveToFirst();

        ArrayList<Setting> data = new ArrayList<>();

        while (!c.isAfterLast()) {
            String groupIds = c.getString(0);
            JSONArray groups = null;
            try {
                groups = new JSONArray(groupIds);
            } catch (JSONException e) {
                // A value that is not valid JSON is logged and skipped, and the remaining rows are
                // still read.
                e.printStackTrace();
            }
            if (groups != null) {
                for (int i = 0; i < groups.length(); i++) {
                    int group = groups.optInt(i);
                    // An id is added only if no Setting collected so far has the same value.
                    boolean isAdded = false;
                    for (int j = 0; j < data.size(); j++) {
                        if (group == data.get(j).value)
                            isAdded = true;
                    }
                    if (!isAdded) {
                        Setting item = new Setting();
                        item.value = group;
                        data.add(item);
                    }
                }
            }
            c.moveToNext();
        }

        c.close();
        return data;
    }

    /**
     * The category background colour comes from SpeakerCategory.color and the text colour from
     * textHex.
     */
    public void saveSpeakerCategory(SpeakerCategory item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("name", item.name);
        values.put("position", item.position);
        values.put("bgColor", item.color);
        values.put("textColor", item.textHex);
        db.replace("SpeakerCategory", null, values);
    }

    /**
     * Removes the category and every speaker link to it, so searchSpeakers cannot match a deleted
     * category id through SpeakerToCategory.
     */
    public void deleteSpeakerCategory(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("SpeakerCategory", "id = ?", new String[]{"" + itemId});
        db.delete("SpeakerToCategory", "idCategorySpeaker = ?", new String[]{"" + itemId});
    }

    public void saveSpeakerToCategory(int idSpeaker, int idCategorySpeaker) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("idSpeaker", idSpeaker);
        values.put("idCategorySpeaker", idCategorySpeaker);
        db.replace("SpeakerToCategory", null, values);
    }

    /**
     * Removes every category link of one speaker. Because the link table has no key, this also
     * removes any duplicate pairs for that speaker.
     */
    public void deleteSpeakerToCategoryBySpeaker(int idSpeaker) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("SpeakerToCategory", "idSpeaker = ?", new String[]{"" + idSpeaker});
    }

    /**
     * With the composite key, repeating a pair replaces the row instead of adding another.
     */
    public void saveAgendaItemSpeaker(int idAgendaItem, int idSpeaker) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id_agendaItem", idAgendaItem);
        values.put("id_speaker", idSpeaker);
        db.replace("AgendaItemsSpeakers", null, values);
    }

    /**
     * Removes all speaker links of one agenda item, so loadSpeakersForAgendaItem then returns an
     * empty list for it.
     */
    public void deleteAgendaItemSpeakers(int idAgendaItem) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("AgendaItemsSpeakers", "id_agendaItem = ?", new String[]{"" + idAgendaItem});
    }

    /**
     * searchArticles compares publishedAt with the current time in seconds, so the value must be
     * stored in seconds.
     */
    public void saveArticle(Article item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("title", item.title);
        values.put("short_description", item.shortDescription);
        values.put("description", item.description);
        values.put("category_id", item.categoryId);
        values.put("photo", item.photo);
        values.put("video", item.video);
        values.put("videoAlt", item.videoAlt);
        values.put("publishedAt", item.publishedAt);
        db.replace("Article", null, values);
    }

    public void deleteArticle(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Article", "id = ?", new String[]{"" + itemId});
    }

    public void saveArticleCategory(ArticleCategory item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("name", item.name);
        values.put("position", item.position);
        values.put("showPublishedDate", item.showPublishedDate);
        values.put("voteStartsAt", item.voteStartsAt);
        values.put("voteEndsAt", item.voteEndsAt);
        values.put("voteable", item.voteable);
        values.put("voteMax", item.voteMax);
        values.put("groupIds", item.groupIds);
        values.put("descriptionCategory", item.description);
        db.replace("ArticleCategory", null, values);
    }

    public void deleteArticleCategory(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("ArticleCategory", "id = ?", new String[]{"" + itemId});
    }

    /**
     * photoAlbum decides which list a photo belongs to. loadAlbumPhotos reads only rows with the
     * value it asks for.
     */
    public void savePhoto(Banner item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("title", item.title);
        values.put("photo", item.photo);
        values.put("video", item.video);
        values.put("photoOriginal", item.photoOriginal);
        values.put("position", item.position);
        values.put("photoAlbum", item.photoAlbum);
        db.replace("Photo", null, values);
    }

    public void deletePhoto(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Photo", "id = ?", new String[]{"" + itemId});
    }

    /**
     * A Contact carries the notification: name is the title, phone the message, type the publish
     * time and address the group ids.
     */
    public void saveNotification(Contact item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("title", item.name);
        values.put("message", item.phone);
        values.put("publishAt", item.type);
        values.put("groupIds", item.address);
        db.replace("Notification", null, values);
    }

    public void deleteNotification(long itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Notification", "id = ?", new String[]{"" + itemId});
    }

    /**
     * Only id, name, description and slug are stored. Whether the user subscribed is kept in
     * preferences, not in this table.
     */
    public void saveNotificationTag(NotificationTag item) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("name", item.getTitle());
        values.put("description", item.getDescription());
        values.put("slug", item.getSlug());
        db.replace("NotificationTag", null, values);
    }

    public void deleteNotificationTag(long itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("NotificationTag", "id = ?", new String[]{"" + itemId});
    }

    /**
     * Reads all notification tags and marks each one subscribed from the preference store
     * "config_" + prefix. Example: a tag with slug "news" is subscribed when that store holds any
     * string under "NotificationTag_news".
     */
    public ArrayList<NotificationTag> loadNotificationTags() {
        PrefsStore preferences = new PrefsStore("config_" + prefix, false);

        Cursor c = getReadableDatabase().rawQuery("SELECT id, name, description, slug FROM NotificationTag", null);
        c.moveToFirst();

        ArrayList<NotificationTag> data = new ArrayList<>();
        while (!c.isAfterLast()) {
            String slug = c.getString(3);
            int id = c.getInt(0);
            String name = c.getString(1);
            String description = c.getString(2);
            // A tag counts as subscribed when a preference is stored for its slug
            boolean subscribed = preferences.getString("NotificationTag_" + slug, null) != null;
            // The last constructor argument is always an empty string here.
            data.add(new NotificationTag(id, name, description, slug, subscribed, ""));
            c.moveToNext();
        }

        c.close();
        return data;
    }

    public void saveSpeakerRole(SpeakerRole item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("name", item.getName());
        db.replace("SpeakerRole", null, values);
    }

    public void deleteSpeakerRole(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("SpeakerRole", "id = ?", new String[]{"" + itemId});
    }

    /**
     * Writes every Partner column, including materials and photos from schema version 4.
     * loadPartnerSection reads them back by index, in the order of its own SELECT list.
     */
    public void savePartner(Partner item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("name", item.name);
        values.put("description", item.description);
        values.put("partnerTypeId", item.partnerTypeId);
        values.put("photo", item.photo);
        values.put("position", item.position);
        values.put("link", item.link);
        values.put("socialFacebook", item.socialFacebook);
        values.put("socialTwitter", item.socialTwitter);
        values.put("socialGoogle", item.socialGoogle);
        values.put("socialEmail", item.socialEmail);
        values.put("socialPhone", item.socialPhone);
        values.put("socialLinkedIn", item.socialLinkedIn);
        values.put("socialYouTube", item.socialYouTube);
        values.put("socialInstagram", item.socialInstagram);
        values.put("voivodeship", item.voivodeship);
        values.put("booth", item.booth);
        values.put("parentPartnerId", item.parentPartnerId);
        values.put("exhibitorId", item.exhibitorId);
        values.put("user", item.user);
        values.put("relatedUsers", item.relatedUsers);
        values.put("shortDescription", item.shortDescription);
        values.put("materials", item.materials);
        values.put("photos", item.photos);

        db.replace("Partner", null, values);
    }

    public void deletePartner(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Partner", "id = ?", new String[]{"" + itemId});
    }

    /**
     * A Tier carries the partner type: minPoints is the position, maxPoints the grid width and
     * level the priority.
     */
    public void savePartnerType(Tier item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("name", item.name);
        values.put("position", item.minPoints);
        values.put("grid", item.maxPoints);
        values.put("priority", item.level);
        db.replace("PartnerType", null, values);
    }

    public void deletePartnerType(int typeId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("PartnerType", "id = ?", new String[]{"" + typeId});
    }

    /**
     * An Event carries the hotel: typeId is its position, video the special offer, startDate the
     * photo and endDate the group ids. The address columns are written only when item.place is
     * set; otherwise the replace leaves them null.
     */
    public void saveHotel(Event item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("name", item.name);
        values.put("description", item.description);
        values.put("position", item.typeId);
        values.put("specialOffer", item.video);
        values.put("photo", item.startDate);
        values.put("groupIds", item.endDate);
        if (item.place != null) {
            values.put("buildingNumber", item.place.streetName);
            values.put("latitude", item.place.latitude);
            values.put("longitude", item.place.longitude);
            values.put("city", item.place.region);
            values.put("country", item.place.district);
            values.put("email", item.place.postalCode);
            values.put("link", item.place.locality);
            values.put("localNumber", item.place.houseNumber);
            values.put("addressName", item.place.building);
            values.put("phone", item.place.entrance);
            values.put("postalCode", item.place.city);
            values.put("street", item.place.streetType);
        }

        db.replace("Hotel", null, values);
    }

    public void deleteHotel(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Hotel", "id = ?", new String[]{"" + itemId});
    }

    /**
     * Loads all hotels ordered by position and maps each row with readHotel.
     */
    public ArrayList<Event> loadHotels() {
        String query = "SELECT id, name, description, position, buildingNumber, latitude, longitude, city, country, email, link, " +
                "localNumber, addressName, phone, postalCode, street, specialOffer, photo, groupIds " +
                "FROM Hotel ORDER BY position";

        Cursor c = getReadableDatabase().rawQuery(query, null);
        c.moveToFirst();

        ArrayList<Event> data = new ArrayList<>();
        while (!c.isAfterLast()) {
            data.add(readHotel(c));
            c.moveToNext();
        }

        c.close();
        return data;
    }

    /**
     * Reverses saveHotel by index. A Place is always attached, even for a hotel saved without one,
     * so callers get empty address fields rather than a null place.
     */
    public final Event readHotel(Cursor c) {
        Event item = new Event();
        item.id = c.getInt(0);
        item.name = c.getString(1);
        item.description = c.getString(2);
        item.typeId = c.getInt(3);

        Place place = new Place();
        place.streetName = c.getString(4);
        place.latitude = c.getDouble(5);
        place.longitude = c.getDouble(6);
        place.region = c.getString(7);
        place.district = c.getString(8);
        place.postalCode = c.getString(9);
        place.locality = c.getString(10);
        place.houseNumber = c.getString(11);
        place.building = c.getString(12);
        place.entrance = c.getString(13);
        place.city = c.getString(14);
        place.streetType = c.getString(15);
        item.place = place;

        item.video = c.getString(16);
        item.startDate = c.getString(17);
        item.endDate = c.getString(18);
        return item;
    }

    /**
     * The room's text colour (parseRoom puts it in phone) goes into textColor.
     */
    public void saveRoom(Venue item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("name", item.name);
        values.put("color", item.address);
        values.put("textColor", item.phone);
        values.put("position", item.capacity);
        db.replace("Room", null, values);
    }

    public void deleteRoom(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Room", "id = ?", new String[]{"" + itemId});
    }

    /**
     * A Tournament carries the survey: categoryId is the position, startYear and maxTeams are the
     * start and end dates, teamsCount is the published flag, status is the agenda item id, prizes
     * is the tag and duration is the inList flag.
     */
    public void saveSurvey(Tournament item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("position", item.categoryId);
        values.put("name", item.name);
        values.put("description", item.description);
        values.put("startDate", item.startYear);
        values.put("endDate", item.maxTeams);
        values.put("published", item.teamsCount);
        values.put("agendaItemId", item.status);
        values.put("tag", item.prizes);
        values.put("inList", item.duration);
        db.replace("Survey", null, values);
    }

    /**
     * A Quiz carries the question: sessionId is the survey id, roundNumber the position and
     * timeLimit the question type. points, maxAttempts and correctCount are the scale start, end
     * and step, and minPoints and maxPoints are the answer limits.
     */
    public void saveQuestion(Quiz question) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", question.id);
        values.put("surveyId", question.sessionId);
        values.put("position", question.roundNumber);
        values.put("question", question.title);
        values.put("questionType", question.timeLimit);
        values.put("scaleFrom", question.points);
        values.put("scaleTo", question.maxAttempts);
        values.put("scaleStep", question.correctCount);
        // isRequired is stored as 1 or 0, and loadSurveyQuestions reads it back by comparing with
        // 1.
        values.put("isRequired", question.finished ? 1 : 0);
        values.put("minAnswers", question.minPoints);
        values.put("maxAnswers", question.maxPoints);
        db.replace("Question", null, values);
    }

    /**
     * The answer's question id travels in Question.position and its sort position in
     * Question.type. loadSurveyQuestions puts the question id back into position.
     */
    public void saveAnswer(Question answer) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", answer.id);
        values.put("questionId", answer.position);
        values.put("answer", answer.text);
        values.put("position", answer.type);
        db.replace("Answer", null, values);
    }

    /**
     * Removes the survey row and then its question rows in two separate statements. Answer rows
     * are not touched here.
     */
    public void deleteSurvey(int itemId) {
        getWritableDatabase().delete("Survey", "id = ?", new String[]{"" + itemId});
        getWritableDatabase().delete("Question", "surveyId = ?", new String[]{"" + itemId});
    }

    public void deleteQuestion(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Question", "id = ?", new String[]{"" + itemId});
    }

    public void deleteAnswer(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Answer", "id = ?", new String[]{"" + itemId});
    }

    public void saveMaterial(Section item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("name", item.name);
        values.put("url", item.url);
        values.put("showInGeneral", item.showInGeneral);
        values.put("onlyLogged", item.onlyLogged);
        values.put("size", item.size);
        values.put("agendaItemId", item.agendaItemId);
        values.put("position", item.position);
        db.replace("Material", null, values);
    }

    public void deleteMaterial(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Material", "id = ?", new String[]{"" + itemId});
    }

    /**
     * Empties agenda items, their speaker links and speaker roles, then clears their two version
     * keys through ApiClient2, so the next sync downloads them again. Favourites and categories
     * are kept.
     */
    public void resetAgendaData(SQLiteDatabase db) {
        db.execSQL("DELETE FROM AgendaItems");
        db.execSQL("DELETE FROM AgendaItemsSpeakers");
        db.execSQL("DELETE FROM SpeakerRole");

        ApiClient apiClient = new ApiClient2(context);
        apiClient.clearConfig("AGENDA_ITEMS_VERSION");
        apiClient.clearConfig("SPEAKERS_ROLE_VERSION");
    }

    /**
     * Empties Partner and removes the partners version key from the account's store, named
     * "config_" + account slug. The key ends with the account language: "PARTNERS_VERSION" + "en"
     * gives "PARTNERS_VERSIONen". Only the version for the current language is dropped.
     */
    public void resetPartners(SQLiteDatabase db) {
        db.execSQL("DELETE FROM Partner");

        Context application = context.getApplicationContext();
        Looper mainLooper = Looper.getMainLooper();
        new Handler(mainLooper);
        application.getApplicationContext();
        String storeName = "config_" + MKApp.instance.getAccountInfo().slug;
        PrefsStore store = new PrefsStore(storeName, false);
        store.remove("PARTNERS_VERSION" + MKApp.instance.getAccountInfo().language);
    }

    /**
     * Same pattern for streams: empties Stream and drops "STREAM_VERSION" plus the current
     * language.
     */
    public void resetStreams(SQLiteDatabase db) {
        db.execSQL("DELETE FROM Stream");

        Context application = context.getApplicationContext();
        Looper mainLooper = Looper.getMainLooper();
        new Handler(mainLooper);
        application.getApplicationContext();
        String storeName = "config_" + MKApp.instance.getAccountInfo().slug;
        PrefsStore store = new PrefsStore(storeName, false);
        store.remove("STREAM_VERSION" + MKApp.instance.getAccountInfo().language);
    }

    /**
     * Empties the notification tags that come with the notifications and clears their version
     * key, so they are loaded again in full with the next notifications request.
     */
    public void resetNotificationTables(SQLiteDatabase db) {
        db.execSQL("DELETE FROM NotificationTag");

        String storeName = "config_" + MKApp.instance.getAccountInfo().slug;
        PrefsStore store = new PrefsStore(storeName, false);
        store.remove("NOTIFICATIONS_TAGS_VERSION" + MKApp.instance.getAccountInfo().language);
    }

    /**
     * Empties the materials table and clears its version key, so materials are loaded again in
     * full.
     */
    public void resetMaterialTables(SQLiteDatabase db) {
        db.execSQL("DELETE FROM Material");

        String storeName = "config_" + MKApp.instance.getAccountInfo().slug;
        PrefsStore store = new PrefsStore(storeName, false);
        store.remove("MATERIALS_VERSION" + MKApp.instance.getAccountInfo().language);
    }

    /**
     * Same pattern for article categories, with the key "ARTICLES_CATEGORIES_VERSION" plus the
     * current language.
     */
    public void resetArticleCategories(SQLiteDatabase db) {
        db.execSQL("DELETE FROM ArticleCategory");

        Context application = context.getApplicationContext();
        Looper mainLooper = Looper.getMainLooper();
        new Handler(mainLooper);
        application.getApplicationContext();
        String storeName = "config_" + MKApp.instance.getAccountInfo().slug;
        PrefsStore store = new PrefsStore(storeName, false);
        store.remove("ARTICLES_CATEGORIES_VERSION" + MKApp.instance.getAccountInfo().language);
    }

    /**
     * Returns a published survey with its questions, or null when the id is unknown or the survey
     * is not published. readSurvey places agendaItemId in status, and when that is set, the agenda
     * item's title is copied into rules.
     */
    public Tournament getSurvey(int itemId) {
        // Session titles are looked up through the app-wide helper, not necessarily this instance.
        DatabaseHelper dataStorage = MKApp.instance.getDataStorage();
        Tournament item = null;
        // SELECT * feeds readSurvey, which reads by position in the Survey CREATE TABLE order.
        String query = "SELECT * FROM Survey WHERE id = ? AND published = 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(itemId)});
        c.moveToFirst();
        while (!c.isAfterLast()) {
            item = readSurvey(c);
            // A non-zero status is treated as an agenda item id. getAgendaItem returns an empty
            // Session for an unknown id, so rules is then null rather than the call failing.
            if (item.status != 0) {
                Session agendaItem = dataStorage.getAgendaItem(item.status);
                item.rules = agendaItem.title;
            }

            // Questions are loaded for each matching row. With id as the primary key, there is at
            // most one such row.
            item.rounds = loadSurveyQuestions(item.id);
            c.moveToNext();
        }

        c.close();

        return item;
    }

    /**
     * Same as getSurvey, but matched by tag. LIKE with no added wildcards matches the whole tag,
     * ignoring ASCII case, while % or _ inside tag act as wildcards. If several published surveys
     * match, the one read last is returned.
     */
    public Tournament getSurveyByTag(String tag) {
        DatabaseHelper dataStorage = MKApp.instance.getDataStorage();

        Tournament item = null;
        String query = "SELECT * FROM Survey WHERE tag LIKE ? AND published = 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{tag});
        c.moveToFirst();
        while (!c.isAfterLast()) {
            item = readSurvey(c);
            if (item.status != 0) {
                Session agendaItem = dataStorage.getAgendaItem(item.status);
                item.rules = agendaItem.title;
            }

            item.rounds = loadSurveyQuestions(item.id);
            c.moveToNext();
        }

        c.close();

        return item;
    }

    /**
     * Loads a survey's questions ordered by position, each with its answers ordered by their own
     * position. The answer query runs once per question while the outer cursor stays open, so N
     * questions cost N + 1 queries.
     */
    public final ArrayList<Quiz> loadSurveyQuestions(int surveyId) {
        String query = "SELECT id, surveyId, question, questionType, scaleFrom, scaleTo, scaleStep, isRequired, " +
                "minAnswers, maxAnswers FROM Question WHERE surveyId = ? ORDER BY position";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(surveyId)});

        c.moveToFirst();
        ArrayList<Quiz> data = new ArrayList<>();
        while (!c.isAfterLast()) {
            Quiz item = new Quiz();
            item.id = c.getInt(0);
            item.sessionId = c.getInt(1);
            item.title = c.getString(2);
            item.timeLimit = c.getInt(3);
            item.points = c.getInt(4);
            item.maxAttempts = c.getInt(5);
            item.correctCount = c.getInt(6);
            item.finished = c.getInt(7) == 1;
            item.minPoints = c.getInt(8);
            item.maxPoints = c.getInt(9);

            data.add(item);

            // Answers are read with a second cursor, which is closed before the outer cursor moves
            // on.
            int questionId = item.id;
            Cursor answersCursor = getReadableDatabase().rawQuery(
                    "SELECT id, questionId, answer FROM Answer WHERE questionId = ? ORDER BY position",
                    new String[]{String.valueOf(questionId)});
            answersCursor.moveToFirst();
            ArrayList<Question> answers = new ArrayList<>();
            while (!answersCursor.isAfterLast()) {
                Question answer = new Question();
                answer.id = answersCursor.getInt(0);
                // The question id lands in position, matching how saveAnswer stored it. The
                // answer's own position is only used for ordering and is not read.
                answer.position = answersCursor.getInt(1);
                answer.text = answersCursor.getString(2);
                answers.add(answer);
                answersCursor.moveToNext();
            }
            answersCursor.close();
            item.questions = answers;

            c.moveToNext();
        }

        c.close();
        return data;
    }

    /**
     * Indexes follow the Survey CREATE TABLE order: 0 id, 1 name, 2 position, 3 description, 4
     * startDate, 5 endDate, 7 agendaItemId, 8 tag. published (6) and inList (9) are not read back
     * into the object.
     */
    public final Tournament readSurvey(Cursor c) {
        Tournament item = new Tournament();
        item.id = c.getInt(0);
        item.name = c.getString(1);
        item.categoryId = c.getInt(2);
        item.description = c.getString(3);
        item.startYear = c.getInt(4);
        item.maxTeams = c.getInt(5);
        item.status = c.getInt(7);
        item.prizes = c.getString(8);
        return item;
    }

    /**
     * A Feedback carries the tag: title is the name and rating the assignable flag.
     */
    public void saveTag(Feedback item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("name", item.title);
        values.put("assignable", item.rating);
        db.replace("Tag", null, values);
    }

    public void deleteTag(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Tag", "id = ?", new String[]{"" + itemId});
    }

    /**
     * SELECT * returns id, name and assignable in table order, matching indexes 0 to 2.
     */
    public ArrayList<Feedback> loadTags() {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Tag", null);
        c.moveToFirst();

        ArrayList<Feedback> data = new ArrayList<>();
        while (!c.isAfterLast()) {
            Feedback item = new Feedback();
            item.id = c.getInt(0);
            item.title = c.getString(1);
            item.rating = c.getInt(2);
            data.add(item);
            c.moveToNext();
        }

        c.close();
        return data;
    }

    /**
     * Refreshes the static tag cache from this instance's database instead of the app-wide one.
     */
    public void reloadTags() {
        tags = loadTags();
    }

    public void deleteAgendaItem(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("AgendaItems", "id = ?", new String[]{"" + itemId});
    }

    /**
     * Session fields go into AgendaItems columns by fixed pairs, for example createdAt to start,
     * updatedAt to endD, typeId to roomId, photo to additionalSpeakers and video to
     * agendaItemSpeakers. readAgendaItem and the registrable reader reverse the same pairs.
     * canRegister and showHighlightedLogoList are stored as 1 or 0.
     */
    public void saveAgendaItem(Session item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("categoryId", item.categoryId);
        values.put("additionalSpeakers", item.photo);
        values.put("agendaItemSpeakers", item.video);
        values.put("title", item.title);
        values.put("descriptionText", item.description);
        values.put("endD", item.updatedAt);
        values.put("start", item.createdAt);
        values.put("roomId", item.typeId);
        values.put("ratable", item.approved);
        values.put("showRate", item.published);
        values.put("askable", item.pinned);
        values.put("hideDate", item.active);
        values.put("latitude", item.cost);
        values.put("longitude", item.discountedCost);
        values.put("highlighted", item.paid);
        values.put("amountLimit", item.maxParticipants);
        values.put("amountLimitPerRegister", item.amountLimitPerRegister);
        values.put("usedCounter", item.participantsCount);
        values.put("canRegister", item.registrationOpen ? 1 : 0);
        values.put("participants", item.location);
        values.put("groupIds", item.room);
        values.put("highlightedColor", item.speakerId);
        values.put("photo", item.speakerName);
        values.put("showHighlightedLogoList", item.recorded ? 1 : 0);
        values.put("streamType", item.capacity);
        values.put("streamCode", item.language);
        values.put("streamPassword", item.subtitle);
        values.put("chatRoomId", item.sortOrder);
        values.put("version", item.level);
        db.replace("AgendaItems", null, values);
    }

    /**
     * Never returns null: an unknown id yields a fresh, empty Session.
     */
    public Session getAgendaItem(int itemId) {
        String query = "SELECT id, categoryId, additionalSpeakers, title, descriptionText, endD, start, ratable, showRate, " +
                "askable, speakerType, hideDate, latitude, longitude, highlighted, amountLimit, usedCounter, canRegister, " +
                "participants, amountLimitPerRegister, roomId, highlightedColor, photo, showHighlightedLogoList," +
                " agendaItemSpeakers, streamType, streamCode, streamPassword, chatRoomId, version" +
                " FROM AgendaItems where id = ? ";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{"" + itemId});
        c.moveToFirst();
        // Starting from an empty Session is what makes an unknown id return that object. A
        // matching row replaces it with readAgendaItem's result.
        Session item = new Session();
        while (!c.isAfterLast()) {
            item = readAgendaItem(c);
            c.moveToNext();
        }

        c.close();
        return item;
    }

    /**
     * Loads every agenda item in table order with readAgendaItem. Speakers, room and favourite
     * state are not attached.
     */
    public ArrayList<Session> loadAgendaItems() {
        String query = "SELECT id, categoryId, additionalSpeakers, title, descriptionText, endD, start, ratable, showRate," +
                " askable, speakerType, hideDate, latitude, longitude, highlighted, amountLimit, usedCounter, canRegister," +
                " participants, amountLimitPerRegister, roomId, highlightedColor, photo, showHighlightedLogoList, agendaItemSpeakers," +
                " streamType, streamCode, streamPassword, chatRoomId, version FROM AgendaItems";

        Cursor c = getReadableDatabase().rawQuery(query, null);
        c.moveToFirst();

        ArrayList<Session> data = new ArrayList<>();
        while (!c.isAfterLast()) {
            data.add(readAgendaItem(c));
            c.moveToNext();
        }

        c.close();
        return data;
    }

    /**
     * Loads agenda items open for registration (canRegister = 1), joined with their category, room
     * and favourite row. Results are ordered by start time, then room name, then id. The LEFT
     * JOINs keep items that have no category, room or favourite row.
     */
    public ArrayList<Session> loadRegistrableAgendaItems() {
        String query = "SELECT AI.id, AI.categoryId, AI.additionalSpeakers, AI.title," +
                " AI.descriptionText, AI.endD," +
                " AI.start, R.id AS roomId, R.name AS roomName, AF.id," +
                " AI.ratable, AI.showRate, AC.color," +
                " AI.askable, AC.name, AI.speakerType," +
                " R.color, R.textColor, AC.textColor," +
                " AI.hideDate, AI.latitude, AI.longitude," +
                " AI.highlighted, AI.amountLimit, AI.usedCounter," +
                " AI.canRegister, AI.participants, AI.amountLimitPerRegister, AI.highlightedColor, AI.photo, AI.showHighlightedLogoList," +
                " AI.agendaItemSpeakers, AI.streamType, AI.streamCode, AI.streamPassword, AI.chatRoomId, AI.version" +

                " FROM AgendaItems AS AI" +

                " LEFT JOIN AgendaCategories as AC ON AI.categoryId = AC.id" +
                " LEFT JOIN Room AS R ON AI.roomId = R.id" +
                " LEFT JOIN AgendaFavorites AS AF ON AF.idAgendaItem = AI.id" +

                " WHERE AI.canRegister = 1" +

                " ORDER BY AI.start, R.name, AI.id";

        Cursor c = getReadableDatabase().rawQuery(query, null);
        c.moveToFirst();

        ArrayList<Session> data = new ArrayList<>();
        while (!c.isAfterLast()) {
            Session item = new Session();
            item.id = c.getInt(0);
            item.categoryId = c.getInt(1);
            item.photo = c.getString(2);
            item.title = c.getString(3);
            item.description = c.getString(4);
            item.updatedAt = c.getLong(5);
            // Speakers come from a separate query per item through AgendaItemsSpeakers.
            item.choices = loadSpeakersForAgendaItem(item.id);
            item.createdAt = c.getLong(6);
            item.typeId = c.getInt(7);
            // A room is attached only when the join found one (R.id above 0). Its colour and text
            // colour go into address and phone, the same pairing saveRoom uses.
            if (item.typeId > 0) {
                Venue room = new Venue();
                item.venue = room;
                room.id = item.typeId;
                room.name = c.getString(8);
                room.address = c.getString(16);
                room.phone = c.getString(17);
            }

            // AF.id is present only when the item has a row in AgendaFavorites, so archived is
            // true for items stored there as favourites.
            item.archived = c.getLong(9) > 0;
            item.approved = c.getInt(10) == 1;
            item.published = c.getInt(11) == 1;
            // code, note and authorName come from the joined category: its colour with a # prefix,
            // its name and its text colour.
            item.code = "#" + c.getString(12);
            item.pinned = c.getInt(13) == 1;
            item.note = c.getString(14);
            item.authorName = c.getString(18);

            item.active = c.getInt(19) == 1;
            item.cost = c.getDouble(20);
            item.discountedCost = c.getDouble(21);
            item.paid = c.getInt(22) == 1;
            item.maxParticipants = c.getInt(23);
            item.participantsCount = c.getInt(24);
            item.registrationOpen = c.getInt(25) == 1;
            item.location = c.getString(26);
            item.amountLimitPerRegister = c.getInt(27);
            // Indexes 28 and 29 (highlightedColor and photo) are selected but not read here, so
            // speakerId and speakerName stay unset.
            item.recorded = c.getInt(30) == 1;
            item.video = c.getString(31);

            item.capacity = c.getInt(32);
            item.language = c.getString(33);
            item.subtitle = c.getString(34);
            item.sortOrder = c.getInt(35);

            item.level = c.getInt(36);

            // start and end are in seconds, and multiplying by 1000 gives the milliseconds Date
            // expects. An end of 0 leaves endDate null.
            item.startDate = new Date(item.createdAt * 1000);

            if (item.updatedAt != 0)
                item.endDate = new Date(item.updatedAt * 1000);

            // lastSyncedAt gets the duration in seconds, never below 0. Example: start 1000 and
            // end 4600 give 3600; end 0 would give -1000, which becomes 0.
            item.lastSyncedAt = item.updatedAt - item.createdAt;
            if (item.lastSyncedAt < 0)
                item.lastSyncedAt = 0;

            data.add(item);
            c.moveToNext();
        }

        c.close();
        return data;
    }

    /**
     * Lazily loads the categories through the app-wide helper. Once set, later calls return the
     * same list even if the tables change.
     */
    public static ArrayList<Schedule> getAgendaCategories() {
        if (agendaCategories == null)
            agendaCategories = MKApp.instance.getDataStorage().loadAgendaCategories();

        return agendaCategories;
    }

    /**
     * On first use, loads agenda groups and keeps only the current user's through
     * filterAgendaGroups, which sets the static field itself. The method then returns that field.
     */
    public static ArrayList<Setting> getAgendaGroups() {
        if (agendaGroups == null)
            filterAgendaGroups(MKApp.instance.getDataStorage().loadAgendaGroups());

        return agendaGroups;
    }

    /**
     * Lazily loads tags through the app-wide helper; reloadTags replaces the cached list.
     */
    public static ArrayList<Feedback> getTags() {
        if (tags == null)
            tags = MKApp.instance.getDataStorage().loadTags();

        return tags;
    }

    /**
     * Rebuilds agendaGroups as the user's groups from UserService.getGroups that also occur in
     * agendaGroups2. It keeps the user's order and the user's Setting objects. Example: user
     * groups 1, 4, 7 and agenda groups 7, 1 give 1 then 7. A value listed twice in agendaGroups2
     * would add the group twice, but loadAgendaGroups already removes duplicates.
     */
    public static void filterAgendaGroups(ArrayList<Setting> agendaGroups2) {
        ArrayList<Setting> groups = UserService.getGroups();

        agendaGroups = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            Setting group = groups.get(i);

            for (int j = 0; j < agendaGroups2.size(); j++) {
                Setting gr = agendaGroups2.get(j);
                if (gr.value == group.value)
                    agendaGroups.add(group);
            }
        }

    }

    /**
     * Loads the conference on the first call and attaches all stored addresses to it. While the
     * Conference table is empty, nothing is cached, so the next call queries again.
     */
    public static Conference2 getConference() {
        if (conference == null) {
            DatabaseHelper db = MKApp.instance.getDataStorage();
            conference = db.loadConference();

            if (conference != null) {
                conference.addresses = db.loadAddresses();
            }
        }

        return conference;
    }

    /**
     * Reads the conference row. The query names the table in lower case, which works because
     * SQLite table names are case-insensitive. Returns null for an empty table, and the last row
     * when there are several.
     */
    public final Conference2 loadConference() {
        Conference2 item = null;
        String query = "SELECT id, descriptionText, endDate, link, name, socialFacebook, socialGoogle, socialTwitter, " +
                "socialLinkedIn, socialEmail, socialYouTube, socialInstagram, startDate, activitiesDescription," +
                " productsDescription, photo, hotelMatchingDescription FROM conference";

        Cursor c = getReadableDatabase().rawQuery(query, null);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            item = new Conference2();
            // Conference2 keeps id as a string, although the column is an integer key.
            item.id = c.getString(0);
            item.descriptionText = c.getString(1);
            item.endDate = c.getString(2);
            item.link = c.getString(3);
            item.name = c.getString(4);
            item.socialFacebook = c.getString(5);
            item.socialGoogle = c.getString(6);
            item.socialTwitter = c.getString(7);
            item.socialLinkedIn = c.getString(8);
            item.socialEmail = c.getString(9);
            item.socialYouTube = c.getString(10);
            item.socialInstagram = c.getString(11);
            item.startDate = c.getString(12);
            item.activitiesDescription = c.getString(13);
            item.productsDescription = c.getString(14);
            item.photo = c.getString(15);
            item.hotelMatchingDescription = c.getString(16);
            c.moveToNext();
        }

        c.close();

        return item;
    }

    /**
     * Returns the speakers linked to one agenda item through AgendaItemsSpeakers, ordered by
     * speaker position. The inner join skips links whose speaker row is missing. The column order
     * matches the speaker readers in searchSpeakers.
     */
    public ArrayList<Speaker> loadSpeakersForAgendaItem(int agendaItemId) {
        String query = "SELECT id, position, descriptionText, name, photo, title, socialFacebook, socialGoogle, " +
                "socialTwitter, socialLinkedIn, socialEmail, socialYouTube, socialInstagram, socialLink, phoneNumber, userId FROM Speaker" +
                " AS S" +
                " JOIN AgendaItemsSpeakers AS AIS ON AIS.id_speaker = S.id" +
                " WHERE AIS.id_agendaItem = ?" +
                " ORDER BY S.position";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{"" + agendaItemId});

        c.moveToFirst();
        ArrayList<Speaker> data = new ArrayList<>();
        while (!c.isAfterLast()) {
            Speaker item = new Speaker();
            item.id = c.getInt(0);
            item.position = c.getInt(1);
            item.descriptionText = c.getString(2);
            item.name = c.getString(3);
            item.photo = c.getString(4);
            item.title = c.getString(5);
            item.socialFacebook = c.getString(6);
            item.socialGoogle = c.getString(7);
            item.socialTwitter = c.getString(8);
            item.socialLinkedIn = c.getString(9);
            item.socialEmail = c.getString(10);
            item.socialYouTube = c.getString(11);
            item.socialInstagram = c.getString(12);
            item.socialLink = c.getString(13);
            item.phoneNumber = c.getString(14);
            item.userId = c.getInt(15);

            data.add(item);
            c.moveToNext();
        }

        c.close();
        return data;
    }

    /**
     * Maps a row whose columns follow the SELECT list of getAgendaItem and loadAgendaItems,
     * indexes 0 to 29. Index 10, speakerType, is selected but not read. Unlike the registrable
     * reader, it attaches no speakers, room or favourite state.
     */
    public final Session readAgendaItem(Cursor c) {
        Session item = new Session();

        item.id = c.getInt(0);
        item.categoryId = c.getInt(1);
        item.photo = c.getString(2);
        item.title = c.getString(3);
        item.description = c.getString(4);
        item.updatedAt = c.getLong(5);
        item.createdAt = c.getLong(6);
        item.approved = c.getInt(7) == 1;
        item.published = c.getInt(8) == 1;
        item.pinned = c.getInt(9) == 1;
        // hideDate, stored from active, sits at index 11 because speakerType takes 10.
        item.active = c.getInt(11) == 1;
        item.cost = c.getDouble(12);
        item.discountedCost = c.getDouble(13);
        item.paid = c.getInt(14) == 1;
        item.maxParticipants = c.getInt(15);
        item.participantsCount = c.getInt(16);
        item.registrationOpen = c.getInt(17) == 1;
        item.location = c.getString(18);
        item.amountLimitPerRegister = c.getInt(19);
        item.typeId = c.getInt(20);
        item.speakerId = c.getInt(21);
        item.speakerName = c.getString(22);
        item.recorded = c.getInt(23) == 1;
        item.video = c.getString(24);
        item.capacity = c.getInt(25);
        item.language = c.getString(26);
        item.subtitle = c.getString(27);
        item.sortOrder = c.getInt(28);
        item.level = c.getInt(29);

        // Same conversion as in loadRegistrableAgendaItems: seconds to milliseconds, with endDate
        // left null for an end of 0.
        item.startDate = new Date(item.createdAt * 1000);

        if (item.updatedAt != 0)
            item.endDate = new Date(item.updatedAt * 1000);

        // Duration in seconds, clamped at 0 when the end is missing or before the start.
        item.lastSyncedAt = item.updatedAt - item.createdAt;
        if (item.lastSyncedAt < 0)
            item.lastSyncedAt = 0;

        return item;
    }

    /**
     * Expects a cursor laid out like loadRegistrableAgendaItems up to index 30, plus one extra
     * column at 31. That column is read into room, the field saveAgendaItem writes to groupIds,
     * which moves the stream fields and version to indexes 32 to 37. Unlike that method, it reads
     * highlightedColor and photo at 28 and 29 into speakerId and speakerName.
     */
    public final Session readAgendaItemDetailed(Cursor c) {
        Session item = new Session();

        item.id = c.getInt(0);
        item.categoryId = c.getInt(1);
        item.photo = c.getString(2);
        item.title = c.getString(3);
        item.description = c.getString(4);
        item.updatedAt = c.getLong(5);
        // Each row triggers one extra speaker query.
        item.choices = loadSpeakersForAgendaItem(item.id);
        item.createdAt = c.getLong(6);
        item.typeId = c.getInt(7);
        if (item.typeId > 0) {
            Venue room = new Venue();
            item.venue = room;
            room.id = item.typeId;
            room.name = c.getString(8);
            room.address = c.getString(16);
            room.phone = c.getString(17);
        }

        item.archived = c.getLong(9) > 0;
        item.approved = c.getInt(10) == 1;
        item.published = c.getInt(11) == 1;
        item.code = "#" + c.getString(12);
        item.pinned = c.getInt(13) == 1;
        item.note = c.getString(14);
        item.authorName = c.getString(18);

        item.active = c.getInt(19) == 1;
        item.cost = c.getDouble(20);
        item.discountedCost = c.getDouble(21);
        item.paid = c.getInt(22) == 1;
        item.maxParticipants = c.getInt(23);
        item.participantsCount = c.getInt(24);
        item.registrationOpen = c.getInt(25) == 1;
        item.location = c.getString(26);
        item.amountLimitPerRegister = c.getInt(27);
        item.speakerId = c.getInt(28);
        item.speakerName = c.getString(29);
        item.recorded = c.getInt(30) == 1;
        item.room = c.getString(31);

        item.video = c.getString(32);
        item.capacity = c.getInt(33);
        item.language = c.getString(34);
        item.subtitle = c.getString(35);
        item.sortOrder = c.getInt(36);

        item.level = c.getInt(37);

        item.startDate = new Date(item.createdAt * 1000);

        if (item.updatedAt != 0)
            item.endDate = new Date(item.updatedAt * 1000);

        item.lastSyncedAt = item.updatedAt - item.createdAt;
        if (item.lastSyncedAt < 0)
            item.lastSyncedAt = 0;

        return item;
    }

    /**
     * Lists speakers with inList = 1, optionally filtered by speakerQ and by categories. sortBy 2
     * sorts by last name, 3 by full name, and anything else by position. With operator "==",
     * speakers linked to any listed category are kept; any other value keeps link rows whose
     * category differs from all the listed ones.
     */
    public ArrayList<Speaker> searchSpeakers(int sortBy, String speakerQ, ArrayList<Integer> categories, String operator) {

        // Without search text, a null category list is treated as empty. The text branch below has
        // no such check, so it needs a non-null list.
        if (TextUtils.isEmpty(speakerQ)) {
            if (categories == null)
                categories = new ArrayList<>();

            ArrayList<Speaker> data;

            SQLiteDatabase db = this.getReadableDatabase();
            String sort;
            switch (sortBy) {
                case 2:
                    sort = "lastName COLLATE LOCALIZED";
                    break;
                case 3:
                    sort = "name COLLATE LOCALIZED";
                    break;
                default:
                    sort = "position";
            }
            String query;
            Cursor c;
            StringBuilder speakersToCategory = new StringBuilder();
            for (int i = 0; i < categories.size(); i++) {
                int categoryId = categories.get(i);
                // The suffix "OR  " ends in two spaces so that it is exactly four characters, the
                // same length as "AND "; the substring below cuts four characters whatever the
                // operator. With "==" and categories 3 and 5 the result is "stc.idCategorySpeaker
                // = 3 OR stc.idCategorySpeaker = 5 ". Any other operator gives
                // "(stc.idCategorySpeaker IS NULL OR stc.idCategorySpeaker != 3) ".
                if (TextUtils.equals(operator, "=="))
                    speakersToCategory.append("stc.idCategorySpeaker = ").append(categoryId).append(" OR  ");
                else
                    speakersToCategory.append("(stc.idCategorySpeaker IS NULL OR ").append("stc.idCategorySpeaker != ").append(categoryId).append(") AND ");
            }
            // With no categories there is no join, so each speaker appears once.
            if (categories.size() == 0) {
                query = "SELECT id, position, descriptionText, name, photo, title, socialFacebook, socialGoogle, " +
                        "socialTwitter, socialLinkedIn, socialEmail, socialYouTube, socialInstagram, " +
                        "socialLink, phoneNumber, userId FROM Speaker WHERE inList = 1 ORDER BY "
                        + sort;

                // Passing an empty argument array is the same as passing null, since the query has
                // no placeholders.
                c = db.rawQuery(query, new String[]{});

            } else {
                // The LEFT JOIN gives one row per speaker-category link, or one row with a NULL
                // category for a speaker with no link, and the filter is checked per row. So with
                // "==" and categories 3 and 5, a speaker linked to both is returned twice. With
                // another operator excluding 3, a speaker linked to 3 and 7 still appears through
                // the 7 row. The IS NULL test keeps speakers that have no category.
                query = "SELECT id, position, descriptionText, name, photo, title, socialFacebook, socialGoogle, " +
                        "socialTwitter, socialLinkedIn, socialEmail, socialYouTube, socialInstagram, " +
                        "socialLink, phoneNumber, userId FROM Speaker AS s " +
                        "LEFT JOIN SpeakerToCategory AS stc ON s.id = stc.idSpeaker " +
                        " WHERE inList = 1 AND (" +
                        speakersToCategory.toString().substring(0, speakersToCategory.length() - 4) + ")" +
                        " ORDER BY "
                        + sort;
                c = db.rawQuery(query, null);
            }
            c.moveToFirst();
            data = new ArrayList<>();
            while (!c.isAfterLast()) {
                Speaker item = new Speaker();
                item.id = c.getInt(0);
                item.position = c.getInt(1);
                item.descriptionText = c.getString(2);
                item.name = c.getString(3);
                item.photo = c.getString(4);
                item.title = c.getString(5);
                item.socialFacebook = c.getString(6);
                item.socialGoogle = c.getString(7);
                item.socialTwitter = c.getString(8);
                item.socialLinkedIn = c.getString(9);
                item.socialEmail = c.getString(10);
                item.socialYouTube = c.getString(11);
                item.socialInstagram = c.getString(12);
                item.socialLink = c.getString(13);
                item.phoneNumber = c.getString(14);
                item.userId = c.getInt(15);

                data.add(item);
                c.moveToNext();
            }

            c.close();
            return data;
        }

        ArrayList<Speaker> data;

        SQLiteDatabase db = this.getReadableDatabase();
        String sort;
        switch (sortBy) {
            case 2:
                sort = "lastName COLLATE LOCALIZED";
                break;
            case 3:
                sort = "name COLLATE LOCALIZED";
                break;
            default:
                sort = "position";
        }
        String query;
        Cursor c;
        // The search text is wrapped in % and lowercased, so it matches name, descriptionText or
        // title containing it in any case.
        speakerQ = "%%" + speakerQ + "%%";
        speakerQ = speakerQ.toLowerCase();
        StringBuilder speakersToCategory = new StringBuilder();
        for (int i = 0; i < categories.size(); i++) {
            int categoryId = categories.get(i);
            if (TextUtils.equals(operator, "=="))
                speakersToCategory.append("stc.idCategorySpeaker = ").append(categoryId).append(" OR  ");
            else
                speakersToCategory.append("(stc.idCategorySpeaker IS NULL OR ").append("stc.idCategorySpeaker != ").append(categoryId).append(") AND ");
        }
        // Same category filter as the branch above, combined with the text filter through AND.
        if (categories.size() > 0) {
            query = "SELECT id, position, descriptionText, name, photo, title, socialFacebook, socialGoogle, " +
                    "socialTwitter, socialLinkedIn, socialEmail, socialYouTube, socialInstagram, " +
                    "socialLink, phoneNumber, userId FROM Speaker AS s " +
                    "LEFT JOIN SpeakerToCategory AS stc ON s.id = stc.idSpeaker " +
                    "WHERE inList = 1 AND "
                    + " (" + speakersToCategory.toString().substring(0, speakersToCategory.length() - 4) + ") "
                    + " AND (LOWER(name) LIKE ? OR LOWER(descriptionText) LIKE ? OR LOWER(title) LIKE ?) ORDER BY "
                    + sort;
            c = db.rawQuery(query, new String[]{speakerQ, speakerQ, speakerQ});
        } else {
            query = "SELECT id, position, descriptionText, name, photo, title, socialFacebook, socialGoogle, " +
                    "socialTwitter, socialLinkedIn, socialEmail, socialYouTube, socialInstagram, " +
                    "socialLink, phoneNumber, userId FROM Speaker WHERE inList = 1 AND (LOWER(name) LIKE ? OR LOWER(descriptionText) LIKE ? OR LOWER(title) LIKE ?) ORDER BY "
                    + sort;
            c = db.rawQuery(query, new String[]{speakerQ, speakerQ, speakerQ});
        }


        c.moveToFirst();
        data = new ArrayList<>();
        while (!c.isAfterLast()) {
            Speaker item = new Speaker();
            item.id = c.getInt(0);
            item.position = c.getInt(1);
            item.descriptionText = c.getString(2);
            item.name = c.getString(3);
            item.photo = c.getString(4);
            item.title = c.getString(5);
            item.socialFacebook = c.getString(6);
            item.socialGoogle = c.getString(7);
            item.socialTwitter = c.getString(8);
            item.socialLinkedIn = c.getString(9);
            item.socialEmail = c.getString(10);
            item.socialYouTube = c.getString(11);
            item.socialInstagram = c.getString(12);
            item.socialLink = c.getString(13);
            item.phoneNumber = c.getString(14);
            item.userId = c.getInt(15);

            data.add(item);
            c.moveToNext();
        }

        c.close();
        return data;
    }

    /**
     * Adds one partner type section to partners. The caller's cursor c must sit on a partner type
     * row, with 0 id, 1 title, 3 grid and 4 count. A locked header SlotBoard is added first, then
     * the partners of that type, ordered by position and optionally filtered by searchStr. If no
     * partner matches, the header is removed again.
     */
    public final void loadPartnerSection(Cursor c, ArrayList<SlotBoard> partners, SQLiteDatabase db, boolean multiSlot, String searchStr) {
        SlotBoard section = new SlotBoard(0);
        section.title = c.getString(1);
        section.count = c.getInt(4);
        section.locked = true;
        partners.add(section);

        int sectionId = c.getInt(0);
        int grid = c.getInt(3);
        // Moves the caller's cursor to the next type, so the caller must not advance it again for
        // this row.
        c.moveToNext();

        SlotBoard item = null;
        int i = 0;
        String query;
        String searchQuery = "";
        String[] args = new String[]{"" + sectionId};
        // A blank or whitespace-only search adds no filter. Otherwise the wrapped, lowercased text
        // fills five LIKE placeholders after the type id.
        if(!TextUtils.isEmpty(searchStr) && !TextUtils.isEmpty(searchStr.trim())) {
            String searchStrFormat = ("%%" + searchStr + "%%").toLowerCase();
            searchQuery = "AND (LOWER(name) LIKE ? OR LOWER(description) LIKE ? OR LOWER(voivodeship) LIKE ? OR LOWER(booth) LIKE ? OR LOWER(shortDescription) LIKE ?) ";
            args = new String[]{"" + sectionId, searchStrFormat, searchStrFormat, searchStrFormat, searchStrFormat, searchStrFormat};
        }

        query = "SELECT id, name, description, partnerTypeId, photo, position, link, " +
                "socialFacebook, socialTwitter, " +
                "socialGoogle, socialEmail, socialLinkedIn, socialYouTube, socialInstagram," +
                " voivodeship, booth, parentPartnerId, exhibitorId, user, relatedUsers, shortDescription, socialPhone, materials, photos" +
                " FROM Partner WHERE partnerTypeId = ? " + searchQuery + " ORDER BY position";

        Cursor c2 = db.rawQuery(query, args);
        c2.moveToFirst();
        int count = 0;
        while (!c2.isAfterLast()) {
            // col is the partner's cell within a row of grid cells. Example: grid 3 and seven
            // partners give cols 0,1,2,0,1,2,0, so with multiSlot there are three boards holding
            // three, three and one partner. grid must be above 0 whenever a partner is found,
            // since i % 0 throws.
            int col = i % grid;
            // Without multiSlot no board is created. Every partner goes into the extraSlots of the
            // last list element, which is the section header added above.
            if (!multiSlot) {
                item = partners.get(partners.size() - 1);
            } else if (col == 0) {
                item = new SlotBoard(grid);
            } else {
                item = partners.get(partners.size() - 1);
            }

            item.count = section.count;

            Partner partner = new Partner();
            partner.id = c2.getInt(0);
            partner.name = c2.getString(1);
            partner.description = c2.getString(2);
            partner.partnerTypeId = c2.getInt(3);
            partner.photo = c2.getString(4);
            partner.position = c2.getInt(5);
            partner.link = c2.getString(6);
            partner.socialFacebook = c2.getString(7);
            partner.socialTwitter = c2.getString(8);
            partner.socialGoogle = c2.getString(9);
            partner.socialEmail = c2.getString(10);
            partner.socialLinkedIn = c2.getString(11);
            partner.socialYouTube = c2.getString(12);
            partner.socialInstagram = c2.getString(13);
            partner.voivodeship = c2.getString(14);
            partner.booth = c2.getString(15);
            partner.parentPartnerId = c2.getInt(16);
            partner.exhibitorId = c2.getInt(17);
            partner.user = c2.getInt(18);
            partner.relatedUsers = c2.getString(19);
            partner.shortDescription = c2.getString(20);
            partner.socialPhone = c2.getString(21);
            partner.materials = c2.getString(22);
            partner.photos = c2.getString(23);

            count++;

            // slots is indexed by col, so a board created with SlotBoard(grid) holds up to grid
            // partners.
            if (multiSlot) {
                item.slots[col] = partner;
            } else {
                item.extraSlots.add(partner);
            }

            // A board joins the list when it gets its first partner, so later cells of the same
            // row find it as the last element.
            if (col == 0 && multiSlot) {
                partners.add(item);
            }

            c2.moveToNext();
            i++;
        }

        // When the query returned no partners, the header is taken out, so empty types leave
        // nothing in the list.
        if (count == 0)
            partners.remove(section);

        c2.close();
    }

    /**
     * Because idAgendaItem is UNIQUE, adding an existing favourite only replaces its row.
     */
    public void addAgendaFavorite(int agendaId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("idAgendaItem", agendaId);
        db.replace("AgendaFavorites", null, values);
    }

    public void deleteAgendaFavorite(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("AgendaFavorites", "idAgendaItem = ?", new String[]{"" + itemId});
    }

    /**
     * Marks as live each session whose id appears in the JSON array stored under "myAgendaItems"
     * in the app preferences. This list is separate from the AgendaFavorites table. An empty or
     * invalid stored string makes the JSONArray constructor throw; that is caught, and nothing is
     * marked. Example: "[12,40]" sets live on sessions 12 and 40 if they are in data. live is only
     * ever set to true here.
     */
    public final void applyAgendaFavorites(ArrayList<Session> data) {
        try {
            String favouritesStr = MKApp.instance.getAppConfig().prefs.getString("myAgendaItems", "");

            JSONArray favourites = new JSONArray(favouritesStr);
            if (favourites.length() > 0) {
                for (int i = 0, n = favourites.length(); i < n; i++) {
                    int id = favourites.optInt(i);
                    for (int j = 0, m = data.size(); j < m; j++) {
                        Session item = data.get(j);
                        if (item.id == id)
                            item.live = true;
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Searches articles already published, by text in the title, short description or full
     * description, ordered by publish time. sortDir may be ASC or DESC in any case; anything else,
     * including null or empty, gives DESC. Only these two words reach the SQL, since a sort
     * direction cannot be a placeholder.
     */
    public ArrayList<Article> searchArticles(String sortDir, String searchVal) {
        String direction = "DESC";
        if (!TextUtils.isEmpty(sortDir)) {
            String upperDir = sortDir.toUpperCase();
            if (TextUtils.equals(upperDir, "ASC") || TextUtils.equals(upperDir, "DESC"))
                direction = upperDir;
        }

        searchVal = "%%" + searchVal + "%%";
        searchVal = searchVal.toLowerCase();

        String query = "SELECT id, title, short_description, description, category_id, photo," +
                " publishedAt, video, videoAlt" +
                " FROM Article" +
                " WHERE publishedAt <= ? AND (LOWER(title) LIKE ? OR LOWER(short_description) LIKE ? OR LOWER(description) LIKE ?) " +
                " ORDER BY publishedAt " + direction;

        // Current time in seconds, the unit publishedAt is compared in, so articles scheduled for
        // later are left out.
        long today = new Date().getTime() / 1000;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{"" + today, searchVal, searchVal, searchVal});

        c.moveToFirst();
        ArrayList<Article> data = new ArrayList<>();
        while (!c.isAfterLast()) {
            Article article = new Article();
            article.id = c.getInt(0);
            article.title = c.getString(1);
            article.shortDescription = c.getString(2);
            article.description = c.getString(3);
            article.categoryId = c.getInt(4);
            article.photo = c.getString(5);
            article.publishedAt = c.getInt(6);
            article.video = c.getString(7);
            article.videoAlt = c.getString(8);
            data.add(article);
            c.moveToNext();
        }

        c.close();
        return data;
    }

    /**
     * Returns the photos whose photoAlbum is -2, ordered by position, as Banner objects with
     * status "0".
     */
    public ArrayList<Content> loadAlbumPhotos() {
        ArrayList<Content> data;

        String query = "SELECT id, title, photo, video, photoOriginal" +
                " FROM Photo" +
                " WHERE photoAlbum = ?" +
                " ORDER BY position";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{"-2"});

        c.moveToFirst();
        data = new ArrayList<>();
        while (!c.isAfterLast()) {
            Content photo = new Banner();
            photo.id = c.getInt(0);
            photo.title = AppUtils.nullToEmpty(c.getString(1));
            photo.photo = c.getString(2);
            photo.video = c.getString(3);
            photo.photoOriginal = c.getString(4);
            photo.status = "0";
            data.add(photo);
            c.moveToNext();
        }
        c.close();

        return data;
    }

    /**
     * Stores a map plan's title, photo and position; replace overwrites any row with the same id.
     */
    public void saveMapPlan(Story mapPlan) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", mapPlan.id);
        values.put("title", mapPlan.title);
        values.put("photo", mapPlan.photo);
        values.put("position", mapPlan.position);
        db.replace("MapPlan", null, values);
    }

    public void deleteMapPlan(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("MapPlan", "id = ?", new String[]{"" + itemId});
    }

    /**
     * A Contact2 is stored field by field under matching column names, with groupIds kept as text.
     */
    public void saveContact(Contact2 item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("position", item.position);
        values.put("descriptionText", item.descriptionText);
        values.put("email", item.email);
        values.put("name", item.name);
        values.put("phone", item.phone);
        values.put("photo", item.photo);
        values.put("additionalDescription", item.additionalDescription);
        values.put("type", item.type);
        values.put("groupIds", item.groupIds);
        db.replace("Contact", null, values);
    }

    public void deleteContact(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Contact", "id = ?", new String[]{"" + itemId});
    }

    public void deleteWeather(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Weather", "id = ?", new String[]{"" + itemId});
    }

    /**
     * The DayForecast fields match the Weather columns one to one, by name.
     */
    public void saveWeather(DayForecast weather) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", weather.id);
        values.put("date", weather.date);
        values.put("precipitationMode", weather.precipitationMode);
        values.put("temperatureEvening", weather.temperatureEvening);
        values.put("pressure", weather.pressure);
        values.put("clouds", weather.clouds);
        values.put("type", weather.type);
        values.put("windDirectionDegrees", weather.windDirectionDegrees);
        values.put("version", weather.version);
        values.put("temperatureNight", weather.temperatureNight);
        values.put("precipitation", weather.precipitation);
        values.put("lastUpdate", weather.lastUpdate);
        values.put("temperatureMorning", weather.temperatureMorning);
        values.put("sunSet", weather.sunSet);
        values.put("weather", weather.weather);
        values.put("humidity", weather.humidity);
        values.put("windDirection", weather.windDirection);
        values.put("windSpeed", weather.windSpeed);
        values.put("sunRise", weather.sunRise);
        values.put("temperatureDay", weather.temperatureDay);
        db.replace("Weather", null, values);
    }

    /**
     * Indexes follow the Weather CREATE TABLE order, so a cursor from SELECT * on Weather fits.
     * Any other column list would need new indexes.
     */
    public final DayForecast readWeather(Cursor c) {
        DayForecast item = new DayForecast();
        item.id = c.getInt(0);
        item.date = c.getInt(1);
        item.precipitationMode = c.getInt(2);
        item.temperatureEvening = c.getString(3);
        item.pressure = c.getString(4);
        item.clouds = c.getInt(5);
        item.type = c.getInt(6);
        item.windDirectionDegrees = c.getString(7);

        item.version = c.getInt(8);
        item.temperatureNight = c.getString(9);
        item.precipitation = c.getString(10);
        item.lastUpdate = c.getInt(11);

        item.temperatureMorning = c.getString(12);
        item.sunSet = c.getInt(13);
        item.weather = c.getInt(14);
        item.humidity = c.getInt(15);

        item.windDirection = c.getString(16);
        item.windSpeed = c.getString(17);
        item.sunRise = c.getInt(18);
        item.temperatureDay = c.getString(19);
        return item;
    }

    /**
     * Group ids are stored as the JSON text of the array, or an empty string when the stream has
     * none. Columns are written by name, so the order of the puts does not matter.
     */
    public void saveStream(Stream stream) {
        String groupIds = stream.getGroupIdsArray() != null ? stream.getGroupIdsArray().toString() : "";

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", stream.getId());
        values.put("streamType", stream.getStreamType());
        values.put("streamStart", stream.getStreamStart());
        values.put("streamEnd",    stream.getStreamEnd());
        values.put("streamDescription", stream.getStreamDescription());
        values.put("photo", stream.getPhoto());
        values.put("streamPassword", stream.getStreamPassword());
        values.put("streamCode", stream.getStreamCode());
        values.put("streamName", stream.getStreamName());
        values.put("chatRoomId", stream.getChatRoomId());
        values.put("groupIds", groupIds);
        values.put("streamStartPlayingAt", stream.getStreamStartPlayingAt());
        values.put("version", stream.getVersion());
        db.replace("Stream", null, values);
    }

    /**
     * Removes one stream by id; resetStreams clears them all.
     */
    public void deleteStream(int itemId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Stream", "id = ?", new String[]{"" + itemId});
    }

}
