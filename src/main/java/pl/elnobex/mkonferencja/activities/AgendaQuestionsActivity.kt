package pl.elnobex.mkonferencja.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE
import android.widget.ImageButton
import android.widget.ListView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.textfield.TextInputEditText

import common.android.ui.extensions.Extensions
import app.base.BaseActivity
import app.adapters.QuestionsAdapter
import app.ui.callbacks.QuestionSendCallback
import app.ui.callbacks.VoteCallback2
import app.ui.callbacks.VoteCallback3
import app.model.Score
import app.model.Speaker
import app.sync.ApiClient2
import app.sync.ApiClient
import app.auth.UserService
import app.auth.ResponseListener

import java.util.Comparator

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

/**
 * Activity displays questions for a given agenda item.
 */
class AgendaQuestionsActivity : BaseActivity() {

    var adapter: QuestionsAdapter? = null
    private var request: Call? = null
    private val handler = Handler(Looper.getMainLooper())
    private var agendaId = 0
    private var reloadGeneration = 0

    private var scrollState = SCROLL_STATE_IDLE
    private var sortMode = 0

    var isSpeaker: Boolean = false

    private var questions: ArrayList<Score> = ArrayList<Score>()

    private val changeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                reloadList()
            }
        }
    }

    fun reloadList() {
        // Each successful load schedules the next one 20000 ms (20 s) later, so the list polls
        // while the screen is active. onError schedules a retry after the same delay.
        request?.cancel()
        handler.removeCallbacksAndMessages(null)
        val generation = ++reloadGeneration
        request = ApiClient2(this).fetchAgendaItemQuestions(this.agendaId, object : ResponseListener<ArrayList<Score>> {
            override fun onSuccess(o: ArrayList<Score>?) {
                if (generation != reloadGeneration) return
                val result = o
                Extensions.cancelDialog(this@AgendaQuestionsActivity)

                // A null result leaves the current list untouched, but the next poll is still
                // scheduled below.
                if (result != null) {
                    val previousSize = questions.size
                    // The adapter gets this same list instance, so sort() in onOptionsItemSelected
                    // reorders what the adapter shows without reassigning it.
                    questions = result
                    sortQuestions()

                    // Load data to the adapter
                    adapter?.let { currentAdapter ->
                        currentAdapter.dataset = questions
                        currentAdapter.notifyDataSetChanged()
                    }

                    // Jump to the top only when the count changed and the user is not mid-scroll.
                    // Every sort order puts newest or most voted first, so new questions appear at
                    // the top.
                    if (previousSize != result.size && scrollState == SCROLL_STATE_IDLE) {
                        findViewById<ListView>(R.id.listViewQuestions)?.let { listView ->
                            listView.smoothScrollToPosition(0)
                        }
                    }
                }
                handler.postDelayed({
                    reloadList()
                }, 20000)
            }

            override fun onError(error: ApiClient.ApiResponse) {
                if (generation != reloadGeneration) return
                Extensions.cancelDialog(this@AgendaQuestionsActivity)
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    handler.postDelayed({
                        reloadList()
                    }, 20000)
                }
            }
        })
    }

    /**
     * Sort the questions list
     */
    fun sortQuestions() {
        // Speakers: status ascending first, then votes descending (sortMode 1) or date descending
        // (otherwise). Others: date descending (sortMode 0) or votes descending (sortMode 1).
        if (isSpeaker) {
            if (sortMode == 1) {
                questions.sortWith(QuestionComparator<Score>(2, QuestionTypeComparator<Score>(1)))
            } else {
                questions.sortWith(QuestionComparator<Score>(1, QuestionTypeComparator<Score>(0)))
            }
        } else if (questions.size > 1) {
            questions.sortWith(QuestionComparator<Score>(0, this))
        }
    }

    /**
     * Comparator used to sort the agenda questions in different ways.
     */
    internal class QuestionComparator<T>(private val mode: Int, private val target: Any) : Comparator<T> {
        /**
         * Modes 1 and 2 need target to be a Comparator, and mode 0 needs it to be the activity,
         * whose current sortMode is read on every comparison. Any other mode throws.
         */
        override fun compare(o1: T, o2: T): Int {
            return when (mode) {
                2 -> {
                    val com = (target as Comparator<T>).compare(o1, o2)
                    if (com == 0) {
                        // Arguments are swapped (o2 first) so that ties sort by votes in
                        // descending order.
                        compareValues((o2 as Score).minValue, (o1 as Score).minValue)
                    } else com
                }
                1 -> {
                    val com = (target as Comparator<T>).compare(o1, o2)
                    if (com == 0) {
                        compareValues((o2 as Score).value, (o1 as Score).value)
                    } else com
                }
                0 -> compareValues(if ((target as AgendaQuestionsActivity).sortMode == 0)
                    (o2 as Score).value else (o2 as Score).minValue, if (target.sortMode == 0)
                    (o1 as Score).value else (o1 as Score).minValue)
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Part of the comparator used to sort the agenda questions by their status.
     */
    internal class QuestionTypeComparator<T>(private val mode: Int) : Comparator<T> {
        /**
         * Modes 0 and 1 compare the same way: status ascending.
         */
        override fun compare(o1: T, o2: T): Int {
            return when (mode) {
                1, 0 -> compareValues((o1 as Score).maxValue, (o2 as Score).maxValue)
                else -> throw NullPointerException()
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agenda_questions)

        setTitle(R.string.questions)

        // Registered here and unregistered in onDestroy. Broadcasts received while the activity
        // is paused are ignored, since onResume reloads the list.
        LocalBroadcastManager.getInstance(this).registerReceiver(changeReceiver, IntentFilter("agendaQuestion.CHANGED"))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        //Read the agenda ID
        agendaId = intent.getIntExtra("agendaId", 0)

        // If question moderation is enabled, find out if the user is a speaker
        if (appConfig()?.questionsModerated == true) {
            val role = UserService.getUserField("role")

            isSpeaker = TextUtils.equals(role, "ROLE_SPEAKER")

            // Check if speaker id equals my id
            var speakerId = -1
            // speakerId stays -1 when there is no stored user JSON or it does not parse. optInt
            // gives 0 when the user object lacks "speakerId".
            val userJson = UserService.currentUserJson()
            val obj = if (TextUtils.isEmpty(userJson)) null else try {
                JSONObject(userJson)
            } catch (e: JSONException) {
                null
            }
            obj?.let {
                it.optJSONObject("user")?.let { user ->
                    speakerId = user.optInt("speakerId")
                }
            }
            // If the person is a Speaker, but not the speaker of this agenda item, then turn the moderation off
            if (isSpeaker) {
                val speakers = MKApp.instance!!.dataStorage.loadSpeakersForAgendaItem(agendaId)
                val matchingSpeakers = ArrayList<Speaker>()
                for (speaker in speakers) {
                    if (speaker.id == speakerId)
                        matchingSpeakers.add(speaker)
                }
                // Speaker rights apply only when exactly one speaker of this agenda item has the
                // user's id. Zero matches or duplicates turn them off.
                isSpeaker = matchingSpeakers.size == 1
            }
        }

        val userSession = UserService(applicationContext)

        // Initialize the adapter
        adapter = QuestionsAdapter(ArrayList(), appConfig()?.voteForAgendaQuestions ?: false, appConfig()?.accentColor ?: Color.BLACK, isSpeaker, object : QuestionsAdapter.QuestionActionListener {
            override fun onReject(agendaQuestion: Score) {
                // Status 2 marks the question as done. onQuestionToDo sends status 1.
                sendQuestionAction(this@AgendaQuestionsActivity, agendaQuestion, 2)
            }

            override fun onVote(agendaQuestion: Score) {
                if (!userSession.isLoggedIn()) {
                    Extensions.showAlert(this@AgendaQuestionsActivity, getString(R.string.alert_chat_must_be_login), findViewById<CoordinatorLayout>(R.id.coordinator))
                    return
                }

                // Votes are sent only for questions with status 1. Other statuses are ignored
                // without feedback.
                if (agendaQuestion.maxValue == 1) {
                    showProgress(getString(R.string.sending))
                    ApiClient2(this@AgendaQuestionsActivity).voteQuestion(
                            agendaQuestion.id, VoteCallback3(
                            this@AgendaQuestionsActivity, agendaQuestion
                    )
                    )
                }
            }

            override fun onAccept(agendaQuestion: Score) {
                sendQuestionAction(this@AgendaQuestionsActivity, agendaQuestion, 1)
            }
        })

        findViewById<ListView>(R.id.listViewQuestions)?.let { listView ->
            listView.adapter = adapter

            listView.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                    this@AgendaQuestionsActivity.scrollState = scrollState
                }

                override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}
            })
        }

        findViewById<ImageButton>(R.id.imageButtonChatSend)?.let { imageButtonChatSend ->
            imageButtonChatSend.setOnClickListener(View.OnClickListener {
                val editTextQuestion = findViewById<TextInputEditText>(R.id.editTextQuestion)
                // Strips leading and trailing characters up to and including space, control
                // characters too. Text that is blank after this is never sent.
                val question = editTextQuestion!!.text!!.toString().trim { it <= ' ' }

                if (!TextUtils.isEmpty(question)) {
                    val activity: AgendaQuestionsActivity = this@AgendaQuestionsActivity
                    showProgress(getString(R.string.sending))
                    ApiClient2(activity).submitAgendaQuestion(agendaId, question.trim(), QuestionSendCallback(activity))
                }
            })
        }

        // onResume also calls reloadList, which cancels this first request and starts a new one.
        reloadList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_questions, menu)

        //If Ordered Chat is off, hide the sort option
        if (appConfig()?.voteForAgendaQuestions != true) {
            // Sorting is offered only when orderedChat is explicitly true. A missing config also
            // hides it.
            val eye = menu.findItem(R.id.nav_sort)
            eye.isVisible = false
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeReceiver)

        // Cancel the pending WebService request for agenda questions
        request?.let { request ->
            request.cancel()
        }

        // Remove callbacks
        handler.removeCallbacksAndMessages(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.nav_sort -> {
                // Toggles between 0 (date) and 1 (votes), then re-sorts the loaded list in place.
                if (sortMode == 1) {
                    sortMode = 0
                    Extensions.showInfo(this, getString(R.string.questions_sort_by_date), findViewById<CoordinatorLayout>(R.id.coordinator))
                } else {
                    sortMode = 1
                    Extensions.showInfo(this, getString(R.string.questions_sort_by_votes), findViewById<CoordinatorLayout>(R.id.coordinator))
                }
                sortQuestions()
                adapter?.notifyDataSetChanged()
                true
            }
            else ->
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()

        // Cancel the pending WebService request for agenda questions
        request?.let { request ->
            request.cancel()
        }

        // Remove callbacks
        handler.removeCallbacksAndMessages(null)

        // Set resumed to false
        resumed = false
    }

    override fun onResume() {
        super.onResume()

        // Reload list
        reloadList()

        // Set resumed to true
        resumed = true
    }

    /***
     * Companion object containing static variables and functions
     */

    companion object {
        /**
         * Shared by all instances, so it reflects whichever instance paused or resumed last.
         */
        var resumed = false

        /**
         * Shows the sending dialog and sends the question status to the server.
         *
         * @param activity       Activity from which the action was started.
         * @param agendaQuestion Question to set the status.
         * @param status         New status of the question.
         */
        @JvmStatic
        fun sendQuestionAction(activity: AgendaQuestionsActivity, agendaQuestion: Score, status: Int) {
            activity.showProgress(activity.getString(R.string.sending))
            ApiClient2(activity).setQuestionStatus(
                    agendaQuestion.id, status, VoteCallback2(
                    activity, agendaQuestion, status
            )
            )
        }
    }
}
