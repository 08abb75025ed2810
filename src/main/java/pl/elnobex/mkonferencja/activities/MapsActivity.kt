/*
 * Shows a set of places as custom-drawn markers on a Google map, with a card that slides in to
 * describe the tapped place. onCreate reads places from the "addresses" extra, appends cloned
 * hotel places, sets up the tint paints and requests the map. onMapReady then composes each marker
 * bitmap, tags the marker with its Place and fits the camera to all points. A marker tap stores
 * the place in selectedAddress, which the card's click turns into a geo: intent. A map tap slides
 * the card away.
 */
package pl.elnobex.mkonferencja.activities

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
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import app.base.BaseActivity
import app.model.Place
import app.sync.ConferenceRepository
import app.ui.callbacks.MapCardHider
import com.common.android.utils.AppUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

class MapsActivity : BaseActivity(), OnMapReadyCallback {
    /**
     * Set by marker taps. While it is null, card clicks do nothing.
     */
    private var selectedAddress: Place? = null

    /**
     * Filled in onCreate and read in onMapReady. It is null when the extra is missing or not a
     * list, and then the hotel places are not added either.
     */
    var addresses: ArrayList<Place>? = null
    /**
     * Tints the pin base. onMapReady recolours it for each place with a description, so a place
     * without one keeps the colour last set.
     */
    var markerPaint: Paint? = null
    /**
     * SRC_IN with black paints every opaque pixel of the icon black while keeping its shape.
     */
    var iconPaint: Paint? = null

    /**
     * Returns a new bitmap the size of bmp1: bmp1 drawn through markerPaint's tint, then bmp2
     * untinted at the top-left corner. Neither input is modified.
     */
    private fun overlayBitmaps(bmp1: Bitmap, bmp2: Bitmap?): Bitmap {
        val bmOverlay = Bitmap.createBitmap(bmp1.width, bmp1.height, bmp1.config)
        val canvas = Canvas(bmOverlay)
        canvas.drawBitmap(bmp1, Matrix(), markerPaint)
        if (bmp2 != null) {
            canvas.drawBitmap(bmp2, 0f, 0f, null)
        }
        return bmOverlay
    }

    override fun finish() {
        super.finish()
        this.overridePendingTransition(R.anim.empty, R.anim.slide_out_bottom)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        googleMap.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                // Tags are set in onMapReady. A marker without a Place tag leaves the card
                // untouched.
                val place = marker.tag as? Place
                place?.let{
                    selectedAddress = place

                    if (TextUtils.isEmpty(it.icon)) {
                        findViewById<ImageView>(R.id.imageViewMapIcon)?.setImageResource(R.drawable.ic_pin)
                    } else {
                        // Dashes in the icon name become underscores to match drawable names.
                        // getIdentifier returns 0 when no such drawable exists.
                        findViewById<ImageView>(R.id.imageViewMapIcon)?.setImageResource(
                            resources.getIdentifier(
                                it.icon!!.replace("-", "_"),
                                "drawable",
                                packageName
                            )
                        )
                    }
                    findViewById<ImageView>(R.id.imageViewMapIcon)?.background?.colorFilter =
                        PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)

                    if(AppUtils.isNotEmpty(it.building)){
                        // Example: building "Hall A", region "X" and empty street fields format to
                        // "<b>Hall A</b><br/>X,  ". Trimming leaves "…X," and the check below
                        // drops the trailing comma.
                        var address = String.format(
                            "<b>%s</b><br/>%s, %s %s",
                            it.building,
                            it.region,
                            it.streetType,
                            it.streetName
                        ).trim()
                        if(address[address.length - 1] == ','){
                            address = address.substring(0, address.length - 1)
                        }
                        // FROM_HTML_MODE_LEGACY on API 24+ parses like the older one-argument
                        // call, so the bold building line renders the same on all versions.
                        findViewById<TextView>(R.id.textViewAddress)?.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(address, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                @Suppress("DEPRECATION")
                                (Html.fromHtml(address))
                            }
                        if(AppUtils.isNotEmpty(it.houseNumber)){
                            // Appended after HTML parsing, so the house number joins as plain
                            // text, e.g. street "Main" and number 12 end as "Main/12".
                            findViewById<TextView>(R.id.textViewAddress)?.append("/" + it.houseNumber)
                        }
                    } else {
                        findViewById<TextView>(R.id.textViewAddress)?.text = it.formatAddress()
                    }
                    // The card is parked twice its height above the top and then animated to 64
                    // dp. Each tap therefore replays the slide-in, even when the card is already
                    // showing.
                    findViewById<MaterialCardView>(R.id.mapCardView)?.let { mapCardView ->
                        mapCardView.y =
                            -(findViewById<MaterialCardView>(R.id.mapCardView)?.height ?: 0) * 2f
                    }
                    findViewById<MaterialCardView>(R.id.mapCardView)?.alpha = 1f
                    AppUtils.animateY(this@MapsActivity.findViewById<MaterialCardView>(R.id.mapCardView),
                        AppUtils.dpToPx(64).toFloat(), 500
                    )
                }
                // Returning false keeps the map's default marker handling, which centres the
                // camera on the marker.
                return false
            }
        })
        googleMap.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
            override fun onMapClick(point: LatLng) {
                // Sends the card above the screen, and MapCardHider runs as the end action of that
                // animation.
                AppUtils.animateY(findViewById<MaterialCardView>(R.id.mapCardView), -(findViewById<MaterialCardView>(R.id.mapCardView)?.height ?: 0) * 2f, 500, endAction = MapCardHider(this@MapsActivity))
            }
        })
        if (addresses != null && addresses!!.isNotEmpty()) {
            var left = Double.POSITIVE_INFINITY
            var right = Double.NEGATIVE_INFINITY
            var top = Double.NaN
            var bottom = Double.NaN
            var position: LatLng? = null

            for (i in 0 until addresses!!.size) {
                val address = addresses!![i]

                if (AppUtils.isNotEmpty(address.description)) {
                    // The description is parsed as a colour string such as "#FF0000".
                    // Color.parseColor throws IllegalArgumentException for any text it cannot
                    // read.
                    markerPaint?.colorFilter = PorterDuffColorFilter(
                        Color.parseColor(address.description),
                        PorterDuff.Mode.SRC_IN)
                }

                var iconId = 0
                if (AppUtils.isNotEmpty(address.icon)) {
                    iconId = resources.getIdentifier(
                        address.icon!!.replace("-", "_"),
                        "drawable",
                        packageName
                    )
                }
                val pinMarker = BitmapFactory.decodeResource(
                    resources,
                    R.drawable.map_pin_base
                )
                val circleMarker = BitmapFactory.decodeResource(
                    resources,
                    R.drawable.map_pin_circle
                )

                val markerIcon: Bitmap
                // When the icon resolves, the pin, circle and icon are layered. Otherwise only the
                // tinted pin base is used.
                if (iconId > 0) {
                    val pinMarker2 = overlayBitmaps(pinMarker, circleMarker)
                    val markerIcon2 = app.sync.AppUtils.drawableToBitmap(getDrawable(iconId))!!
                    markerIcon = Bitmap.createBitmap(
                        pinMarker2.width,
                        pinMarker2.height,
                        pinMarker2.config)
                    val canvas = Canvas(markerIcon)
                    // Icon offsets are given for a 108-px-wide pin and scaled to the real width.
                    // For example, a 216 px pin gives scale 2 and an icon rectangle from (60,66)
                    // to (160,166).
                    val canvasScale = pinMarker2.width / 108f
                    canvas.drawBitmap(pinMarker2, Matrix(), null)
                    canvas.drawBitmap(
                        markerIcon2,
                        Rect(0, 0, markerIcon2.width, markerIcon2.height),
                        Rect(
                            (30 * canvasScale).toInt(),
                            (33 * canvasScale).toInt(),
                            (80 * canvasScale).toInt(),
                            (83 * canvasScale).toInt()
                        ),
                        iconPaint
                    )
                } else {
                    markerIcon = overlayBitmaps(pinMarker, null)
                }

                // Both coordinates are forced non-null, so a place without them throws here.
                position = LatLng(address.latitude!!, address.longitude!!)

                // Latitude range and longitude span, the latter wrapping at the antimeridian
                left = left.coerceAtMost(position.latitude)
                right = right.coerceAtLeast(position.latitude)
                // The first point sets both longitude edges. A later point outside the span moves
                // the nearer edge. With top 10 and bottom 20, longitude 5 is 5° west of top
                // against 345° east of bottom, so top becomes 5. Longitude 170 is 200° against
                // 150°, so bottom becomes 170.
                if (top.isNaN()) {
                    top = position.longitude
                    bottom = position.longitude
                } else if (!longitudeIsBetween(
                        top,
                        position.longitude,
                        bottom)) {
                    if (distance(
                            top,
                            position.longitude
                        ) < distance(
                            position.longitude,
                            bottom)) {
                        top = position.longitude
                    } else {
                        bottom = position.longitude
                    }
                }

                val markerOptions = MarkerOptions()
                markerOptions.position(position)
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerIcon))
                val marker = googleMap.addMarker(markerOptions)
                marker?.tag = address
            }

            // One place gets a fixed zoom of 15, since bounds around a single point have no
            // extent.
            if (addresses != null && addresses!!.size == 1) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position!!, 15f))
            } else {
                // The first loop pass always sets top, so this holds whenever the list is
                // non-empty.
                check(!java.lang.Double.isNaN(top)) { "no included points" }
                // Southwest is (min latitude, west edge) and northeast is (max latitude, east
                // edge). LatLngBounds treats an east edge below the west edge as a span across
                // ±180°.
                val bounds2 = LatLngBounds(LatLng(left, top), LatLng(right, bottom))
                // The overload taking the display size works before the map view is laid out. The
                // 80 dp padding keeps edge markers inside the view.
                googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(
                            bounds2,
                            this@MapsActivity.resources.displayMetrics.widthPixels,
                            this@MapsActivity.resources.displayMetrics.heightPixels,
                            AppUtils.dpToPx(80)
                        )
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        val obj = intent.getSerializableExtra("addresses")
        addresses = if (obj is ArrayList<*>) {
            obj as ArrayList<Place>
        } else {
            null
        }

        // Each hotel's own Place is renamed to the hotel, given the lodging icon (cleared for
        // group "6345", which yields the plain pin) and re-numbered before a clone is added.
        val hotels = MKApp.instance!!.dataStorage.loadHotels()
        for (i in hotels.indices) {
            val event = hotels[i]
            event.place?.building = event.name
            event.place?.icon = "lodging"
            if (ConferenceRepository.activeGroupGuidPlain() == "6345"){
                event.place?.icon = ""
            }
            event.place?.id = event.id + 1000000
            try{
                (event.place?.clone() as? Place)?.let { addresses?.add(it) }
            } catch (e: CloneNotSupportedException) {
                e.printStackTrace()
            }
        }

        findViewById<MaterialToolbar>(R.id.materialToolbar).setBackgroundColor(primaryColor)
        setSupportActionBar(findViewById(R.id.materialToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        val supportMapFragment: SupportMapFragment? =
            supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
        if (supportMapFragment != null) {
            supportMapFragment.getMapAsync(this)
        }
        findViewById<MaterialCardView>(R.id.mapCardView).setOnClickListener {
            if (selectedAddress == null) {
                return@setOnClickListener
            }
            val intent = Intent(Intent.ACTION_VIEW)
            // A place at 52.2,21.0 with building "Hall A" gives "geo:52.2,21.0?q=Hall A". The
            // intent starts only if some app can handle it.
            intent.data =
                Uri.parse("geo:" + selectedAddress!!.latitude + "," + selectedAddress!!.longitude + "?q=" + selectedAddress!!.building)
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }
        // Both paints must exist before onMapReady composes markers, which reads them for every
        // place.
        markerPaint = Paint()
        markerPaint!!.colorFilter =
            PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN)
        iconPaint = Paint()
        iconPaint!!.colorFilter =
            PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Degrees from x westward to y in [0,360) for inputs within ±180. For example, distance(10,
     * 350) is 20.
     */
    private fun distance(x: Double, y: Double): Double = (x - y + 360.0) % 360.0

    /**
     * True when b lies on the eastward arc from a to c. When a > c the arc crosses ±180°, e.g.
     * a=170 and c=-170 accept 175 and -175 but not 0.
     */
    private fun longitudeIsBetween(a: Double, b: Double, c: Double): Boolean {
        return if (a <= c) {
            a <= b && b <= c
        } else {
            a <= b || b <= c
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
