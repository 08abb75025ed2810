/*
 * Shows one Activity2, passed as the serializable "activity" extra, with its image, name,
 * description, free seats, start and end times, a register button and a floating add button.
 * onCreate tints these views with the accent and primary colours and routes their clicks through
 * ActivityDetailClickListener with indices 0 to 3. It then calls bindActivity, which applies its
 * rules in a fixed order: seat limit, global block from appConfig, the activity's own canRegister
 * flag, already registered, unlimited seats, then an end time in the past. A later rule overrides
 * an earlier one on the same view. The companion's helpers are what the listener calls to open the
 * gallery or to ask the user to sign in.
 */
package pl.elnobex.mkonferencja.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import app.base.BaseActivity
import app.ui.callbacks.AskQuestionAction
import app.ui.callbacks.PutPhotoExtraAction
import app.model.Activity2
import app.sync.ActivityRepository
import app.sync.DateFormats
import app.sync.ImageLoader
import helpers.view.common.ext.AppUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import pl.elnobex.mkonferencja.MKApp
import pl.mkonferencja.kikeevents.R

class ActivityDetailActivity : BaseActivity() {
    /**
     * Each getter calls findViewById on every access, so the view is looked up again each time;
     * they work only after setContentView in onCreate.
     */
    private val buttonRegisterActivity get() = findViewById<MaterialButton>(R.id.buttonRegisterActivity)
    private val fabAddActivity get() = findViewById<FloatingActionButton>(R.id.fabAddActivity)
    private val imageButtonFullscreen get() = findViewById<ImageButton>(R.id.imageButtonFullscreen)
    private val imageViewActivityDetail get() = findViewById<ImageView>(R.id.imageViewActivityDetail)
    private val textViewActivityDetailName get() = findViewById<TextView>(R.id.textViewActivityDetailName)
    private val textViewActivityDetailDescription get() = findViewById<TextView>(R.id.textViewActivityDetailDescription)
    private val textViewActivityDetailAvailable get() = findViewById<TextView>(R.id.textViewActivityDetailAvailable)
    private val textViewActivityDetailStart get() = findViewById<TextView>(R.id.textViewActivityDetailStart)
    private val textViewActivityDetailEnd get() = findViewById<TextView>(R.id.textViewActivityDetailEnd)

    companion object {
        // Base for the listener indices: 0 is the image, +1 the register button, +2 the add button
        // and +3 the fullscreen button.
        private const val DEFAULT_INDEX = 0
        // The AskQuestionAction callback receives this screen and the activity data, which may be
        // null.
        internal fun showSignInDialog(detailActivity: ActivityDetailActivity, activityData: Activity2?) {
            AppUtils.showAlertDialog(
                activity = detailActivity,
                message = detailActivity.getString(R.string.alert_sing_in_activity),
                positiveLabel = detailActivity.getString(R.string.sign_in),
                negativeLabel = detailActivity.getString(R.string.cancel),
                callback = AskQuestionAction(detailActivity, activityData))
        }

        // PutPhotoExtraAction fills the intent's extras before GalleryDetailActivity starts; the
        // new screen slides in from the right while this one uses the empty exit animation.
        internal fun openGallery(detailActivity: ActivityDetailActivity) {
            val putExtras = PutPhotoExtraAction(detailActivity)
            val intent = Intent(detailActivity, GalleryDetailActivity::class.java)
            putExtras.invoke(intent)
            detailActivity.startActivity(intent, null)
            detailActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
        }
    }

    var activityData: Activity2? = null
    lateinit var appComponent: ActivityRepository

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activity_detail)
        // The cast requires the application object to be MKApp; any other Application class makes
        // it throw ClassCastException.
        appComponent = (this.application as MKApp).clientStorage

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        title = getString(R.string.details)
        activityData = intent.getSerializableExtra("activity") as? Activity2
        // finish() does not stop onCreate, so the code below still runs with null data; the
        // null-safe calls and the let at the end keep bindActivity from running in that case.
        if (activityData == null) { finish() }
        // The image loads only when a photo value is present; otherwise bindActivity hides the
        // whole photo frame.
        if (!activityData?.photo.isNullOrEmpty()) {
            ImageLoader.loadWithoutSizeMultiplier(
                imageViewActivityDetail, activityData?.photo,
                R.drawable.rect_dash2, false, false)
        }
        imageViewActivityDetail.setOnClickListener (ActivityDetailClickListener(0, this))
        // LinkMovementMethod makes links in the HTML description tappable.
        textViewActivityDetailDescription.setMovementMethod(LinkMovementMethod.getInstance())
        textViewActivityDetailDescription.setClickable(true)
        textViewActivityDetailStart.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_agenda_16dp, // left
            0, // top
            0, // right
            0) // bottom

        textViewActivityDetailEnd.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_agenda_16dp, // left
            0, // top
            0, // right
            0)
        // Index 0 is the left drawable set just above, so it exists here and takes the accent
        // tint.
        textViewActivityDetailStart.compoundDrawables[0].setColorFilter(PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP))
        textViewActivityDetailEnd.compoundDrawables[0].setColorFilter(PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP))
        AppUtils.tintButton(
            buttonRegisterActivity,
            accentColor)

        buttonRegisterActivity.setOnClickListener(ActivityDetailClickListener(DEFAULT_INDEX + 1, this))
        // Starts hidden; bindActivity reveals it after a delay unless registration is unavailable.
        AppUtils.hideAnimated(fabAddActivity)
        AppUtils.tintFab(
            fabAddActivity,
            accentColor)

        fabAddActivity.setOnClickListener(ActivityDetailClickListener(DEFAULT_INDEX + 2, this))
        // Alpha 153 of 255 gives primaryColor at 60% opacity, used as one tint for the fullscreen
        // button.
        val stateList = ColorStateList(arrayOf(intArrayOf(0)),
            intArrayOf(ColorUtils.setAlphaComponent(primaryColor, 153)))
        imageButtonFullscreen.backgroundTintList = stateList
        imageButtonFullscreen.setColorFilter(Color.WHITE)
        imageButtonFullscreen.setOnClickListener(ActivityDetailClickListener(DEFAULT_INDEX + 3, this))
        activityData?.let { bindActivity(it) }
    }

    @SuppressLint("SetTextI18n")
    fun bindActivity(activity: Activity2) {

        if (activity.photo.isNullOrEmpty()) {
            findViewById<View>(R.id.framePhoto).visibility = View.GONE
        }
        textViewActivityDetailName?.apply {
            text = AppUtils.fromHtml(activity.name)
        }
        textViewActivityDetailDescription?.apply {
            text = AppUtils.fromHtml(activity.description)
        }
        textViewActivityDetailAvailable?.apply {
            // For example, amountLimit 50 and usedCounter 12 give the available label followed by
            // "38/50". The limit and registration rules below may replace this text.
            text = getString(R.string.available) + " " + (activity.amountLimit - activity.usedCounter) + "/" + activity.amountLimit
        }

        if (activity.hideDates) {
            textViewActivityDetailStart?.apply {
                visibility = View.GONE
            }
            textViewActivityDetailEnd?.apply {
                visibility = View.GONE
            }
        } else {
            textViewActivityDetailStart?.apply {
                text = getString(R.string.start_activity) + ": " + DateFormats.formatTimestamp(
                    appConfig?.timezone, activity.start, DateFormats.longDateTime
                )
            }
            textViewActivityDetailEnd?.apply {
                text = getString(R.string.end_activity) + ": " + DateFormats.formatTimestamp(
                    appConfig?.timezone, activity.end, DateFormats.longDateTime
                )
            }
        }

        // An end of 0 is treated as unset: the line is hidden here even when dates are shown, and
        // the past-end check below skips it.
        if (activity.end == 0) {
            textViewActivityDetailEnd?.apply {
                visibility = View.GONE
            }
        }

        // Records whether the seat limit blocks registration; the unlimited-seats branch below
        // clears it again.
        var limitReached = false
        // A limit of -1 skips this check. A limit of 0, or for example 50 with usedCounter 50,
        // replaces the seats text and disables the button.
        if (activity.amountLimit != -1 && (activity.amountLimit == 0 || activity.amountLimit - activity.usedCounter <= 0)) {
            textViewActivityDetailAvailable?.apply {
                text = getString(R.string.alert_activity_limit)
            }
            buttonRegisterActivity?.apply {
                isEnabled = false
            }
            limitReached = true
        }

        // A block from appConfig overrides every per-activity rule below: the button is removed,
        // the fab is hidden and the seats line turns into a red message.
        if (appConfig?.activitiesBlocked == true) {
            buttonRegisterActivity?.apply {
                visibility = View.GONE
            }
            fabAddActivity?.apply {
                hide()
            }
            textViewActivityDetailAvailable?.apply {
                text = getString(R.string.error_activity_register_off)
            }
            textViewActivityDetailAvailable?.apply {
                setTextColor(ContextCompat.getColor(this@ActivityDetailActivity, R.color.red))
            }
        } else {
            // When the activity itself disallows registration, the seats line is hidden as well as
            // both buttons.
            if (!activity.canRegister) {
                buttonRegisterActivity?.apply {
                    visibility = View.GONE
                }
                fabAddActivity?.apply {
                    hide()
                }
                textViewActivityDetailAvailable?.apply {
                    visibility = View.GONE
                }
            }
            // registered == 1 marks the user as already signed in, so the button shows the
            // signed-in label and stays disabled.
            if (activity.registered == 1) {
                if (activity.amountLimit == -1) {
                    textViewActivityDetailAvailable?.apply {
                        text = getString(R.string.alert_product_limit2);
                    }
                }
                buttonRegisterActivity?.apply {
                    text = getString(R.string.signed_in)
                }
                buttonRegisterActivity?.apply {
                    isEnabled = false
                }
                fabAddActivity?.apply {
                    hide()
                }
            } else if (activity.amountLimit == -1) {
                textViewActivityDetailAvailable?.apply {
                    text = getString(R.string.alert_product_limit2)
                }
                buttonRegisterActivity?.apply {
                    visibility = View.VISIBLE
                }
                buttonRegisterActivity?.apply {
                    isEnabled = true
                }
                fabAddActivity?.apply {
                    show()
                }
                limitReached = false
            }
        }

        // end is compared in seconds, so it is multiplied by 1000L to get milliseconds; the Long
        // factor avoids Int overflow. For example, end 1,700,000,000 becomes 1,700,000,000,000 ms.
        if (activity.end > 0 && activity.end * 1000L < System.currentTimeMillis()) {
            buttonRegisterActivity?.apply {
                isEnabled = false
            }
            fabAddActivity?.apply {
                hide()
            }
        }

        // The dates block and its divider are removed only when neither the dates nor the
        // registration controls are shown.
        if (!activity.canRegister && activity.hideDates) {
            findViewById<View>(R.id.viewDates).visibility = View.GONE
            findViewById<View>(R.id.divider).visibility = View.GONE
        }

        // Reveal the add button after a short delay unless registration is unavailable
        val fabBlocked = limitReached || appConfig?.activitiesBlocked == true || activity.registered == 1 ||
            (!activity.canRegister && activity.amountLimit != -1) ||
            (activity.end > 0 && activity.end * 1000L < System.currentTimeMillis())

        fabAddActivity?.apply {
            // fabBlocked is fixed when the runnable is posted, so a change during the 500 ms delay
            // is not seen.
            postDelayed({
                if (!fabBlocked) {
                    AppUtils.showAnimated(fabAddActivity)
                }
            }, 500)
        }
    }

    /**
     * The home arrow closes the screen through finish, so it gets the same slide-out animation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
