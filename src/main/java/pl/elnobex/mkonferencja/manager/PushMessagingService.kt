/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a local broadcast, a data
 * refresh, a system notification or a push-token registration. onMessageReceived loads the current
 * conference slug if needed, looks up the conference named by the message slug, and hands the data
 * map to a private dispatcher that branches on the "action" key. Many branches compare the message
 * slug with accountInfo.slug to choose between refreshing open screens and posting a notification.
 * The show* helpers build an Intent to SplashActivity with slug, action and id extras, wrap it in
 * a one-shot PendingIntent and pass it to the single builder method, which posts it under an id
 * from a per-kind numeric range. The companion object stores sent tokens in per-conference
 * preferences and manages topic subscriptions.
 */
package pl.elnobex.mkonferencja.manager

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import androidx.collection.ArrayMap
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import app.sync.ActionNotificationCallback
import app.sync.ApiClient
import app.sync.AppConfig
import app.sync.ApiClient2
import app.sync.AppUtils
import mk.app.core.manager.ArticleNotificationCallback
import app.sync.AvatarNotificationTask
import app.sync.BusinessCardNotificationCallback
import app.sync.DatabaseHelper
import app.sync.ConferenceRepository
import app.sync.PrefsStore
import app.sync.ProceedNewTokenCoroutine
import app.sync.PushAvatarTask
import app.sync.PushRefreshCallback
import app.sync.refreshGroupsCoroutine
import app.auth.ResponseListener
import app.auth.UserService
import e.a.a.f.chat.ChatRepository
import app.feature.product.ProductRepository
import app.model.Conference
import app.ui.screens.ActivitiesFragment2
import app.ui.screens.ChatFragment
import app.ui.screens.WallFragment

import java.security.SecureRandom

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.AgendaQuestionsActivity
import pl.elnobex.mkonferencja.activities.ProductDetailActivity
import pl.elnobex.mkonferencja.activities.SplashActivity
import pl.elnobex.mkonferencja.activities.WallMessageActivity

/**
 * Also acts as its own CoroutineScope, so message handling and token work run inside launch
 * instead of on the calling thread; the only scope state is the coroutineContext field below.
 */
class PushMessagingService : FirebaseMessagingService(), CoroutineScope {

    /**
     * Holds no dispatcher and no Job, so each launch here runs on Dispatchers.Default and is not
     * cancelled by anything in this class.
     */
    override val coroutineContext: CoroutineContext = EmptyCoroutineContext

    /**
     * Called when a token is refreshed.
     */
    override fun onNewToken(token: String) {
        // The new token is handed to ProceedNewTokenCoroutine inside a coroutine, so this callback
        // returns at once.
        launch { ProceedNewTokenCoroutine(this@PushMessagingService, token).proceed() }
    }

    /**
     * Handles both halves of a push on their own: the data map is dispatched by its action, and a
     * notification payload, when present, is also shown as a plain notification. One push can
     * therefore produce two results.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        launch {
            // Requires the application object to exist; the !! throws NullPointerException
            // otherwise, which ends this coroutine.
            val app = MKApp.instance!!
            // The slug is loaded first because the handlers compare the message slug with
            // accountInfo.slug, the current conference slug.
            if (app.accountInfo.slug == null)
                withContext(Dispatchers.IO) {
                    MKApp.instance!!.initApiAndSlug()
                }
            // An empty data map skips dispatching entirely; only the notification payload below
            // can then show anything.
            if (remoteMessage.data.isNotEmpty()) {
                val data = remoteMessage.data as ArrayMap<String, String>
                val slug = data.getOrDefault("slug", null)
                // A missing or empty slug passes a null conference, which makes forMember false in
                // the dispatcher. Only the actions with no forMember check (wall.comment.CHANGED,
                // user.LOGOUT, wall.CHANGED, cgroup.CHANGED) can then act.
                if (TextUtils.isEmpty(slug)) {
                    showNotification(null, data)
                } else {

                    var conference: Conference? = null
                    withContext(Dispatchers.IO) {

                        // The settings lookup runs on the IO dispatcher. If no stored conference
                        // has this slug, conference stays null and the gated actions are skipped,
                        // just as for a missing slug.
                        conference = MKApp.instance!!.settings.findConferenceBySlug(slug)
                    }
                    showNotification(conference, data)
                }
            }


            // Checked after the data branch and independently of it.
            val notification = remoteMessage.notification
            if (notification != null) {
                // Shown under the app name with empty slug and action and the id string "-1". It
                // goes through the overload that picks a random notification id, so repeated
                // payloads stack instead of replacing each other.
                showNotification(getString(R.string.app_name), notification.body, "", "", "-1")
            }
        }
    }

    /**
     * Logs an event through logManager with the caller's type code, the fixed values 6 and 4, and
     * the action id as an integer.
     */
    fun logOpening(type: Int, actionId: String?) {
        val app = MKApp.instance!!

        val d = app.logManager

        // A null or non-numeric action id is logged as 0; for example "17" gives 17 and "abc"
        // gives 0.
        val id = actionId?.toIntOrNull() ?: 0
        d.logEvent(type, 6, 4, id)
    }

    /**
     * Type 0 updates a running auction, any other type a finished one.
     * Products are fetched first when the auction is not stored yet.
     */
    fun updateBid(type: Int, slug: String?, actualPrice: Double, auctionId: Int) {
        // Opens a repository for the message's conference only to check whether the auction is
        // stored locally. Its database is closed on every path before updateAuction or
        // updateFinishedAuction opens a repository of its own.
        val b = ProductRepository(applicationContext, slug)
        if (b.getProduct(auctionId) == null) {
            // When the product is absent, the integrated products are fetched first and the update
            // runs only after a successful fetch. On error nothing is updated or notified.
            b.fetchIntegratedProducts(object : ResponseListener<JSONObject> {
                override fun onSuccess(response: JSONObject?) {
                    b.database.close()
                    // Type 0 means a running auction (auction.CHANGED passes 0). Any other value
                    // is treated as finished (auction.FINISHED passes 1).
                    if (type == 0) {
                        updateAuction(slug, actualPrice, auctionId)
                    } else {
                        updateFinishedAuction(slug, actualPrice, auctionId)
                    }
                }

                override fun onError(error: ApiClient.ApiResponse?) {
                    b.database.close()
                }

            })

        } else {
            // Closed before the update, which opens a fresh repository for the same slug.
            b.database.close()
            if (type == 0) {
                updateAuction(slug, actualPrice, auctionId)
            } else {
                updateFinishedAuction(slug, actualPrice, auctionId)
            }
        }
    }

    /**
     * Every PendingIntent in this class is built from this Intent to SplashActivity. Callers add
     * slug, action and id (or product) extras to the returned Intent.
     */
    fun getIntent(context: Context): Intent {
        val intent = Intent(context, SplashActivity::class.java)
        return intent
    }

    /**
     * Returns the "message" value, or an empty string when the key is missing or its value is
     * empty, so callers never pass null as the body.
     */
    fun getMessage(dataOrNull: ArrayMap<String, String>): String {
        val messageStr = dataOrNull.getOrDefault("message", null)
        return if (TextUtils.isEmpty(messageStr)) "" else messageStr.orEmpty()
    }

    /**
     * Shows a notification under a random id.
     */
    fun showNotification(
            title: String?,
            body: String?, slug: String?, action: String?, actionId: String?
    ) {

        // Random id in 10000..19999, since nextInt(10000) gives 0..9999. It is also the
        // PendingIntent request code, so two such notifications share a slot only on a 1 in 10000
        // collision.
        val notificationId = SecureRandom().nextInt(10000) + 10000
        val intentStart = getIntent(this)
        intentStart.putExtra("slug", slug)
        intentStart.putExtra("action", action)
        intentStart.putExtra("id", actionId)
        // NEW_TASK is required to start an activity from a service context. CLEAR_TASK replaces
        // any existing task of the app with the splash screen.
        intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // FLAG_ONE_SHOT lets the PendingIntent fire only once. The request code keeps it apart
        // from PendingIntents made for other notification ids.
        val pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                intentStart,
                PendingIntent.FLAG_ONE_SHOT
        )
        // Delegates to the builder overload with no large icon and uses the same random id for the
        // notification.
        showNotification(title, body, null, pendingIntent, notificationId)
    }

    /**
     * Dispatches one data message by its "action" value. Most actions run only when forMember
     * holds. The chat, business card, hotel and meeting actions, wall.VIEW and wall.comment.VIEW
     * also need canBeValue. Branches that find the message belongs to the current conference
     * mostly refresh open screens by local broadcast, while messages for other conferences mostly
     * become notifications.
     */
    private fun showNotification(conference: Conference?, data: ArrayMap<String, String>) {
        val userSettings = UserService(applicationContext)
        // without a conference nothing is shown; a secured one needs a logged-in user
        val forMember = if (conference != null && conference.securityMode != 0 && !userSettings.isLoggedIn) {
            false
        } else {
            conference != null
        }
        val action = data.getOrDefault("action", null)
        val withSlug = data.getOrDefault("slug", null)

        // A message with no slug counts as allowed; otherwise UserService.isSlugAllowed decides.
        // For example, a null slug gives true whatever the user is.
        val canBeValue = withSlug == null || UserService.isSlugAllowed(withSlug)
        // The null check repeats the emptiness test so action is smart-cast to non-null. An
        // unknown action matches no branch and is ignored.
        if (!TextUtils.isEmpty(action) && action != null) {
            when (action) {
                "wall.comment.CHANGED" -> {
                    // Only tells open wall screens to reload, with the parent post id (0 when
                    // missing or not numeric) and the title as extras; no notification is shown.
                    val broadcast = Intent("refresh-wall")
                    broadcast.putExtra("id", data.getOrDefault("parent_id", null)?.toIntOrNull() ?: 0)
                    broadcast.putExtra("message", data.getOrDefault("title", null))
                    LocalBroadcastManager.getInstance(baseContext).sendBroadcast(broadcast)
                }
                "user.LOGOUT" -> {
                    // Runs whatever the conference state is, since this branch has no forMember
                    // check.
                    UserService(this).logout(1)
                }
                "wall.CHANGED" -> {
                    // false means the wall is only refreshed and never notified; wall.VIEW below
                    // passes true.
                    proceedWallMessage(data, false)
                }
                "notification.VIEW" -> if (forMember) {
                    // Generic notification under a random id; tapping it opens the splash screen
                    // with this action and the action_id.
                    val message = getMessage(data)
                    showNotification(
                        data.getOrDefault("title", null),
                        message,
                        data.getOrDefault("slug", null),
                        action,
                        data.getOrDefault("action_id", null)
                    )
                    // Logged with type code 8, then a "notification.VIEW" local broadcast goes out
                    // with no extras.
                    logOpening(8, data.getOrDefault("action_id", null))
                    LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(Intent("notification.VIEW"))
                }
                "registration.VIEW" -> if (forMember) {
                    // Title and body come from resources, not from the message. The fixed id
                    // 600000 means a newer registration push replaces the previous notification.
                    val slug = data.getOrDefault("slug", null)
                    val titleTxt = getString(R.string.info)
                    val messageTxt = getString(R.string.push_payment_status)
                    val intentStart =
                        getIntent(this@PushMessagingService)
                    intentStart.putExtra("slug", slug)
                    intentStart.putExtra("action", "registration.VIEW")
                    intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    val pendingIntent = PendingIntent.getActivity(
                            this, 600000, intentStart, PendingIntent.FLAG_ONE_SHOT)
                    showNotification(titleTxt, messageTxt, null, pendingIntent, 600000)
                }
                "auction.CHANGED" -> if (forMember) {
                    val app = MKApp.instance!!
                    if (TextUtils.equals(app.accountInfo.slug, data.getOrDefault("slug", null))) {
                        // The broadcast carries the auction id and the new bid; either extra is
                        // null when its key is absent.
                        if (ProductDetailActivity.visible || ActivitiesFragment2.isResumed) {
                            val intent = Intent("refresh-products")
                            val actionId = data.getOrDefault("action_id", null)
                            intent.putExtra(
                                "id",
                                actionId?.toInt()
                            )
                            val bid = data.getOrDefault("bid", null)
                            intent.putExtra("bid", bid?.toDouble())
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                        }
                        // With the detail screen hidden, updateBid(0, ...) may post a notification
                        // through updateAuction. A missing bid becomes 0.0 and a missing action id
                        // becomes 0.
                        if (!ProductDetailActivity.visible) {
                            val slug = data.getOrDefault("slug", null)
                            val actualPrice = data.getOrDefault("bid", null)
                            val parsed = if (actualPrice == null) 0.0 else actualPrice.toDouble()
                            val actionId = data.getOrDefault("action_id", null)
                            updateBid(0, slug, parsed, actionId?.toInt() ?: 0)
                        }
                        // Leaves the dispatcher, so the generic notification below is shown only
                        // for another conference.
                        return
                    }
                    val message = getMessage(data)
                    // For another conference the push becomes a plain notification with a random
                    // id that opens the splash screen with this action.
                    showNotification(data.getOrDefault("title", null),
                            message, data.getOrDefault("slug", null), data.getOrDefault("action", null), data.getOrDefault("action_id", null))
                }
                "survey.PUBLISH" -> if (forMember) {
                    val title = data.getOrDefault("title", null)
                    val message = getMessage(data)
                    val id = data.getOrDefault("action_id", null)
                    // Example: action_id "12" gives surveyId 12 and notification id 300012, so
                    // pushes for the same survey replace each other; a missing id gives 300000.
                    val surveyId = id?.toInt() ?: 0
                    val slug = data.getOrDefault("slug", null)
                    val intentStart = getIntent(this@PushMessagingService)
                    intentStart.putExtra("slug", slug)
                    intentStart.putExtra("action", "survey.PUBLISH")
                    intentStart.putExtra("id", surveyId.toString() + "")
                    intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    val notificationId = 300000 + surveyId
                    val pendingIntent =
                            PendingIntent.getActivity(this@PushMessagingService, notificationId,
                                    intentStart, PendingIntent.FLAG_ONE_SHOT)
                    showNotification(title, message, null, pendingIntent, notificationId)
                    // Logged with type code 12, then a "survey.PUBLISH" broadcast with no extras
                    // goes out.
                    logOpening(12, data.getOrDefault("action_id", null))
                    val broadcast = Intent("survey.PUBLISH")
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
                }
                "cgroup.CHANGED" -> {
                    // Launched as a separate coroutine in this scope. It has no forMember check,
                    // so it runs for any conference or none.
                    launch { refreshGroupsCoroutine() }
                }
                "article.VIEW" -> if (forMember) {
                    val app = MKApp.instance!!
                    // Another conference only gets a notification. For the current one, the
                    // articles are fetched for the user's groups, and ArticleNotificationCallback
                    // receives the full data map.
                    if (!TextUtils.equals(app.accountInfo.slug, data.getOrDefault("slug", null))) {
                        showNotification(data.getOrDefault("title", null), getMessage(data),
                                data.getOrDefault("slug", null), data.getOrDefault("action", null),
                                data.getOrDefault("action_id", null))
                    } else {
                        MKApp.instance!!.userData.fetchArticles(UserService.getGroupsArray(),
                                ArticleNotificationCallback(this, data))
                    }
                    // Logged with type code 2 on both paths.
                    logOpening(2, data.getOrDefault("action_id", null))
                }
                "chat.general.CHANGED" -> if (forMember && canBeValue) {
                    // Only logged-in users can have a room open. action_id, when present, must be
                    // numeric because Integer.parseInt throws otherwise.
                    if (UserService(this).isLoggedIn) {
                        val actionId = data.getOrDefault("action_id", null)
                        val id = if (actionId == null) null else Integer.parseInt(actionId)
                        // the open room refreshes itself without a notification
                        if (ChatFragment.resumed && ChatFragment.openedRoomId == id) {
                            val intent = Intent("refresh-messages")
                            intent.putExtra("playSound", false)
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                        }
                    }
                    val app = this@PushMessagingService.applicationContext
                    // Runs on every pass through this branch, logged in or not, to refresh the
                    // menu state from the event database.
                    ApiClient2.refreshMenuState(app, MKApp.instance!!.eventDatabase)
                }
                "agendaQuestion.CHANGED" -> if (forMember) {
                    // A new question is notified only while the questions screen is not resumed.
                    // The fixed id 450000 means each new one replaces the last. The broadcast
                    // below is sent in both cases.
                    if (!AgendaQuestionsActivity.resumed) {
                        val message = getMessage(data)
                        val slug = data.getOrDefault("slug", null)
                        val actionId = data.getOrDefault("action_id", null)
                        val intentStart =
                            getIntent(this@PushMessagingService)
                        intentStart.putExtra("slug", slug)
                        intentStart.putExtra("action", "agendaQuestion.CHANGED")
                        intentStart.putExtra("id", actionId)
                        intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        val pendingIntent = PendingIntent.getActivity(
                            this, 450000, intentStart,
                            PendingIntent.FLAG_ONE_SHOT
                        )
                        val title = getString(R.string.new_question_avaiable)
                        showNotification(title, message, null, pendingIntent, 450000)
                    }
                    val broadcast = Intent("agendaQuestion.CHANGED")
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
                }
                "meeting.business_card.VIEW" -> if (forMember && canBeValue) {
                    val message = getMessage(data)
                    val slug = data.getOrDefault("slug", null)
                    val app = MKApp.instance!!
                    // Another conference gets a notification with id 500000 plus the action id,
                    // and the method returns. For the current one, the business cards are synced
                    // first and BusinessCardNotificationCallback continues with the data, message
                    // and slug.
                    if (!TextUtils.equals(app.accountInfo.slug, slug)) {
                        showBusinessCardNotification(data.getOrDefault("title", null), message,
                                slug, data.getOrDefault("action_id", null)?.toInt() ?: 0)
                        return
                    }
                    MKApp.instance!!.logStore.syncBusinessCards(
                            BusinessCardNotificationCallback(this@PushMessagingService, data, message, slug))
                }
                "meeting.business_card.EDIT_VIEW" -> if (forMember && canBeValue) {
                    val message = getMessage(data)

                    // The edit variant always passes id 0, so it posts under 500000, and its
                    // Intent carries the meeting.business_card.VIEW action.
                    showBusinessCardNotification(
                        data.getOrDefault("title", null),
                        message,
                        data.getOrDefault("slug", null),
                        0
                    )
                }
                "wall.comment.VIEW" -> if (forMember && canBeValue) {
                    val authorId = data.getOrDefault("createdBy", null)
                    // A missing createdBy gives null, later read as participant 0; a non-numeric
                    // one makes Integer.parseInt throw.
                    val idCreatedBy = if (authorId == null) null else Integer.parseInt(authorId)
                    val message = getMessage(data)
                    val slug = data.getOrDefault("slug", null)
                    val app = MKApp.instance!!
                    // A comment on another conference is notified with id 100000 plus the post id
                    // and no avatar, then the method returns. showCommentNotification itself drops
                    // it when that conference's wall is off.
                    if (!TextUtils.equals(app.accountInfo.slug, slug)) {
                        showCommentNotification(data.getOrDefault("title", null),
                                message, slug, data.getOrDefault("action_id", null)?.toInt() ?: 0, null)
                        return
                    }
                    // Current conference with the wall enabled: either refresh the open message or
                    // notify with the author's avatar.
                    if (AppConfig(this, slug).isWallEnabled(slug)) {
                        val participant = DatabaseHelper.getParticipant(this, idCreatedBy ?: 0)
                        val title = data.getOrDefault("title", null)
                        val wallSlug = data.getOrDefault("slug", null)
                        val actionId = data.getOrDefault("action_id", null)
                        val id = actionId?.toInt()
                        if (WallMessageActivity.resumed && id != null && WallMessageActivity.currentWallMessageId == id) {
                            // the open message refreshes itself and only plays a sound
                            val intent = Intent("refresh-wall")
                            intent.putExtra("id", actionId.toIntOrNull() ?: 0)
                            intent.putExtra("message", title)
                            LocalBroadcastManager.getInstance(baseContext).sendBroadcast(intent)
                            // Any ringtone failure is printed and ignored, so the broadcasts still
                            // go out.
                            if (AppConfig(this, wallSlug).isWallEnabled(wallSlug)) {
                                try {
                                    val notification =
                                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                                    val r =
                                        RingtoneManager.getRingtone(applicationContext, notification)
                                    r.play()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } else {
                            // PushAvatarTask is posted to the main looper with the participant,
                            // title, message, slug and post id; what it shows is decided there.
                            Handler(Looper.getMainLooper()).post(
                                    PushAvatarTask(this@PushMessagingService, participant, title, message, wallSlug, id))
                        }
                    }
                    // Sent for the current conference whether or not the wall is enabled, so open
                    // wall screens reload with the post id (0 when missing or not numeric).
                    val broadcast = Intent("refresh-wall")
                    broadcast.putExtra("id", data.getOrDefault("action_id", null)?.toIntOrNull() ?: 0)
                    broadcast.putExtra("message", data.getOrDefault("title", null))
                    LocalBroadcastManager.getInstance(baseContext).sendBroadcast(broadcast)
                }
                "config.CHANGED" -> if (forMember) {
                    val slug = data.getOrDefault("slug", null)
                    // Config is refreshed only for the conference currently open;
                    // PushRefreshCallback handles the result.
                    if (TextUtils.equals(MKApp.instance!!.accountInfo.slug, slug)) {
                        val config = AppConfig(this, slug)
                        config.refreshConfig(PushRefreshCallback(this))
                    }
                }
                "hotelMatch.VIEW" -> if (forMember && canBeValue) {
                    val message = getMessage(data)
                    val slug = data.getOrDefault("slug", null)
                    val app = MKApp.instance!!
                    // Both paths notify with id 800000 plus the action id. Only the current
                    // conference also broadcasts "refresh-matching" first.
                    if (!TextUtils.equals(app.accountInfo.slug, slug)) {
                        showHotelMatchingNotification(data.getOrDefault("title", null), message, slug,
                                data.getOrDefault("action_id", null)?.toInt() ?: 0)
                        return
                    }
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("refresh-matching"))
                    showHotelMatchingNotification(data.getOrDefault("title", null), message, slug,
                            data.getOrDefault("action_id", null)?.toInt() ?: 0)
                }
                "auction.FINISHED" -> if (forMember) {
                    // Same flow as auction.CHANGED, but updateBid gets type 1, so the stored
                    // auction is marked finished and the notification uses the finished title.
                    val app = MKApp.instance!!
                    if (TextUtils.equals(app.accountInfo.slug, data.getOrDefault("slug", null))) {
                        if (ProductDetailActivity.visible || ActivitiesFragment2.isResumed) {
                            val intent = Intent("refresh-products")
                            val actionId = data.getOrDefault("action_id", null)
                            intent.putExtra(
                                "id",
                                actionId?.toInt()
                            )
                            val bid = data.getOrDefault("bid", null)
                            intent.putExtra("bid", bid?.toDouble())
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                        }
                        if (!ProductDetailActivity.visible) {
                            val slug = data.getOrDefault("slug", null)
                            val actualPrice = data.getOrDefault("bid", null)
                            val parsed = if (actualPrice == null) 0.0 else actualPrice.toDouble()
                            val actionId = data.getOrDefault("action_id", null)
                            updateBid(1, slug, parsed, actionId?.toInt() ?: 0)
                        }
                        return
                    }
                    val message = getMessage(data)
                    showNotification(data.getOrDefault("title", null),
                            message, data.getOrDefault("slug", null),
                            data.getOrDefault("action", null), data.getOrDefault("action_id", null))
                }
                "wall.VIEW" -> if (forMember && canBeValue) {
                    proceedWallMessage(data, true)
                }
                "meeting.meeting.VIEW" -> if (forMember && canBeValue) {
                    val message = getMessage(data)
                    val slug = data.getOrDefault("slug", null)
                    val app = MKApp.instance!!
                    // Both paths notify with id 400000 plus the action id. The current conference
                    // also broadcasts "refresh-meetings" first, and the menu state is refreshed
                    // afterwards either way.
                    if (!TextUtils.equals(app.accountInfo.slug, slug)) {
                        showMeetingNotification(data.getOrDefault("title", null),
                                message, slug, data.getOrDefault("action_id", null)?.toInt() ?: 0)
                    } else {
                        LocalBroadcastManager.getInstance(applicationContext)
                                .sendBroadcast(Intent("refresh-meetings"))
                        showMeetingNotification(
                            data.getOrDefault("title", null),
                            message,
                            slug,
                            data.getOrDefault("action_id", null)?.toInt() ?: 0
                        )
                    }
                    val app2 = this@PushMessagingService.applicationContext
                    ApiClient2.refreshMenuState(app2, MKApp.instance!!.eventDatabase)
                }
                "chat.private.VIEW", "chat.general.VIEW" -> if (forMember && canBeValue) {
                    val userService = UserService(this)
                    // Logged-in users only. action_id and createdBy, when present, must be numeric
                    // because Integer.parseInt throws otherwise.
                    if (userService.isLoggedIn) {
                        val actionId = data.getOrDefault("action_id", null)
                        val id =
                            if (actionId == null) null else Integer.parseInt(actionId)
                        val createdBy = data.getOrDefault("createdBy", null)
                        val user = if (createdBy == null) null else Integer.parseInt(createdBy)
                        val myUserId = userService.userProfile.id
                        // own messages are not notified
                        if (user == null || user != myUserId) {
                            val app = MKApp.instance!!
                            // Another conference: notify with id 200000 plus the room id and no
                            // avatar.
                            if (!TextUtils.equals(app.accountInfo.slug, data.getOrDefault("slug", null))) {
                                showMessengerNotification(
                                    data.getOrDefault("title", null),
                                    getMessage(data),
                                    data.getOrDefault("slug", null),
                                    id ?: 0,
                                    null
                                )
                            } else {
                                val doa = MKApp.instance!!.eventDatabase
                                // A room already stored locally is handled at once. Otherwise
                                // rooms are fetched for the user's groups, and
                                // ActionNotificationCallback continues with the room id and data.
                                if (doa.getRoomById(id ?: 0) != null) {
                                    proceedMessengerMessage(data, doa)
                                } else {
                                    doa.fetchRooms(UserService.getGroupsArray(),
                                            ActionNotificationCallback(this@PushMessagingService,
                                                    doa, id, data))
                                }
                            }
                        }
                    }
                    // Runs for every message in this branch, including the user's own messages and
                    // pushes received while logged out.
                    val app = this@PushMessagingService.applicationContext
                    ApiClient2.refreshMenuState(app, MKApp.instance!!.eventDatabase)
                }
            }
        }
    }

    fun showMessengerNotification(
            title: String?,
            message: String?, slug: String?,
            id: Int, avatar: Bitmap?
    ) {
        // The conference's "chat" preference must be true, and a missing key counts as true.
        // Otherwise nothing is shown.
        val appConfig = AppConfig(this, slug, false)
        if (!appConfig.prefs.getBoolean("chat", true)) return
        // An avatar, when given, is cropped to a circle with size argument 42 before it is used as
        // the large icon.
        val avatarCircle = if (avatar == null) null else AppUtils.circleCrop(baseContext, avatar, 42)
        val intentStart = getIntent(this)
        intentStart.putExtra("slug", slug)
        intentStart.putExtra("action", "chat.private.VIEW")
        intentStart.putExtra("id", id.toString() + "")
        intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Example: room 35 gives notification id 200035, so new messages in one room replace its
        // previous notification; id -1 from proceedMessengerMessage gives 199999.
        val notificationId = 200000 + id
        val pendingIntent =
                PendingIntent.getActivity(this, notificationId, intentStart, PendingIntent.FLAG_ONE_SHOT)
        showNotification(title, message, avatarCircle, pendingIntent, notificationId)
    }

    fun showHotelMatchingNotification(
            title: String?,
            message: String?, slug: String?, id: Int
    ) {
        val intentStart = getIntent(this)
        intentStart.putExtra("slug", slug)
        intentStart.putExtra("action", "hotelMatch.VIEW")
        intentStart.putExtra("id", id.toString() + "")
        intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val notificationId = 800000 + id
        val pendingIntent =
                PendingIntent.getActivity(this, notificationId, intentStart, PendingIntent.FLAG_ONE_SHOT)
        showNotification(title, message, null, pendingIntent, notificationId)
    }

    fun showMeetingNotification(
            title: String?,
            message: String?, slug: String?, id: Int
    ) {
        val intentStart = getIntent(this)
        intentStart.putExtra("slug", slug)
        intentStart.putExtra("action", "meeting.meeting.VIEW")
        intentStart.putExtra("id", id.toString() + "")
        intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val notificationId = 400000 + id
        val pendingIntent =
                PendingIntent.getActivity(this, notificationId, intentStart, PendingIntent.FLAG_ONE_SHOT)
        showNotification(title, message, null, pendingIntent, notificationId)
    }

    fun showBusinessCardNotification(
            title: String?,
            message: String?, slug: String?, id: Int
    ) {
        val intentStart = getIntent(this)
        intentStart.putExtra("slug", slug)
        intentStart.putExtra("action", "meeting.business_card.VIEW")
        intentStart.putExtra("id", id.toString() + "")
        intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val notificationId = 500000 + id
        val pendingIntent =
                PendingIntent.getActivity(this, notificationId, intentStart, PendingIntent.FLAG_ONE_SHOT)
        showNotification(title, message, null, pendingIntent, notificationId)
    }

    /**
     * Notifies about a chat message unless its room is open, then refreshes messages and rooms.
     */
    fun proceedMessengerMessage(data: ArrayMap<String, String>, doa: ChatRepository): Job = launch {
        // Runs as its own coroutine and returns its Job. action_id is the room id. It, count and
        // lastMessage default to 0 when missing, and toInt or toLong throw on non-numeric values.
        val notificationType = data.getOrDefault("action_id", null)
        val id = notificationType?.toInt() ?: 0
        val countStr = data.getOrDefault("count", null)
        val count = countStr?.toInt() ?: 0
        val lastMessageStr = data.getOrDefault("lastMessage", null)
        val lastMessage = lastMessageStr?.toLong() ?: 0L
        val room = doa.getRoomById(id)
        // Notifies unless the chat screen is resumed on this very room.
        if (!ChatFragment.resumed || ChatFragment.openedRoomId != id) {
            val title = data.getOrDefault("title", null)
            val message = getMessage(data)
            val slug = data.getOrDefault("slug", null)
            // A room with an avatar hands off to AvatarNotificationTask on the main looper.
            // Otherwise the default no-avatar drawable is used, and a missing room gives id -1.
            if (room != null && !AppUtils.isEmpty(room.avatar)) {
                val mainHandler = Handler(
                    Looper.getMainLooper())
                mainHandler.post(
                    AvatarNotificationTask(
                            this@PushMessagingService,
                            room,
                            title,
                            message,
                            slug))
            } else {
                val avatar = AppUtils.drawableResourceToBitmap(applicationContext, R.drawable.ic_no_avatar)
                showMessengerNotification(
                    title,
                    message,
                    slug,
                    room?.id ?: -1,
                    avatar
                )
            }
        }
        // Sent on every call, notified or not, so open chat screens update with the count and last
        // message values and room lists reload.
        val refreshMessages = Intent("refresh-messages")
        refreshMessages.putExtra("count", count)
        refreshMessages.putExtra("lastMessage", lastMessage)
        LocalBroadcastManager.getInstance(baseContext).sendBroadcast(refreshMessages)
        LocalBroadcastManager.getInstance(baseContext).sendBroadcast(Intent("refresh-rooms"))
    }

    /**
     * @param name    author name
     * @param trimMsg message
     * @param id      post id
     */
    fun showCommentNotification(name: String?, trimMsg: String?, slug: String?, id: Int, avatar: Bitmap?) {
        // Dropped entirely when the wall of that conference is disabled. Example: post 42 gives
        // notification id 100042, the same range that showWallNotification uses.
        val appConfig = AppConfig(this, slug, false)
        if (!appConfig.isWallEnabled(slug))
            return
        val avatarCircle = if (avatar == null) null else AppUtils.circleCrop(baseContext, avatar, 42)
        val intentStart = getIntent(this)
        intentStart.putExtra("slug", slug)
        intentStart.putExtra("action", "wall.comment.VIEW")
        intentStart.putExtra("id", id.toString() + "")
        intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val notificationId = 100000 + id
        val pendingIntent =
                PendingIntent.getActivity(this, notificationId, intentStart, PendingIntent.FLAG_ONE_SHOT)
        showNotification(name, trimMsg, avatarCircle, pendingIntent, notificationId)
    }

    /**
     * Needs a logged-in user. Opens its own repository for the slug and closes it at the end,
     * whether or not the product was found.
     */
    fun updateAuction(slug: String?, bid: Double, auctionId: Int) {
        if (!UserService(this).isLoggedIn)
            return

        val b = ProductRepository(applicationContext, slug)
        val item = b.getProduct(auctionId)
        if (item != null) {
            // The new bid is set on the loaded product object, which is also attached to the
            // Intent below.
            item.auctionCurrentBid = bid
            // Only products with bid == 1 are notified, and not when the pushed bid equals
            // bidValue. For example, bidValue 120.0 with a push of 120.0 stays silent, while 130.0
            // notifies.
            if (item.bid == 1 && item.bidValue != bid) {
                val intentStart = getIntent(this)
                intentStart.putExtra("slug", slug)
                intentStart.putExtra("action", "auction.CHANGED")
                intentStart.putExtra("product", item)
                intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // Example: auction 7 gives 700007, so each new bid replaces that auction's
                // notification. The finished variant uses the same id and so replaces it too.
                val notificationId = 700000 + auctionId
                val pendingIntent =
                        PendingIntent.getActivity(this, notificationId, intentStart, PendingIntent.FLAG_ONE_SHOT)
                val title = getString(+R.string.auction) + ": " + item.name
                // auctionCurrentBid was just set to the pushed bid, so a positive bid is shown; a
                // bid of 0.0 falls back to the starting price.
                val message = getString(
                        R.string.actual_price, if (item.auctionCurrentBid > 0) item.auctionCurrentBid else item.auctionStartingPrice,
                        item.currency
                )
                showNotification(title, message, null, pendingIntent, notificationId)
            }
        }
        b.database.close()
    }

    /**
     * Same as updateAuction, but it also marks the product finished and uses the finished title
     * and price string.
     */
    fun updateFinishedAuction(slug: String?, bid: Double, auctionId: Int) {
        if (!UserService(this).isLoggedIn)
            return

        val b = ProductRepository(applicationContext, slug)
        val item = b.getProduct(auctionId)
        if (item != null) {
            item.auctionCurrentBid = bid
            item.auctionFinished = true
            if (item.bid == 1 && item.bidValue != bid) {
                val intentStart = getIntent(this)
                intentStart.putExtra("slug", slug)
                intentStart.putExtra("action", "auction.CHANGED")
                intentStart.putExtra("product", item)
                intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                val notificationId = 700000 + auctionId
                val pendingIntent =
                        PendingIntent.getActivity(this, notificationId, intentStart, PendingIntent.FLAG_ONE_SHOT)
                val title = getString(+R.string.auction_finished) + ": " + item.name
                val message = getString(
                        R.string.price, if (item.auctionCurrentBid > 0) item.auctionCurrentBid else item.auctionStartingPrice,
                        item.currency
                )
                showNotification(title, message, null, pendingIntent, notificationId)
            }
        }
        b.database.close()
    }

    fun showNotification(
            title: String?, messageBody: String?, largeIcon: Bitmap?,
            pendingIntent: PendingIntent, id: Int
    ) {
        // Builds on channel "general". The body also serves as the expanded big-text content, the
        // notification cancels itself on tap, and the default sound, vibration and lights are
        // requested.
        val notificationBuilder = NotificationCompat.Builder(this, "general").apply {
            setSmallIcon(R.drawable.ic_push_icon)
            setContentTitle(title)
            setContentText(messageBody)
            val bigText = NotificationCompat.BigTextStyle()
            bigText.bigText(messageBody)
            setStyle(bigText)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setAutoCancel(true)
            setDefaults(NotificationCompat.DEFAULT_ALL)
            setContentIntent(pendingIntent)
            if (largeIcon != null) setLargeIcon(largeIcon)
        }
        // Posting with an id that is already showing replaces that notification, and the fixed id
        // ranges above depend on this. If the service is not a NotificationManager, nothing is
        // posted.
        val noMan = getSystemService(Context.NOTIFICATION_SERVICE)
        if (noMan is NotificationManager) noMan.notify(id, notificationBuilder.build())
    }

    /**
     * Refreshes the wall for a wall post and notifies about it when asked. Nothing happens without
     * a user profile. A missing createdBy becomes -1, and a non-numeric one throws in toInt.
     */
    fun proceedWallMessage(data: ArrayMap<String, String>, visibleNotification: Boolean) {
        val userSettings = UserService(this)
        if (userSettings.userProfile == null) return
        val authorId = data.getOrDefault("createdBy", null)
        val createdBy = authorId?.toInt() ?: -1
        // own posts are not notified
        if (createdBy == userSettings.userProfile.id) {
            return
        }
        val slug = data.getOrDefault("slug", null)
        val appConfig = AppConfig(this, slug)
        val app = MKApp.instance!!
        // Another conference: notify only if its wall is enabled, then stop without broadcasting.
        if (!TextUtils.equals(app.accountInfo.slug, slug)) {
            if (appConfig.isWallEnabled(slug))
                showWallNotification(data.getOrDefault("title", null),
                        getMessage(data), data.getOrDefault("slug", null), data.getOrDefault("action", null), data.getOrDefault("action_id", null))
            return
        }

        // Current conference: open wall screens always reload, with the post id (0 when missing or
        // not numeric) and the title.
        val broadcast = Intent("refresh-wall")
        broadcast.putExtra("id", data.getOrDefault("action_id", null)?.toIntOrNull() ?: 0)
        broadcast.putExtra("message", data.getOrDefault("title", null))
        LocalBroadcastManager.getInstance(baseContext).sendBroadcast(broadcast)
        // Only wall.VIEW asks for a notification, and it is shown only when the wall is enabled
        // for the current slug and the wall screen is not visible.
        if (visibleNotification) {
            val app1 = MKApp.instance!!
            if (appConfig.isWallEnabled(app1.accountInfo.slug) && !WallFragment.wallVisible) {
                showWallNotification(data.getOrDefault("title", null),
                        getMessage(data), data.getOrDefault("slug", null), data.getOrDefault("action", null), data.getOrDefault("action_id", null))
            }
        }
    }

    fun showWallNotification(
            title: String?,
            messageBody: String?, slug: String?, type: String?, activityId: String?) {
        val intentStart = getIntent(this)
        intentStart.putExtra("slug", slug)
        intentStart.putExtra("action", type)
        intentStart.putExtra("id", activityId)
        intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // A null activityId gives 0, so the notification id is 100000; a non-numeric one throws.
        // The range is shared with comment notifications.
        val id = if (activityId == null) 0 else Integer.parseInt(activityId)
        val notificationId = 100000 + id
        val pendingIntent =
                PendingIntent.getActivity(this, notificationId, intentStart, PendingIntent.FLAG_ONE_SHOT)
        showNotification(title, messageBody, null, pendingIntent, 100000 + id)
    }

    companion object {

        /**
         * Deletes the stored FCM and access tokens for one group and conference in every given
         * language. Example: groupId "g", slug "s" and language "en" remove GCM_TOKEN_g_s_en and
         * GCM_ACCESS_TOKEN_g_s_en from config_s.
         */
        fun removeTokens(groupId: String, slug: String, languages: Set<String>) {
            val prefs = PrefsStore("config_$slug", false)
            for (language in languages) {
                val suffix = "_" + groupId + "_" + slug + "_" + language
                prefs.remove("GCM_TOKEN$suffix")
                prefs.remove("GCM_ACCESS_TOKEN$suffix")
            }
        }

        /**
         * Returns the stored FCM token for the current group, slug and language when both slug and
         * language are set. Otherwise it falls back to the "common" store. An absent value comes
         * back as the empty string.
         */
        fun getToken(): String {
            val app = MKApp.instance!!
            if (app.accountInfo.slug != null) {
                val app1 = MKApp.instance!!
                if (app1.accountInfo.language != null) {
                    val prefsName = "config_" + MKApp.instance!!.accountInfo.slug
                    return PrefsStore(prefsName, false).getString("GCM_TOKEN" + getTokenSuffix(), "")
                }
            }
            return PrefsStore("common", false).getString("GCM_TOKEN", "")
        }

        /**
         * Key suffix made of group id, slug and language.
         */
        fun getTokenSuffix(): String {
            // Rebuilt from the active group, slug and language on each call, so the keys change
            // when the user switches conference or language. Null parts are written as the text
            // "null".
            return "_" + ConferenceRepository.activeGroupGuidPlain() + "_" +
                    MKApp.instance!!.accountInfo.slug + "_" +
                    MKApp.instance!!.accountInfo.language
        }

        /**
         * Registers the FCM token with the server for one group, conference and language, and
         * remembers what was sent. Without force, an empty language or slug and an unchanged token
         * pair skip the call; null tokens always skip it.
         */
        fun sendRegistrationToServer(
            context: Context?,
            fcmToken: String?,
            accessToken: String?,
            groupId: String?,
            slug: String?,
            language: String?,
            force: Boolean
        ) {
            if (AppUtils.isEmpty(language) && !force) {
                return
            }
            if (AppUtils.isEmpty(slug) && !force) {
                return
            }
            if (fcmToken == null) {
                return
            }
            if (accessToken == null) {
                return
            }
            // The preferences file is chosen by the slug argument, while the key suffix comes from
            // the current app state through getTokenSuffix.
            val prefs = PrefsStore("config_$slug", false)
            // skip when the same tokens were already sent
            if (TextUtils.equals(prefs.getString("GCM_TOKEN" + getTokenSuffix(), ""), fcmToken)
                    && TextUtils.equals(prefs.getString("GCM_ACCESS_TOKEN" + getTokenSuffix(), ""), accessToken) && !force) {
                return
            }
            // The previously stored token (empty when none) is passed to updatePushToken together
            // with the new one.
            val oldToken = prefs.getString("GCM_TOKEN" + getTokenSuffix(), "")
            UserService(context).updatePushToken(oldToken, fcmToken, groupId, slug, language,
                    object : ResponseListener<JSONObject> {
                        override fun onSuccess(response: JSONObject?) {
                            // Stored only after success, so a failed request is sent again by the
                            // next call.
                            prefs.putString("GCM_TOKEN" + getTokenSuffix(), fcmToken)
                            prefs.putString("GCM_ACCESS_TOKEN" + getTokenSuffix(), accessToken)
                        }

                        override fun onError(error: ApiClient.ApiResponse?) {
                            // On error both keys are cleared, so the next comparison cannot match
                            // and the next call sends again.
                            prefs.remove("GCM_TOKEN" + getTokenSuffix())
                            prefs.remove("GCM_ACCESS_TOKEN" + getTokenSuffix())
                        }
                    })
        }

        /**
         * Fetches the current instance id token and, when a cached session exists, registers it
         * with the active group, slug and language. The session's username is used as the access
         * token.
         */
        fun refreshToken(context: Context?, force: Boolean) {
            try {
                // Only a success listener is attached, so a failed lookup does nothing. Exceptions
                // thrown while attaching it are caught and ignored.
                FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->
                    val session = MKApp.instance!!.cacheManager.loadToken()
                    if (session != null) {
                        val groupId = ConferenceRepository.activeGroupGuidPlain()
                        val token = instanceIdResult.token
                        val accessToken = session.username
                        val slug = MKApp.instance!!.accountInfo.slug
                        sendRegistrationToServer(context, token, accessToken, groupId, slug,
                                MKApp.instance!!.accountInfo.language, force)
                    }
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Subscribes to the Android variant of a topic, with a suffix chosen from the base URL,
         * where "demo." wins over "dev.". Example: topic "news" on a dev URL becomes
         * news_android_dev. An empty name does nothing.
         */
        fun subscribeToTopic(topicName: String) {
            if (TextUtils.isEmpty(topicName)) {
                return
            }
            val isDev = MKApp.instance!!.accountInfo.baseUrl.contains("dev.")
            val suffix = if (MKApp.instance!!.accountInfo.baseUrl.contains("demo.")) "_demo" else if (isDev) "_dev" else ""
            val topic = topicName + "_android" + suffix
            if (!TextUtils.isEmpty(topic)) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
            }
        }

        /**
         * Unsubscribes both the plain and the Android variant, using the same URL suffix. Example:
         * "news" on a demo URL drops news_demo and news_android_demo.
         */
        fun unsubscribeFromTopic(topic: String) {
            if (TextUtils.isEmpty(topic)) {
                return
            }
            val isDev = MKApp.instance!!.accountInfo.baseUrl.contains("dev.")
            val isDemo = MKApp.instance!!.accountInfo.baseUrl.contains("demo.")
            var suffix = if (isDev) "_dev" else ""
            if (isDemo) {
                suffix = "_demo"
            }
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic + suffix)
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic + "_android" + suffix)
        }
    }
}
