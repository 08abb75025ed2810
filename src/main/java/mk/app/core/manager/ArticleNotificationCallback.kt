package mk.app.core.manager

import androidx.collection.ArrayMap
import app.auth.ResponseListener
import app.sync.ApiClient
import org.json.JSONObject
import pl.elnobex.mkonferencja.manager.PushMessagingService

/**
 * Shows the article notification of a push once the articles of the current conference are
 * fetched, so the article is stored when the notification is opened. On error the notification
 * is shown all the same.
 */
class ArticleNotificationCallback(
    private val service: PushMessagingService,
    private val data: ArrayMap<String, String>
) : ResponseListener<JSONObject> {
    override fun onSuccess(result: JSONObject?) = notifyArticle()

    override fun onError(error: ApiClient.ApiResponse?) = notifyArticle()

    private fun notifyArticle() {
        service.showNotification(
            data.getOrDefault("title", null), service.getMessage(data),
            data.getOrDefault("slug", null), data.getOrDefault("action", null),
            data.getOrDefault("action_id", null)
        )
    }
}
