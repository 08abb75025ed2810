/*
 * Shared SimpleDateFormat instances plus two helpers that turn a Unix timestamp in seconds into
 * text in a chosen time zone. Both helpers set the zone on the formatter they are given, so when a
 * shared static instance is passed, that zone stays set for every later caller of it.
 */
package app.sync;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormats {

    /**
     * Every pattern uses the default locale read once when the class loads, so month and weekday
     * names keep that language even if the device locale changes later.
     */
    public static SimpleDateFormat shortDateTime = new SimpleDateFormat("yyyy-MM-dd, HH:mm", Locale.getDefault());
    public static final SimpleDateFormat longDateTime = new SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale.getDefault());

    public static SimpleDateFormat dateTimeSeconds = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat longDateTimeSeconds = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss", Locale.getDefault());

    public static SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public static SimpleDateFormat fullDate = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    public static SimpleDateFormat dayMonth = new SimpleDateFormat("dd MMMM", Locale.getDefault());

    public static SimpleDateFormat timeOnly = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static SimpleDateFormat shortDayTime = new SimpleDateFormat("d MMM, HH:mm", Locale.getDefault());
    public static SimpleDateFormat weekdayDate = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());

    public static String formatTimestamp(String timezone, int timestamp, SimpleDateFormat format)
    {
        // Zero is treated as "no timestamp" and gives an empty string instead of a date.
        if (0 == timestamp) {
            return "";
        }

        // The seconds are widened to long before multiplying by 1000. For example, 1,700,000,000 *
        // 1000 would overflow an int.
        Date date = new Date(timestamp * 1000L);
        // The given zone, or the device's when none is given.
        format.setTimeZone(TextUtils.isEmpty(timezone) ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone));
        return format.format(date);
    }

    public static String formatTimestampInZone(String timezone, int timestamp, SimpleDateFormat format, boolean zone)
    {
        if (0 == timestamp) {
            return "";
        }
        Date date = new Date(timestamp * 1000L);

        // Unlike formatTimestamp, a zone id is passed straight to TimeZone.getTimeZone with no
        // fallback to the device zone. getTimeZone returns GMT for an id it does not recognise.
        if(zone) {
            format.setTimeZone(TimeZone.getTimeZone(timezone));
        } else {
            format.setTimeZone(TimeZone.getDefault());
        }
        return format.format(date);
    }
}
