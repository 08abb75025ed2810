/*
 * Shows the forecasts for one day as a list. onCreateView inflates and binds the view, and
 * onViewCreated sets up the list and calls reloadData. getDataFromDb reads the day's type 1 rows
 * from the Weather table on the IO dispatcher. On the main thread it then gives the adapter only
 * the rows dated from three hours ago onward. startTime, in seconds, chooses the day and is read
 * each time getDataFromDb runs.
 */
package app.ui.screens

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.WeatherAdapter
import app.base.BaseFragment
import app.layout.RecyclerLayout
import app.model.DayForecast
import app.ui.decoration.DividerItemDecoration
import app.util.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class WeatherDayFragment : BaseFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * exists.
     */
    private var binding: RecyclerLayout? = null
    private var adapter: WeatherAdapter? = null
    /**
     * Written inside the IO block of getDataFromDb and read only after that block returns.
     */
    private var weatherItems: ArrayList<DayForecast>? = null
    /**
     * Day to show, in seconds since the epoch; any moment within the day selects the whole day.
     */
    var startTime: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_weather_day, container, false)
        val listViewWeather = view.findViewById<RecyclerView>(R.id.listViewWeather)
        if (listViewWeather == null) {
            val resourceName = view.resources.getResourceName(R.id.listViewWeather)
            throw NullPointerException("Missing required view with ID: " + resourceName)
        }
        // The cast expects the layout's root to be a FrameLayout and throws ClassCastException if
        // it is not.
        val viewBinding = RecyclerLayout(view as FrameLayout, listViewWeather)
        binding = viewBinding
        return binding!!.container
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onCreateView sets binding before this runs, so the !! holds here.
        val viewBinding = binding!!
        viewBinding.recycler.setHasFixedSize(false)
        viewBinding.recycler.layoutManager = LinearLayoutManager(context)
        viewBinding.recycler.addItemDecoration(DividerItemDecoration(activity))
        // Starts empty so the list has an adapter before the data arrives.
        adapter = WeatherAdapter(emptyList())
        viewBinding.recycler.adapter = adapter
        reloadData()
    }

    @SuppressLint("SetTextI18n")
    override fun getDataFromDb(): Job {
        return lifecycleScope.launch {
            // Multiplying by 1000L makes the product a Long, so a value such as 2,200,000 seconds
            // gives 2,200,000,000 ms instead of overflowing Int.
            val startMs = startTime * 1000L
            val dayDate = Date(startMs)
            val startDate = AppUtils.startOfDay(dayDate)
            val calendar = Calendar.getInstance()
            calendar.time = dayDate
            // Moves the same calendar day to 23:59:59.999 in the default time zone, so the range
            // covers the whole day inclusively.
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 59)
            calendar.set(Calendar.MILLISECOND, 999)
            val endDate = calendar.time
            // Dividing by 1000 drops the milliseconds, so both query bounds are in whole seconds.
            val startTimestamp = (startDate.time / 1000L).toInt()
            val endTimestamp = (endDate.time / 1000L).toInt()
            withContext(Dispatchers.IO) {
                val storage = MKApp.instance!!.dataStorage
                val cursor = storage.readableDatabase.rawQuery("SELECT * FROM Weather WHERE date >= ? AND date <= ? AND type = 1 ORDER BY date ASC", arrayOf(startTimestamp.toString(), endTimestamp.toString()))
                // On an empty result isAfterLast is already true, so the loop does not run and the
                // list stays empty.
                cursor.moveToFirst()
                val list = ArrayList<DayForecast>()
                while (!cursor.isAfterLast) {
                    list.add(storage.readWeather(cursor))
                    cursor.moveToNext()
                }
                cursor.close()
                weatherItems = list
            }
            // Skipped when no adapter exists; the rows still stay in weatherItems.
            if (adapter != null) {
                val list = weatherItems
                // Keep forecasts from three hours ago onwards
                val filtered = list?.filter {
                    val nowSeconds = System.currentTimeMillis() / 1000L
                    // The current time is read again for each item. With now at 50,000 s the
                    // cutoff is 39,200 s, so a forecast dated 39,199 is dropped and one dated
                    // 39,200 is kept.
                    val cutoffSeconds = nowSeconds - 10800L
                    it.date >= cutoffSeconds
                }
                val weatherAdapter = adapter!!
                weatherAdapter.items = filtered
                weatherAdapter.notifyDataSetChanged()
            }
        }
    }
}
