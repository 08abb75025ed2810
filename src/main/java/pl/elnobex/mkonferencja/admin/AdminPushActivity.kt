/*
 * Lets an admin compose a push notification with a title, a message, an optional scheduled time,
 * chosen groups and extras, and confirm it before it goes to PushSendConfirmListener. onCreate
 * gives all four buttons one ButtonClickListener class that dispatches on an index, asks
 * AdminRequests for user groups through PushGroupsCallback, and starts LoadTagsCoroutine. The send
 * branch reads the shared fields groups, extras and scheduledTime, which the date, time and group
 * branches and their listeners feed. resultOk decides whether finish reports RESULT_OK to the
 * caller.
 */
package pl.elnobex.mkonferencja.admin

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.base.BaseActivity
import app.dialog.ListChoiceDialog
import app.admin.DismissListener
import app.admin.GroupSelectionListener
import app.admin.NoOpAction
import app.admin.PushDateSetListener
import app.admin.PushGroupsCallback
import app.admin.PushSendConfirmListener
import app.admin.TimeSetListener
import app.admin.LoadTagsCoroutine
import app.model.Setting
import app.sync.AdminRequests
import app.util.btnColor
import app.util.hideKeyboard
import app.util.trimToString
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch
import org.json.JSONArray
import pl.mkonferencja.kikeevents.R
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.TimeZone

class AdminPushActivity : BaseActivity() {
    /**
     * These getters call findViewById on every access and cache nothing, so they only work after
     * setContentView in onCreate.
     */
    private val cardViewGroups get() = findViewById<MaterialCardView>(R.id.cardViewGroups)
    private val buttonPushSend get() = findViewById<MaterialButton>(R.id.buttonPushSend)
    private val buttonDate get() = findViewById<MaterialButton>(R.id.buttonDate)
    private val buttonTime get() = findViewById<MaterialButton>(R.id.buttonTime)
    private val buttonGroup get() = findViewById<MaterialButton>(R.id.buttonGroup)
    private val editTextTitle get() = findViewById<TextInputEditText>(R.id.editTextTitle)
    private val editTextMessage get() = findViewById<TextInputEditText>(R.id.editTextMessage)

    /**
     * Items for the group chooser; sending includes the value of each item whose enabled flag is
     * set.
     */
    var groups = ArrayList<Setting>()
    /**
     * Insertion-ordered map; sending uses only its values, in insertion order, and ignores the
     * keys.
     */
    val extras = LinkedHashMap<String, String>()

    /**
     * When this is false, finish sets no result and the caller gets the default RESULT_CANCELED.
     */
    var resultOk = false
    var pushTitle: String? = null
    var message: String? = null
    /**
     * Null means no time was picked; sending then passes 0, and the pickers open at the current
     * time instead.
     */
    var scheduledTime: Calendar? = null

    /**
     * setResult must run before super.finish for the caller to receive it; the slide transition
     * runs after finish so the screen leaves to the right.
     */
    override fun finish() {
        if (resultOk) {
            setResult(Activity.RESULT_OK)
        }

        super.finish()

        @Suppress("DEPRECATION")
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_push)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        setTitle(R.string.drawer_push)


        // The groups card starts hidden.
        cardViewGroups.visibility = View.GONE

        buttonPushSend.btnColor(getAccentColor())
        // Index 0 is the send branch of ButtonClickListener.
        buttonPushSend.setOnClickListener(ButtonClickListener(0, this))


        AdminRequests(this).getUserGroups(PushGroupsCallback(this))

        buttonDate.setOnClickListener(ButtonClickListener(1, this))
        buttonTime.setOnClickListener(ButtonClickListener(2, this))
        buttonGroup.setOnClickListener(ButtonClickListener(3, this))


        // lifecycleScope cancels this coroutine when the activity is destroyed.
        lifecycleScope.launch { LoadTagsCoroutine(this@AdminPushActivity)() }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Each branch casts host to AdminPushActivity, so any other host throws ClassCastException;
     * index 0 sends, 1 picks a date, 2 picks a time, 3 picks groups, and any other index does
     * nothing.
     */
    class ButtonClickListener(private val index: Int, private val host: Any): View.OnClickListener {
        override fun onClick(v: View?) {
            when(index) {
                0 -> {
                    val that = this.host as AdminPushActivity


                    // The texts are stored on the activity before validation, and the time becomes
                    // whole seconds by integer division, so 90_500 ms gives 90.
                    that.pushTitle = that.editTextTitle.trimToString()
                    that.message = that.editTextMessage.trimToString()

                    // scheduled time in seconds, 0 when no time was picked
                    val time = that.scheduledTime?.timeInMillis?.div(1000)?.toInt() ?: 0

                    // With no group enabled, this stays an empty array and is still passed on.
                    val groups = JSONArray()
                    for (group in that.groups) {
                        if (group.enabled) {
                            groups.put(group.value)
                        }
                    }

                    val title = that.pushTitle
                    val message = that.message

                    // The keyboard is hidden whether or not validation passes.
                    that.hideKeyboard()

                    // Fewer than 2 characters is rejected: "a" fails and "ab" passes, and nothing
                    // is sent.
                    if (title == null || title.length < 2) {
                        that.showMessage(that.getString(R.string.admin_add_title))
                        return
                    }

                    if (message == null || message.length < 2) {
                        that.showMessage(that.getString(R.string.admin_add_message))
                        return
                    }

                    // Extras are only collected once both texts pass validation.
                    val extras = JSONArray()

                    for (e in that.extras) {
                        extras.put(e.value)
                    }


                    val builder = MaterialAlertDialogBuilder(that)
                    builder.setTitle(that.getString(R.string.info))
                    builder.setMessage(that.getString(R.string.admin_send_notifi))
                    // Only the Yes button hands the validated values on; No goes to
                    // DismissListener and nothing is sent.
                    builder.setPositiveButton(that.getString(R.string.yes),
                            PushSendConfirmListener(that, title, message, time, groups, extras)
                    )
                    builder.setNegativeButton(that.getString(R.string.no), DismissListener)
                    builder.show()
                }
                1 -> {
                    val that = this.host as AdminPushActivity
                    // Each field comes from scheduledTime when it is set, otherwise from now in
                    // the activity's timeZone; Calendar.MONTH is zero-based, which matches what
                    // DatePickerDialog expects.
                    val now = Calendar.getInstance(TimeZone.getTimeZone(that.timeZone))
                    DatePickerDialog(that, PushDateSetListener(that),
                            when {
                                that.scheduledTime != null -> that.scheduledTime!!.get(Calendar.YEAR)
                                else -> now.get(Calendar.YEAR)
                            },

                            when {
                                that.scheduledTime != null -> that.scheduledTime!!.get(Calendar.MONTH)
                                else -> now.get(Calendar.MONTH)
                            },

                            when {
                                that.scheduledTime != null -> that.scheduledTime!!.get(Calendar.DAY_OF_MONTH)
                                else -> now.get(Calendar.DAY_OF_MONTH)
                            }).show()
                }
                2 -> {
                    val that = this.host as AdminPushActivity
                    val now = Calendar.getInstance(TimeZone.getTimeZone(that.timeZone))
                    // The default is one minute ahead, and Calendar.add carries over, so 14:59
                    // becomes 15:00.
                    now.add(Calendar.MINUTE, 1)
                    // The last argument true selects the 24-hour picker.
                    TimePickerDialog(that, TimeSetListener(that),
                            when {
                                that.scheduledTime != null -> that.scheduledTime!!.get(Calendar.HOUR_OF_DAY)
                                else -> now.get(Calendar.HOUR_OF_DAY)
                            },

                            when {
                                that.scheduledTime != null -> that.scheduledTime!!.get(Calendar.MINUTE)
                                else -> now.get(Calendar.MINUTE)
                            }, true).show()
                }
                3 -> {
                    val that = this.host as AdminPushActivity
                    val dialog = ListChoiceDialog()
                    dialog.options = NoOpAction
                    // The listener gets the same list that the dialog displays.
                    dialog.okListener = GroupSelectionListener(that, that.groups)
                    dialog.items = that.groups
                    dialog.title = that.getString(R.string.choose_groups)
                    dialog.show(that.supportFragmentManager, "Dialog")
                }
            }
        }
    }


    companion object {
        const val DEFAULT_GROUP_INDEX = 0
    }

    /**
     * Closes the dialog with cancel; showMessage uses it for its only button.
     */
    private object CancelDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Shows an info dialog with the given text and a single OK button.
     */
    fun showMessage(str: String) {
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(getString(R.string.info))
        builder.setMessage(str)
        builder.setNegativeButton(getString(R.string.ok), CancelDialogListener)
        builder.show()
    }
}
