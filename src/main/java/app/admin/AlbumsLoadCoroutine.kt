/*
 * Fills the admin gallery's album spinner from locally stored album photos, read on the IO
 * dispatcher, and keeps the activity's photoAdapter pointing at the chosen album. The upload
 * actions later send photoAdapter?.id, or -1 when it is null. With no stored albums the album card
 * is hidden instead.
 */
package app.admin

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import app.model.Content
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.admin.AdminGalleryActivity
import kotlinx.coroutines.Dispatchers

suspend inline fun AdminGalleryActivity.albumsLoadCoroutine() {
	val photos = withContext(Dispatchers.IO) { MKApp.instance!!.dataStorage.loadAlbumPhotos() }
	if (photos.isNotEmpty()) {
		// Synthetic first entry with id -1, the same id the uploads send when no album is chosen.
		val main = Content().apply {
			id = -1
			title = getString(R.string.main_album)
		}
		val items = photos.toMutableList().apply { add(0, main) }
		findViewById<AppCompatSpinner>(R.id.spinnerAlbums)?.adapter = ArrayAdapter(this@albumsLoadCoroutine, android.R.layout.simple_spinner_dropdown_item, items)
		photoAdapter = items.firstOrNull { it.id == albumId }
		// indexOfFirst yields -1 when albumId matches no entry.
		findViewById<AppCompatSpinner>(R.id.spinnerAlbums)?.setSelection(items.indexOfFirst { it.id == albumId })
		findViewById<AppCompatSpinner>(R.id.spinnerAlbums)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(adapter: AdapterView<*>?, view: View?, position: Int, id: Long) {
				photoAdapter = items[position]
			}
			
			override fun onNothingSelected(adapter: AdapterView<*>?) {
			}
		}
	}
	else findViewById<MaterialCardView>(R.id.cardViewAlbums)?.visibility = View.GONE
}
