/*
 * Downloads a feed with one shared OkHttp client and reads its title, link and entries from RSS
 * 2.0 or Atom XML in a single pass. fetch blocks and throws on an HTTP error, an empty body or
 * unparsable XML, so RssFetchTask runs it and routes the channel or the exception to the listener.
 * parse keeps the entry being read in local variables, resets them at each item or entry start and
 * appends an RssItem at its end tag.
 */
package app.rss

import android.util.Xml
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ExecutorService

/**
 * Downloads and parses an RSS 2.0 or Atom feed. The caller sets [listener] and runs an
 * [RssFetchTask] on [executor].
 */
class RssFetcher {
    var listener: RssListener? = null
    var executor: ExecutorService? = null

    /** Blocking: downloads the feed at [url] and parses it. */
    fun fetch(url: String): RssChannel {
        val request = Request.Builder().url(url).build()
        // use closes the response even when a check below throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP " + response.code + " for " + url)
            val body = response.body ?: throw IOException("Empty feed at $url")
            return body.byteStream().use { parse(it) }
        }
    }

    /** Reads <channel>/<item> (RSS) or <feed>/<entry> (Atom) elements. */
    fun parse(input: InputStream): RssChannel {
        val parser = Xml.newPullParser()
        // With namespaces off, prefixed names such as content:encoded and media:thumbnail arrive
        // as literal strings, which is what the branches below match.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)
        var channelTitle: String? = null
        var channelLink: String? = null
        val items = ArrayList<RssItem>()
        var inItem = false
        var title: String? = null
        var link: String? = null
        var description: String? = null
        var image: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                val name = parser.name
                when {
                    name == "item" || name == "entry" -> {
                        inItem = true
                        title = null; link = null; description = null; image = null
                    }
                    name == "title" -> {
                        val text = parser.nextText()
                        // Outside an entry only the first title counts, so a later channel-level
                        // title, such as one inside an RSS image block, does not replace it.
                        if (inItem) title = text else if (channelTitle == null) channelTitle = text
                    }
                    name == "link" -> {
                        // Atom puts the address in href; RSS puts it in the element's text.
                        val href = parser.getAttributeValue(null, "href")
                        val rel = parser.getAttributeValue(null, "rel")
                        val value = href ?: parser.nextText()
                        if (inItem) {
                            // Within an entry the first link is kept unless a later one has no rel
                            // or rel alternate; an Atom entry with rel=enclosure and then
                            // rel=alternate ends with the alternate href. The channel link follows
                            // the same rule, but only for links that carry an href.
                            if (link == null || rel == null || rel == "alternate") link = value.trim()
                        } else if (channelLink == null || (href != null && (rel == null || rel == "alternate"))) channelLink = value.trim()
                    }
                    inItem && (name == "description" || name == "summary" || name == "content:encoded" || name == "content") -> {
                        val text = parser.nextText()
                        // description and summary always replace the text, while content:encoded
                        // and content only fill an empty one. The picture is the first img src
                        // found in any of them, unless one is already set.
                        if (description == null || name == "description" || name == "summary") description = text
                        if (image == null) image = firstImage(text)
                    }
                    inItem && (name == "enclosure" || name == "media:content" || name == "media:thumbnail") -> {
                        val type = parser.getAttributeValue(null, "type")
                        val url = parser.getAttributeValue(null, "url")
                        if (url != null && (name == "media:thumbnail" || type == null || type.startsWith("image"))) image = url
                    }
                }
            } else if (event == XmlPullParser.END_TAG && (parser.name == "item" || parser.name == "entry") && inItem) {
                inItem = false
                items.add(RssItem(title, link, description, image))
            }
            event = parser.next()
        }
        return RssChannel(channelTitle, channelLink, items)
    }

    private fun firstImage(html: String?): String? {
        if (html == null) return null
        // Group 1 is the quoted src value, so an img with src='a.jpg' yields a.jpg.
        return IMG_SRC.find(html)?.groupValues?.get(1)
    }

    companion object {
        private val client = OkHttpClient()
        private val IMG_SRC = Regex("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
    }
}
