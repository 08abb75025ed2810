package app.rss

/** One feed as read by [RssFetcher]: its own title and link and its items in feed order. */
class RssChannel(
    val title: String?,
    val link: String?,
    val items: ArrayList<RssItem>
)

/** One feed entry. [image] is the entry's picture URL when the feed names one, else null. */
class RssItem(
    val title: String?,
    val link: String?,
    val description: String?,
    val image: String?
)
