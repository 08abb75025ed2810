/*
 * Background thread that picks which video of the activity's article to open: it sends a HEAD
 * request to videoAlt and opens videoAlt only on a 200 reply. Any other status, or any exception
 * such as a bad URL or a timeout, falls back to the article's video. Each outcome dismisses the
 * progress dialog and opens the video on the UI handler.
 */
package app.ui.callbacks

import java.net.HttpURLConnection
import java.net.URL
import pl.elnobex.mkonferencja.activities.NewsDetailActivity

class VideoUrlChecker(private val activity: NewsDetailActivity) : Thread() {

    override fun run() {
        super.run()
        try {
            // This setting is static, so it affects every later HttpURLConnection in the process;
            // here a redirect reply counts as not found.
            HttpURLConnection.setFollowRedirects(false)
            val connection = URL(activity.article?.videoAlt).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.requestMethod = "HEAD"
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                activity.uiHandler.post {
                    activity.dismissProgressDialog()
                    NewsDetailActivity.openVideo(activity, activity.article!!.videoAlt)
                }
            } else {
                activity.uiHandler.post {
                    activity.dismissProgressDialog()
                    NewsDetailActivity.openVideo(activity, activity.article!!.video)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.uiHandler.post {
                activity.dismissProgressDialog()
                NewsDetailActivity.openVideo(activity, activity.article!!.video)
            }
        }
        // Cleared on this worker thread, possibly before the posted UI work has run.
        activity.loading = false
    }
}
