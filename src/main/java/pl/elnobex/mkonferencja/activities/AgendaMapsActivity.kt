/*
 * Shows conference agenda items as pins on a Google map, with the title and room name of a chosen
 * item in two text views. onCreate requests the map asynchronously and reads a preselected agenda
 * id from the intent. onMapReady stores the map, installs a marker click handler and triggers a
 * reload. loadData reads items and rooms off the main thread, then adds a marker for each item
 * with nonzero coordinates, tagged with its item so clicks and the preselection both reach
 * showAgendaItemDetails.
 */
package pl.elnobex.mkonferencja.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.base.BaseActivity
import app.model.Session
import app.model.Venue
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

class AgendaMapsActivity : BaseActivity(), OnMapReadyCallback {
    private var agendaItems: ArrayList<Session>? = null
    private var rooms: ArrayList<Venue>? = null
    private var map: GoogleMap? = null
    private var selectedAgendaId = 0
    /**
     * Created lazily by findCachedView, which maps layout ids to views that are looked up once.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun onMapReady(googleMap: GoogleMap) {
        // The map is stored before reloadData because loadData adds no markers while map is null.
        this.map = googleMap
        googleMap.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                // the marker's tag holds the agenda item it was created for
                val o = marker.tag
                val agendaItem = (o as? Session)
                if(agendaItem != null) {
                    showAgendaItemDetails(agendaItem)
                }
                // Returning false keeps the map's default marker behaviour after the details are
                // shown.
                return false
            }

        })
        reloadData()
    }

    /**
     * The room is the Venue whose id equals the item's typeId. For example, typeId 3 shows the
     * name of the room with id 3. If no room matches, the description is hidden so an earlier room
     * name is not left on screen.
     */
    private fun showAgendaItemDetails(agendaItem: Session) {
        (findCachedView(R.id.textViewTitle) as TextView?)?.text = agendaItem.title

        val typeId = agendaItem.typeId

        val correspondingRoom = rooms?.find { it.id == typeId }

        if (correspondingRoom != null) {
            (findCachedView(R.id.textViewDescription) as TextView?)?.visibility = View.VISIBLE
            (findCachedView(R.id.textViewDescription) as TextView?)?.text = correspondingRoom.name
        } else {
            (findCachedView(R.id.textViewDescription) as TextView?)?.visibility = View.GONE
        }
    }

    /**
     * The IO block fills agendaItems and rooms. Marker and view work runs afterwards on
     * lifecycleScope's main thread, where the map and views may be touched.
     */
    override fun loadData(): Job = lifecycleScope.launch {
        showProgress(R.string.loading)
        withContext(Dispatchers.IO) {
            val app = MKApp.instance!!
            val storage = app.dataStorage

            agendaItems = storage.loadAgendaItems()

            val cursor = storage.readableDatabase.rawQuery("SELECT id, name, color, textColor FROM Room", null)
            // If the Room table is empty, moveToFirst leaves the cursor after the last row, so
            // rooms becomes an empty list.
            cursor.moveToFirst()
            val list = ArrayList<Venue>()
            while (!cursor.isAfterLast) {
                val room = Venue()
                room.id = cursor.getInt(0)
                room.name = cursor.getString(1)
                room.color = cursor.getString(2)
                room.textColor = cursor.getString(3)
                list.add(room)
                cursor.moveToNext()
            }
            cursor.close()
            rooms = list
        }
        dismissProgressDialog()

        agendaItems?.let {
            for (agendaItem in agendaItems!!) {
                // cost is used as latitude and discountedCost as longitude. Items where either
                // value is exactly 0.0 get no marker.
                val latitude = agendaItem.cost
                val longitude = agendaItem.discountedCost
                if (latitude != 0.0 && longitude != 0.0) {
                    val latLng = LatLng(latitude, longitude)
                    // bounds computation whose results are not used
                    Math.min(Double.POSITIVE_INFINITY, latLng.latitude)
                    Math.max(Double.NEGATIVE_INFINITY, latLng.latitude)
                    java.lang.Double.isNaN(Double.NaN)
                    val marker = map?.let { googleMap ->
                        val markerOptions = MarkerOptions()
                        markerOptions.position(latLng)
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin))
                        googleMap.addMarker(markerOptions)
                    }
                    marker?.tag = agendaItem
                    // Preselection: the camera zooms to level 15 on the item whose id matches the
                    // intent extra.
                    if (agendaItem.id == selectedAgendaId) {
                        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
                        showAgendaItemDetails(agendaItem)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agenda_maps)
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync(this)
        val textView = findCachedView(R.id.textViewTitle) as TextView
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info_marker_24dp, 0, 0, 0)
        // Without the extra, the id falls back to NO_INDEX (0), so only an item with id 0 would be
        // preselected.
        selectedAgendaId = this.intent.getIntExtra("agendaId", NO_INDEX)
    }

    /**
     * A null result is cached too, but the next call looks it up again because the check tests the
     * stored value.
     */
    fun findCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![resId]
        if (view == null) {
            view = this.findViewById(resId)
            viewCache!![resId] = view
        }
        return view
    }

    companion object {
        const val NO_INDEX = 0
    }
}
