/*
 * Shows one partner in a tabbed pager that always has an info page, and has a materials page and a
 * gallery page only when the partner's data holds them. onCreate reads the Partner extra, parses
 * its materials JSON with Gson and its photos JSON into Banner items, and records each result as a
 * 0 or 1 flag. The inner adapter turns those flags into its page count and page order, and the tab
 * mediator titles the tabs from the same flags. Both must agree, and the flags must be set before
 * attach.
 */
package pl.elnobex.mkonferencja.activities

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.base.TransitionActivity
import app.model.Banner
import app.model.Section
import app.model.Partner
import app.ui.screens.GalleryFragment2
import app.ui.screens.MaterialsFragment
import app.ui.screens.PartnerDetailFragment
import app.core.conference.sync.AppUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import org.json.JSONArray
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

class PartnerDetailsActivity : TransitionActivity() {
    var partner: Partner? = null
    /**
     * Holds only 0 or 1 and is added directly to the page count, so no other value fits.
     */
    var hasMaterials: Int = 0
    var hasGallery = 0
    var materials: List<Section>? = null
    val galleryItems: ArrayList<Banner> = ArrayList<Banner>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_details)
        partner = intent.getSerializableExtra("partner") as? Partner
        title = partner?.name


        val viewPager: ViewPager2 = findViewById(R.id.viewPager)
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = PartnerPagerAdapter(this)
        val tabLayout: TabLayout = findViewById(R.id.tabLayout)
        tabLayout.setBackgroundColor(primaryColor)

        // A string of five characters or fewer counts as no materials, so an empty JSON array such
        // as "[]" adds no tab.
        if (partner?.materials?.length ?: 0 > 5) {
            materials = Gson().fromJson(
                partner!!.materials,
                Array<Section>::class.java
            ).toList()
            hasMaterials = 1
        }

        if ((partner?.photos?.length ?: 0) > 5) {
            // Each array element becomes one Banner; text fields are read through
            // AppUtils.optString, and photoAlbum defaults to 0.
            val ja = JSONArray(partner?.photos)
            for (i in 0 until ja.length()) {
                MKApp.instance!!.userData

                val jo = ja.optJSONObject(i)
                val banner = Banner()
                banner.id = jo.optInt("id")
                banner.title = AppUtils.optString(jo, "title")
                banner.photo = AppUtils.optString(jo, "photo")
                banner.photoOriginal = AppUtils.optString(jo, "photoOriginal")
                banner.video = AppUtils.optString(jo, "video")
                banner.status = AppUtils.optString(jo, "status")
                banner.photoAlbum = jo.optInt("photoAlbum", 0)
                jo.optInt("version")
                galleryItems.add(banner)
            }
            hasGallery = 1
        }

        // With only the info page there is nothing to switch between, so the tab strip is hidden.
        if (hasMaterials == 0 && hasGallery == 0) {
            tabLayout.visibility = View.GONE
        }

        TabLayoutMediator(tabLayout, viewPager) { tab: TabLayout.Tab, position: Int ->
            when (position) {
                0 -> tab.setText(getString(R.string.info))
                // Matches createFragment: page 1 is materials when they exist, otherwise the
                // gallery.
                1 -> tab.setText(
                    if (hasMaterials == 1)
                        getString(R.string.drawer_materials) else
                        getString(R.string.drawer_gallery)
                )

                2 -> tab.setText(
                    getString(R.string.drawer_gallery)
                )
            }
        }.attach()
    }

    inner class PartnerPagerAdapter(activity: FragmentActivity) :
        FragmentStateAdapter(activity) {
        override fun getItemCount(): Int {
            // For example, materials without photos gives 1 + 1 + 0 = 2 pages, info then
            // materials; having both gives 3 pages, with the gallery last.
            return 1 + hasMaterials + hasGallery
        }

        override fun createFragment(position: Int): Fragment {
            when (position) {
                0 -> {
                    val fragment: PartnerDetailFragment = PartnerDetailFragment()
                    fragment.partner = partner
                    return fragment
                }

                1 -> if (hasMaterials == 1) {
                    val fragment: MaterialsFragment = MaterialsFragment()
                    // The fragment gets a new list, so later changes to the activity's list don't
                    // reach it.
                    fragment.materials = ArrayList(materials!!)
                    return fragment
                } else {
                    return GalleryFragment2.newInstance(items = ArrayList(galleryItems))
                }

                2 -> {
                    return GalleryFragment2.newInstance(items = ArrayList(galleryItems))
                }

                else -> {
                    // Not reached while the count stays at 3 or fewer; it falls back to the info
                    // page.
                    val fragment: PartnerDetailFragment = PartnerDetailFragment()
                    fragment.partner = partner
                    return fragment
                }
            }
        }
    }
}
