/*
 * Lists the stored notification tags with a switch each, and keeps the push topic subscriptions in
 * step with the switches. Turning a tag on saves a "NotificationTag_" preference, removes the
 * tag's topics in every configured language, then subscribes to the topic for the current
 * language. Turning it off removes the preference and the topics for all languages.
 */
package pl.elnobex.mkonferencja.activities

import android.os.Bundle
import android.widget.CompoundButton
import android.widget.ListView
import java.util.Locale
import pl.mkonferencja.kikeevents.R
import app.base.BaseActivity
import pl.elnobex.mkonferencja.MKApp
import app.adapters.TagListAdapter
import pl.elnobex.mkonferencja.manager.PushMessagingService
import app.model.NotificationTag

class PushConfigActivity : BaseActivity() {

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_config)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        setTitle(getString(R.string.notifi_config))
        val storage = MKApp.instance!!.dataStorage
        val tags = storage.loadNotificationTags()
        val listNotifi = findViewById<ListView>(R.id.listViewNotifiTags)
        listNotifi.adapter = TagListAdapter(this@PushConfigActivity, tags, CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            val tag = buttonView.tag as NotificationTag
            // The in-memory tag object is updated; the persisted state is the preference written
            // below.
            tag.status = isChecked
            if (isChecked) {
                // Store the tag status locally
                if (storage != null) {
                    val slug = tag.slug
                    // The stored value repeats the slug under the key "NotificationTag_" + slug,
                    // so its presence alone marks the tag as on.
                    MKApp.instance!!.appConfig?.let { it.prefs.putString("NotificationTag_" + slug, slug) }
                }
                // Drop the per-language topics, then subscribe to the current one
                subscribeTagLanguages(this@PushConfigActivity, tag)
                // The topic is the conference slug, the tag slug and the language joined by "_". For
                // example, conference "42" and tag "news" give "42_news_" followed by the language.
                PushMessagingService.subscribeToTopic(MKApp.instance!!.accountInfo.slug + "_" +
                        tag.slug + "_" +
                        MKApp.instance!!.accountInfo.language)
            } else {
                // Remove the stored tag status
                if (storage != null) {
                    val slug = tag.slug
                    MKApp.instance!!.appConfig?.let { it.prefs.remove("NotificationTag_" + slug) }
                }
                // Unsubscribe from push notifications
                subscribeTagLanguages(this@PushConfigActivity, tag)
            }
        })
    }

    companion object {
        /**
         * Unsubscribes from one topic per language in config.locales, built as
         * slug_tagSlug_language; does nothing when appConfig or its locales are null.
         */
        fun subscribeTagLanguages(context: PushConfigActivity, tag: NotificationTag) {
            val config = MKApp.instance!!.appConfig
            if (config != null) {
                val locales = config.locales
                if (locales != null) {
                    val it: Iterator<Locale> = locales.values.iterator()
                    while (it.hasNext()) {
                        val locale = it.next()
                        val language: String = locale.language
                        PushMessagingService.unsubscribeFromTopic(MKApp.instance!!.accountInfo.slug + "_" +
                                tag.slug + "_" +
                                language)
                    }
                }
            }
        }
    }
}
