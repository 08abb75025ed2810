/*
 * Listens for spinner choices of an RSS source, stores the chosen source's URL in the fragment and
 * preferences, then reloads the feed.
 */
package app.ui.screens

import android.view.View
import android.widget.AdapterView

class RssSpinnerListener(private val fragment: NewsFragment) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // An out-of-range position gives a null object, which leaves rssUrl null.
        val selectedObject = fragment.rssSources?.optJSONObject(position)
        fragment.rssUrl = selectedObject?.optString("url")
        
        // Save the selected URL to preferences immediately
        fragment.appPrefs?.prefs?.putString("rssSelectedUrl", fragment.rssUrl)
        
        fragment.loadRssFeed()
    }

    override fun onNothingSelected(parentView: AdapterView<*>?) {
    }
}
