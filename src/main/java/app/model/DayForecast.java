/*
 * Holds one day's weather forecast, with its date in epoch seconds and most readings as strings;
 * the getters expose some fields under other names, and getDayOffset turns the date into a count
 * of days from today.
 */
package app.model;

import java.io.Serializable;

/**
 * The weather forecast of one day.
 */
public class DayForecast implements Serializable {
    public int id;

    public int date;

    public String status;

    public int precipitationMode;

    public String temperatureEvening;

    public String pressure;

    public int clouds;

    public int type;

    public String windDirectionDegrees;

    public int version;

    public String temperatureNight;

    public String precipitation;

    public int lastUpdate;

    public String temperatureMorning;

    public int sunSet;

    public int weather;

    public int humidity;

    public String windDirection;

    public String windSpeed;

    public int sunRise;

    public String temperatureDay;

    /** The forecast's text description; the forecast feed sends none, so it stays empty unless set. */
    public String description;

    public int getTime() { return date; }

    public int getSunrise() { return sunRise; }

    public int getSunset() { return sunSet; }

    public int getWeatherId() { return weather; }

    public int getCloudiness() { return clouds; }

    public String getRainfall() { return precipitation; }

    /** Days from today to the forecast's date (0 today, 1 tomorrow, -1 yesterday), in local time. */
    public int getDayOffset() {
        java.util.Calendar day = java.util.Calendar.getInstance();
        // The long literal makes the product a long, so dates more than about 24 days past the
        // epoch do not overflow int milliseconds.
        day.setTimeInMillis(date * 1000L);
        java.util.Calendar today = java.util.Calendar.getInstance();
        for (java.util.Calendar c : new java.util.Calendar[]{day, today}) {
            c.set(java.util.Calendar.HOUR_OF_DAY, 0);
            c.set(java.util.Calendar.MINUTE, 0);
            c.set(java.util.Calendar.SECOND, 0);
            c.set(java.util.Calendar.MILLISECOND, 0);
        }
        // Both sides are local midnights, so the gap is a whole number of days except across a
        // daylight-saving change, where a 23- or 25-hour day gives 0.958 or 1.042; rounding maps
        // both to 1.
        return (int) Math.round((day.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
    }
}
