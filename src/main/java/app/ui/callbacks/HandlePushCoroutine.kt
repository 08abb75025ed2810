/*
 * Routes a push notification, whose data arrives in the hosting activity's intent extras, to the
 * matching screen. When the push's slug equals the current account's slug, the "action" extra
 * picks a branch. That branch opens a module through MainActivity, may load the referenced entity
 * from local storage or a sync, logs an event and starts a detail activity. When the slug differs,
 * the matching conference is looked up and made active, a new session starts, and the app restarts
 * at the splash screen with the same extras. invokeSuspend must run in a coroutine because the
 * conference switch does its storage work on the IO dispatcher.
 */
package app.ui.callbacks

import app.auth.ResponseListener
import android.content.Intent
import android.text.TextUtils
import app.feature.product.Product
import app.model.Article
import app.model.Meeting
import app.sync.ApiClient
import app.sync.ConferenceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity
import pl.elnobex.mkonferencja.activities.AgendaQuestionsActivity
import pl.elnobex.mkonferencja.activities.ChatActivity
import pl.elnobex.mkonferencja.activities.MainActivity
import pl.elnobex.mkonferencja.activities.MeetingPreviewActivity
import pl.elnobex.mkonferencja.activities.NewsDetailActivity
import pl.elnobex.mkonferencja.activities.ProductDetailActivity
import pl.elnobex.mkonferencja.activities.SplashActivity
import pl.elnobex.mkonferencja.activities.SurveyActivity
import pl.elnobex.mkonferencja.activities.WallMessageActivity

/**
 * Holds the MainActivity whose intent carries the push extras; it also serves as the context for
 * new intents and as the target of module openings.
 */
class HandlePushCoroutine(private val activity: MainActivity) {

    /**
     * Returns without effect when the intent has no extras. Only the conference-switch branch
     * suspends. Every same-conference branch runs straight through on the caller's dispatcher,
     * except the meeting branch, whose follow-up runs later in the sync callback.
     */
    suspend fun invokeSuspend() {
        val extras = activity.intent.extras ?: return
        // The non-null assertion is applied before any extras are read, so this throws if the
        // application singleton has not been set.
        val application = MKApp.instance!!
        val slug = extras.getString("slug")
        // TextUtils.equals treats two nulls as equal, so a push without a slug counts as current
        // when the account slug is null too.
        if (TextUtils.equals(application.accountInfo.slug, slug)) {
            val action = extras.getString("action")
            // A missing "id" becomes -1, which later branches use as the no-entity marker; for
            // example, an agenda push without an id only opens the agenda module.
            val entityId = extras.getString("id")?.toInt() ?: -1
            // A null action returns before any module is opened, and an action matching no branch
            // of the when has no effect.
            if (action == null) {
                return
            } else {
                when (action) {
                    "notification.VIEW" -> {
                        MainActivity.reportModuleOpen(activity, 8, extras.getString("id"))
                        MainActivity.openModule(activity, activity.findModule(8), false, false)
                    }
                    "article.VIEW" -> {
                        MainActivity.reportModuleOpen(activity, 2, extras.getString("id"))

                        val intent = Intent(activity, NewsDetailActivity::class.java)
                        var article: Article? = null
                        val db = application.dataStorage.getReadableDatabase()
                        val c = db.rawQuery(
                            "SELECT id, title, short_description, description, category_id, photo, publishedAt, video, videoAlt FROM Article WHERE id = ?",
                            arrayOf(entityId.toString())
                        )
                        // The loop keeps the last row read, and the query matches on id alone. An
                        // empty cursor, meaning no article has that id, leaves article null, so
                        // only the module opens.
                        c.moveToFirst()
                        while (!c.isAfterLast) {
                            article = Article()
                            article.id = c.getInt(0)
                            article.title = c.getString(1)
                            article.shortDescription = c.getString(2)
                            article.description = c.getString(3)
                            article.categoryId = c.getInt(4)
                            article.photo = c.getString(5)
                            article.publishedAt = c.getInt(6)
                            article.video = c.getString(7)
                            article.videoAlt = c.getString(8)
                            c.moveToNext()
                        }
                        c.close()
                        // The module is opened whether or not the article was found; the detail
                        // screen is started afterwards only for a found article.
                        MainActivity.openModule(activity, activity.findModule(2), false, false)
                        if (article != null) {
                            application.logManager.logEvent(2, 3, 2, article.id)
                            intent.putExtra("tag_article", article)
                            activity.startActivity(intent)
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                        }
                    }
                    "chat.general.VIEW", "chat.private.VIEW" -> {
                        MainActivity.openModule(activity, activity.findModule(14), false, false)
                        // A chat room is opened only when the push carries a numeric id; without
                        // one only the chat module is shown.
                        if (entityId == -1) return
                        val activityReference = activity ?: return
                        val chatIntent = Intent(activityReference, ChatActivity::class.java)
                        chatIntent.putExtra("roomId", entityId)
                        activityReference.startActivity(chatIntent)
                        activityReference.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                    }
                    "hotelMatch.VIEW" ->
                        MainActivity.openModule(activity, activity.findModule(34), false, false)
                    "meeting.meeting.VIEW" -> {
                        MainActivity.openModule(activity, activity.findModule(23), false, false)
                        val repository = application.logStore
                        // The meeting is read from the database only after the sync reports
                        // success, so a meeting delivered by that sync can be found. The module
                        // was already opened above, so onError opens it again instead of showing a
                        // preview.
                        repository.syncMeetings(object : ResponseListener<JSONObject> {
                            override fun onSuccess(response: JSONObject?) {
                                val result = response as JSONObject?
                                val dbHelper = repository.dbHelper
                                val db = dbHelper.getReadableDatabase()
                                val c = db.rawQuery("SELECT * FROM Meeting WHERE id = ?", arrayOf(entityId.toString()))

                                var meeting: Meeting? = null
                                c.moveToFirst()
                                // Same last-row pattern as the article query: no matching row
                                // leaves meeting null, and no preview starts.
                                while (!c.isAfterLast) {
                                    meeting = dbHelper.readMeeting(c)
                                    c.moveToNext()
                                }
                                c.close()

                                if (meeting != null) {
                                    application.logManager.logEvent(23, 3, 2, meeting.id)
                                    if (activity != null) {
                                        val intent = Intent(activity, MeetingPreviewActivity::class.java)
                                        intent.putExtra("meeting", meeting)
                                        activity.startActivity(intent)
                                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                                    }
                                }
                            }

                            override fun onError(error: ApiClient.ApiResponse) {
                                MainActivity.openModule(activity, activity.findModule(23), false, false)
                            }
                        })
                    }
                    "meeting.business_card.VIEW", "meeting.business_card.EDIT_VIEW" ->
                        MainActivity.openModule(activity, activity.findModule(26), false, false)
                    "registration.VIEW" ->
                        MainActivity.openModule(activity, activity.findModule(24), false, false)
                    "survey.PUBLISH" -> {
                        MainActivity.reportModuleOpen(activity, 12, extras.getString("id"))
                        // The survey is looked up with the parsed id, including -1 when the push
                        // had no id.
                        val survey = application.dataStorage.getSurvey(entityId)
                        if (survey != null) {
                            MainActivity.openModule(activity, activity.findModule(12), false, false)
                            application.logManager.logEvent(12, 3, 2, survey.id)

                            if (activity != null) {
                                val intent = Intent(activity, SurveyActivity::class.java)
                                intent.putExtra("surveyId", entityId)
                                activity.startActivity(intent)
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                            }
                        } else {
                            // With no local survey, the id is passed to openModule through its
                            // extra argument instead of starting SurveyActivity.
                            MainActivity.openModule(activity, activity.findModule(12), false, false, entityId)
                        }
                    }
                    "wall.VIEW", "wall.comment.VIEW" -> {
                        MainActivity.openModule(activity, activity.findModule(19), false, false)
                        // The wall event is logged with the id from the push as it stands, even
                        // when it is -1, and before any message is loaded.
                        application.logManager.logEvent(19, 3, 2, entityId)

                        val activityReference = activity ?: return
                        val intent = Intent(activityReference, WallMessageActivity::class.java)
                        intent.putExtra("wallMessageId", entityId)
                        activityReference.startActivity(intent)
                        activityReference.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                    }
                    "auction.CHANGED", "auction.FINISHED" -> {
                        MainActivity.openModule(activity, activity.findModule(22), false, false)
                        // The product comes serialized in the push extras rather than from
                        // storage. The as? cast yields null when the extra is absent or of another
                        // type, and that skips the detail screen.
                        val product = extras.getSerializable("product") as? Product
                        if (product != null) {
                            application.logManager.logEvent(22, 3, 2, product.id)
                            if (activity != null) {
                                val intent = Intent(activity, ProductDetailActivity::class.java)
                                intent.putExtra("product", product)
                                activity.startActivity(intent)
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                            }
                        }
                    }
                    "agenda.VIEW" -> {
                        MainActivity.openModule(activity, activity.findModule(3), false, false)
                        if (entityId != -1) {
                            val activityReference = activity ?: return
                            val detailIntent = Intent(activityReference, AgendaDetailActivity::class.java)
                            // The agenda item is fetched at this point and put into the intent
                            // exactly as storage returns it.
                            detailIntent.putExtra("tag_agenda_item", application.dataStorage.getAgendaItem(entityId))
                            activityReference.startActivity(detailIntent)
                            activityReference.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                        }
                    }
                    "agendaQuestion.CHANGED" -> {
                        MainActivity.openModule(activity, activity.findModule(3), false, false)
                        // The questions screen is opened only for a known agenda id; otherwise
                        // only the agenda module is shown.
                        if (entityId == -1) return
                        val activityReference = activity ?: return
                        val questionIntent = Intent(activityReference, AgendaQuestionsActivity::class.java)
                        questionIntent.putExtra("agendaId", entityId)
                        activityReference.startActivity(questionIntent)
                        activityReference.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                    }
                }
            }
        } else {
            // The push belongs to another conference: switch to it and restart from the splash screen.
            val conference = withContext(Dispatchers.IO) {
                // The conference is looked up on the IO dispatcher; when no conference matches the
                // slug, the push is dropped after this lookup.
                application.settings.findConferenceBySlug(slug)
            } ?: return

            // The group is switched in memory first. The same group and slug are then persisted on
            // the IO dispatcher, and only after both steps is the session started.
            ConferenceRepository.setActiveGroup(activity.applicationContext, conference.groupGuid, conference)
            withContext(Dispatchers.IO) {
                application.settings.setActiveConference(conference.groupGuid, conference.slug)
            }

            application.logManager.startSession(application.accountInfo.slug)

            activity?.let { activity ->
                val context = activity.applicationContext
                val intent = Intent(context, SplashActivity::class.java)
                // All original push extras are copied, so the restarted flow receives the same
                // slug, action and id.
                intent.putExtras(extras)
                // NEW_TASK combined with CLEAR_TASK finishes the existing task's activities,
                // including this MainActivity, and starts the splash screen as the root of a new
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            }
        }
    }
}
