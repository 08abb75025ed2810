package app.rss

/** Fetches [url] with [fetcher] and hands the channel or the error to the fetcher's listener. */
class RssFetchTask(private val fetcher: RssFetcher, private val url: String) : Runnable {
    override fun run() {
        val channel = try {
            fetcher.fetch(url)
        } catch (e: Exception) {
            fetcher.listener?.onError(e)
            return
        }
        fetcher.listener?.onSuccess(channel)
    }
}
