/*
 * Drives the login screen: it signs a user in, opens registration, resends the email and starts a
 * password reset, all styled with the colours of a conference group. onCreate reads the group and
 * conference from the intent and decides the login type, the register type and whether sign-up is
 * allowed, with the conference's values taking precedence. It then wires the four buttons to
 * ClickHandler, whose mode picks the action. Network replies come back through callback objects
 * that call back into this activity, for example sendCode, showRetryDialog, fetchConference and
 * showError. Leaving by back or home clears the session and stored data before the activity
 * finishes.
 */
package pl.elnobex.mkonferencja.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import app.base.BaseActivity
import app.ui.callbacks.LoginFlowCallback
import app.ui.callbacks.LoginPhoneListener
import app.ui.callbacks.LoginResendCallback
import app.ui.callbacks.LoginSuccessCallback
import app.ui.callbacks.PasswordResetHandler
import app.sync.ApiClient.ApiResponse
import app.sync.ConferenceRepository
import app.sync.PrefsStore
import app.auth.LoginCallbackHandler
import app.auth.ResponseListener
import app.auth.SyncCallback
import app.auth.UserService
import app.dialog.ResetBySmsDialog
import app.dialog.ResetPasswordDialog
import app.model.Conference
import app.model.ConferenceGroup
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import common.utils.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

/**
 * Holds per-screen state that ClickHandler reads directly: loginType, registerType, conference,
 * privacyPolicy and the launcher for the registration screen.
 */
class LoginActivity : BaseActivity() {
    /**
     * Copied from the conference, else from the group, else left at 0. Values 4 and 5 add a
     * required access-code field.
     */
    private var loginType: Int = 0
    private var registerType: Int = 0
    private var conference: Conference? = null
    // Group from the intent, or the active group as a fallback
    var groupName: String? = null
    /**
     * Only a group supplies this, and only when no conference was passed in. It is forwarded to
     * RegisterActivity as the "privacy" extra.
     */
    private var privacyPolicy: String = ""

    /**
     * Both colours stay null until onCreate resolves them from the group, then from appConfig,
     * then black. Later uses therefore never see null in practice.
     */
    private var groupPrimaryColor: Int? = null
    private var secondaryColor: Int? = null

    private var loginLauncher: androidx.activity.result.ActivityResultLauncher<Intent>? = null

    /**
     * Plays the slide-out animation after every finish, including the one in logoutAndFinish.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val group = intent.getSerializableExtra("group") as? ConferenceGroup

        // Assigned before super.onCreate, so the value is already set while BaseActivity.onCreate
        // runs.
        groupName = group?.guid

        super.onCreate(savedInstanceState)

        if (group != null) {
            // Group colours may come with or without a leading '#'. For example "1A2B3C" becomes
            // "#1A2B3C" before parsing, while "#1A2B3C" is used as is.
            groupPrimaryColor = Color.parseColor(if (group.colorPrimary.contains("#")) group.colorPrimary else "#" + group.colorPrimary)
            secondaryColor = Color.parseColor(if (group.colorPrimaryDark.contains("#")) group.colorPrimaryDark else "#" + group.colorPrimaryDark)
        }

        if (secondaryColor == null) {
            secondaryColor = appConfig?.primaryDarkColor ?: Color.BLACK
        }

        if (groupPrimaryColor == null) {
            groupPrimaryColor = appConfig?.primaryColor ?: Color.BLACK
        }

        window.statusBarColor = secondaryColor ?: Color.BLACK
        supportActionBar?.setBackgroundDrawable(ColorDrawable(groupPrimaryColor ?: Color.BLACK))

        setContentView(R.layout.activity_login)

        // Registered in onCreate because AndroidX requires result launchers to be registered
        // before the activity is started. When registration returns RESULT_OK, its "email" extra
        // is copied into the email field.
        loginLauncher = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                findViewById<EditText>(R.id.emailEditText)?.setText(data?.getStringExtra("email"))
            }
        }

        val title = intent.getStringExtra("title")
        val defaultTitle = getString(R.string.drawer_login)
        // A custom title is used only when it is non-empty and differs from the default login
        // label. Otherwise, a default such as "Login/Register" is cut at the slash, giving
        // "Login". A default without a slash leaves the title unchanged.
        if (!TextUtils.isEmpty(title) && !TextUtils.equals(defaultTitle, title)) {
            setTitle(title)
        } else {
            val localeTitle = getString(R.string.drawer_login)
            if (localeTitle.contains("/")) {
                setTitle(localeTitle.substring(0, localeTitle.indexOf("/")))
            }
        }

        // fall back to the active group when no group was passed in the intent
        if (groupName == null) {
            groupName = ConferenceRepository.activeGroupGuid(false)
        }

        conference = intent.getSerializableExtra("conference") as? Conference

        // A conference takes priority over a group. When neither is present, loginType and
        // registerType stay 0 and signUpEnabled stays false, which hides the sign-up and resend
        // buttons.
        if (conference != null) {
            loginType = conference!!.securityMode
            registerType = conference!!.registerType
            signUpEnabled = conference!!.canRegister
        } else if (group != null) {
            loginType = group.securityMode
            registerType = group.registerType
            signUpEnabled = group.canRegister
            privacyPolicy = group.privacyPolicy
        }

        // The up arrow appears when the caller asks for it or when no group was passed. Pressing
        // it routes to logoutAndFinish.
        if (intent.getBooleanExtra("showBack", false) || group == null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        if (loginType == 4 || loginType == 5) {
            findViewById<LinearLayout>(R.id.textInputLayoutAccessCode).visibility = View.VISIBLE
        }

        findViewById<com.google.android.material.button.MaterialButton>(R.id.buttonSignIn).setOnClickListener(ClickHandler(0, this))

        AppUtils.tintButton(findViewById<com.google.android.material.button.MaterialButton>(R.id.buttonSignIn), groupPrimaryColor ?: 0)
        AppUtils.tintButton(findViewById<com.google.android.material.button.MaterialButton>(R.id.buttonSignUp), secondaryColor ?: 0)

        // Terms from the conference win. Group terms are shown only when no conference was passed
        // in, so showTerms runs at most once.
        if (conference != null && (!TextUtils.isEmpty(conference!!.terms) || !TextUtils.isEmpty(conference!!.termsLabel))) {
            showTerms(conference!!.terms, conference!!.termsLabel)
        }

        if (conference == null && group != null && (
            !TextUtils.isEmpty(group.terms) || !TextUtils.isEmpty(group.termsLabel)
        )) {
            showTerms(group.terms, group.termsLabel)
        }

        if (!signUpEnabled) {
            findViewById<Button>(R.id.buttonSignUp).visibility = View.GONE
            findViewById<Button>(R.id.buttonResendEmail).visibility = View.GONE
        }

        findViewById<com.google.android.material.button.MaterialButton>(R.id.buttonSignUp).setOnClickListener(ClickHandler(1, this))
        findViewById<com.google.android.material.button.MaterialButton>(R.id.buttonResendEmail).setOnClickListener(ClickHandler(2, this))
        findViewById<com.google.android.material.button.MaterialButton>(R.id.buttonPassword).setOnClickListener(ClickHandler(3, this))
        findViewById<Button>(R.id.buttonPassword).setTextColor(groupPrimaryColor ?: getPrimaryColor())
        findViewById<Button>(R.id.buttonResendEmail).setTextColor(groupPrimaryColor ?: getPrimaryColor())
    }

    /**
     * Read in onCreate after being assigned from the conference or group. It defaults to false.
     */
    private var signUpEnabled: Boolean = false

    /**
     * A single listener class serves all four buttons. Mode 0 signs in, 1 opens registration, 2
     * resends the email and 3 starts a password reset. The target is always this activity and is
     * cast back on each click.
     */
    private class ClickHandler(private val mode: Int, private val target: Any) : View.OnClickListener {
        override fun onClick(v: View) {
            when (mode) {
                0 -> {
                    val activity = target as LoginActivity
                    activity.clearErrors()
                    AppUtils.hideKeyboard(activity)

                    activity.findViewById<TextInputLayout>(R.id.textInputLayoutEmail)?.error = null
                    activity.findViewById<TextInputLayout>(R.id.textInputLayoutPassword)?.error = null

                    val email = AppUtils.textOf(activity.findViewById<TextInputEditText>(R.id.emailEditText))
                    val pass = AppUtils.textOf(activity.findViewById<TextInputEditText>(R.id.editTextPassword))
                    val code = AppUtils.textOf(activity.findViewById<TextInputEditText>(R.id.editTextAccessCode))

                    // a login without a domain gets the default one appended
                    val emailLogin = if (!email.contains("@")) "$email@eventapp.example" else email

                    var err = false
                    var viewToFocus: View? = null

                    // All checks run before returning, so every failing field shows its error at
                    // once. viewToFocus keeps the last failure: access code wins over email, and
                    // email wins over password. An empty password with an invalid email therefore
                    // focuses the email field.
                    if (TextUtils.isEmpty(pass)) {
                        activity.findViewById<TextInputLayout>(R.id.textInputLayoutPassword)?.error =
                            activity.getString(R.string.error_field_required)
                        viewToFocus = activity.findViewById(R.id.editTextPassword)
                        err = true
                    }

                    if (TextUtils.isEmpty(emailLogin)) {
                        activity.findViewById<TextInputLayout>(R.id.textInputLayoutEmail)?.error =
                            activity.getString(R.string.error_field_required)
                        viewToFocus = activity.findViewById(R.id.emailEditText)
                        err = true
                    } else if (!AppUtils.isValidEmail(emailLogin)) {
                        activity.findViewById<TextInputLayout>(R.id.textInputLayoutEmail)?.error =
                            activity.getString(R.string.error_invalid_email)
                        viewToFocus = activity.findViewById(R.id.emailEditText)
                        err = true
                    }

                    if ((activity.loginType == 4 || activity.loginType == 5)
                        && TextUtils.isEmpty(code)
                    ) {
                        activity.findViewById<TextInputLayout>(R.id.textInputLayoutAccessCode)?.error =
                            activity.getString(R.string.error_field_required)
                        viewToFocus = activity.findViewById(R.id.editTextAccessCode)
                        err = true
                    }

                    if (err) {
                        viewToFocus?.requestFocus()
                        return
                    }

                    // The account slug is captured before the request and handed to both callbacks
                    // along with the access code.
                    val userId = MKApp.instance!!.accountInfo.slug

                    activity.showProgressDialog(activity.getString(R.string.login_loader))

                    // Login types 4 and 5 need the access code after the credential check. The
                    // flag and the code travel to LoginFlowCallback and LoginCallbackHandler.
                    val isRequiredOrOnConf = (activity.loginType == 4
                        || activity.loginType == 5)
                    val userService = UserService(activity)
                    val callback = LoginFlowCallback(activity, isRequiredOrOnConf, userId, userService, code)

                    val body = org.json.JSONObject()
                    try {
                        body.put("username", emailLogin)
                        body.put("password", pass)
                    } catch (e: org.json.JSONException) {
                        e.printStackTrace()
                    }

                    val accountInfo = MKApp.instance!!.accountInfo
                    // The endpoints are refreshed before baseUrl is read, so the login request
                    // goes to the current server address.
                    accountInfo.refreshEndpoints()
                    val call = userService.postJson(
                        accountInfo.baseUrl
                            + "/api/1/secured/login_check", body)
                    val loginCallback = LoginCallbackHandler(
                        userService, callback, isRequiredOrOnConf, userId)
                    // The call is asynchronous. The progress dialog shown above stays up until the
                    // callbacks run, and the result is handled by LoginCallbackHandler, which
                    // wraps LoginFlowCallback.
                    call.enqueue(loginCallback)
                }

                1 -> {
                    val activity = target as LoginActivity
                    val intent = Intent(activity, RegisterActivity::class.java)
                    // The typed email and password, register type, group privacy text and
                    // conference are prefilled into the registration screen. The launched
                    // activity's result is handled by loginLauncher.
                    intent.putExtra("email", activity.findViewById<TextInputEditText>(R.id.emailEditText)?.let { AppUtils.textOf(it) })
                    intent.putExtra("password", activity.findViewById<TextInputEditText>(R.id.editTextPassword)?.let { AppUtils.textOf(it) })
                    intent.putExtra("registerType", activity.registerType)
                    intent.putExtra("privacy", activity.privacyPolicy)
                    intent.putExtra("conference", activity.conference)
                    activity.loginLauncher?.launch(intent)
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                }

                2 -> {
                    val activity = target as LoginActivity
                    activity.clearErrors()

                    var resendEmail = activity.findViewById<TextInputEditText>(R.id.emailEditText)?.let { AppUtils.textOf(it) }

                    // A blank email only marks the field. Otherwise the email and the plain
                    // active-group guid are posted.
                    if (TextUtils.isEmpty(resendEmail)) {
                        activity.findViewById<TextInputLayout>(R.id.textInputLayoutEmail)?.error = activity.getString(R.string.error_field_required)
                        activity.findViewById<EditText>(R.id.emailEditText)?.requestFocus()
                    } else {
                        val userService = UserService(activity)
                        val callback = LoginResendCallback(activity)
                        val body = org.json.JSONObject()
                        try {
                            body.put("email", resendEmail)
                            body.put("guid", ConferenceRepository.activeGroupGuidPlain())
                        } catch (e: org.json.JSONException) {
                            e.printStackTrace()
                        }
                        // Inside let, refreshEndpoints runs before baseUrl is read. The language
                        // query is appended after the path.
                        val call = userService.postJson(
                            MKApp.instance!!.accountInfo
                                .let { info -> info.refreshEndpoints(); info.baseUrl + "/api/1/resend.json" }
                                    + userService.buildLangQuery(),
                            body
                        )
                        call.enqueue(SyncCallback(userService, callback))
                    }
                }

                3 -> {
                    val activity = target as LoginActivity
                    activity.clearErrors()
                    val email = AppUtils.textOf(activity.findViewById<TextInputEditText>(R.id.emailEditText))
                    // The active group's flag selects SMS reset. In that
                    // case the email field is not checked.
                    val resetViaSms = MKApp.instance!!.settings.activeGroup?.resetPasswordBySms == true
                    // With SMS reset, the phone dialog's listener drives the rest of the flow.
                    // Otherwise the typed email must pass isValidEmail before an email reset code
                    // is requested with type 0.
                    if (resetViaSms) {
                        val handler = LoginPhoneListener(activity)
                        val dialog = ResetBySmsDialog()
                        dialog.listener = handler
                        dialog.show(activity.supportFragmentManager, "SMSReminderDialog")
                    } else if (!AppUtils.isValidEmail(email)) {
                        activity.findViewById<TextInputLayout>(R.id.textInputLayoutEmail)?.error = activity.getString(R.string.error_field_required)
                        activity.findViewById<EditText>(R.id.emailEditText)?.requestFocus()
                    } else {
                        activity.sendCode(0, email!!)
                    }
                }
            }
        }
    }

    /**
     * Resets the error text on all three input layouts. Every click mode except registration calls
     * it before validating.
     */
    fun clearErrors() {
        findViewById<TextInputLayout>(R.id.textInputLayoutEmail)?.error = null
        findViewById<TextInputLayout>(R.id.textInputLayoutPassword)?.error = null
        findViewById<TextInputLayout>(R.id.textInputLayoutAccessCode)?.error = null
    }

    /**
     * The first argument is the text opened in PrivacyPolicyActivity. The second labels the
     * checkbox and falls back to the accept_regulation string when empty. Sign-in stays disabled
     * until the box is checked, and unchecking disables it again.
     */
    fun showTerms(privacyText: String, regulationsText: String) {
        findViewById<CheckBox>(R.id.checkBoxConfirm)?.visibility = View.VISIBLE
        findViewById<CheckBox>(R.id.checkBoxConfirm)?.text = if (TextUtils.isEmpty(regulationsText)) getString(R.string.accept_regulation) else regulationsText
        findViewById<Button>(R.id.buttonSignIn)?.isEnabled = false
        findViewById<CheckBox>(R.id.checkBoxConfirm)?.setOnCheckedChangeListener { _, isChecked ->
            findViewById<Button>(R.id.buttonSignIn)?.isEnabled = isChecked
        }
        // The regulation link label is wrapped in <u> and parsed as HTML so it renders underlined.
        findViewById<Button>(R.id.buttonRegCheckBox)?.text = """<u>${getString(R.string.menu_main_regulation)}</u>""".let { HtmlCompat.fromHtml(it, 0) }
        findViewById<Button>(R.id.buttonRegCheckBox)?.visibility = View.VISIBLE
        findViewById<Button>(R.id.buttonRegCheckBox)?.setOnClickListener { v ->
            val intent = Intent(this@LoginActivity, PrivacyPolicyActivity::class.java)
            intent.putExtra("regulations", true)
            intent.putExtra("text", privacyText)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        }
    }

    /**
     * Runs on the lifecycle scope. The session is cleared on the main thread, the settings data on
     * the IO dispatcher, and finish is called only after both complete. The returned Job lets
     * callers wait for or cancel this sequence.
     */
    fun logoutAndFinish(): Job {
        return lifecycleScope.launch {
            val app = MKApp.instance!!
            app.accountInfo.clearSession(this@LoginActivity)
            withContext(Dispatchers.IO) {
                MKApp.instance!!.settings.clearData()
            }
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                logoutAndFinish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Back does not simply close the screen. Like the up arrow, it logs out and clears stored data
     * first.
     */
    override fun onBackPressed() {
        logoutAndFinish()
    }

    /**
     * Type 1 treats the value as a phone number and adds a leading '+' when absent, so "48123"
     * becomes "+48123". Any other type sends the value unchanged as an email.
     */
    fun sendCode(type: Int, value: String) {
        val v = value
        val emailOrPhone = when (type) {
            1 -> if (!v.contains("+")) "+$v" else v
            else -> v
        }

        showProgressDialog(getString(R.string.sending))

        // On success, the retry dialog opens with the normalized value so the user can continue
        // the reset.
        UserService(this@LoginActivity).resetPassword(type, emailOrPhone, object : ResponseListener<JSONObject> {
            override fun onSuccess(response: JSONObject?) {
                dismissProgressDialog()
                val data = response as JSONObject?
                showRetryDialog(type, emailOrPhone)
            }

            // The progress dialog is always dismissed first. Code 0 maps to a connection error.
            // Error code 992 is handled like success, opening the retry dialog and returning
            // before any message. The phone branch also maps 980, and both branches map 922 to a
            // branch-specific message.
            override fun onError(error: ApiResponse) {
                dismissProgressDialog()
                if (type == 1) {
                    val strError = when {
                        error.code == 0 -> getString(R.string.error_connection)
                        error.hasErrorCode(980) -> getString(R.string.error_invalid_phone_number)
                        error.hasErrorCode(992) -> { showRetryDialog(type, emailOrPhone); return }
                        error.hasErrorCode(922) -> getString(R.string.error_no_phone_in_system)
                        else -> getString(R.string.error)
                    }
                    AppUtils.showMessage(this@LoginActivity, strError)
                } else {
                    val strError = when {
                        error.code == 0 -> getString(R.string.error_connection)
                        error.hasErrorCode(992) -> { showRetryDialog(type, emailOrPhone); return }
                        error.hasErrorCode(922) -> getString(R.string.error_email_not_exists)
                        else -> getString(R.string.error)
                    }
                    AppUtils.showMessage(this@LoginActivity, strError)
                }
            }
        })
    }

    /**
     * PasswordResetHandler receives the same type and value that sendCode used. Any exception
     * while showing is ignored, for example when the activity's state is already saved, and in
     * that case no dialog appears.
     */
    fun showRetryDialog(type: Int, email: String) {
        try {
            val dialog = ResetPasswordDialog()
            val handler = PasswordResetHandler(this, type, email)
            dialog.listener = handler
            dialog.show(supportFragmentManager, "Dialog")
        } catch (ignored: Exception) {
        }
    }

    /**
     * Loads the user profile. LoginSuccessCallback receives this activity to continue the login
     * flow once the reply arrives.
     */
    fun fetchConference() {
        UserService(this).fetchUser(LoginSuccessCallback(this))
    }

    /**
     * Maps a failed API reply to one message: code 0 gives a connection error, 1009 and 1018 give
     * their own strings, and any other code gives the generic error.
     */
    fun showError(error: ApiResponse) {
        val strError = when {
            error.code == 0 -> getString(R.string.error_connection)
            error.hasErrorCode(1009) -> getString(R.string.error_access_denied)
            error.hasErrorCode(1018) -> getString(R.string.error_incorrect_code)
            else -> getString(R.string.error)
        }
        AppUtils.showMessage(this, strError)
    }

    companion object {
        const val NO_FLAGS = 0
    }
}
