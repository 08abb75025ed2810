/*
 * Finds the partners whose parentPartnerId or exhibitorId equals a given partner's id, shows them
 * in a list view, and opens a details screen when one is tapped. invokeSuspend runs the query on
 * the IO dispatcher, then works with views on the caller's context, so it must be called from a
 * coroutine on the main thread. loadPartners turns each row into a Partner by column index.
 */
package app.ui.screens

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import app.adapters.PartnerListAdapter
import app.model.Partner
import app.sync.DatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.PartnerDetailsActivity
import pl.elnobex.mkonferencja.view.CustomListView

/**
 * Loads the partners related to the given partner on a background thread and shows them in the
 * fragment's related partners list.
 */
internal class RelatedPartnersLoader(
    private val fragment: PartnerDetailFragment,
    private val partner: Partner?
) {
    suspend fun invokeSuspend() {
        val db = MKApp.instance!!.dataStorage
        // A null partner queries with -1, which matches only rows whose parent or exhibitor id is
        // -1. An empty result still makes the list visible, with no rows.
        val partners = withContext(Dispatchers.IO) { loadPartners(db, partner?.id ?: -1) }
        val adapter = PartnerListAdapter(partners, fragment.requireContext(), 2)
        // The fragment's view may be gone by the time the query finishes; the safe calls then skip
        // all view work.
        val listView = fragment.view?.findViewById<CustomListView>(R.id.listViewPartnerRelated)
        listView?.visibility = View.VISIBLE
        listView?.adapter = adapter
        listView?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val clicked = adapter.partners[position]
            MKApp.instance!!.logManager.logEvent(7, 3, 2, clicked.id)
            // With no attached activity the tap is still logged, but no screen opens.
            fragment.activity?.let { activity ->
                val intent = Intent(activity, PartnerDetailsActivity::class.java)
                intent.putExtra("partner", clicked)
                fragment.startActivity(intent, null)
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            }
        }
    }

    /**
     * Both placeholders get the same id, so a partner is included when either column matches. Rows
     * sort by partner type position, then partner position. Because of the LEFT JOIN, partners
     * with no matching type are still returned.
     */
    private fun loadPartners(db: DatabaseHelper, parentId: Int): ArrayList<Partner> {
        val cursor = db.getReadableDatabase().rawQuery(
            "SELECT " + "p.id, " + // 0
                "p.name, " + // 1
                "description, " + // 2
                "partnerTypeId, " + // 3
                "photo, " + // 4
                "p.position, " + // 5
                "link, " + // 6
                "socialFacebook, " + // 7
                "socialTwitter, " + // 8
                "socialGoogle, " + // 9
                "socialEmail, " + // 10
                "socialLinkedIn, " + // 11
                "socialYouTube, " + // 12
                "socialInstagram, " + // 13
                "voivodeship, " + // 14
                "booth, " + // 15
                "parentPartnerId, " + // 16
                "exhibitorId, " + // 17
                "user, " + // 18
                "relatedUsers, " + // 19
                "shortDescription, " + // 20
                "pt.name, " + // 21
                "socialPhone, " + // 22
                "materials, " + // 23
                "photos " + // 24
                "FROM Partner as p " + "LEFT JOIN PartnerType as pt " + "ON p.partnerTypeId = pt.id " + "WHERE parentPartnerId = ? " + "OR exhibitorId = ? " + "ORDER BY pt.position, p.position",
            arrayOf(parentId.toString(), parentId.toString())
        )
        val partners = ArrayList<Partner>()
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val p = Partner()
            // Each index matches the column comment in the SELECT, so adding or moving a column
            // means shifting every index after it. Column 21 is the type's name, stored as
            // category.
            p.id = cursor.getInt(0); p.name = cursor.getString(1); p.description = cursor.getString(2)
            p.partnerTypeId = cursor.getInt(3); p.photo = cursor.getString(4); p.position = cursor.getInt(5)
            p.link = cursor.getString(6); p.socialFacebook = cursor.getString(7); p.socialTwitter = cursor.getString(8)
            p.socialGoogle = cursor.getString(9); p.socialEmail = cursor.getString(10); p.socialLinkedIn = cursor.getString(11)
            p.socialYouTube = cursor.getString(12); p.socialInstagram = cursor.getString(13); p.voivodeship = cursor.getString(14)
            p.booth = cursor.getString(15); p.parentPartnerId = cursor.getInt(16); p.exhibitorId = cursor.getInt(17)
            p.user = cursor.getInt(18); p.relatedUsers = cursor.getString(19); p.shortDescription = cursor.getString(20)
            p.category = cursor.getString(21); p.socialPhone = cursor.getString(22); p.materials = cursor.getString(23)
            p.photos = cursor.getString(24)
            partners += p
            cursor.moveToNext()
        }
        // Every value has already been copied into Partner objects, so the cursor is no longer
        // needed.
        cursor.close()
        return partners
    }
}
