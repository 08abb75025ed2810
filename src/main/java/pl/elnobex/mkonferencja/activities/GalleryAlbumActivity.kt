/*
 * Hosts GalleryFragment2 for one album, taking the album id and the screen title from the
 * launching intent, and slides in from the left and out to the right.
 */
package pl.elnobex.mkonferencja.activities

import android.os.Bundle
import app.base.BaseActivity
import app.ui.screens.GalleryFragment2
import pl.mkonferencja.kikeevents.R

class GalleryAlbumActivity : BaseActivity() {

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_album)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Is -1 when the extra is missing, and that value is passed to the fragment as is.
        val albumId = intent.getIntExtra("albumId", -1)

        title = intent.getStringExtra("title")

        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        transaction.replace(R.id.container, GalleryFragment2.newInstance(albumId))
        // The commit is posted to the decor view, so it runs later on the main thread rather than
        // inside onCreate.
        window.decorView.post { transaction.commit() }
    }

}
