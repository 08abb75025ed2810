package app.rss

/** Receives the outcome of an [RssFetchTask], on the fetcher's background thread. */
interface RssListener {
    fun onSuccess(channel: RssChannel)
    fun onError(e: Exception)
}
