/*
 * Posts an article vote when invoked: it shows progress, puts the article id in a JSON body and
 * posts it to the account's API URL with the language query appended. VotesCallback receives the
 * response together with the client and a VoteCallback bound to the same activity.
 */
package app.ui.callbacks

import app.sync.ApiClient2
import app.sync.VotesCallback
import org.json.JSONException
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.NewsDetailActivity

class ArticleVoteTask(private val activity: NewsDetailActivity, private val articleId: Int) : () -> Unit {
    override fun invoke() {
        activity.showProgress(R.string.in_progress)

        val apiClient = ApiClient2(activity)
        val voteCallback = VoteCallback(activity)

        val url = "${MKApp.instance!!.accountInfo.apiUrl}/article-vote.json"
        val fullUrl = url + apiClient.buildLangQuery()
        val json = JSONObject()
        try {
            json.put("article_id", articleId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        apiClient.postJson(fullUrl, json).enqueue(VotesCallback(apiClient, voteCallback))
    }
}
