package app.layout

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * The views of fragment_weather, found once when the view is created: the current-conditions
 * header (icon, temperature, description, wind, pressure, humidity, clouds, rain, sunrise/sunset,
 * last sync, with their labels textView6..textView23) and the forecast list under it.
 */
class WeatherBinding(
    val root: FrameLayout,
    val imageViewIcon: ImageView,
    val listViewWeather: RecyclerView,
    val swipeRefreshLayoutWeather: SwipeRefreshLayout,
    val textView10: TextView,
    val textView11: TextView,
    val textView12: TextView,
    val textView21: TextView,
    val textView22: TextView,
    val textView23: TextView,
    val textView6: TextView,
    val textView7: TextView,
    val textView8: TextView,
    val textView9: TextView,
    val textViewCloudy: TextView,
    val textViewHumidity: TextView,
    val textViewLastSync: TextView,
    val textViewPressure: TextView,
    val textViewRainfall: TextView,
    val textViewSunrise: TextView,
    val textViewSunset: TextView,
    val textViewTemperature: TextView,
    val textViewWeather: TextView,
    val textViewWindDirection: TextView,
    val textViewWindSpeed: TextView,
    val weatherHeader: View,
    val weatherHeader2: View
)
