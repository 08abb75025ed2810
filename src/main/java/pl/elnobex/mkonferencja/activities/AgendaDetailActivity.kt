/*
 * Builds the detail screen for one agenda item passed in the launching Intent, filling it with
 * times, room, description, stream, materials, surveys and participants, and wiring buttons for
 * rating, questions, chat, sign-up and sharing. onCreate reads the item and builds most of the
 * layout, then calls updateSignUpButton and updateActionButtons. onResume calls loadSurvey, which
 * also runs again after every survey screen returns. Material rows go through openMaterial, which
 * opens a downloaded file or downloads it first. A local broadcast makes each new detail screen
 * close any detail screen already open.
 */
package pl.elnobex.mkonferencja.activities

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.imageview.ShapeableImageView
import app.adapters.FileAdapter
import app.ui.callbacks.AgendaDetailCallback
import app.ui.callbacks.AgendaRatingHandler
import conference.shared.main.listeners.AgendaSignUpListener
import app.ui.callbacks.AgendaSpeakersLoader
import app.ui.callbacks.AgendaVideoClickListener
import app.ui.callbacks.AgendaVoteListener
import app.ui.callbacks.CommentSubmitListener
import app.dialog.AskQuestionDialog
import app.dialog.LoginRequiredDialog
import app.dialog.RangeInputDialog
import app.dialog.RateDialog
import app.sync.DateFormats
import app.sync.FileDownloader
import app.sync.ImageLoader
import app.sync.DatabaseHelper
import app.sync.PrefsStore
import conference.shared.main.utils.Res
import app.auth.UserService
import app.model.Section
import app.model.Session
import app.model.Tournament
import app.base.BaseActivity
import app.base.HorizontalProgressDialog
import extras.common.ui.util.AppUtils
import org.json.JSONArray
import org.json.JSONException
import pl.elnobex.mkonferencja.MKApp
import pl.mkonferencja.kikeevents.R
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the item being shown in agendaItem; every view section is filled from it, and the screen
 * closes itself when it is missing.
 */
class AgendaDetailActivity : BaseActivity(), FileAdapter.OnFileActionListener {
    /**
     * Created lazily by findViewCached and keyed by view id.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Read from the AGENDA_ITEM extra in onCreate. It is null when that extra is not a Session,
     * and then onCreate and onResume both finish the screen.
     */
    var agendaItem: Session? = null
    /**
     * Registered in onCreate so that it exists before the activity starts. Its result callback
     * only reloads the survey list.
     */
    private var surveyLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Stores the saved rating and comment that updateActionButtons reads under keys built from the
     * agenda id.
     */
    val preferences: PrefsStore = PrefsStore("publicConfig", false)
    /**
     * Copied from preferences by updateActionButtons and handed to RateDialog so the dialog opens
     * with the saved value. A value above 0 switches the rate button to its show-rate state.
     */
    private var rating = 0f
    /**
     * Copied from preferences together with rating, with an empty string when nothing is saved.
     */
    private var comment: String? = null
    /**
     * Finishes this screen when a CLEAR_AGENDA_DETAILS broadcast arrives. onCreate sends that
     * broadcast before registering this receiver.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    /**
     * Returns the view for an id, calling findViewById only on a cache miss. Because a null result
     * reads the same as a missing entry, an id that is not in the layout is looked up again on
     * every call.
     */
    fun findViewCached(viewId: Int): View? {
        // The map is built on first use, so the first call after setContentView fills it.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![viewId]
        if (view == null) {
            view = findViewById(viewId)
            viewCache!![viewId] = view
        }
        return view
    }

    /**
     * setContentView has to run before any findViewCached call, because the cache stores whatever
     * findViewById returns at that moment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agenda_detail)
        // The broadcast goes out before closeReceiver is registered at the end of this method, so
        // it closes earlier detail screens and not this one.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("CLEAR_AGENDA_DETAILS"))
        title = getString(R.string.details)
        // The launch result is ignored. Returning from a survey just reloads the list, which can
        // drop surveys that are no longer published or have ended.
        surveyLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { i: ActivityResult? -> loadSurvey() }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.elevation = 0.0f
        }
        // The item arrives as a Serializable under AGENDA_ITEM. Any other type leaves agendaItem
        // null, and the else branch at the end finishes the screen.
        val extra = intent.getSerializableExtra(AGENDA_ITEM)
        agendaItem = if (extra is Session) extra else null
        if (agendaItem != null) {
            val speakerHandler = AgendaSpeakersLoader(
                this
            )
            // Speaker loading runs in a coroutine tied to the activity lifecycle, so it is
            // cancelled if the screen is destroyed.
            lifecycleScope.launch { speakerHandler.loadSpeakers() }
            // The stream section is shown only when streamUrl is not empty. capacity then picks
            // the button text and the extra lines.
            if (AppUtils.isNotEmpty(agendaItem?.streamUrl)) {
                findViewCached(R.id.linearStream)?.visibility = View.VISIBLE
                // capacity 0 and 2 both show the open label and hide the Zoom line. 1 shows the
                // join label, the Zoom line and an optional password. Any other value keeps the
                // layout's defaults for these views.
                when (agendaItem?.capacity) {
                    0 -> {
                        (findViewCached(R.id.buttonJoin) as Button?)?.text = getString(R.string.open)
                        (findViewCached(R.id.textViewZoom) as TextView?)?.visibility =
                            View.GONE
                    }

                    1 -> {
                        (findViewCached(R.id.buttonJoin) as Button?)?.text = getString(R.string.join)
                        (findViewCached(R.id.textViewZoom) as TextView?)?.visibility =
                            View.VISIBLE
                        // The password line shows only when streamPassword is not empty, with the
                        // password inserted into the password_to_stream text.
                        if (AppUtils.isNotEmpty(
                                agendaItem?.streamPassword
                            )
                        ) {
                            (findViewCached(R.id.textViewPass) as TextView?)?.visibility =
                                View.VISIBLE
                            (findViewCached(R.id.textViewPass) as TextView?)?.text =
                                getString(R.string.password_to_stream, agendaItem?.streamPassword)
                        } else (findViewCached(R.id.textViewPass) as TextView?)?.visibility = View.GONE
                    }

                    2 -> {
                        (findViewCached(R.id.buttonJoin) as Button?)?.text = getString(R.string.open)
                        (findViewCached(R.id.textViewZoom) as TextView?)?.visibility =
                            View.GONE
                    }
                }
                (findViewCached(R.id.buttonJoin) as Button?)?.setOnClickListener(
                    AgendaVideoClickListener(
                        this
                    )
                )
            } else {
                // Without a stream URL the whole stream block is hidden and no click listener is
                // set.
                findViewCached(R.id.linearStream)?.visibility = View.GONE
            }
            // Runs before the rest of the layout is filled. It sets up the sign-up button, the
            // free-seat text and the participant rows.
            updateSignUpButton()
            (findViewCached(R.id.txtAgendaDetailTitle) as TextView?)!!.text =
                agendaItem?.title
            // The time row is hidden when active is true, even if the code below writes text into
            // it.
            if (agendaItem!!.active) (findViewCached(R.id.llAgendaDetailTime) as LinearLayout?)!!.visibility =
                View.GONE
            // createdAt only decides whether the start time is shown. The shown value comes from
            // startDate, in milliseconds divided by 1000 to seconds, formatted in timeZone as time
            // only.
            if (agendaItem!!.createdAt != 0L) {
                (findViewCached(R.id.textViewAgendaDetailTime) as TextView?)!!.text =
                    DateFormats.formatTimestamp(
                        timeZone,
                        (agendaItem!!.startDate!!.time / 1000).toInt(),
                        DateFormats.timeOnly
                    )
            }
            // The end time and duration are added only when updatedAt is set and greater than
            // createdAt. The values themselves come from endDate and startDate.
            if (agendaItem!!.updatedAt != 0L && agendaItem!!.updatedAt - agendaItem!!.createdAt > 0) {
                (findViewCached(R.id.textViewAgendaDetailTime) as TextView?)!!.append(
                    " - " + DateFormats.formatTimestamp(
                        timeZone,
                        (agendaItem!!.endDate!!.time / 1000).toInt(),
                        DateFormats.timeOnly
                    )
                )
                // Whole minutes between start and end, truncated. For example, 10:00 to 11:30
                // gives 5,400,000 ms, then 5400 s, then 90, so the row reads like "10:00 - 11:30,
                // 90" followed by the minutes label.
                var diffMin =
                    ((agendaItem!!.endDate!!.time - agendaItem!!.startDate!!.time) / 1000 / 60).toInt()
                (findViewCached(R.id.textViewAgendaDetailTime) as TextView?)!!.append(
                    ", $diffMin ${getString(R.string.minutes)}")
                // A zero-minute span, where start and end fall in the same minute, hides the whole
                // time row.
                if (diffMin == 0) {
                    (findViewCached(R.id.llAgendaDetailTime) as LinearLayout?)!!.visibility =
                        View.GONE
                }
            }
            // The room row shows the venue name, or is hidden when there is no venue.
            if (agendaItem!!.venue != null) (findViewCached(R.id.textViewAgendaDetailRoom) as TextView?)!!.text =
                agendaItem?.venue?.name else (findViewCached(R.id.llAgendaDetailRoom) as LinearLayout?)!!.visibility =
                View.GONE
            // note fills the category line. When note is empty, that line is hidden.
            if (AppUtils.isNotEmpty(agendaItem!!.note)) (findViewCached(R.id.txtAgendaCategory) as TextView?)!!.text =
                agendaItem!!.note else (findViewCached(R.id.txtAgendaCategory) as TextView?)!!.visibility =
                View.GONE
            // The description block shows only when description is not empty. The text is treated
            // as HTML and its links are made clickable just below.
            if (AppUtils.isNotEmpty(
                    agendaItem!!.description
                )
            ) {
                // trim with it <= ' ' removes spaces and control characters at both ends before
                // HTML parsing, so leading line breaks do not push the text down.
                val description =
                    if (agendaItem!!.description != null) agendaItem!!.description!!.trim { it <= ' ' } else null
                (findViewCached(R.id.textViewAgendaDetailText) as TextView?)!!.text =
                    if (description != null) AppUtils.fromHtml(description) else null
                (findViewCached(R.id.linearDetail) as LinearLayout?)!!.visibility =
                    View.VISIBLE
            } else (findViewCached(R.id.linearDetail) as LinearLayout?)!!.visibility = View.GONE
            // A non-empty photo value is shown as HTML text in a speaker row with its title and
            // image hidden. The row is added to the speakers section, which is then made visible.
            if (!TextUtils.isEmpty(agendaItem!!.photo)) {
                @SuppressLint("InflateParams") val linSpeaker =
                    View.inflate(this, R.layout.item_speaker, null) as LinearLayout
                val tvText = linSpeaker.findViewById<TextView>(R.id.textViewSpeakerText)
                val tvTitle = linSpeaker.findViewById<TextView>(R.id.textViewSpeakerTitle)
                val imageView = linSpeaker.findViewById<ShapeableImageView>(R.id.imageViewSpeaker)
                tvText.text =
                    if (agendaItem!!.photo != null) AppUtils.fromHtml(agendaItem!!.photo!!) else null
                // Lifts the line limit from the item_speaker layout so the full text shows.
                tvText.maxLines = Int.MAX_VALUE
                tvTitle.visibility = View.GONE
                imageView.visibility = View.GONE
                (findViewCached(R.id.linearSpeakersDetails) as LinearLayout?)!!.addView(linSpeaker)
                (findViewCached(R.id.linearSpeakers) as LinearLayout?)!!.visibility =
                    View.VISIBLE
            }
            (findViewCached(R.id.detailMainScrollView) as NestedScrollView?)!!.post { (findViewCached(R.id.detailMainScrollView) as NestedScrollView?)!!.scrollTo(0, 0) }
            (findViewCached(R.id.textViewAgendaDetailText) as TextView?)!!.movementMethod =
                LinkMovementMethod.getInstance()
            (findViewCached(R.id.textViewAgendaDetailText) as TextView?)!!.isClickable = true
            // The scroll to the top posted just above runs after the pending layout, so rows added
            // here do not leave the view scrolled. For the category color, when the code with '#'
            // removed fails Res.isNumericHexCode, the raw code is passed to Color.parseColor.
            // Otherwise primaryColor is used when the raw code passes that check or is shorter
            // than 6 characters. If neither holds, no color is set.
            if (AppUtils.isNotEmpty(agendaItem?.code)) {
                if (!Res.isNumericHexCode(agendaItem!!.code!!.replace("#", ""))) {
                    (findViewCached(R.id.viewCategoryColor) as FrameLayout?)!!.setBackgroundColor(
                        Color.parseColor(
                            agendaItem!!.code
                        )
                    )
                } else if (Res.isNumericHexCode(
                        agendaItem!!.code
                    ) || agendaItem!!.code!!.length < 6
                ) {
                    (findViewCached(R.id.viewCategoryColor) as FrameLayout?)!!.setBackgroundColor(
                        appConfig!!.primaryColor
                    )
                }
            } else {
                (findViewCached(R.id.viewCategoryColor) as FrameLayout?)!!.setBackgroundColor(
                    appConfig!!.primaryColor
                )
            }
            // The map row, which opens AgendaMapsActivity, shows only when both cost and
            // discountedCost are non-zero. If either is 0.0 it is hidden.
            if (agendaItem!!.cost != 0.0
                && agendaItem!!.discountedCost != 0.0
            ) {
                (findViewCached(R.id.linearGPSPosition) as LinearLayout?)?.visibility =
                    View.VISIBLE
                val imageViewMapIcon = findViewCached(R.id.imageViewMapIcon) as? ImageView
                // SRC_ATOP paints accentColor only where the icon background already has pixels,
                // so its shape is kept. A missing background is skipped by the safe call.
                imageViewMapIcon?.background?.setColorFilter(
                    PorterDuffColorFilter(
                        accentColor,
                        PorterDuff.Mode.SRC_ATOP
                    )
                )
            } else (findViewCached(R.id.linearGPSPosition) as LinearLayout?)?.visibility =
                View.GONE
            // A non-empty speakerName is passed to ImageLoader as the image source for the logo,
            // with 0 as the placeholder argument. An empty one hides the logo block.
            if (!TextUtils.isEmpty(agendaItem!!.speakerName)) {
                (findViewCached(R.id.linearImageLogo) as LinearLayout?)?.visibility =
                    View.VISIBLE
                if (findViewCached(R.id.imageViewLogo) != null) ImageLoader
                    .loadWithoutSizeMultiplier(
                        (findViewCached(R.id.imageViewLogo) as ImageView?),
                        agendaItem!!.speakerName,
                        0,
                        false,
                        false)
            } else (findViewCached(R.id.linearImageLogo) as LinearLayout?)?.visibility = View.GONE

            // load material files
            val cursor = MKApp.instance!!.dataStorage!!.readableDatabase.rawQuery(
                "SELECT id, name, url, onlyLogged, size FROM Material WHERE agendaItemId = ? AND (url IS NOT NULL AND url != '')", arrayOf(
                    (if (agendaItem != null) agendaItem!!.id else 0).toString()
                )
            )
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // below adds nothing and the materials section is hidden.
            cursor.moveToFirst()
            val materials = arrayListOf<Section>()
            while (!cursor.isAfterLast) {
                // Column indexes 0 to 4 follow the SELECT list order (id, name, url, onlyLogged,
                // size), so changing the query changes these reads. Rows with a null or empty url
                // were already left out by the query.
                val material = Section()
                material.id = cursor.getInt(0)
                material.name = cursor.getString(1)
                material.url = cursor.getString(2)
                material.onlyLogged = cursor.getInt(3)
                material.size = cursor.getString(4)
                materials.add(material)
                cursor.moveToNext()
            }
            cursor.close()
            // Each material gets its own inflated row. An empty list hides the whole materials
            // section.
            if (materials.size > 0) {
                for (material in materials) {
                    @SuppressLint("InflateParams") val view =
                        View.inflate(this, R.layout.item_material_agenda, null)
                    val textViewFileName = view.findViewById<TextView>(R.id.textViewFileName)
                    val imageViewFileIcon = view.findViewById<ImageView>(R.id.imageViewFileIcon)
                    val imgbtnDownload =
                        view.findViewById<ImageButton>(R.id.imageButtonFileDownload)
                    val imageButtonShare = view.findViewById<ImageButton>(R.id.imageButtonFileShare)
                    val buttonOpen = view.findViewById<Button>(R.id.buttonFileOpen)
                    (findViewCached(R.id.linearMaterialsDetails) as LinearLayout?)!!.addView(view)
                    // The share and download listeners read the Section from the view tag, which
                    // is set a few lines below before any click can happen.
                    imageButtonShare.setOnClickListener { v: View -> onFileSelected(v.tag as Section) }
                    // The download button passes itself as sender, so openMaterial can hide it
                    // once the file is on disk.
                    imgbtnDownload.setOnClickListener { v: View -> openMaterial(v.tag as Section, v) }
                    // Sharing is hidden when module 105 is disabled. The options menu applies the
                    // same check to its share item.
                    if (appConfig != null && !appConfig!!.isModuleEnabled(105)) {
                        imageButtonShare.visibility = View.GONE
                    }
                    // Open also passes the download button as sender, so a download started from
                    // Open hides that same button.
                    buttonOpen.setOnClickListener { v: View? -> openMaterial(material, imgbtnDownload) }
                    imageButtonShare.tag = material
                    imgbtnDownload.tag = material
                    imgbtnDownload.visibility = View.VISIBLE
                    // Files already stored locally have no download button. Open then goes
                    // straight to the viewer.
                    if (FileDownloader.isDownloaded(this, material)) imgbtnDownload.visibility =
                        View.GONE
                    // Shows the name alone, or "name (size)" when size is not empty, for example
                    // "Slides (2 MB)".
                    textViewFileName.text = String.format(
                        "%s%s",
                        material.name,
                        (if (TextUtils.isEmpty(material.size)) "" else " (" + material.size + ")")
                    )
                    // Sets the default icon first, and the suffix checks below replace it. The
                    // matching is case-sensitive on the URL, so "deck.PPTX" keeps the default
                    // icon.
                    imageViewFileIcon.setImageResource(R.drawable.ic_file_default)
                    if (material.url.endsWith(".pdf")) imageViewFileIcon.setImageResource(R.drawable.ic_file_pdf)
                    if (material.url.endsWith(".doc")) imageViewFileIcon.setImageResource(R.drawable.ic_file_doc) else if (material.url.endsWith(
                            ".docx"
                        )
                    ) imageViewFileIcon.setImageResource(
                        R.drawable.ic_file_doc
                    )
                    if (material.url.endsWith(".ppt")) imageViewFileIcon.setImageResource(R.drawable.ic_file_ppt) else if (material.url.endsWith(
                            ".pptx"
                        )
                    ) imageViewFileIcon.setImageResource(
                        R.drawable.ic_file_ppt
                    ) else if (material.url.endsWith(".pps")) imageViewFileIcon.setImageResource(R.drawable.ic_file_ppt) else if (material.url.endsWith(
                            ".ppsx"
                        )
                    ) imageViewFileIcon.setImageResource(
                        R.drawable.ic_file_ppt
                    )
                    if (material.url.endsWith(".xls")) imageViewFileIcon.setImageResource(R.drawable.ic_file_xls) else if (material.url.endsWith(
                            ".xlsx"
                        )
                    ) imageViewFileIcon.setImageResource(
                        R.drawable.ic_file_xls
                    )
                }
            } else (findViewCached(R.id.linearMaterials) as LinearLayout?)!!.visibility = View.GONE

            (findViewCached(R.id.buttonRate) as MaterialButton?)!!.setOnClickListener {
                // Rating is refused until the start time has passed, with an alert showing the
                // start in the config timezone. Equal times also count as not started.
                if (agendaItem!!.startDate!!.time >= System.currentTimeMillis()) {
                    AppUtils.showAlert(
                        this,
                        getString(
                            R.string.error_rate_not_yet, DateFormats.formatTimestamp(
                                appConfig?.timezone, (agendaItem!!.startDate!!.time / 1000).toInt(), DateFormats.shortDateTime)
                        ), null
                    )
                } else {
                    // The dialog is prefilled from the rating and comment fields loaded by
                    // updateActionButtons, and its result goes to AgendaRatingHandler built with
                    // this activity.
                    val agendaRatingHandler = AgendaRatingHandler(this)
                    val rateDialog = RateDialog()
                    rateDialog.listener = agendaRatingHandler
                    rateDialog.rating = rating
                    rateDialog.comment = comment
                    rateDialog.show(supportFragmentManager, "RateDialog")
                }
            }
            (findViewCached(R.id.buttonQuestion) as MaterialButton?)!!.setOnClickListener {
                // Each click builds a new dialog and handler, and the question text goes to
                // CommentSubmitListener.
                val addCommentHandler = CommentSubmitListener(this)
                val showDialog = AskQuestionDialog()
                showDialog.submitListener = addCommentHandler
                showDialog.show(supportFragmentManager, "AskQuestionDialog")
            }
            (findViewCached(R.id.buttonShowQuestions) as MaterialButton?)!!.setOnClickListener {
                // Opens the question list for this agenda id with the same slide-in transition as
                // the other screens started here.
                val intent = Intent(this, AgendaQuestionsActivity::class.java)
                intent.putExtra("agendaId", agendaItem?.id)
                startActivity(intent, null)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            }
            (findViewCached(R.id.linearShowMap) as LinearLayout?)!!.setOnClickListener {
                val intent = Intent(this, AgendaMapsActivity::class.java)
                intent.putExtra("agendaId", agendaItem?.id)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            }
            // The chat button is tinted before its listener is set. Whether it shows at all is
            // decided just below by sortOrder.
            if (findViewCached(R.id.buttonChat) != null) {
                AppUtils.tintFab(findViewCached(R.id.buttonChat) as (FloatingActionButton?), accentColor)
            }
            (findViewCached(R.id.buttonChat) as FloatingActionButton?)?.setOnClickListener {
                // Logged-out users get the login dialog with an AgendaDetailCallback for this
                // screen instead of the chat.
                if (!UserService(this).isLoggedIn) {
                    val dialog = LoginRequiredDialog.newInstance(AgendaDetailCallback(this))
                    dialog.show(supportFragmentManager, "DialogLoginRequired")
                } else {
                    val intent = Intent(this, ChatActivity::class.java)
                    // sortOrder is used as the room id. A null sortOrder sends -1, but the button
                    // is hidden for values of 0 or less.
                    intent.putExtra("roomId", agendaItem?.sortOrder ?: -1)
                    startActivity(intent, null)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                }
            }
            if ((agendaItem?.sortOrder ?: 0) <= 0) (findViewCached(R.id.buttonChat) as FloatingActionButton?)?.visibility =
                View.GONE
            // Runs after all listeners are set. It loads the saved rating and hides buttons based
            // on modules and the item's flags.
            updateActionButtons()
            // Registered only on this path. onDestroy unregisters it on every path, and
            // LocalBroadcastManager ignores a receiver that was never registered.
            LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, IntentFilter("CLEAR_AGENDA_DETAILS"))
        } else {
            finish()
        }
    }

    /**
     * sender is the view to hide once a download leaves the file on disk. A present file is
     * opened, and a missing one is downloaded first and then left for the next tap to open.
     */
    private fun openMaterial(material: Section, sender: View) {
        val userService = UserService(this)
        // onlyLogged equal to 1 blocks logged-out users before any file check or download.
        if (material.onlyLogged == 1 && !userService.isLoggedIn) {
            val message = getString(R.string.alert_material_logged)
            AppUtils.showErrorAlert(this, message, null)
            return
        }
        // The same file path is used for the exists check here, for the download and for the final
        // check in onFinished.
        val destFile = FileDownloader.getMaterialFile(this, material, "")
        if (destFile.exists()) {
            // Logs an event with the material id each time a stored file is opened. Downloads are
            // not logged here.
            MKApp.instance!!.logManager.logEvent(
                15, 3, 2, material.id)
            val intent = Intent(Intent.ACTION_VIEW)
            val mimeTypeMap = MimeTypeMap.getSingleton()
            // The MIME type comes from the URL's extension, not the stored file. An unknown
            // extension gives a null type and leaves the choice of app to the system.
            val ext = MimeTypeMap.getFileExtensionFromUrl(material.url)
            // The file is shared as a content URI from the app's FileProvider authority, and
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
            val uri = FileProvider.getUriForFile(
                this, "pl.mkonferencja.kikeevents.provider", destFile)
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.setDataAndType(uri, mimeTypeMap.getMimeTypeFromExtension(ext))
            // Without an app for this type, startActivity throws ActivityNotFoundException, and
            // the user gets an error alert instead of a crash.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                val message = getString(R.string.no_file_handler)
                AppUtils.showErrorAlert(this, message, null)
            }
        } else {
            // FileDownloader takes a list, so the single material is wrapped in one.
            val materials = arrayListOf(material)

            val fileDownloader = FileDownloader(this)
            val progressDialog = HorizontalProgressDialog.newInstance(
                material.name, getString(R.string.cancel), object : HorizontalProgressDialog.ConfirmListener {
                override fun onConfirm() {
                // Cancel stops the running download task started by download below.
                fileDownloader.downloadTask!!.cancel(
                    true
                )
            } })
            progressDialog.show(supportFragmentManager, "ProgressDialog")
            // The dialog is shown before the download starts, so progress callbacks have a dialog
            // to update.
            fileDownloader.download(object : FileDownloader.DownloadListener {
                override fun onProgress(percent: Int, message: String) {
                    // The progress bar and message view can still be null when the first updates
                    // arrive before the dialog has built its views, so each is checked.
                    if (progressDialog.progressBar != null) progressDialog.progressBar!!.progress =
                        percent
                    if (progressDialog.messageView != null) progressDialog.messageView!!.text =
                        message
                }

                override fun onFinished(success: Boolean) {
                    // Any exception while closing the dialog is ignored, so the sender below is
                    // still hidden after a successful download.
                    try {
                        progressDialog.dismiss()
                    } catch (e: Exception) {
                    }
                    // The file decides, so the button stays while the file is missing.
                    if (destFile.exists()) sender.visibility = View.GONE
                }
            }, materials)
        }
    }

    /**
     * Reloads the saved rating and comment for this agenda id, then sets button visibility from
     * app modules and the item's rateEnabled and questionsEnabled flags.
     */
    fun updateActionButtons() {
        // Keys include the agenda id, for example "agenda_comment_42" and "agenda_rate_42", so
        // each item keeps its own saved values.
        comment = preferences.getString("agenda_comment_${agendaItem?.id}", "")
        rating = preferences.getInt("agenda_rate_${agendaItem?.id}", 0).toFloat()

        // Counts how many of the rate and question buttons were hidden. Both hidden removes their
        // shared row.
        var hidden = 0
        // INVISIBLE keeps the button's space, so the other button in the row stays in place.
        if ((appConfig != null && !appConfig!!.isModuleEnabled(102)) ||
            (agendaItem != null && !agendaItem!!.rateEnabled)) {
            (findViewCached(R.id.buttonRate) as Button?)?.visibility = View.INVISIBLE
            hidden++
        }
        // A saved rating above 0 changes the label and icon, and the same click then opens the
        // dialog with that rating.
        if (rating > 0) {
            (findViewCached(R.id.buttonRate) as Button?)?.setText(R.string.show_rate)
            (findViewCached(R.id.buttonRate) as MaterialButton).setIconResource(R.drawable.ic_favourited)
        }
        if ((appConfig != null && !appConfig!!.isModuleEnabled(103)) ||
                (agendaItem != null && !agendaItem!!.questionsEnabled)) {
            (findViewCached(R.id.buttonQuestion) as Button?)?.visibility = View.INVISIBLE
            hidden++
        }
        // The show-questions row depends on module 111 and questionsEnabled, and is removed with
        // GONE.
        if ((appConfig != null && !appConfig!!.isModuleEnabled(111)) ||
                (agendaItem != null && !agendaItem!!.questionsEnabled)) {
            (findViewCached(R.id.viewShowQuestions) as LinearLayout?)?.visibility = View.GONE
        }
        // The show-rate row is removed only when rating is unavailable and module 103 is also
        // disabled.
        if ((appConfig != null && !appConfig!!.isModuleEnabled(102)) ||
                (agendaItem != null && !agendaItem!!.rateEnabled)) {
            if (appConfig != null && !appConfig!!.isModuleEnabled(103)) {
                (findViewCached(R.id.viewShowRate) as LinearLayout?)?.visibility = View.GONE
            }
        }
        // Only when both buttons were hidden above is the whole rate-and-ask row removed.
        if (hidden == 2) {
            (findViewCached(R.id.viewRateAndAsk) as LinearLayout?)?.visibility = View.GONE
        }
    }

    /**
     * Handles the sign-up button, the free-seat text and the participant list, all of which apply
     * only when registrationOpen is true.
     */
    fun updateSignUpButton() {
        if (agendaItem != null && agendaItem!!.registrationOpen) {
            val buttonAgendaSignUp = findViewCached(R.id.buttonAgendaSignUp) as MaterialButton
            AppUtils.tintButton(buttonAgendaSignUp, accentColor)
            // Free places are clamped at 0. For example, a maximum of 50 with 53 participants
            // shows 0 free, not -3.
            var freeSpace = agendaItem!!.maxParticipants - agendaItem!!.participantsCount
            if (freeSpace < 0) freeSpace = 0

            // The text gets the free places and the maximum, as in 20 free out of 50.
            val textSeats = findViewCached(R.id.textViewParticipantsSeats) as AppCompatTextView?
            if (textSeats != null) {
                textSeats.text = getString(
                    R.string.agenda_register_free_space,
                    freeSpace, agendaItem?.maxParticipants)
            }

            // online marks the user as already signed up, so the button is disabled and labeled
            // signed_in.
            if (agendaItem != null && agendaItem!!.online) {
                (findViewCached(R.id.buttonAgendaSignUp) as Button?)?.isEnabled = false
                (findViewCached(R.id.buttonAgendaSignUp) as Button?)?.setText(R.string.signed_in)
            } else {
                // The sign-up button is hidden when the participant count reaches the maximum.
                if (agendaItem!!.maxParticipants - agendaItem!!.participantsCount <= 0) {
                    (findViewCached(R.id.buttonAgendaSignUp) as Button?)?.visibility = View.GONE
                } else {
                    (findViewCached(R.id.buttonAgendaSignUp) as Button?)?.setText(R.string.sign_in)
                    (findViewCached(R.id.buttonAgendaSignUp) as Button?)?.setOnClickListener {
                        // Sign-up needs a logged-in user. Otherwise an alert is shown and no
                        // dialog opens.
                        if (!UserService(applicationContext).isLoggedIn) {
                            val message = getString(R.string.alert_chat_must_be_login)
                            AppUtils.showAlert(this, message, null)
                        } else {
                            // Items that take more than one place per registration ask for a value
                            // up to amountLimitPerRegister. Other items only ask for confirmation.
                            if ((this.agendaItem?.amountLimitPerRegister ?: 0) > 1) {
                                // The chosen amount goes to AgendaVoteListener with this agenda
                                // id, and the dialog's maximum is amountLimitPerRegister.
                                val rangeInputHandler = AgendaVoteListener(this, this.agendaItem!!.id)
                                val range = RangeInputDialog()
                                range.listener = rangeInputHandler
                                range.maxValue = this.agendaItem!!.amountLimitPerRegister
                                range.show(supportFragmentManager, "Dialog")
                            } else {
                                // The confirm action goes to AgendaSignUpListener with the agenda
                                // id, or 0 when the item is null.
                                AppUtils.showConfirmDialog(
                                    this,
                                    null,
                                    this.getString(R.string.alert_sing_in_activity),
                                    this.getString(R.string.cancel),
                                    this.getString(R.string.sign_in),
                                    null,
                                    AgendaSignUpListener(this, this.agendaItem?.id ?: 0),
                                    null,
                                    null,
                                    null,
                                    false
                                )
                            }
                        }
                    }
                }
            }

            // location holds a JSON array. A null location or text that fails to parse leaves
            // participants null, and the participant rows are hidden.
            var participants: JSONArray? = null
            try {
                // Only a JSONException is caught. It is printed, and participants stays null.
                participants = agendaItem?.location?.let { JSONArray(it) }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            if (participants != null && participants.length() > 0) {
                // The parsed array goes to listParticipantsIncluding with 0. Each returned
                // participant gets a row in the details list.
                val participantList = MKApp.instance!!.dataStorage!!.listParticipantsIncluding(
                    participants, 0)
                (findViewCached(R.id.linearParticipants) as LinearLayout?)?.visibility = View.VISIBLE
                (findViewCached(R.id.linearParticipantsDetails) as LinearLayout?)?.visibility = View.VISIBLE
                for (participant in participantList) {
                    @SuppressLint("InflateParams") val linSpeaker =
                        View.inflate(this, R.layout.item_speaker, null) as LinearLayout
                    val tvText =
                        linSpeaker.findViewById<View>(R.id.textViewSpeakerText)
                                as TextView?
                    val tvTitle = linSpeaker.findViewById<View>(R.id.textViewSpeakerTitle)
                            as TextView?
                    val imageView = linSpeaker.findViewById<View>(R.id.imageViewSpeaker)
                            as ImageView?
                    tvText?.text = if (AppUtils.isNotEmpty(participant.firstName))
                        // The full name is built from first and last names when firstName is not
                        // empty, and otherwise nick is shown.
                        participant.firstName + " " + participant.lastName else participant.nick
                    tvTitle?.text = participant.displayName()
                    // A participant without a photo shows the ic_no_avatar placeholder.
                    ImageLoader
                        .loadWithoutSizeMultiplier(imageView, participant.photo, R.drawable.ic_no_avatar, false, false)
                    // The participant is stored in the row's tag.
                    linSpeaker.tag = participant
                    (findViewCached(R.id.linearParticipantsDetails) as LinearLayout?)?.addView(linSpeaker)
                }
            } else {
                (findViewCached(R.id.textViewParticipants) as TextView?)?.visibility = View.GONE
                (findViewCached(R.id.linearParticipantsDetails) as LinearLayout?)?.visibility = View.GONE
            }
        } else {
            (findViewCached(R.id.linearParticipants) as LinearLayout?)?.visibility = View.GONE
        }
    }

    /**
     * Shares the material's URL as plain text through a chooser. The file itself is not attached.
     */
    override fun onFileSelected(material: Section) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, material.url)
        startActivity(Intent.createChooser(intent, getString(R.string.share)))
    }

    override fun finish() {
        // Every exit, whether from the back arrow, the close broadcast or a missing item, plays
        // the slide-back transition.
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    /**
     * The FileAdapter share callback opens the material here, going through the same login check
     * and download as the row buttons.
     */
    override fun onFileShare(material: Section, sender: View) {
        openMaterial(material, sender)
    }

    /**
     * Clears the survey rows before adding the loaded ones, because this runs on every onResume and after every survey
     * result, and would otherwise add duplicate rows.
     */
    fun loadSurvey() = lifecycleScope.launch {
        // The container is looked up on the main thread before the database work moves to the IO
        // dispatcher.
        val linSurvey =
            findViewCached(R.id.linearSurveysDetails) as LinearLayout?
        val surveys = withContext(Dispatchers.IO) {
            val dataStorage = MKApp.instance!!.dataStorage
            val dbObj = dataStorage!!.readableDatabase
            // Only published surveys of this agenda are listed. An endDate of 0 counts as no end.
            // Others must end no earlier than now, which is compared in seconds, so endDate is
            // read as seconds.
            val cursor = dbObj.rawQuery(
                "SELECT * FROM Survey WHERE agendaItemId = ? AND published = 1 AND (endDate == 0 OR endDate >= ?)", arrayOf(
                    (if (agendaItem != null) agendaItem!!.id else 0).toString(),
                    (System.currentTimeMillis() / 1000).toString()
                )
            )
            cursor.moveToFirst()
            val surveyArrayList = arrayListOf<Tournament>()
            while (!cursor.isAfterLast) {
                // readSurvey reads the current cursor row, and each survey then loads its
                // questions into rounds with a separate query.
                val tournament = dataStorage.readSurvey(cursor)
                tournament.rounds = dataStorage.loadSurveyQuestions(tournament.id)
                surveyArrayList.add(tournament)
                cursor.moveToNext()
            }
            cursor.close()
            // The list is the result of withContext, and the code after it runs back on the
            // lifecycle scope's main dispatcher.
            surveyArrayList
        }
        linSurvey?.removeAllViews()
        if (surveys.size > 0) {
            // The section is shown again on each load with surveys, because an earlier load with
            // none may have hidden it.
            findViewCached(R.id.linearSurvey)!!.visibility = View.VISIBLE
            for (s in surveys) {
                @SuppressLint("InflateParams") val v =
                    View.inflate(this@AgendaDetailActivity, R.layout.item_survey, null)
                (findViewCached(R.id.linearSurveysDetails) as LinearLayout?)?.addView(v)
                v.findViewById<View>(R.id.lineSurvey).visibility = View.VISIBLE
                val tvSurveyName = v.findViewById<View>(R.id.textViewSurveyName) as TextView?
                tvSurveyName?.text = s.name
                // Each click logs an event with the survey id, then opens the survey through
                // surveyLauncher so the list reloads when it returns.
                v.setOnClickListener {
                    MKApp.instance!!.logManager.logEvent(12, 3, 2, s.id)
                    val intent = Intent(this@AgendaDetailActivity, SurveyActivity::class.java)
                    intent.putExtra("surveyId", s.id)
                    surveyLauncher?.launch(intent, null)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                }
            }
        } else {
            (findViewCached(R.id.linearSurvey) as LinearLayout?)?.visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_agenda_details, menu)
        // The share item is hidden when module 105 is disabled, matching the per-material share
        // buttons.
        if (appConfig != null && !appConfig!!.isModuleEnabled(105)) {
            val item = menu.findItem(R.id.action_share)
            item.isVisible = false
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, including when onCreate finished early without registering the
        // receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow goes through the overridden finish, so it gets the same
            // transition.
            android.R.id.home -> {
                finish()
                true
            }

            R.id.action_share -> {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                val c = DatabaseHelper.getConference()
                // The text is built as the conference name and title, then the start date on a new
                // line, then the description as HTML-derived text when it is not empty. trim
                // applies only to the description part.
                val msgBody = (c.name + " " + agendaItem?.title).toString() + ("\n" + agendaItem?.startDate.toString()).toString() +
                        if (AppUtils.isNotEmpty(agendaItem?.description))
                            ("\n" + agendaItem?.description?.let { AppUtils.fromHtml(it) }).toString().trim()
                        else ""
                sharingIntent.putExtra(Intent.EXTRA_TEXT, msgBody)
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)))
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Surveys are loaded here and not in onCreate, so the first load and every return to the
     * screen both refresh them.
     */
    override fun onResume() {
        super.onResume()
        if (agendaItem == null) {
            finish()
        } else loadSurvey()
    }

    companion object {
        /**
         * The Intent extra key under which the Session to show is expected.
         */
        const val AGENDA_ITEM = "tag_agenda_item"
        const val DEFAULT_ID = 0
    }
}
