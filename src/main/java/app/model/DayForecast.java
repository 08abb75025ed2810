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
}
