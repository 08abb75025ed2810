// Stand-in for play-services-oss-licenses (not served): the app's "open source licences" screen.
// A plain activity listing the libraries the app is built with and the licence of each; tapping a
// row shows the licence's address.
package com.google.android.gms.oss.licenses

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows a hard-coded list, not the licence data the oss-licenses Gradle plugin gathers from the
 * build's dependencies as the Play services activity does, and a tap gives only a licence's name
 * and address instead of opening its full text.
 */
class OssLicensesMenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Open source licences"
        val rows = LIBRARIES.map { "${it[0]}\n${it[1]}" }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        list.setOnItemClickListener { _, _, position, _ ->
            AlertDialog.Builder(this)
                    .setTitle(LIBRARIES[position][0])
                    .setMessage(LIBRARIES[position][1] + "\n" + LIBRARIES[position][2])
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
        }
        setContentView(list)
    }

    companion object {
        private const val APACHE = "Apache License 2.0"
        private const val APACHE_URL = "https://www.apache.org/licenses/LICENSE-2.0"
        private const val SDK = "Android Software Development Kit License"
        private const val SDK_URL = "https://developer.android.com/studio/terms"

        /** Library, licence, licence address. */
        val LIBRARIES = listOf(
                arrayOf("AndroidX (AppCompat, Core, Activity, Fragment, Lifecycle, RecyclerView, ViewPager2, Room, ...)", APACHE, APACHE_URL),
                arrayOf("Material Components for Android", APACHE, APACHE_URL),
                arrayOf("Kotlin standard library and kotlinx.coroutines", APACHE, APACHE_URL),
                arrayOf("Glide", "BSD, part MIT and Apache 2.0", "https://github.com/bumptech/glide/blob/master/LICENSE"),
                arrayOf("OkHttp", APACHE, APACHE_URL),
                arrayOf("Gson", APACHE, APACHE_URL),
                arrayOf("ACRA", APACHE, APACHE_URL),
                arrayOf("Firebase (Messaging, Remote Config, Crashlytics)", SDK, SDK_URL),
                arrayOf("Google Play services (Maps, Location)", SDK, SDK_URL),
                arrayOf("ExoPlayer", APACHE, APACHE_URL),
                arrayOf("FlexboxLayout", APACHE, APACHE_URL),
                arrayOf("ZXing", APACHE, APACHE_URL),
                arrayOf("Zoomage", APACHE, APACHE_URL),
                arrayOf("BoofCV", APACHE, APACHE_URL),
                arrayOf("Transcoder", APACHE, APACHE_URL))
    }
}
