/*
 * Routes the splash screen onward. A slug in the launch extras that differs from the active one is
 * looked up on the IO dispatcher. If it is found, that conference becomes active, a log session
 * starts and the splash screen restarts with the same extras. Otherwise push topics from the app
 * config are subscribed and MainActivity opens with any extras.
 */
package app.ui.callbacks

import android.content.Intent
import android.text.TextUtils
import app.model.Conference
import app.sync.ConferenceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.MainActivity
import pl.elnobex.mkonferencja.activities.SplashActivity
import pl.elnobex.mkonferencja.manager.PushMessagingService

class SplashMainAppCoroutine(private val activity: SplashActivity) {

    suspend fun run() {
        var conference: Conference?

        val slug = activity.intent?.extras?.getString("slug")
        // TextUtils.equals treats two nulls as equal, so a null active slug with a non-null extra
        // slug still counts as different and triggers the switch.
        if (slug != null && !TextUtils.equals(MKApp.instance!!.accountInfo.slug, slug)) {
            conference = withContext(Dispatchers.IO) {
                MKApp.instance!!.settings.findConferenceBySlug(slug)
            }

            // An unknown slug falls through to the normal path below, and the current conference
            // stays as it is.
            if (conference != null) {
                ConferenceRepository.setActiveGroup(activity.applicationContext, conference.groupGuid, conference)
                // The active group is set first, then the conference is saved on Dispatchers.IO,
                // then the session starts.
                withContext(Dispatchers.IO) {
                    MKApp.instance!!.settings.setActiveConference(conference.groupGuid, conference.slug)
                }

                MKApp.instance!!.logManager.startSession(MKApp.instance!!.accountInfo.slug)
                val intent = Intent(activity.applicationContext, SplashActivity::class.java)
                // The extras cannot be null here because the slug was read from them.
                intent.putExtras(activity.intent!!.extras!!)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent, null)
                activity.overridePendingTransition(R.anim.empty, R.anim.empty)
                // Returning skips topic subscription and the MainActivity launch for this run.
                return
            }
        }

        // With no app config, no topics are subscribed, but MainActivity still opens.
        MKApp.instance!!.appConfig?.let { config ->
            // subscribe to topics
            PushMessagingService.subscribeToTopic("${config.eventKey}_chat")
            

            // User topics need a non-empty slug; eventKey "ev" and slug "42" give "ev__42" and
            // "ev_wall_42".
            MKApp.instance!!.accountInfo?.slug?.takeIf{it.isNotEmpty() } ?.let {

                PushMessagingService.subscribeToTopic("${config.eventKey}__$it")
                PushMessagingService.subscribeToTopic("${config.eventKey}_wall_$it")
                val sharedPreferences: Map<String, *> = config.prefs.sharedPreferences.all
                for (key in sharedPreferences.keys) {
                    // Each preference whose key contains NotificationTag_ adds a topic built from
                    // its stored value. Tag "news" with eventKey "ev" and slug "42" gives
                    // "ev_news_42".
                    if (key.contains("NotificationTag_")) {
                        val notificationTag = config.prefs.getString(key, "")
                        val topicName = "${config.eventKey}_${notificationTag}_$it"
                        PushMessagingService.subscribeToTopic(topicName)
                    }
                }
            }
            PushMessagingService.subscribeToTopic("${config.eventKey}_general")
        }

        val intent = Intent(activity.applicationContext, MainActivity::class.java)
        activity.intent?.extras?.let {
            intent.putExtras(it)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent, null)
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }
}
