/*
 * Shows the conference's hotels from local storage and refreshes them from the server, including
 * on pull-to-refresh. onViewCreated builds the adapter and list, then calls reloadData for the
 * stored copy and refreshHotels for a network fetch. A successful fetch with a non-null result
 * calls reloadData again. getDataFromDb loads the hotels field on the IO dispatcher and then
 * updates the screen on the main thread. With exactly one hotel it hides the list and shows a
 * HotelFragment tagged "HotelFragment1" instead. With any other non-null count it shows the list
 * and removes that tagged fragment.
 */
package app.ui.screens

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapters.HotelAdapter
import app.base.BaseFragment
import app.model.Event
import app.sync.ApiClient
import app.auth.ResponseListener
import app.auth.UserService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.HotelDetailsActivity
import java.util.ArrayList

class HotelsFragment : BaseFragment() {
  /**
   * Created in onViewCreated; getDataFromDb swaps its list and notifies it after each load.
   */
  private var hotelAdapter: HotelAdapter? = null
  /**
   * Null until the first load completes; the adapter and getDataFromDb both read it.
   */
  private var hotels: ArrayList<Event>? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_hotels, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireView().findViewById<TextView>(R.id.empty)?.setText(R.string.empty_hotels)

    // Uses the configured primary color when the app config supplies one, otherwise the color
    // resource.
    val primaryColor = MKApp.instance!!.appConfig?.primaryColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.primary)
    hotelAdapter = HotelAdapter(primaryColor, hotels) { hotel ->
      MKApp.instance!!.logManager.logEvent(9, 3, 2, hotel.id)
      // Skips navigation when the fragment is no longer attached to an activity.
      activity?.let {
        val intent = Intent(it, HotelDetailsActivity::class.java).apply {
          putExtra("tag_hotel", hotel)
        }
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
      }
    }

    val recyclerViewHotels = requireView().findViewById<RecyclerView>(R.id.recyclerViewHotels)
    recyclerViewHotels.addLinearSpaceDecoration()
    recyclerViewHotels.adapter = hotelAdapter

    val swipeRefreshLayoutHotels = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutHotels)
    // Falls back to black when there are no prefs or they hold no accent color.
    swipeRefreshLayoutHotels.setColorSchemeColors(appPrefs?.accentColor ?: Color.BLACK)
    swipeRefreshLayoutHotels.setOnRefreshListener {
      refreshHotels()
    }

    // Shows stored data first, then asks the server for fresh data.
    reloadData()
    refreshHotels()
  }

  /**
   * Reads storage off the main thread; the view code after withContext runs back on the lifecycle
   * scope's main dispatcher.
   */
  public override fun getDataFromDb() = lifecycleScope.launch {
    withContext(Dispatchers.IO) {
      hotels = MKApp.instance!!.dataStorage.loadHotels()
    }
    val empty = view?.findViewById<TextView>(R.id.empty)
    // A null list leaves the empty label invisible; only a loaded list of size zero shows it.
    if (hotels != null && hotels!!.size == 0) {
      empty?.visibility = View.VISIBLE
    } else {
      empty?.visibility = View.INVISIBLE
    }

    if (hotels != null) {
      // A single hotel skips the list and opens its detail screen in place.
      if (hotels!!.size == 1) {
        val hotel = hotels!![0]
        MKApp.instance!!.logManager.logEvent(9, 3, 2, hotel.id)

        val recyclerViewHotels = view?.findViewById<RecyclerView>(R.id.recyclerViewHotels)
        recyclerViewHotels?.visibility = View.GONE

        val fragmentManager = parentFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val hotelFragment = HotelFragment()
        hotelFragment.hotel = hotel
        // The tag lets the else branch find and remove this fragment when the count later changes,
        // for example from 1 to 3.
        fragmentTransaction.replace(R.id.fragment_hotels, hotelFragment, "HotelFragment1")
        // The load can finish after the state is saved, when a plain commit would throw.
        fragmentTransaction.commitAllowingStateLoss()
      } else {
        MKApp.instance!!.logManager.logEvent(9, 3, 1, 0)
        val recyclerViewHotels = view?.findViewById<RecyclerView>(R.id.recyclerViewHotels)
        recyclerViewHotels?.visibility = View.VISIBLE
        val fragmentManager = parentFragmentManager
        val fragmentHotel1 = fragmentManager.findFragmentByTag("HotelFragment1")
        if (fragmentHotel1 != null) {
          val fragmentTransaction = fragmentManager.beginTransaction()
          fragmentTransaction.remove(fragmentHotel1)
          fragmentTransaction.commitAllowingStateLoss()
        }
      }
    }

    // The adapter gets the same list reference, not a copy, and is redrawn in full.
    hotelAdapter?.hotels = hotels
    hotelAdapter?.notifyDataSetChanged()
  }

  private fun refreshHotels() {
    val swipeRefreshLayoutHotels = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutHotels)
    swipeRefreshLayoutHotels?.isRefreshing = true
    // The returned request is kept in pendingRequest and cleared when either callback fires.
    pendingRequest = appStore.fetchHotels(UserService.getGroupsArray(), object : ResponseListener<JSONObject> {
      override fun onSuccess(result: JSONObject?) {
        pendingRequest = null
        // The callback can arrive after the fragment is detached; in that case the screen is left
        // alone.
        if (activity != null) {
          // A null result stops the spinner without reloading.
          if (result != null) {
            reloadData()
          }
          val swipeRefreshLayoutHotels1 = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutHotels)
          swipeRefreshLayoutHotels1?.isRefreshing = false
        }
      }

      override fun onError(error: ApiClient.ApiResponse) {
        pendingRequest = null
        val swipeRefreshLayoutHotels = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutHotels)
        swipeRefreshLayoutHotels?.isRefreshing = false
      }
    })
  }
}
