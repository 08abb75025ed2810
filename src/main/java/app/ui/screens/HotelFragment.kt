/*
 * Shows one hotel, held in an Event, as a details screen: its name, either an interactive map with
 * a pin or a photo with a button that opens the location in an external maps app, a description, a
 * promo text, the address and up to three contact buttons. onViewCreated reads the hotel field and
 * fills each view through findCachedView, which looks a view up once and keeps it in viewCache
 * until the view is destroyed or onPauseHook runs. The hotel field has to be set before the view
 * is created, because the screen is built from it only at that point. The contact buttons share
 * ContactClickListener, which picks its action by a kind constant and acts through the fragment
 * passed as target.
 */
package app.ui.screens

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseFragment
import app.model.Event
import app.model.Place
import app.sync.ImageLoader
import com.app.common.utils.AppUtils
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.RuntimeRemoteException
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import pl.mkonferencja.kikeevents.R
import java.util.HashMap

class HotelFragment : BaseFragment() {

    companion object {
        const val DEFAULT_FLAG = 0
        /**
         * Kind codes handed to ContactClickListener that select opening a web page, writing an
         * email or dialing a number.
         */
        const val CONTACT_KIND_WWW = 0
        const val CONTACT_KIND_EMAIL = 1
        const val CONTACT_KIND_PHONE = 2
    }

    /**
     * A null hotel hides linearHotel, and every later read uses safe calls, so the screen still
     * builds without it.
     */
    var hotel: Event? = null
    var mapFragment: SupportMapFragment? = null
    var googleMap: GoogleMap? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_hotel, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing here keeps findCachedView from handing back views of the destroyed layout once
        // a new view is created.
        viewCache?.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (hotel == null) {
            findCachedView<LinearLayout>(R.id.linearHotel).visibility = View.GONE
        }
        mapFragment =
            childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        findCachedView<TextView>(R.id.txtHotelName).text = hotel?.name
        // A blank startDate selects the live map branch; a filled one is used as the photo source
        // in the image branch below.
        if (TextUtils.isEmpty(hotel?.startDate)) {
            mapFragment?.getMapAsync { map ->
                googleMap = map
                // The map arrives asynchronously, so the fragment may be detached by then; the
                // activity check skips setup in that case.
                if (activity != null) {
                    val currentMap = googleMap
                    if (currentMap != null) {
                        try {
                            currentMap.setIndoorEnabled(false)
                        } catch (e: RemoteException) {
                            // The checked RemoteException is rethrown as the Maps library's
                            // unchecked RuntimeRemoteException.
                            throw RuntimeRemoteException(e)
                        }

                        // Updates the location and zoom of the MapView
                        val position = LatLng(
                            hotel?.place?.latitude ?: 0.0,
                            hotel?.place?.longitude ?: 0.0
                        )
                        // Each missing coordinate falls back to 0.0 in position, so a hotel
                        // without a place gets its pin at latitude 0, longitude 0.
                        googleMap?.let {
                            val markerOptions = MarkerOptions()
                            markerOptions.position(position)
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin))
                            markerOptions.title(hotel?.place?.building)
                            it.addMarker(markerOptions)
                        }
                        // Zoom level 15 centers the camera on the same position as the pin.
                        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f))
                        (findCachedView<View>(R.id.transparent_image) as ImageView).setOnTouchListener { _: View?, motionEvent: MotionEvent? ->
                            val action = motionEvent?.action
                            // On press and drag, the map's parent is told not to intercept
                            // touches, so an enclosing scrolling container leaves the gesture to
                            // the map; release gives interception back. Down and move return false
                            // so this listener does not consume them, while up and any other
                            // action return true.
                            when (action) {
                                MotionEvent.ACTION_DOWN -> {
                                    mapFragment?.view?.parent?.requestDisallowInterceptTouchEvent(true)
                                    false
                                }
                                MotionEvent.ACTION_UP -> {
                                    mapFragment?.view?.parent?.requestDisallowInterceptTouchEvent(false)
                                    true
                                }
                                MotionEvent.ACTION_MOVE -> {
                                    mapFragment?.view?.parent?.requestDisallowInterceptTouchEvent(true)
                                    false
                                }
                                else -> true
                            }
                        }
                    }
                }
            }
        } else {
            mapFragment?.view?.visibility = View.GONE
            (findCachedView<View>(R.id.imageViewHotelPhoto) as ImageView).visibility = View.VISIBLE
            // The photo is loaded from hotel.startDate, the same value that selected this branch.
            ImageLoader.loadWithoutSizeMultiplier(findCachedView<View>(R.id.imageViewHotelPhoto) as ImageView, hotel?.startDate, 0, false, false)
            val buttonHotelMap = findCachedView<FloatingActionButton>(R.id.buttonHotelMap)
            // A single state entry carries the accent color from getAppPrefs, or black when that
            // returns null, as the button's tint.
            val states = arrayOf(intArrayOf(0))
            val colors = intArrayOf(getAppPrefs()?.accentColor ?: Color.BLACK)
            buttonHotelMap.backgroundTintList = ColorStateList(states, colors)
            buttonHotelMap.setOnClickListener { _: View? ->
                val intent = Intent(Intent.ACTION_VIEW)
                // For latitude 52.1, longitude 21.0 and building Hotel, this builds
                // geo:52.1,21.0?q=Hotel.
                val uri = StringBuilder("geo:")
                    .append(hotel?.place?.latitude)
                    .append(",").append(hotel?.place?.longitude)
                    .append("?q=").append(hotel?.place?.building).toString()
                intent.data = Uri.parse(uri)
                // Starting only when resolveActivity finds a handler avoids
                // ActivityNotFoundException on devices with no app for geo URIs.
                if (intent.resolveActivity(requireActivity().packageManager) != null)
                    startActivity(intent)
            }
            // The button is shown only when both coordinates are nonzero; a missing place or a
            // zero coordinate keeps it hidden.
            if ((hotel?.place?.latitude ?: 0.0) != 0.0 && (hotel?.place?.longitude ?: 0.0) != 0.0)
                buttonHotelMap.show()
        }

        // A filled description is rendered through AppUtils.toSpannable; otherwise the view is
        // removed from the layout.
        if (AppUtils.isFilled(hotel?.description)) {
            findCachedView<TextView>(R.id.txtHotelDescription).text =
                hotel?.description?.let { AppUtils.toSpannable(it) }
        } else {
            findCachedView<TextView>(R.id.txtHotelDescription).visibility = View.GONE
        }

        // The promo text view is visible only when hotel.video is filled.
        if (AppUtils.isFilled(hotel?.video)) {
            val video = findCachedView<MaterialTextView>(R.id.txtHotelPromo)
            video.visibility = View.VISIBLE
            video.text = hotel?.video
        } else {
            findCachedView<MaterialTextView>(R.id.txtHotelPromo).visibility = View.GONE
        }

        val place = hotel?.place
        // Without a place, the address and the contact buttons keep their layout defaults.
        if (place != null) {
            findCachedView<TextView>(R.id.txtHotelAddress).text = place.formatAddress()

            val www = findCachedView<MaterialButton>(R.id.txtHotelWww)
            www.text = place.locality

            val email = findCachedView<MaterialButton>(R.id.txtHotelEmail)
            email.text = place.postalCode

            val phone = findCachedView<MaterialButton>(R.id.txtHotelPhone)
            phone.text = place.entrance

            // Each contact button gets a listener only when its place field is filled and is
            // hidden otherwise, so ContactClickListener can expect the value to be present.
            if (AppUtils.isFilled(place.locality))
                findCachedView<MaterialButton>(R.id.txtHotelWww)
                    .setOnClickListener(ContactClickListener(CONTACT_KIND_WWW, place, this))
            else findCachedView<Button>(R.id.txtHotelWww).visibility = View.GONE

            if (AppUtils.isFilled(place.postalCode))
                findCachedView<MaterialButton>(R.id.txtHotelEmail)
                    .setOnClickListener(ContactClickListener(CONTACT_KIND_EMAIL, place, this))
            else findCachedView<Button>(R.id.txtHotelEmail).visibility = View.GONE

            if (AppUtils.isFilled(place.entrance))
                findCachedView<MaterialButton>(R.id.txtHotelPhone)
                    .setOnClickListener(ContactClickListener(CONTACT_KIND_PHONE, place, this))
            else findCachedView<Button>(R.id.txtHotelPhone).visibility = View.GONE
        }
    }

    override fun onPauseHook() {
        // After a pause, the next findCachedView call looks each view up again.
        viewCache?.clear()
    }

    /**
     * Maps view ids to found views; it is created lazily by findCachedView and cleared on destroy
     * and on pause.
     */
    var viewCache: HashMap<Int, View?>? = null

    /**
     * Search and keep each view in cache.
     */
    fun <T : View?> findCachedView(id: Int): T {
        if (viewCache == null) viewCache = HashMap()
        var view = (viewCache as HashMap<Int, View?>)[id]
        if (view == null) {
            // Before the fragment has a view, nothing is looked up or cached.
            if (getView() == null) return null as T
            // A null result is stored too, but the null check above makes the next call search
            // again.
            view = requireView().findViewById(id)
            (viewCache as HashMap<Int, View?>)[id] = view
        }
        // The cast to T is unchecked, so a wrong type argument fails only where the caller uses
        // the result.
        return view as T
    }

    /**
     * Expects item to be a Place and target a HotelFragment; kind chooses which Place field is
     * used and what is done with it.
     */
    class ContactClickListener(val kind: Int, val item: Any, val target: Any) :
        View.OnClickListener {
        override fun onClick(view: View) {
            when (kind) {
                CONTACT_KIND_WWW -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The non-null assertion relies on this listener being set only when locality
                    // is filled.
                    val url = (item as Place).locality!!
                    intent.data = Uri.parse(
                        if (url.startsWith("http://") || url.startsWith(
                                "https://"
                            )
                        ) url else "http://$url"
                    )
                    val fragment = target as HotelFragment
                    // Any failure to start the activity, such as no app for the URI, is swallowed.
                    try {
                        fragment.startActivity(intent)
                    } catch (ex: Exception) {
                        // Opening the link is best effort.
                    }
                }
                // Email and phone actions pass the fragment and the matching Place field to
                // AppUtils helpers, with an empty second argument for the email.
                CONTACT_KIND_EMAIL -> AppUtils.sendEmail(target as HotelFragment, (item as Place).postalCode, "")
                CONTACT_KIND_PHONE -> AppUtils.callPhone(target as HotelFragment, (item as Place).entrance)
                else -> throw NullPointerException()
            }
        }
    }
}
