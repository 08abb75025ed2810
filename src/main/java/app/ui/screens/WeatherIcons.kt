/*
 * Shows stored weather for the conference location: a header with the current forecast and a list
 * with one forecast per day, tapped to open a day view. onCreateView builds the binding.
 * onViewCreated sets the formatters' time zones, colours and the list adapter, then calls
 * reloadData and refreshWeather. getDataFromDb reads the Weather table on the IO dispatcher into
 * weatherList, then fills the header and adapter back on the main thread. refreshWeather asks the
 * app store for fresh data and reloads on success. viewCache and binding are cleared when the view
 * goes away, so late callbacks find nothing to update.
 */
package app.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.WeatherAdapter
import app.base.BaseFragment
import app.layout.WeatherBinding
import app.model.DayForecast
import app.auth.ResponseListener
import app.sync.ApiClient.ApiResponse
import app.ui.decoration.ListDividerDecoration
import app.utils.startOfDay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.WeatherDayActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Screen fragment whose displayed data always comes from the local database, while the network
 * only refreshes that database.
 */
class WeatherIcons : BaseFragment() {
    /**
     * Written inside the IO block and read on the main thread after withContext returns, so both
     * uses are sequential.
     */
    private var weatherList: ArrayList<DayForecast>? = null
    private var binding: WeatherBinding? = null
    /**
     * Time zones are assigned in onViewCreated: UTC here, and getTimeZoneId() for the two formats
     * below. Until then they use the device default.
     */
    private val utcHourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val localHourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    private var adapter: WeatherAdapter? = null
    /**
     * Created lazily by getCachedView and emptied on onDestroyView and onPauseHook, so views from
     * a destroyed layout are not handed out.
     */
    private var viewCache: HashMap<Int, View?>? = null

    @SuppressLint("SetTextI18n")
    override fun getDataFromDb() = lifecycleScope.launch {
        withContext(Dispatchers.IO) {
            val database = MKApp.instance!!.dataStorage
            val cursor = database.readableDatabase.rawQuery("SELECT * FROM Weather ORDER BY date ASC", null)
            // On an empty table moveToFirst fails and isAfterLast is already true, so the loop
            // adds nothing and the list stays empty.
            cursor.moveToFirst()
            val list = ArrayList<DayForecast>()
            while (!cursor.isAfterLast) {
                list.add(database.readWeather(cursor))
                cursor.moveToNext()
            }
            cursor.close()
            // keep forecasts from up to three hours ago onwards
            weatherList = list.filterTo(ArrayList()) { day -> day.time >= System.currentTimeMillis() / 1000 - 3 * 3600 }
        }
        // The header uses the dayOffset 0 entry. If there is none, the header views keep whatever
        // text they had.
        val current = weatherList?.firstOrNull { day -> day.dayOffset == 0 }
        if (current != null) {
            // The icon is skipped when getIdentifier finds no drawable (0) or there is no activity
            // (-1).
            val iconRes = getWeatherIconRes(current, activity)
            if (iconRes > 0) binding?.imageViewIcon?.setImageResource(iconRes)
            // Temperature and pressure are strings. Non-numeric values show as 0, and "%.0f"
            // rounds, so "21.6" becomes "22°C".
            binding?.textViewTemperature?.text = String.format("%.0f°C", current.temperatureDay.toFloatOrNull() ?: 0f)
            binding?.textViewPressure?.text = String.format("%.0fhPa", current.pressure.toFloatOrNull() ?: 0f)
            binding?.textViewCloudy?.text = "${current.cloudiness}%"
            binding?.textViewHumidity?.text = "${current.humidity}%"
            binding?.textViewRainfall?.text = "${current.rainfall}mm"
            binding?.textViewWindSpeed?.text = "${current.windSpeed}m/s"
            binding?.textViewWeather?.text = current.description
            // Stored times are epoch seconds, so they are multiplied by 1000 to get the
            // milliseconds Date expects.
            binding?.textViewSunrise?.text = localHourFormat.format(Date(current.sunrise * 1000L))
            binding?.textViewSunset?.text = localHourFormat.format(Date(current.sunset * 1000L))
            binding?.textViewLastSync?.text = dateTimeFormat.format(Date(current.lastUpdate * 1000L))
        }
        val list = weatherList
        // one entry per day: the 09:00 UTC forecast
        val list2 = list?.filter { day -> (utcHourFormat.format(Date(day.time * 1000L)) == "09:00") }
        // The earliest kept forecast, since the query sorts by date and filterTo keeps that order.
        val first = list?.firstOrNull()
        // Counts the 09:00 UTC entries that fall on the same startOfDay as the first entry. For
        // example, if the first kept entry is 15:00 UTC, today's 09:00 entry was filtered out and
        // the count is 0.
        val sumDayOffsetEq0 = list2?.count() {
                day -> startOfDay(Date(day.time * 1000L)).time == startOfDay(Date((first?.time ?: 0) * 1000L)).time
        } ?: 0
        // the first day has no 09:00 entry, so show its first forecast in front
        if (first != null && sumDayOffsetEq0 <= 0) {
            // With no weather rows, first is null and the else branch assigns an empty list2.
            adapter?.items = listOf(first) + (list2 ?: emptyList())
            adapter?.notifyDataSetChanged()
        } else {
            adapter?.items = list2
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The layout root must be a FrameLayout, or the cast below throws.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_weather, container, false)
        // a missing view fails with its resource name
        fun <T : View> findRequired(id: Int): T = view.findViewById<T>(id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        // Arguments follow the WeatherBinding constructor order. Any id absent from the layout
        // throws a NullPointerException naming the resource.
        binding = WeatherBinding(
            view as FrameLayout,
            findRequired(R.id.imageViewIcon),
            findRequired(R.id.listViewWeather),
            findRequired(R.id.swipeRefreshLayoutWeather),
            findRequired(R.id.textView10),
            findRequired(R.id.textView11),
            findRequired(R.id.textView12),
            findRequired(R.id.textView21),
            findRequired(R.id.textView22),
            findRequired(R.id.textView23),
            findRequired(R.id.textView6),
            findRequired(R.id.textView7),
            findRequired(R.id.textView8),
            findRequired(R.id.textView9),
            findRequired(R.id.textViewCloudy),
            findRequired(R.id.textViewHumidity),
            findRequired(R.id.textViewLastSync),
            findRequired(R.id.textViewPressure),
            findRequired(R.id.textViewRainfall),
            findRequired(R.id.textViewSunrise),
            findRequired(R.id.textViewSunset),
            findRequired(R.id.textViewTemperature),
            findRequired(R.id.textViewWeather),
            findRequired(R.id.textViewWindDirection),
            findRequired(R.id.textViewWindSpeed),
            findRequired(R.id.weatherHeader),
            findRequired(R.id.weatherHeader2)
        )
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, the binding?. calls in getDataFromDb and the fetch callbacks do nothing.
        binding = null
        viewCache?.clear()
    }

    /**
     * Returns the cached view for id i. On a miss it searches the fragment's view and caches the
     * hit. It returns null, caching nothing, when the view is gone or the id is not found.
     */
    fun getCachedView(i: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var cached = viewCache?.get(i)
        if (cached == null) {
            cached = view?.findViewById(i) ?: return null
            viewCache?.put(i, cached)
        }
        return cached
    }

    fun refreshWeather() {
        (getCachedView(R.id.swipeRefreshLayoutWeather) as SwipeRefreshLayout?)?.isRefreshing = true
        // The request is kept in pendingRequest. Both callbacks stop the spinner, and only a
        // success reloads the database data.
        pendingRequest = getAppStore().fetchWeather(object : ResponseListener<JSONObject> {
            override fun onSuccess(response: JSONObject) {
                binding?.swipeRefreshLayoutWeather?.isRefreshing = false
                this@WeatherIcons.reloadData()
            }

            override fun onError(error: ApiResponse) {
                binding?.swipeRefreshLayoutWeather?.isRefreshing = false
            }
        })
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Must run before reloadData below, because getDataFromDb formats times with these
        // formatters.
        utcHourFormat.setTimeZone(TimeZone.getTimeZone("UTC"))
        localHourFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId()))
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone(getTimeZoneId()))
        val empty = getCachedView(R.id.empty) as TextView?
        empty?.setText(R.string.empty)
        binding?.let {
            // -1 is the colour int 0xFFFFFFFF (opaque white), so the icon is tinted white.
            it.imageViewIcon.setColorFilter(-1)
            val mainApp = MKApp.instance!!
            // Falls back to the primary colour resource when the app config has no colour.
            @ColorInt val color = mainApp.appConfig?.primaryColor ?: ContextCompat.getColor(mainApp, R.color.primary)
            it.weatherHeader.setBackgroundColor(color)
            it.weatherHeader2.setBackgroundColor(color)

            @ColorInt val color2 = mainApp.appConfig?.accentColor ?: ContextCompat.getColor(mainApp, R.color.accent2)
            it.swipeRefreshLayoutWeather.setColorSchemeColors(color2)
            it.swipeRefreshLayoutWeather.setOnRefreshListener {
                val flag = INITIAL_FLAG
                refreshWeather()
            }
            it.listViewWeather.setHasFixedSize(false)
            val linearLayoutManager = LinearLayoutManager(context)
            it.listViewWeather.setLayoutManager(linearLayoutManager)
            it.listViewWeather.addItemDecoration(ListDividerDecoration(activity))
            // The click callback receives a Date. A null date opens nothing.
            adapter = WeatherAdapter(emptyList()) { date ->
                if (date != null) {
                    activity?.let {
                        val intent: Intent = Intent(it, WeatherDayActivity::class.java)
                        // The day is passed as epoch seconds under the "date" key.
                        intent.putExtra("date", (date.time / 1000).toInt())
                        startActivity(intent, null)
                        // Replaces the default activity animation with a slide from the right.
                        it.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                    }
                }
            }
            it.listViewWeather.adapter = adapter
        }
        // Shows stored data at once, then fetches fresh data, which triggers a second reload when
        // it succeeds.
        reloadData()
        refreshWeather()
    }

    override fun onPauseHook() {
        // Cached views are dropped on pause, so later lookups search the layout again.
        viewCache?.clear()
    }

    companion object {
        const val INITIAL_FLAG = 0
        /**
         * Resolves a drawable named from the weather id. It returns 0 when no such drawable
         * exists, or -1 when context is null.
         */
        fun getWeatherIconRes(day: DayForecast?, context: Context?): Int {
            val weatherId = day?.weatherId
            // clear and lightly clouded skies have day and night icons
            val name = if (weatherId != null && weatherId in 800..802) {
                // For ids 800 to 802 this returns directly with a day or night suffix. The time
                // must lie within sunrise..sunset inclusive for the day icon, e.g. id 801 at noon
                // gives "weather_801_d".
                return context?.resources?.getIdentifier("weather_${weatherId}" + if (day!!.time >= day.sunrise && day.time <= day.sunset) "_d" else "_n", "drawable", context.packageName ?: "") ?: -1
            } else context?.resources?.getIdentifier("weather_$weatherId", "drawable", context.packageName ?: "") ?: -1
            return name
        }
    }
}
