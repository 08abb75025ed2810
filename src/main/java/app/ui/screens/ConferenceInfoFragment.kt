/*
 * Shows one conference's details (title, date range, venue address, description, social buttons,
 * website button and logo) and places its venues as custom-drawn pins on an embedded Google map.
 * onViewCreated sets up the map, the touch handling and the buttons, and builds the two tint
 * paints. It then renders the locally stored conference with showConference and starts
 * refreshData, which fetches hotels and afterwards requests the conference through startDataLoad.
 * addMapMarkers runs once the map reports ready, needs both googleMap and conference, and uses
 * tintPaint and iconPaint to compose pin bitmaps. View lookups go through findCachedView, whose
 * cache is emptied when the view is destroyed and in onPauseHook.
 */
package app.ui.screens

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.os.RemoteException
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.auth.ResponseListener
import app.auth.UserService
import app.base.BaseFragment
import app.model.Conference2
import app.model.Place
import app.sync.ApiClient2
import app.sync.ApiClient.ApiResponse
import app.sync.DatabaseHelper
import app.sync.ImageLoader
import app.utils.AppUtils
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.RuntimeRemoteException
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Objects
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.MapsActivity
import unnamed.ConferenceLinkClickListener

class ConferenceInfoFragment : BaseFragment() {
    /**
     * Set in onViewCreated from the child fragment manager; showConference shows or hides its view
     * depending on the addresses and the photo.
     */
    var mapFragment: SupportMapFragment? = null
    /**
     * Loaded from DatabaseHelper in onViewCreated; addMapMarkers does nothing while it is null,
     * and the map button adds addresses only when it is set.
     */
    var conference: Conference2? = null
    /**
     * Created in onViewCreated with an accent-colour SRC_IN filter. addMapMarkers swaps in a
     * place's colour, so the filter left by one place carries over to later places that have no
     * description.
     */
    var tintPaint: Paint? = null
    /**
     * Black SRC_IN filter: every opaque pixel of a logo drawn with it becomes black and keeps its
     * alpha, so logos appear as black silhouettes on the pin.
     */
    var iconPaint: Paint? = null
    /**
     * Markers this fragment added to the map; addMapMarkers removes and clears them before adding
     * new ones, so repeated calls do not stack duplicates.
     */
    val markers = ArrayList<Marker>()
    /**
     * Null until onMapReady assigns it; addMapMarkers returns at once while it is null.
     */
    var googleMap: GoogleMap? = null
    //region view bindings
    var viewCache: HashMap<Int, View?>? = null

    /**
     * Does nothing when the fragment is detached. Otherwise it starts the conference request,
     * keeps the returned handle in pendingDownload and hands results to an InfoLoadCallback built
     * with this fragment.
     */
    fun startDataLoad() {
        val activity: Activity? = activity
        if (activity == null) {
            return
        }
        pendingDownload = ApiClient2(activity).fetchConference(InfoLoadCallback(this))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_conference_info, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the hierarchy just destroyed; without clearing, a recreated view
        // would be served the old detached views.
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * Looks up a view by id once and keeps it in viewCache. A null result is stored, but a null
     * entry counts as a miss, so the lookup is retried on the next call. Returns null while the
     * fragment has no view.
     */
    fun findCachedView(resourceId: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var `val` = viewCache!![resourceId]
        if (`val` == null) {
            if (view == null) return null
            `val` = view!!.findViewById(resourceId)
            viewCache!![resourceId] = `val`
        }
        return `val`
    }
    //endregion

    @SuppressLint("DefaultLocale")
    fun showConference(conference: Conference2?) {
        // Returns without touching any view when the fragment is detached.
        if (activity == null) {
            return
        }
        // A null conference hides the whole fragment view; a later call with a conference makes it
        // visible again.
        if (conference == null) {
            view?.visibility = View.GONE
            return
        }
        view?.visibility = View.VISIBLE
        var date = ""
        // endDate is expected as yyyy-MM-dd and becomes dd MMMM yyyy with month names in the
        // default locale; on a parse failure date stays empty.
        val dateSdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        try {
            val date2 = dateSdf.parse(conference.endDate)
            val outSdf = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
            date = outSdf.format(date2)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        var title: TextView? = findCachedView(R.id.textViewConfTitle) as TextView?
        if (title != null) {
            // trim with it <= ' ' strips leading and trailing spaces and control characters.
            title!!.setText(conference!!.name.trim({ it <= ' ' }))
        }
        // A range is shown only when start and end differ and end is non-empty; otherwise only the
        // formatted end date appears.
        if (conference.startDate != conference.endDate && !AppUtils.isEmpty(
                conference.endDate
            )
        ) {
            // Characters 5 to 7 of a yyyy-MM-dd string are the month digits; only months are
            // compared, not years. A string shorter than seven characters throws
            // StringIndexOutOfBoundsException here.
            val startMonth = conference.startDate.substring(5, 7)
            val endMonth = conference.endDate.substring(5, 7)
            // Different months: both ends carry a month name, giving dd MMMM - dd MMMM yyyy; if
            // startDate fails to parse, the left side is empty.
            if (startMonth != endMonth) {
                var date2 = ""
                val dateSdf2 = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                try {
                    val date3 = dateSdf2.parse(conference.startDate)
                    val outSdf2 = SimpleDateFormat("dd MMMM", Locale.getDefault())
                    date2 = outSdf2.format(date3)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                var tv = findCachedView(R.id.textViewConfDate) as TextView?
                tv?.text = String.format("%s - %s", date2, date)
            } else {
                // Same month: the start shows only its day digits (characters 8 to 10), giving dd
                // - dd MMMM yyyy.
                var tv = findCachedView(R.id.textViewConfDate) as TextView?
                tv?.let { it.text = String.format("%s - %s", conference.startDate.substring(8, 10), date) }
            }
        } else {
            (findCachedView(R.id.textViewConfDate) as TextView?)?.setText(date)
        }
        // With at least one address, the map and its overlay image are shown and one place is
        // chosen for the address lines.
        if (conference.addresses.size > 0) {
            mapFragment?.view?.visibility = View.VISIBLE
            (findCachedView(R.id.transparentImage) as ImageView?)?.visibility = View.VISIBLE

            var place2: Place? = null
            for (i in 0 until conference.addresses.size) {
                // Picks the first place with capacity 1, or the only place when there is just one.
                // With several places and none at capacity 1, place2 stays null and the address
                // text is left as it was.
                if (conference.addresses.get(i).capacity == 1 || conference.addresses.size == 1) {
                    place2 = conference.addresses.get(i)
                    break
                }
            }
            if (place2 != null) {
                // building fills the first address line only when it is non-empty.
                if (!AppUtils.isEmpty(place2.building)) {
                    val building = place2.building
                    (findCachedView(R.id.textViewConfAddress) as TextView?)?.text = building
                }
                // The second line prefers the title. Failing that, it shows formatAddress and
                // becomes visible only if that text is non-empty.
                if (!AppUtils.isEmpty(place2.title)) {
                    val title2 = place2.title
                    (findCachedView(R.id.textViewConfAddress2) as TextView?)?.text = title2
                    (findCachedView(R.id.textViewConfAddress2) as TextView?)?.visibility = View.VISIBLE
                } else {
                    (findCachedView(R.id.textViewConfAddress2) as TextView?)?.text =
                        place2.formatAddress()
                    if (AppUtils.isNotEmpty(place2.formatAddress())) {
                        (findCachedView(R.id.textViewConfAddress2) as TextView?)?.visibility = View.VISIBLE
                    }
                }
            }
        } else {
            // No addresses: the map, the overlay, the map button and both address lines are all
            // hidden.
            mapFragment?.view?.visibility = View.GONE
            (findCachedView(R.id.transparentImage) as ImageView?)?.visibility = View.GONE
            (findCachedView(R.id.buttonConfMap) as FloatingActionButton?)?.visibility = View.GONE
            (findCachedView(R.id.textViewConfAddress) as TextView?)?.visibility = View.GONE
            (findCachedView(R.id.textViewConfAddress2) as TextView?)?.visibility = View.GONE
        }
        (findCachedView(R.id.textViewConfText) as TextView?)?.setText(AppUtils.fromHtml(conference.descriptionText))
        (findCachedView(R.id.textViewConfText) as TextView?)?.movementMethod =
            LinkMovementMethod.getInstance()
        (findCachedView(R.id.textViewConfText) as TextView?)?.isClickable = true
        // Counts down from the six social buttons. Each missing link hides its button and takes
        // one off, and the whole row is hidden only when all six are missing.
        var visibleLinks = 6
        if (AppUtils.isEmpty(conference.socialFacebook)) {
            (findCachedView(R.id.imageButtonMainFacebook) as AppCompatImageButton?)?.visibility =
                View.GONE
            visibleLinks--
        }
        if (AppUtils.isEmpty(conference.socialTwitter)) {
            (findCachedView(R.id.imageButtonMainTwitter) as AppCompatImageButton?)?.visibility =
                View.GONE
            visibleLinks--
        }
        if (AppUtils.isEmpty(conference.socialEmail)) {
            (findCachedView(R.id.imageButtonMainEmail) as AppCompatImageButton?)?.visibility =
                View.GONE
            visibleLinks--
        }
        if (AppUtils.isEmpty(conference.socialLinkedIn)) {
            (findCachedView(R.id.imageButtonMainLinkedIn) as AppCompatImageButton?)?.visibility =
                View.GONE
            visibleLinks--
        }
        if (AppUtils.isEmpty(conference.socialInstagram)) {
            (findCachedView(R.id.imageButtonMainInstagram) as AppCompatImageButton?)?.visibility =
                View.GONE
            visibleLinks--
        }
        if (AppUtils.isEmpty(conference.socialYouTube)) {
            (findCachedView(R.id.imageButtonMainYoutube) as AppCompatImageButton?)?.visibility =
                View.GONE
            visibleLinks--
        }
        if (visibleLinks == 0) {
            (findCachedView(R.id.linearSocial) as LinearLayout?)?.visibility = View.GONE
        }
        (findCachedView(R.id.imageButtonMainFacebook) as AppCompatImageButton?)
            ?.setOnClickListener(
                ConferenceLinkClickListener(
                    0,
                    this,
                    conference
                )
            )
        (findCachedView(R.id.imageButtonMainTwitter) as AppCompatImageButton?)
            ?.setOnClickListener(
                ConferenceLinkClickListener(
                    1,
                    this,
                    conference
                )
            )
        (findCachedView(R.id.imageButtonMainEmail) as AppCompatImageButton?)
            ?.setOnClickListener(ShareConferenceClickListener(this))
        (findCachedView(R.id.imageButtonMainLinkedIn) as AppCompatImageButton?)
            ?.setOnClickListener(
                ConferenceLinkClickListener(
                    2,
                    this,
                    conference
                )
            )
        (findCachedView(R.id.imageButtonMainInstagram) as AppCompatImageButton?)
            ?.setOnClickListener(
                ConferenceLinkClickListener(
                    3,
                    this,
                    conference
                )
            )
        (findCachedView(R.id.imageButtonMainYoutube) as AppCompatImageButton?)
            ?.setOnClickListener(
                ConferenceLinkClickListener(
                    4,
                    this,
                    conference
                )
            )
        if (!AppUtils.isEmpty(conference.link)) {
            var link = ""
            var host = ""
            var host_short = ""
            link = conference.link
            host = link.replace("https://", "")
            host = host.replace("http://", "")
            val pos = host.indexOf("/")
            if (pos > 0) {
                host_short = host.substring(0, pos)
            } else {
                host_short = host
            }
            (findCachedView(R.id.buttonConfLink) as MaterialButton?)?.text = host_short
            (findCachedView(R.id.buttonConfLink) as MaterialButton?)?.setOnClickListener(
                ConferenceColorClickListener(this, conference)
            )
            (findCachedView(R.id.buttonConfLink) as MaterialButton?)?.visibility = View.VISIBLE
        } else {
            (findCachedView(R.id.buttonConfLink) as MaterialButton?)?.visibility = View.GONE
        }
        // A photo replaces the map: the map view is hidden and the logo image is loaded, even when
        // the addresses made the map visible earlier in this method.
        if (!AppUtils.isEmpty(conference.photo)) {
            mapFragment?.view?.visibility = View.GONE
            val imageView = findCachedView(R.id.imageViewConfLogo) as ImageView?
            if (imageView != null) {
                imageView.visibility = View.VISIBLE
                ImageLoader.loadWithoutSizeMultiplier(imageView, conference.photo, 0, false, false)
            }
        }
    }

    /**
     * Makes a new bitmap with the size and config of marker1 and draws marker1 through tintPaint,
     * so its opaque pixels take the tint colour and keep their alpha. marker2, if given, is drawn
     * untinted on top at the origin.
     */
    fun composeMarkerBitmap(marker1: Bitmap, marker2: Bitmap?): Bitmap {
        val bmp = Bitmap.createBitmap(marker1.getWidth(), marker1.getHeight(), marker1.getConfig())
        val canvas = Canvas(bmp)
        canvas.drawBitmap(marker1, Matrix(), tintPaint)
        if (marker2 != null) {
            canvas.drawBitmap(marker2, 0f, 0f, null)
        }
        return bmp
    }

    /**
     * Rebuilds the pins from the conference addresses and moves the camera; it is called from
     * onMapReady and needs conference and googleMap to be set.
     */
    fun addMapMarkers() {
        if (conference == null || googleMap == null) {
            return
        }
        // Any RemoteException is rethrown as the unchecked RuntimeRemoteException.
        for (marker in markers) {
            try {
                marker.remove()
            } catch (e: RemoteException) {
                throw RuntimeRemoteException(e)
            }
        }
        markers.clear()
        // From here on, markers is this local address list; the field holding map markers is
        // reached as this.markers.
        val markers = conference!!.addresses
        if (markers != null && markers.size > 0) {
            // avg_lat keeps the smallest latitude and max_lat the largest; they start at the
            // infinities so the first place sets both. Longitude uses NaN to mean nothing seen
            // yet, because its span can wrap across 180°.
            var avg_lat = Double.POSITIVE_INFINITY
            var max_lat = Double.NEGATIVE_INFINITY
            var avg_lng = Double.NaN
            var max_lng = Double.NaN
            for (i in markers.indices) {
                val place = markers[i]
                // description holds a colour string for Color.parseColor, such as #RRGGBB; it
                // recolours tintPaint for this pin and for later ones.
                if (!AppUtils.isEmpty(place.description)) {
                    val colorFilter = PorterDuffColorFilter(
                        Color.parseColor(place.description),
                        PorterDuff.Mode.SRC_IN
                    )
                    tintPaint?.colorFilter = colorFilter
                }
                var logoId: Int = 0
                // website names a drawable once dashes become underscores. getIdentifier returns 0
                // when no such drawable exists, which leaves the plain pin.
                if (!AppUtils.isEmpty(place.website)) {
                    logoId = resources.getIdentifier(
                        place.website.replace("-", "_"),
                        "drawable",
                        activity?.packageName
                    )
                }
                var result: Bitmap? = null
                val base =
                    BitmapFactory.decodeResource(resources, R.drawable.map_pin_base)
                val borders = BitmapFactory.decodeResource(
                    resources,
                    R.drawable.map_pin_circle
                )
                // With a logo, the base pin is tinted, the circle is drawn over it and the logo is
                // scaled into a box defined for a 108-pixel-wide pin. Width 108 gives scale 1 and
                // Rect(30,33,80,83), a 50×50 box; width 216 gives scale 2 and Rect(60,66,160,166).
                if (logoId > 0) {
                    val merged = composeMarkerBitmap(base, borders)
                    val dr = requireContext().getDrawable(logoId)
                    val logo = app.sync.AppUtils.drawableToBitmap(dr)
                    result = Bitmap.createBitmap(merged.getWidth(), merged.getHeight(), merged.getConfig())
                    val canvas = Canvas(result)
                    val scale = merged.getWidth() / 108f
                    val offsetX = 30 * scale
                    val offsetY = 33 * scale
                    val scaledX = 80 * scale
                    val scaledY = 83 * scale
                    canvas.drawBitmap(merged, Matrix(), null)
                    val src = Rect(0, 0, logo!!.width, logo.height)
                    val dst = Rect(offsetX.toInt(), offsetY.toInt(), scaledX.toInt(), scaledY.toInt())
                    // src covers the whole logo, so it is stretched to fill dst, and iconPaint
                    // turns it black.
                    canvas.drawBitmap(logo, src, dst, iconPaint)
                } else {
                    // Without a logo the pin is only the tinted base.
                    result = composeMarkerBitmap(base, null)
                }
                val center = LatLng(place.latitude, place.longitude)
                avg_lat = Math.min(avg_lat, center.latitude)
                max_lat = Math.max(max_lat, center.latitude)
                val lng = center.longitude
                // The first place sets both longitude ends. A later place already inside the span,
                // checked with wrap-around by isOrdered, changes nothing.
                if (java.lang.Double.isNaN(avg_lng)) {
                    avg_lng = lng
                    max_lng = lng
                } else if (!isOrdered(avg_lng, lng, max_lng)) {
                    // extend the longitude span towards the closer side
                    if (normalizeLng(avg_lng - lng) < normalizeLng(lng - max_lng)) {
                        // With a span of 10 to 20, lng 30 gives normalizeLng(-20)=340 against
                        // normalizeLng(10)=10, so max_lng becomes 30. lng 5 gives 5 against 345,
                        // so avg_lng becomes 5.
                        avg_lng = lng
                    } else {
                        max_lng = lng
                    }
                }
                // If building the custom marker throws, the catch adds the same marker with the
                // ic_pin resource as its icon. Both paths tag the marker with its Place and record
                // it in this.markers.
                try {
                    val point = LatLng(place.latitude, place.longitude)
                    var m2: Marker? = null
                    m2 = if (googleMap != null) {
                        val markerOptions = MarkerOptions()
                        markerOptions.position(point)
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(result))
                        markerOptions.title(place.building)
                        googleMap!!.addMarker(markerOptions)
                    } else {
                        null
                    }
                    m2!!.tag = place
                    this.markers.add(m2)
                } catch (e: Exception) {
                    var m2: Marker? = null
                    if (googleMap != null) {
                        val markerOptions = MarkerOptions()
                        markerOptions.position(LatLng(place.latitude, place.longitude))
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin))
                        markerOptions.title(place.building)
                        m2 = googleMap!!.addMarker(markerOptions)
                    }
                    m2!!.tag = place
                    this.markers.add(m2)
                }
                // The camera is moved once per place, so the final position comes from the last
                // place. That is a 15 zoom on it when it has capacity 1 or is the only place, and
                // otherwise a fit to the span gathered so far.
                if (place.capacity == 1 || markers.size == 1) {
                    googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15F))
                } else {
                    try {
                        // Throws IllegalStateException if no longitude has been recorded; the
                        // outer catch then falls back to zooming on center.
                        Preconditions.checkState(
                            !java.lang.Double.isNaN(avg_lng),
                            "no included points"
                        )
                        // LatLngBounds takes southwest then northeast. avg_lat <= max_lat holds
                        // here, and avg_lng may exceed max_lng when the span crosses 180°.
                        val bounds = LatLngBounds(
                            LatLng(avg_lat, avg_lng),
                            LatLng(max_lat, max_lng)
                        )
                        // Padding of 80 dp between the fitted points and the map edge, converted
                        // to pixels by AppUtils.dp.
                        val padding = AppUtils.dp(80)
                        val update: CameraUpdate
                        update = try {
                            CameraUpdateFactory.newLatLngBounds(bounds, padding)
                        } catch (e: RemoteException) {
                            throw RuntimeRemoteException(e)
                        }
                        Objects.requireNonNull(update, "null reference")
                        val map = googleMap
                        if (map != null) {
                            try {
                                map.moveCamera(update)
                            } catch (e: RemoteException) {
                                throw RuntimeRemoteException(e)
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure above, such as moving to bounds before the map has been laid
                        // out, ends in a plain 15 zoom on this place.
                        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15F))
                    }
                }
            }
        }
    }

    /**
     * Tells whether mid lies in the longitude span running eastward from start to end. For the
     * span 10 to 20, 15 is inside. For the wrapped span 170 to -170 (start > end), 175 and -175
     * are inside and 0 is not.
     */
    private fun isOrdered(start: Double, mid: Double, end: Double): Boolean {
        return if (start <= end) {
            start <= mid && mid <= end
        } else {
            start <= mid || mid <= end
        }
    }

    /**
     * Maps a longitude difference in (-360, 360) to [0, 360), giving the eastward distance between
     * two longitudes: -20 becomes 340 and 10 stays 10.
     */
    private fun normalizeLng(lng: Double): Double {
        return (lng + 360) % 360
    }

    /**
     * Shows the refresh spinner and asks for hotels for the user's groups. On success or error it
     * clears pendingRequest and reloads the conference through startDataLoad if still attached;
     * the JSON result itself is not read here.
     */
    fun refreshData() {
        val activity: Activity? = activity
        if (activity == null) {
            return
        }
        (findCachedView(R.id.swipeRefreshLayoutInfo) as SwipeRefreshLayout?)?.setRefreshing(true)
        pendingRequest = ApiClient2(activity)
            .fetchHotels(
                UserService.getGroupsArray(),
                object : ResponseListener<JSONObject> {
                    override fun onSuccess(jsonObject: JSONObject?) {
                        pendingRequest = null
                        if (this@ConferenceInfoFragment.activity != null) startDataLoad()
                    }

                    override fun onError(error: ApiResponse) {
                        pendingRequest = null
                        if (this@ConferenceInfoFragment.activity != null) startDataLoad()
                    }
                })
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        (findCachedView(R.id.transparentImage) as ImageView).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    // While a finger is down or moving on the overlay, the NestedScrollView is
                    // told not to intercept, so drags there are not taken as page scrolls;
                    // returning false leaves the event unconsumed. On ACTION_UP interception is
                    // allowed again and the event is consumed, as are all other actions.
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                        (findCachedView(R.id.scrollView) as NestedScrollView?)?.requestDisallowInterceptTouchEvent(
                            true
                        )
                        return false
                    }
                    MotionEvent.ACTION_UP -> {
                        (findCachedView(R.id.scrollView) as NestedScrollView?)?.requestDisallowInterceptTouchEvent(
                            false
                        )
                        return true
                    }
                    else -> {}
                }
                return true
            }
        })
        // The callback stores the map, turns off indoor maps and draws the pins. conference is
        // loaded later in this method, and addMapMarkers returns early if it is still null.
        mapFragment?.getMapAsync(object: OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                this@ConferenceInfoFragment.googleMap = googleMap
                try {
                    googleMap.setIndoorEnabled(false)
                } catch (e: RemoteException) {
                    throw RuntimeRemoteException(e)
                }
                addMapMarkers()
            }
        })
        (findCachedView(R.id.buttonConfMap) as FloatingActionButton?)?.show()
        // Uses the app config accent colour if present, else the accent2 resource; it tints the
        // map button and the default pins.
        val accentColor =
            MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(
                MKApp.instance!!,
                R.color.accent2
            )
        AppUtils.setBackgroundTint(findCachedView(R.id.buttonConfMap) as FloatingActionButton, accentColor)
        (findCachedView(R.id.buttonConfMap) as FloatingActionButton?)?.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View?) {
                    val activity: Activity? = getActivity()
                    if (activity != null) {
                        // Opens MapsActivity with a slide-in-from-bottom transition, passing the
                        // conference addresses under the "addresses" extra when a conference is
                        // loaded.
                        val i: Intent = Intent(activity, MapsActivity::class.java)
                        if (conference != null) {
                            i.putExtra("addresses", conference!!.addresses)
                        }
                        startActivity(i, null)
                        getActivity()
                            ?.overridePendingTransition(R.anim.slide_in_bottom, R.anim.empty)
                    }
                }
            })
        // The paints must exist before pins are drawn; composeMarkerBitmap would draw untinted
        // with a null tintPaint.
        tintPaint = Paint()
        tintPaint!!.colorFilter = PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN)
        iconPaint = Paint()
        iconPaint!!.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
        // The locally stored conference is shown at once; the network refresh started at the end
        // of this method follows.
        conference = DatabaseHelper.getConference()
        showConference(conference)
        (findCachedView(R.id.swipeRefreshLayoutInfo) as SwipeRefreshLayout).setOnRefreshListener(
            object: SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // Pull-to-refresh reruns the same hotels-then-conference sequence.
                    refreshData()
                }
            })
        // Starts the first refresh as soon as the view is set up.
        refreshData()
    }

    companion object {
        const val NONE = 0
    }

    override fun onPauseHook() {
        // Empties the view cache so that lookups after resuming query the view again.
        viewCache?.clear()
    }

}
