/*
 * Shows one row per DayForecast with a time, a weather icon and measured values, and reports taps
 * as the Date of the tapped day. Items sit in a nullable list, and getItemCount gives 0 when it is
 * null. The icon tint comes from appConfig's accentColor, read once when the adapter is built and
 * only if the account has a slug. Without it, each holder falls back to R.color.accent2.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.screens.WeatherIcons
import app.util.parseNumber
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import app.model.DayForecast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class WeatherAdapter(
    var items: List<DayForecast>?,
    val onDayClick: ((Date?) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var theme = if (MKApp.instance!!.accountInfo.slug != null) MKApp.instance!!.appConfig else null
    /**
     * Formats in UTC, set in init, so the shown time does not depend on the device's zone. For
     * example, a forecast date of 3600 seconds becomes 3600000 ms and prints as 01:00; a missing
     * date binds as 0 and prints 00:00.
     */
    val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    init {
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_weather_day, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as ViewHolder
        var data = items?.getOrNull(position)
        vh.root?.tag = data
        // timestamps are in seconds
        vh.dateView.text = dateFormat.format(Date((data?.date ?: 0).toLong() * 1000))

        val resId = WeatherIcons.getWeatherIconRes(data, vh.root!!.context)
        // A non-positive id means no icon, and the drawable is cleared so a reused row does not
        // keep the previous day's icon.
        if (resId > 0)
            vh.iconView.setImageResource(resId)
        else
            vh.iconView.setImageDrawable(null)

        var temperature = data?.temperatureDay?.parseNumber() ?: 0.0
        // %.0f rounds to whole units, so a parsed 21.6 prints as 22°C; a missing value falls back
        // to 0.0 and prints 0°C, and pressure is handled the same way.
        vh.temperatureView.text = "%.0f°C".format(temperature)
        var pressure = data?.pressure?.parseNumber() ?: 0.0
        vh.pressureView.text = "%.0fhPa".format(pressure)
        // These fields are interpolated as they stand, with no parsing or rounding.
        vh.humidityView.text = "${data?.humidity}%"
        vh.rainfallView.text = "${data?.precipitation}mm"
        vh.cloudyView.text = "${data?.clouds}%"
        vh.windSpeedView.text = "${data?.windSpeed}m/s"
        vh.windDirectionView.text = data?.windDirection
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var root: View? = v
        var dateView: TextView = v.findViewById(R.id.textViewDate)
        var iconView: ImageView = v.findViewById(R.id.imageViewIcon)
        var temperatureView: TextView = v.findViewById(R.id.textViewTemperature)
        var pressureView: TextView = v.findViewById(R.id.textViewPressure)
        var humidityView: TextView = v.findViewById(R.id.textViewHumidity)
        var rainfallView: TextView = v.findViewById(R.id.textViewRainfall)
        var cloudyView: TextView = v.findViewById(R.id.textViewCloudy)
        var windSpeedView: TextView = v.findViewById(R.id.textViewWindSpeed)
        var windDirectionView: TextView = v.findViewById(R.id.textViewWindDirection)

        init {
            iconView.setColorFilter(theme?.accentColor ?: ContextCompat.getColor(root!!.context, R.color.accent2))
            // A tap reports the day of the forecast bound to the row (its tag), null without one.
            root?.setOnClickListener { v ->
                onDayClick?.invoke((v.tag as? DayForecast)?.let { Date(it.date.toLong() * 1000) })
            }
        }
    }
}
