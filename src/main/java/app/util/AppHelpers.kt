/*
 * Gathers view, text, intent, dialog and animation helpers, most of which take a loosely typed
 * host (an Activity, Fragment, View or Context). They resolve the host through contextOf,
 * activityOf and rootViewOf before acting, and a host that resolves to nothing mostly makes them
 * do nothing or return null or false. The text, HTML and file helpers delegate to
 * app.sync.AppUtils, and many members only forward to another member. Dialog tags are shared
 * through shownDialogs: showDialog fills it and isDialogShown reads it, keyed weakly by activity.
 */
package app.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.WeakHashMap

/**
 * The lookaheads demand at least one digit, one lower-case letter, one upper-case letter and one
 * character outside A-Z, a-z and 0-9, and .{8,} demands 8 characters in all. For example,
 * "Abcdef1!" matches, while "abcdef1!" fails for lack of an upper-case letter.
 */
private const val PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[^A-Za-z0-9]).{8,}$"

/** A disabled filled button's colour (12% black), under its grey label. */
private const val DISABLED_BUTTON_COLOR = 0x1F000000

/** Tags of the dialogs shown through [AppHelpers.showDialog] and still open, per activity. */
private val shownDialogs = WeakHashMap<Activity, MutableSet<String>>()

/** The app's view, text and intent helpers. */
object AppUtils : AppHelpers()

/**
 * The app's shared view, text and intent helpers. The helper objects of the other packages
 * (common.util.AppUtils, app.utils.AppUtils, ...) are these same helpers.
 * A host is an Activity, a Fragment, a View or a Context.
 */
open class AppHelpers {

    // ---- hosts ----

    fun contextOf(host: Any?): Context? = when (host) {
        is Fragment -> host.context
        is View -> host.context
        is Context -> host
        else -> null
    }

    // A Fragment or an Activity returns at once. Any other host has its context unwrapped through
    // baseContext until an Activity turns up, so a view inflated with a themed wrapper still
    // reaches its activity. An application context ends in null.
    fun activityOf(host: Any?): Activity? {
        var c: Context? = when (host) {
            is Fragment -> return host.activity
            is Activity -> return host
            else -> contextOf(host)
        }
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    // An Activity host yields its android.R.id.content view. A Fragment whose view is not created
    // yields null.
    private fun rootViewOf(host: Any?): View? = when (host) {
        is View -> host
        is Fragment -> host.view
        else -> activityOf(host)?.findViewById(android.R.id.content)
    }

    // ---- text ----

    fun isEmpty(text: CharSequence?): Boolean = app.sync.AppUtils.isEmpty(text)

    fun isNotEmpty(text: CharSequence?): Boolean = !isEmpty(text)

    fun hasText(text: CharSequence?): Boolean = !isEmpty(text)

    // Unlike isEmpty, this counts whitespace-only text as blank.
    fun isBlankText(text: CharSequence?): Boolean = text == null || text.isBlank()

    // Any object is judged by its toString text, so a value whose toString is empty counts as no
    // value.
    fun hasValue(value: Any?): Boolean = value != null && !isEmpty(value.toString())

    // The text is trimmed, so "  a " gives "a". A null view or null text gives "".
    fun textOf(view: TextView?): String = view?.text?.toString()?.trim() ?: ""

    fun isValidEmail(email: CharSequence?): Boolean =
        email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun isValidPassword(password: CharSequence?): Boolean =
        password != null && Regex(PASSWORD_PATTERN).matches(password)

    fun fromHtml(html: String?): SpannableString = SpannableString(app.sync.AppUtils.htmlToSpannable(html ?: ""))

    /** Plain text of a possibly HTML-formatted server text. */
    fun toDisplayText(text: String?): String = if (isEmpty(text)) "" else fromHtml(text).toString().trim()

    // A null object gives "" without calling the delegate. optStringOrNull then maps "" to null,
    // so a missing field and an empty one look the same.
    fun optString(json: JSONObject?, name: String): String = if (json == null) "" else app.sync.AppUtils.optString(json, name)

    fun optStringOrNull(json: JSONObject?, name: String): String? = optString(json, name).ifEmpty { null }

    /** True for a colour code of 3, 6 or 8 hex digits (without the leading '#'). */
    fun isNumericHexCode(code: String?): Boolean =
        code != null && (code.length == 3 || code.length == 6 || code.length == 8) && code.all { Character.digit(it, 16) >= 0 }

    /** SHA-256 of the text as lower-case hex. */
    fun hashPin(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    // ---- numbers, dates, lists ----

    fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    // The Date overload below passes epoch milliseconds to this one.
    fun isSameDay(first: Long, second: Long): Boolean = app.sync.AppUtils.isSameDay(first, second)

    fun isSameDay(first: Date, second: Date): Boolean = isSameDay(first.time, second.time)

    // Uses the default Calendar, so the day boundary is the device's local midnight. For example,
    // 14:35:12.250 becomes 00:00:00.000 of the same local day.
    fun startOfDay(date: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.time
    }

    /** Compares two numbers; a missing number sorts first. */
    fun compareInts(first: Int?, second: Int?): Int = compareValues(first, second)

    // A null collection counts as 0.
    fun size(items: Collection<*>?): Int = items?.size ?: 0

    // Collections.sort sorts the list in place and keeps the order of equal elements.
    fun <T> sortList(items: MutableList<T>, comparator: Comparator<in T>) = Collections.sort(items, comparator)

    // A null array gives null, not an empty list.
    fun <T> toList(items: Array<T>?): List<T>? = items?.toList()

    // ---- screen ----

    fun getScreenWidth(activity: Activity): Int = activity.resources.displayMetrics.widthPixels

    fun getScreenDensity(activity: Activity): Float = activity.resources.displayMetrics.density

    /** The screen size class: 1 small, 2 normal, 3 large, 4 xlarge. */
    fun screenSize(activity: Activity): Int =
        activity.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

    // ---- keyboard ----

    fun hideKeyboard(host: Any?) {
        // A host with no context hides nothing.
        val context = contextOf(host) ?: return
        // The window token comes from the View host itself. For a Fragment it comes from its root
        // view, or else its activity's focused view. For any other host it comes from the
        // activity's focused view, or else its decor view. If none of these exists, nothing is
        // hidden.
        val view = when (host) {
            is View -> host
            is Fragment -> host.view ?: host.activity?.currentFocus
            else -> activityOf(host)?.currentFocus ?: activityOf(host)?.window?.decorView
        } ?: return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // ---- messages ----

    /** A short message: a snackbar on the anchor view when one is given, else a toast. */
    fun showMessage(host: Any?, message: String?, anchorView: View? = null) {
        // With an anchor the host is not needed at all. The snackbar goes through
        // app.sync.AppUtils with 0 as its colour argument, the same call showSnackbar makes.
        if (anchorView != null) {
            app.sync.AppUtils.showSnackbar(anchorView, message ?: "", 0, Snackbar.LENGTH_LONG)
            return
        }
        val context = contextOf(host) ?: return
        // The toast uses the application context, and a null message shows as empty text.
        Toast.makeText(context.applicationContext, message ?: "", Toast.LENGTH_LONG).show()
    }

    /** A message in a snackbar on the given view, else on the host's root view. */
    fun showSnackbar(host: Any?, message: String?, view: View? = null) {
        // Falls back to a toast when neither the given view nor the host's root view exists.
        val target = view ?: rootViewOf(host)
        if (target == null) {
            showMessage(host, message)
            return
        }
        app.sync.AppUtils.showSnackbar(target, message ?: "", 0, Snackbar.LENGTH_LONG)
    }

    /** A snackbar in an error colour. */
    fun showErrorSnackbar(host: Any?, message: String?, view: View? = null) {
        val target = view ?: rootViewOf(host)
        val context = contextOf(host)
        // The colour resource needs a context too, so missing either the target or the context
        // falls back to a plain toast.
        if (target == null || context == null) {
            showMessage(host, message)
            return
        }
        app.sync.AppUtils.showSnackbar(target, message ?: "", ContextCompat.getColor(context, pl.mkonferencja.kikeevents.R.color.red), Snackbar.LENGTH_LONG)
    }

    /** A snackbar in an information colour. */
    fun showInfoSnackbar(host: Any?, message: String?, view: View? = null) {
        val target = view ?: rootViewOf(host)
        val context = contextOf(host)
        if (target == null || context == null) {
            showMessage(host, message)
            return
        }
        app.sync.AppUtils.showSnackbar(target, message ?: "", ContextCompat.getColor(context, pl.mkonferencja.kikeevents.R.color.green), Snackbar.LENGTH_LONG)
    }

    // Unlike showMessage, this toast goes through the app.sync.AppUtils helper.
    fun showToast(host: Any?, message: String?) {
        val context = contextOf(host) ?: return
        app.sync.AppUtils.showToast(context, message ?: "")
    }

    // Without an anchor this shows an ordinary toast, not an error-coloured message.
    // showErrorAlert falls back to a dialog instead.
    fun showError(host: Any?, message: String?, anchorView: View? = null) {
        if (anchorView != null) showErrorSnackbar(host, message, anchorView) else showMessage(host, message)
    }

    fun showInfo(host: Any?, message: String?, anchorView: View? = null) {
        if (anchorView != null) showInfoSnackbar(host, message, anchorView) else showMessage(host, message)
    }

    // Never passes an anchor, so this is always a plain toast through showInfo and showMessage.
    // showErrorMessage below works the same way.
    fun showSuccess(host: Any?, message: String?) = showInfo(host, message)

    fun showErrorMessage(host: Any?, message: String?) = showError(host, message)

    /** A message the user confirms with OK; on an anchor view it shows as a snackbar instead. */
    fun showAlert(host: Any?, message: String?, anchorView: View? = null) {
        if (anchorView != null) {
            showSnackbar(host, message, anchorView)
            return
        }
        val context = contextOf(host) ?: return
        // Arguments are positional: the null is negativeText and OK is positiveText. The dialog
        // has no title.
        showDialog(host, null, message, null, context.getString(android.R.string.ok))
    }

    fun showErrorDialog(host: Any?, message: String?) {
        val context = contextOf(host) ?: return
        // The title is the error string, and the only button is OK in the positive slot.
        showDialog(host, context.getString(pl.mkonferencja.kikeevents.R.string.error), message, null, context.getString(android.R.string.ok))
    }

    // ---- dialogs ----

    /**
     * An alert dialog with up to three buttons; each button runs its action (if any) and closes
     * the dialog. A tag marks the dialog as open for [isDialogShown] until it is dismissed.
     */
    fun showDialog(
        host: Any?,
        title: String? = null,
        message: String? = null,
        negativeText: String? = null,
        positiveText: String? = null,
        neutralText: String? = null,
        positiveAction: (() -> Unit)? = null,
        negativeAction: (() -> Unit)? = null,
        neutralAction: (() -> Unit)? = null,
        tag: String? = null,
        cancelable: Boolean = true
    ): AlertDialog? {
        // Needs a real activity. A host without one, or an activity already finishing, gets null
        // back and no dialog.
        val activity = activityOf(host) ?: return null
        if (activity.isFinishing) return null
        val builder = AlertDialog.Builder(activity)
        if (title != null) builder.setTitle(title)
        if (message != null) builder.setMessage(message)
        // A button appears only when its text is given, and its action may be null. After the
        // action runs, AlertDialog closes itself. Callers must keep the parameter order, where
        // negativeText comes before positiveText.
        if (positiveText != null) builder.setPositiveButton(positiveText) { _, _ -> positiveAction?.invoke() }
        if (negativeText != null) builder.setNegativeButton(negativeText) { _, _ -> negativeAction?.invoke() }
        if (neutralText != null) builder.setNeutralButton(neutralText) { _, _ -> neutralAction?.invoke() }
        builder.setCancelable(cancelable)
        val dialog = builder.create()
        if (tag != null) {
            // The tag is recorded before show and dropped by the dismiss listener. The WeakHashMap
            // lets a destroyed activity be collected along with its tags.
            shownDialogs.getOrPut(activity) { HashSet() }.add(tag)
            dialog.setOnDismissListener(DialogInterface.OnDismissListener { shownDialogs[activity]?.remove(tag) })
        }
        dialog.show()
        return dialog
    }

    // An activity that never showed a tagged dialog gives false.
    fun isDialogShown(activity: Activity, tag: String): Boolean = shownDialogs[activity]?.contains(tag) == true

    // ---- intents ----

    private fun start(host: Any?, intent: Intent): Boolean {
        val context = contextOf(host) ?: return false
        return try {
            // A start from a non-activity context needs NEW_TASK. When no app can handle the
            // intent, a toast is shown and false is returned, which openPlayStore relies on.
            if (activityOf(host) == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            showToast(context, context.getString(pl.mkonferencja.kikeevents.R.string.no_file_handler))
            false
        }
    }

    private fun withScheme(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://") || url.contains("://")) url else "http://$url"

    /** Opens the address in a browser; false when it is empty or no app can open it. */
    fun openUrl(host: Any?, url: String?): Boolean {
        if (isEmpty(url)) return false
        // The address is trimmed before the scheme check and parsing.
        return start(host, Intent(Intent.ACTION_VIEW, Uri.parse(withScheme(url!!.trim()))))
    }

    /** Opens the page in a custom tab with the given toolbar colour. */
    fun openInAppWeb(host: Any?, color: Int, url: String?) {
        // An empty address or a missing context does nothing.
        if (isEmpty(url)) return
        val context = contextOf(host) ?: return
        val intent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(color).build())
            .build()
        try {
            if (activityOf(host) == null) intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.launchUrl(context, Uri.parse(withScheme(url!!.trim())))
        } catch (e: ActivityNotFoundException) {
            // When no app can show the custom tab, the plain browser intent of openUrl is tried
            // instead.
            openUrl(host, url)
        }
    }

    fun openYoutubeVideo(host: Any?, url: String?) = openUrl(host, url)

    fun openPlayStore(host: Any?, packageName: String) {
        // Tries the store app's market: link first. If that start fails, a toast has already been
        // shown, and the web page of the same package is opened.
        if (!start(host, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))) {
            openUrl(host, "https://play.google.com/store/apps/details?id=$packageName")
        }
    }

    fun callPhone(host: Any?, phone: String?) {
        if (isEmpty(phone)) return
        // ACTION_DIAL only fills in the dialer, so no call permission is needed. An empty number
        // does nothing.
        start(host, Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone!!.trim())))
    }

    fun sendEmail(host: Any?, email: String?, subject: String?) {
        if (isEmpty(email)) return
        // The bare mailto: URI with SENDTO limits the choice to e-mail apps. The address is passed
        // as a one-element array in EXTRA_EMAIL.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email!!.trim()))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject ?: "")
        start(host, intent)
    }

    /** Shares the conference's name and e-mail address as plain text. */
    fun shareConference(host: Any?, email: String?, name: String?) {
        val context = contextOf(host) ?: return
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, name ?: "")
        // Keeps the non-empty values among name and e-mail, one per line. For example, name "Conf"
        // with a null e-mail gives just "Conf". The chooser is titled with the name, or with the
        // app name when the name is null.
        intent.putExtra(Intent.EXTRA_TEXT, listOfNotNull(name, email).filter { !isEmpty(it) }.joinToString("\n"))
        start(host, Intent.createChooser(intent, name ?: context.getString(pl.mkonferencja.kikeevents.R.string.app_name)))
    }

    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    // ---- colours ----

    /** Tints a button, a floating action button or an image button with the colour. */
    fun tint(view: View?, color: Int) {
        // FloatingActionButton is itself an ImageView, so its branch must come before the
        // ImageView one, or the button's icon would be tinted instead of its background. Any other
        // ImageView has its image recoloured with SRC_IN.
        when (view) {
            null -> return
            // An outlined button takes the colour on its stroke; a filled one greys out while disabled.
            is MaterialButton -> if (view.strokeWidth > 0) view.strokeColor = ColorStateList.valueOf(color)
                else view.backgroundTintList = ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(DISABLED_BUTTON_COLOR, color))
            is FloatingActionButton -> view.backgroundTintList = ColorStateList.valueOf(color)
            is ImageView -> view.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            else -> ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
        }
    }

    /** Tints a view's background (for an image button: its background, not its icon). */
    fun setBackgroundTint(view: View?, color: Int) {
        // Unlike tint, this always tints the background, whatever the view's type.
        if (view == null) return
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
    }

    // ---- animations ----

    fun animateScale(view: View?, scaleX: Float, scaleY: Float, duration: Long, endAction: (() -> Unit)? = null) {
        // The end action is attached with withEndAction, which runs only when the animation
        // finishes, not when it is cancelled.
        if (view == null) return
        view.animate().scaleX(scaleX).scaleY(scaleY).setDuration(duration)
            .withEndAction { endAction?.invoke() }.start()
    }

    fun animateY(view: View?, translationY: Float, duration: Long, endAction: (() -> Unit)? = null) {
        if (view == null) return
        view.animate().translationY(translationY).setDuration(duration)
            .withEndAction { endAction?.invoke() }.start()
    }

    fun fadeIn(view: View?, duration: Long, delay: Long = 0) {
        if (view == null) return
        // Alpha is zeroed before the view becomes visible so it never flashes at full opacity.
        // setListener(null) clears a listener left by fadeOut on the view's shared animator, which
        // would otherwise hide the view when this fade ends.
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setStartDelay(delay).setDuration(duration).setListener(null).start()
    }

    fun fadeOut(view: View?, duration: Long, delay: Long = 0) {
        if (view == null) return
        // INVISIBLE keeps the view's space in the layout while it is hidden.
        view.animate().alpha(0f).setStartDelay(delay).setDuration(duration).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.visibility = View.INVISIBLE
            }
        }).start()
    }

    fun showAnimated(view: View?) {
        // Floating action buttons use their own show and hide animations. Other views fade over
        // 200 ms.
        if (view is FloatingActionButton) view.show() else if (view != null) fadeIn(view, 200)
    }

    fun hideAnimated(view: View?) {
        if (view is FloatingActionButton) view.hide() else if (view != null) fadeOut(view, 200)
    }

    // ---- views ----

    /** The TextInputLayout holding the edit text, if any. */
    fun getTextInputLayout(editText: EditText?): TextInputLayout? {
        // Walks up through all ancestors, not just the parent, because TextInputLayout places its
        // EditText inside an inner frame.
        var parent = editText?.parent
        while (parent != null) {
            if (parent is TextInputLayout) return parent
            parent = parent.parent
        }
        return null
    }

    // ---- files ----

    fun decodeScaledBitmap(path: String?, width: Int): Bitmap? = app.sync.AppUtils.decodeScaledBitmap(path, width)

    fun saveJpeg(bitmap: Bitmap, path: String) = app.sync.AppUtils.saveJpeg(bitmap, path)

    // Only checks that something exists at the path. It could be a directory.
    fun isValidPath(path: String?): Boolean = !isEmpty(path) && java.io.File(path!!).exists()

    // ---- more text ----

    fun isEmptyOrNull(text: CharSequence?): Boolean = isEmpty(text)

    fun isFilled(text: CharSequence?): Boolean = !isEmpty(text)

    fun isTextEmpty(text: CharSequence?): Boolean = isEmpty(text)

    fun isEmptyText(text: CharSequence?): Boolean = isEmpty(text)

    fun isNotEmptyText(text: CharSequence?): Boolean = !isEmpty(text)

    fun textString(view: TextView?): String = textOf(view)

    fun getText(view: TextView?): String = textOf(view)

    fun getStringOrNull(json: JSONObject?, name: String): String? = optStringOrNull(json, name)

    fun htmlToSpannable(html: String?): Spannable = app.sync.AppUtils.htmlToSpannable(html ?: "")

    fun toSpannable(html: String?): Spannable = htmlToSpannable(html)

    fun parseHtml(html: String?): Spannable = htmlToSpannable(html)

    fun formatText(html: String?): Spannable = htmlToSpannable(html)

    /** The text without its HTML markup. */
    fun cleanText(text: String?): String = toDisplayText(text)

    // Rounds through dpToPx using the system display density, not an activity's. For example, 3 dp
    // at density 2.625 is 7.875, rounded to 8.
    fun dp(dp: Int): Int = dpToPx(dp)

    fun <T> sortWith(items: MutableList<T>, comparator: Comparator<in T>) = sortList(items, comparator)

    /** The payload DiffUtil hands to a partial rebind: the change kind itself. */
    fun payloadFor(kind: Any): Any = kind

    // ---- more colours ----

    fun tintButton(view: View?, color: Int) = tint(view, color)

    fun tintFab(view: View?, color: Int) = tint(view, color)

    fun tintImageButton(view: View?, color: Int) = tint(view, color)

    fun setTint(view: View?, color: Int) = tint(view, color)

    fun setFabColor(view: View?, color: Int) = tint(view, color)

    fun setButtonColor(view: View?, color: Int) = tint(view, color)

    fun applyButtonColor(view: View?, color: Int) = tint(view, color)

    fun styleButton(view: View?, color: Int) = tint(view, color)

    fun styleImageButton(view: View?, color: Int) = tint(view, color)

    fun styleMaterialButton(view: View?, color: Int) = tint(view, color)

    // ---- more dialogs ----

    /** An alert dialog with a title and up to three buttons (see [showDialog]). */
    fun showAlert(
        host: Any?, title: String?, message: String?, negativeText: String?, positiveText: String?, neutralText: String?,
        positiveAction: (() -> Unit)?, negativeAction: (() -> Unit)?, neutralAction: (() -> Unit)?, tag: String?
    ) {
        // This overload has no cancelable parameter, so the dialog keeps showDialog's default of
        // true.
        showDialog(host, title, message, negativeText, positiveText, neutralText, positiveAction, negativeAction, neutralAction, tag)
    }

    /** A question the user confirms or declines; the positive button runs onPositive. */
    fun showConfirmDialog(
        host: Any?,
        title: String? = null,
        message: String? = null,
        negativeText: String? = null,
        positiveText: String? = null,
        neutralText: String? = null,
        onPositive: (() -> Unit)? = null,
        onNegative: (() -> Unit)? = null,
        onNeutral: (() -> Unit)? = null,
        tag: String? = null,
        cancelable: Boolean = true
    ) {
        showDialog(host, title, message, negativeText, positiveText, neutralText, onPositive, onNegative, onNeutral, tag, cancelable)
    }

    /** A dialog offering a choice; the positive button runs positiveListener. */
    fun showChoiceDialog(
        host: Any?, title: String? = null, message: String? = null, negative: String? = null, positive: String? = null,
        positiveListener: (() -> Unit)? = null
    ) {
        // There is no neutral button and no negative action, so the negative button only closes
        // the dialog.
        showDialog(host, title, message, negative, positive, null, positiveListener)
    }

    /** A message dialog with one button. */
    fun showDialog(host: Any?, message: String?, positiveButtonText: String?) {
        // The only button is the positive one, and it has no action.
        showDialog(host, null, message, null, positiveButtonText)
    }

    /** Closes the progress dialog of a BaseActivity. */
    fun cancelDialog(activity: Activity?) {
        (activity as? app.base.BaseActivity)?.dismissProgressDialog()
    }

    fun showErrorAlert(host: Any?, message: String?, anchorView: View? = null) {
        // Unlike showError, the fallback without an anchor is the titled error dialog, not a
        // toast.
        if (anchorView != null) showErrorSnackbar(host, message, anchorView) else showErrorDialog(host, message)
    }

    // ---- more intents ----

    fun openUrl(host: Any?, color: Int, url: String?) = openInAppWeb(host, color, url)

    fun openWeb(host: Any?, url: String?) = openUrl(host, url)

    // ---- more files ----

    /** Checks the two paths of a recorded video (its thumbnail image and the video file). */
    fun prepareVideo(filePathImage: String, filePathVideo: String) = app.sync.AppUtils.requireValidPaths(filePathImage, filePathVideo)

    // The rendering is done by app.sync.AppUtils. This only forwards the call.
    fun circleCrop(context: Context, bitmap: Bitmap, size: Int): Bitmap? = app.sync.AppUtils.circleCrop(context, bitmap, size)

    fun drawableResourceToBitmap(context: Context, resource: Int): Bitmap? = app.sync.AppUtils.drawableResourceToBitmap(context, resource)
}
