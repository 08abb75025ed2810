/*
 * Shows the details of one article passed in the launching intent: its title, date and category
 * subtitle, short and full HTML texts, photo and optional video button. onCreate reads the article
 * and category extras first. It then fills the views and hides those with no data, sets up voting
 * when the category allows it, and applies the colours from the app config. Click handlers, the
 * video checker and the share menu all read the `article` field set in onCreate, and the `loading`
 * flag keeps more than one video check from starting.
 */
package pl.elnobex.mkonferencja.activities

import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.graphics.ColorUtils

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

import app.base.BaseActivity
import app.auth.UserService
import app.listeners.AnimationCycleListener
import app.model.Article
import app.model.ArticleCategory
import app.sync.DatabaseHelper
import app.sync.DateFormats
import app.sync.ImageLoader
import app.ui.callbacks.ArticleVoteTask
import app.ui.callbacks.NewsPhotoIntentFiller
import app.ui.callbacks.VideoUrlChecker

import common.ui.extensions.utils.AppUtils

import pl.mkonferencja.kikeevents.R

import org.json.JSONArray
import org.json.JSONException

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NewsDetailActivity : BaseActivity() {

	/**
	 * Set once in onCreate from the "tag_article" extra and null when that extra is missing or not
	 * an Article; the click handlers dereference it with `!!`, so they rely on onCreate having
	 * found it.
	 */
	var article: Article? = null
	val uiHandler = Handler(Looper.getMainLooper())
	/**
	 * Set to true just before VideoUrlChecker starts, so later taps on the play button only show
	 * the progress indicator instead of starting another check; nothing shown here sets it back to
	 * false.
	 */
	var loading = false

	/**
	 * One listener type that dispatches on an action code: 0 is the fullscreen button and 1 is the
	 * photo, and both open the gallery; 2 is the vote button. `target` is cast to
	 * NewsDetailActivity in each branch.
	 */
	private class ClickHandler(private val action: Int, private val target: Any) : View.OnClickListener {

		override fun onClick(v: View) { when (action) {
			0 -> openGallery(target as NewsDetailActivity)
			1 -> openGallery(target as NewsDetailActivity)
			2 -> {
				val ctx = target as NewsDetailActivity
				val articleId = ctx.article!!.id
				// Logged-out users get a message only; logged-in users get a no/yes dialog whose
				// only callback is an ArticleVoteTask for this article's id.
				if (!UserService(ctx).isLoggedIn()) {
					val message = ctx.getString(R.string.alert_chat_must_be_login)
					AppUtils.showMessage(ctx, message, null)
				} else {
					AppUtils.showDialog(ctx, null, ctx.getString(R.string.alert_payment_next),
							ctx.getString(R.string.no),
							ctx.getString(R.string.yes),
							null,
							ArticleVoteTask(ctx, articleId),
							null, null, null,
							false)
				}
			}
			else -> throw NullPointerException()
		} }
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		var imgUrl: String? = null
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_news_detail)
		title = getString(R.string.details)
		setSupportActionBar(findViewById(R.id.toolbarNews))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.elevation = 0f

		val intent = intent
		// A safe cast, so a wrong or missing extra gives null and the whole article block below is
		// skipped.
		article = intent.getSerializableExtra("tag_article") as? Article
		val category: ArticleCategory? = intent.getSerializableExtra("tag_article_category") as? ArticleCategory

		val imgLogoSmall: ImageView = findViewById(R.id.imageViewLogoSmall)
		imgLogoSmall.setVisibility(View.VISIBLE)
		val imgBtnPlay: ImageButton = findViewById(R.id.imageButtonPlay)
		// The play button starts fully transparent and is faded in further down only when the
		// article has a video.
		imgBtnPlay.setAlpha(0f)
		val imgBtnFullscreen: AppCompatImageButton =
            findViewById(R.id.imageButtonNewsFullscreen)
		imgBtnFullscreen.setColorFilter(Color.WHITE)
		imgBtnFullscreen.setOnClickListener(ClickHandler(0, this))
		imgLogoSmall.setOnClickListener(ClickHandler(1, this))

		article?.let { a ->
			if (category != null && !category.showPublishedDate) {
				findViewById<TextView>(R.id.textViewSubtitle).visibility = View.GONE
				findViewById<ImageView>(R.id.imgTimerWhite).visibility = View.GONE
			}
			findViewById<TextView>(R.id.textViewTitle).text = a.title?.let { AppUtils.parseHtml(it) }

			// With a non-empty category name the subtitle becomes "<formatted date>, <name>";
			// otherwise it holds the formatted date alone, both in the configured time zone.
			if (category != null && category.name.length > 0) {
				val timeZone = getAppConfig()?.timezone
				val text = "${DateFormats.formatTimestampInZone(timeZone, a.publishedAt, DateFormats.shortDateTime, false)}, ${category.name}"
				findViewById<TextView>(R.id.textViewSubtitle).text = AppUtils.parseHtml(text)
			} else {
				val timeZone = getAppConfig()?.timezone
				val text = DateFormats.formatTimestampInZone(timeZone, a.publishedAt, DateFormats.shortDateTime, false)
				findViewById<TextView>(R.id.textViewSubtitle).text = AppUtils.parseHtml(text)
			}

			// A null or empty description hides its view instead of showing an empty block; the
			// short description below follows the same rule.
			if (a.description != null && a.description.isNotEmpty()) {
				findViewById<TextView>(R.id.textViewDetail).text = AppUtils.parseHtml(a.description)
			} else {
				findViewById<TextView>(R.id.textViewDetail).visibility = View.GONE
			}

			if (a.shortDescription != null && a.shortDescription.isNotEmpty()) {
				findViewById<TextView>(R.id.textViewShort).text = AppUtils.parseHtml(a.shortDescription)
			} else {
				findViewById<TextView>(R.id.textViewShort).visibility = View.GONE
			}

			// Kept outside the `let` so the photo check after this block can use it; it stays null
			// when there is no article, which hides the photo and fullscreen button.
			imgUrl = a.photo
			if (!TextUtils.isEmpty(a.video)) {
				imgBtnPlay.visibility = View.VISIBLE
				imgBtnPlay.setAlpha(0f)
				imgBtnPlay.setOnClickListener(object : View.OnClickListener {
					override fun onClick(v: View) {
						val ctx = this@NewsDetailActivity
						val videoUrl = article!!.video
						// Videos are routed by URL: Vimeo links become an iframe HTML string
						// passed to VideoWebActivity as "data"; YouTube links go to AppUtils;
						// other links play directly in VideoActivity when there is no videoAlt,
						// and otherwise a VideoUrlChecker runs first.
						if (videoUrl.contains("vimeo")) {
							// Vimeo page links are embedded through the player URL
							val intent = Intent(ctx, VideoWebActivity::class.java)
							intent.putExtra("data", "<iframe src=\"" +
                                    videoUrl.replace("https://vimeo.com/", "https://player.vimeo.com/video/") +
                                    "\" width=\"100%\" height=\"100%\" frameborder=\"0\" allow=\"autoplay; fullscreen\" allowfullscreen></iframe>")
							ctx.startActivity(intent, null)
							ctx.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
						} else if (videoUrl.contains("youtube")) {
							AppUtils.openYoutubeVideo(ctx, videoUrl)
						} else if (TextUtils.isEmpty(article?.videoAlt)) {
							openVideo(ctx, videoUrl)
						} else {
							ctx.showProgress(R.string.loading)
							if (!ctx.loading) {
								ctx.loading = true
								VideoUrlChecker(ctx).start()
							}
						}
					}
				})
			} else {
				imgBtnPlay.visibility = View.GONE
			}

			// Fades the play button from its current alpha (0) to 0.5 over 700 ms after a 300 ms
			// delay, so it ends half transparent.
			if (!TextUtils.isEmpty(a.video)) {
				val playButton = imgBtnPlay
				val duration = 700L
				val startDelay = 300L
				playButton?.let {
					val animator = ObjectAnimator.ofFloat(playButton, "alpha", playButton.getAlpha(), 0.5f)
					animator.setDuration(duration.toLong())
					animator.setStartDelay(startDelay.toLong())
					animator.start()
					animator.addListener(AnimationCycleListener({}, {}))
				}
			}
		}

		// A blank photo URL hides both the image and the fullscreen button, because neither has
		// anything to show.
		if (AppUtils.isBlankText(imgUrl)) {
			findViewById<ImageView>(R.id.imageViewLogoSmall).visibility = View.GONE
			findViewById<AppCompatImageButton>(R.id.imageButtonNewsFullscreen).visibility = View.GONE
		} else {
			ImageLoader.loadWithoutSizeMultiplier(findViewById(R.id.imageViewLogoSmall), imgUrl)
		}

		// LinkMovementMethod makes the links inside the parsed HTML texts respond to taps.
		findViewById<TextView>(R.id.textViewShort).movementMethod = LinkMovementMethod.getInstance()
		findViewById<TextView>(R.id.textViewShort).isClickable = true
		findViewById<TextView>(R.id.textViewDetail).movementMethod = LinkMovementMethod.getInstance()
		findViewById<TextView>(R.id.textViewDetail).isClickable = true

		var txtDates: String? = ""
		// Voting UI appears only when the category's voteable value is exactly 1; any other value
		// hides the button.
		if (category != null && category.voteable == 1) {
			findViewById<MaterialButton>(R.id.buttonVote).visibility = View.VISIBLE
			findViewById<MaterialButton>(R.id.buttonVote).setOnClickListener(ClickHandler(2, this))
			val userService = UserService(this)
			var jsonArray: JSONArray? = null
			try {
				// "myVotes" is read from prefs as a JSON array of voted ids; if parsing fails,
				// jsonArray stays null and is passed on unchanged.
				jsonArray = JSONArray(getAppConfig()?.prefs?.getString("myVotes", ""))
			} catch (e: JSONException) {
				e.printStackTrace()
			}
			// A logged-in user whose stored votes already contain this article's id sees the
			// button disabled and relabelled.
			if (userService.isLoggedIn() && userService.containsId(article!!.id, jsonArray)) {
				markVoted()
			}

			// vote bounds are Unix timestamps in seconds; 0 means no bound
			val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
			// Now is compared in seconds (millis / 1000). With start 1000, end 2000 and now 2500,
			// end < now disables the button. The dates text is still shown. When both bounds are
			// 0, no branch runs, txtDates stays empty and the dates view is left as the layout
			// defines it.
			if (category.voteStartsAt > 0 && category.voteEndsAt > 0) {
				if (category.voteStartsAt > System.currentTimeMillis() / 1000 || category.voteEndsAt < System.currentTimeMillis() / 1000) {
					findViewById<MaterialButton>(R.id.buttonVote).setEnabled(false)
				}
				txtDates = getString(R.string.votes_from_to,
						dateFormatter.format(Date(category.voteStartsAt * 1000L)),
						dateFormatter.format(Date(category.voteEndsAt * 1000L)))
			} else if (category.voteStartsAt > 0 && category.voteEndsAt == 0) {
				if (category.voteStartsAt > System.currentTimeMillis() / 1000) {
					findViewById<MaterialButton>(R.id.buttonVote).setEnabled(false)
				}
				txtDates = getString(R.string.votes_from,
						dateFormatter.format(Date(category.voteStartsAt * 1000L)))
			} else if (category.voteStartsAt == 0 && category.voteEndsAt > 0) {
				if (category.voteEndsAt < System.currentTimeMillis() / 1000) {
					findViewById<MaterialButton>(R.id.buttonVote).setEnabled(false)
				}
				txtDates = getString(R.string.votes_to,
						dateFormatter.format(Date(category.voteEndsAt * 1000L)))
			}
			// Only a branch above that produced a date range makes the dates view visible.
			if (!TextUtils.isEmpty(txtDates)) {
				findViewById<TextView>(R.id.textViewVoteDates).visibility = View.VISIBLE
				findViewById<TextView>(R.id.textViewVoteDates).text = txtDates
			}
		} else {
			findViewById<MaterialButton>(R.id.buttonVote).visibility = View.GONE
		}

		// Theme colours are applied only when an app config is available; the play button
		// background, app bar, info area and toolbar all take the primary colour.
		getAppConfig()?.let { config ->
			findViewById<MaterialButton?>(R.id.buttonVote)?.let { btn ->
				AppUtils.applyButtonColor(btn, config.accentColor)
			}
			val imgButtonBg = findViewById<ImageButton>(R.id.imageButtonPlay).background
			imgButtonBg.colorFilter = PorterDuffColorFilter(config.primaryColor, PorterDuff.Mode.SRC_ATOP)
			findViewById<AppBarLayout>(R.id.relativeLayoutNews).setBackgroundColor(config.primaryColor)
			findViewById<RelativeLayout>(R.id.relativeLayoutNewsInfo).setBackgroundColor(config.primaryColor)

			// Alpha 153 of 255 gives the fullscreen button a tint of the primary colour at about
			// 60% opacity.
			findViewById<AppCompatImageButton>(R.id.imageButtonNewsFullscreen).backgroundTintList = ColorStateList(
					arrayOf(intArrayOf(0)),
					intArrayOf(ColorUtils.setAlphaComponent(config.primaryColor, 153))
			)
			findViewById<MaterialToolbar?>(R.id.toolbarNews)?.setBackgroundColor(config.primaryColor)
		}
	}

    /**
     * Disables the vote button and changes its label to the voted text; onCreate calls it when the
     * stored votes already contain this article.
     */
    fun markVoted() {
        findViewById<MaterialButton?>(R.id.buttonVote)?.isEnabled = false
        findViewById<MaterialButton?>(R.id.buttonVote)?.text = getString(R.string.is_voted)
    }

	/**
	 * The transition is set after super.finish() so the exit uses the slide-to-right animation,
	 * including when the home button calls finish().
	 */
	override fun finish() {
		super.finish()
		overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_agenda_details, menu)
		val config = getAppConfig()
		// The share item stays visible only when a config exists and reports module 105 as
		// enabled.
		if (config == null || !config.isModuleEnabled(105)) {
			menu.findItem(R.id.action_share).isVisible = false
		}
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
		android.R.id.home -> {
			finish()
			true
		}
		R.id.action_share -> {
			val intent = Intent(Intent.ACTION_SEND)
			intent.setType("text/plain")
			// The shared text is the conference name, a blank line and the article title, plus the
			// short description with its HTML removed when that text is not blank.
			var fullText = DatabaseHelper.getConference().name + "\n\n" + article?.title
			val shortText = article?.shortDescription
			if (shortText != null && !AppUtils.isBlankText(shortText)) {
				fullText += "\n\n" + AppUtils.parseHtml(shortText).toString()
			}
			intent.putExtra(Intent.EXTRA_TEXT, fullText)
			startActivity(Intent.createChooser(intent, getString(R.string.share)))
			true
		}
		else -> super.onOptionsItemSelected(item)
	}

	companion object {
		/**
		 * NewsPhotoIntentFiller is invoked on the intent to add the photo extras before
		 * GalleryDetailActivity starts.
		 */
		fun openGallery(activity: NewsDetailActivity) {
			val filler = NewsPhotoIntentFiller(activity)
			val intent = Intent(activity, GalleryDetailActivity::class.java)
			filler(intent)
			activity.startActivity(intent, null)
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
		}

		/**
		 * Plays a URL directly in VideoActivity, passed as the "url" extra; the click handler uses
		 * it for videos that are neither Vimeo nor YouTube and have no videoAlt.
		 */
		fun openVideo(activity: NewsDetailActivity, url: String) {
			val intent = Intent(activity, VideoActivity::class.java)
			intent.putExtra("url", url)
			activity.startActivity(intent, null)
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
		}

		const val DEFAULT_INDEX = 0
	}
}
