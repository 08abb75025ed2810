/*
 * Runs the sign-up screen. It has two modes: DEFAULT_MODE asks for a nick, and SIMPLE_MODE asks
 * for a first and last name. The fragment looks up its views through getCachedView, a lazily
 * filled map that is emptied whenever the view hierarchy is destroyed or paused. onViewCreated
 * sets up a PhotoPicker for the avatar and hands each clickable view a RegisterClickListener whose
 * rid picks the action. Submitting validates the fields and builds a multipart form, including a
 * square-cropped avatar if one was picked. It then posts the form through UserService to a
 * register.json URL built from the account info, and a RegisterCallback handles the result.
 */
package app.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.auth.ProfileResponseHandler
import app.auth.UserService
import app.base.BaseFragment
import app.photo.PhotoPicker
import app.sync.AppUtils
import app.sync.ConferenceRepository
import app.util.UiUtils
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.PrivacyPolicyActivity
import java.io.File
import java.util.UUID

class RegisterFragment : BaseFragment() {
    companion object {
        /**
         * The mode decides which name fields are shown and required. With DEFAULT_MODE the nick is
         * required; with SIMPLE_MODE the first and last names are required instead.
         */
        const val DEFAULT_MODE = 0
        const val SIMPLE_MODE = 1
    }

    /**
     * Maps a view id to the view found for it. It is created on first use and cleared in
     * onDestroyView and onPauseHook, so it never hands back views from an old hierarchy.
     */
    var viewCache: HashMap<Int,View?>? = null

    var registerMode = DEFAULT_MODE
    var initialEmail: String? = null
    var initialPassword: String? = null
    var listener: OnHeadlineSelectedListener? = null
    var privacyText: String? = null
    var buttonColor: Int? = null
    var imagePicker: PhotoPicker? = null
    // strips every whitespace character from the typed text
    val nickFilter = InputFilter { source, start, end, _, _, _ ->
        for (i in start until end) {
            if (Character.isWhitespace(source[i])) {
                return@InputFilter source.subSequence(start, end).filterNot { Character.isWhitespace(it) }
            }
        }
        null
    }
    /**
     * Set to the picked image's file once the picker delivers it. When non-null at submit time,
     * that file is uploaded as the photo part.
     */
    var avatarPath: String? = null

    /**
     * Returns the cached view for id p, or finds it under the fragment's root and stores it. A
     * null result is stored but retried on the next call, because the lookup runs again whenever
     * the cached entry is null.
     */
    fun getCachedView(p: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int,View?>()
        }
        var v = viewCache!![p]
        if (v == null) {
            // Before onCreateView or after the view is gone there is no root, so the method
            // returns null without touching the cache.
            val root = view ?: return null
            v = root.findViewById(p)
            viewCache!![p] = v
        }
        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnHeadlineSelectedListener. If it does not, attaching
        // fails at once with a message naming the context.
        listener = try {
            context as OnHeadlineSelectedListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener")
        }
    }

    interface OnHeadlineSelectedListener {
        fun onHeadlineSelected(headline: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the registration form layout
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // as view will be destroyed, we need to destroy its anchors
        viewCache?.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The callbacks only update avatarPath and the avatar image. onImageReady records the
        // file, and onRecordVideo resets the path and restores the placeholder image.
        imagePicker = PhotoPicker.createForFragment(this, "avatar_temp.jpeg", null, 1, 1, object: PhotoPicker.PickerCallback {
            override fun onRecordVideo() {
                avatarPath = null
                (getCachedView(R.id.imageViewAvatar) as ShapeableImageView?)?.setImageResource(R.drawable.ic_no_avatar)
            }
            override fun onImageReady(bitmap: Bitmap?, filePath: String) {
                avatarPath = filePath
                // thumbnail
                var bitmap = AppUtils.decodeRotatedBitmap(filePath, 600)
                if(bitmap!=null) {
                    // Crops a centred square whose side is the shorter edge. For example, a
                    // 600x400 bitmap gives x = 300 - 200 = 100, so a 400x400 square is cut from x
                    // 100; a 400x600 bitmap is cut from y 100 instead.
                    bitmap = if(bitmap.width>=bitmap.height) {
                        Bitmap.createBitmap(bitmap, bitmap.width/2-bitmap.height/2, 0, bitmap.height, bitmap.height)
                    } else {
                        Bitmap.createBitmap(bitmap, 0, bitmap.height/2-bitmap.width/2, bitmap.width, bitmap.width)
                    }
                    // Overwrites the picked file with the cropped square, so the later upload
                    // sends the same square image that is shown.
                    AppUtils.saveJpeg(bitmap, filePath)
                }
                (getCachedView(R.id.imageViewAvatar) as ShapeableImageView?)?.setImageBitmap(bitmap)
            }

            override fun onVideoReady(bitmap: Bitmap?, filePathImage: String, filePathVideo: String) {
                AppUtils.requireValidPaths(filePathImage, filePathVideo)
            }

            override fun onComplete() {
            }

            override fun onProgress(percent: Double) {}
            override fun onStart() {
            }

            override fun onDismiss() {}
        })

        (getCachedView(R.id.nickEditText) as TextInputEditText?)?.filters = arrayOf(nickFilter)

        (getCachedView(R.id.emailEditText) as TextInputEditText?)?.setText(initialEmail)
        (getCachedView(R.id.passwordEditText) as TextInputEditText?)?.setText(initialPassword)

        // Falls back to the accent2 colour when no buttonColor was set before the view was
        // created.
        UiUtils.tintButton(getCachedView(R.id.registerButton) as MaterialButton, buttonColor ?: ContextCompat.getColor(requireContext(), R.color.accent2))
        (getCachedView(R.id.registerButton) as MaterialButton).setOnClickListener(RegisterClickListener(0, this))
        (getCachedView(R.id.registerButton) as MaterialButton).isEnabled = false
        (getCachedView(R.id.checkBoxPP) as CheckBox).setOnCheckedChangeListener { _, isChecked ->
            (getCachedView(R.id.registerButton) as MaterialButton).isEnabled = isChecked
        }
        (getCachedView(R.id.imageViewAvatar) as ShapeableImageView?)?.setImageResource(R.drawable.ic_no_avatar)
        (getCachedView(R.id.imageViewAvatar) as ShapeableImageView).setOnClickListener(RegisterClickListener(1, this))

        (getCachedView(R.id.buttonAcceptPrivacy) as MaterialButton).setOnClickListener(RegisterClickListener(2, this))
        (getCachedView(R.id.textViewRegisterInfo) as TextView).movementMethod = LinkMovementMethod.getInstance()
        (getCachedView(R.id.textViewRegisterInfo) as TextView).isClickable = true

        // Only the fields for the current mode are visible. registerMode must therefore be set
        // before onViewCreated runs for the layout to match.
        if (registerMode == DEFAULT_MODE) {
            (getCachedView(R.id.textInputLayoutNick) as TextInputLayout).visibility = View.VISIBLE
            (getCachedView(R.id.textInputLayoutFirstName) as TextInputLayout).visibility = View.GONE
            (getCachedView(R.id.textInputLayoutLastName) as TextInputLayout).visibility = View.GONE
        } else {
            (getCachedView(R.id.textInputLayoutNick) as TextInputLayout).visibility = View.GONE
            (getCachedView(R.id.textInputLayoutFirstName) as TextInputLayout).visibility = View.VISIBLE
            (getCachedView(R.id.textInputLayoutLastName) as TextInputLayout).visibility = View.VISIBLE
        }
    }

    /**
     * Clearing the cache here as well means any lookup after a pause searches the current
     * hierarchy again.
     */
    override fun onPauseHook() {
        // as view will be destroyed, we need to destroy its anchors
        viewCache?.clear()
    }

    /**
     * rid picks the action: 0 validates the form and submits it, 1 opens the avatar picker's
     * options dialog, and 2 opens the privacy policy screen.
     */
    class RegisterClickListener(val rid: Int, val parent: RegisterFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            when(this.rid) {
                0 -> {
                    // Reset errors.
                    (parent.getCachedView(R.id.textInputLayoutEmail) as TextInputLayout?)?.error = null
                    (parent.getCachedView(R.id.textInputLayoutFirstName) as TextInputLayout?)?.error = null
                    (parent.getCachedView(R.id.textInputLayoutLastName) as TextInputLayout?)?.error = null
                    (parent.getCachedView(R.id.textInputLayoutNick) as TextInputLayout?)?.error = null
                    (parent.getCachedView(R.id.textInputLayoutPassword) as TextInputLayout?)?.error = null
                    // Store values at the time of the registration attempt.
                    val email = (parent.getCachedView(R.id.emailEditText) as TextInputEditText?)?.text.toString().trim { it <= ' ' }
                    // The trim predicate strips leading and trailing spaces and control
                    // characters, not only spaces.
                    val nick = (parent.getCachedView(R.id.nickEditText) as TextInputEditText?)?.text.toString().trim { it <= ' ' }
                    val password = (parent.getCachedView(R.id.passwordEditText) as TextInputEditText?)?.text.toString().trim { it <= ' ' }
                    val firstName = (parent.getCachedView(R.id.editTextUserName) as TextInputEditText?)?.text.toString().trim { it <= ' ' }
                    val lastName = (parent.getCachedView(R.id.editTextUserSurname) as TextInputEditText?)?.text.toString().trim { it <= ' ' }

                    // Every check runs, so every failing field shows its error. Each failing check
                    // overwrites focusView, which means focus lands on the last failure in the
                    // order nick, first name, last name, password, email.
                    var cancel = false
                    var focusView: View? = null
                    if (TextUtils.isEmpty(nick) && parent.registerMode == DEFAULT_MODE) {
                        (parent.getCachedView(R.id.textInputLayoutNick) as TextInputLayout?)?.error = parent.getString(R.string.error_field_required)
                        focusView = parent.getCachedView(R.id.nickEditText) as TextInputEditText?
                        cancel = true
                    }
                    if (TextUtils.isEmpty(firstName) && parent.registerMode == SIMPLE_MODE) {
                        (parent.getCachedView(R.id.textInputLayoutFirstName) as TextInputLayout?)?.error = parent.getString(R.string.error_field_required)
                        focusView = parent.getCachedView(R.id.editTextUserName) as TextInputEditText?
                        cancel = true
                    }
                    if (TextUtils.isEmpty(lastName) && parent.registerMode == SIMPLE_MODE) {
                        (parent.getCachedView(R.id.textInputLayoutLastName) as TextInputLayout?)?.error = parent.getString(R.string.error_field_required)
                        focusView = parent.getCachedView(R.id.editTextUserSurname) as TextInputEditText?
                        cancel = true
                    }

                    // Check for a valid password.
                    if (TextUtils.isEmpty(password)) {
                        (parent.getCachedView(R.id.textInputLayoutPassword) as TextInputLayout?)?.error = parent.getString(R.string.error_field_required)
                        focusView = parent.getCachedView(R.id.passwordEditText) as TextInputEditText?
                        cancel = true
                    }
                    // This check also runs on an empty password. If isValidPassword rejects the
                    // empty string, its message replaces the required-field message set just
                    // above.
                    if (!UiUtils.isValidPassword(password)) {
                        (parent.getCachedView(R.id.textInputLayoutPassword) as TextInputLayout?)?.error = parent.getString(R.string.error_invalid_password)
                        focusView = parent.getCachedView(R.id.passwordEditText) as TextInputEditText?
                        cancel = true
                    }

                    // Check for a valid email address.
                    if (TextUtils.isEmpty(email)) {
                        (parent.getCachedView(R.id.textInputLayoutEmail) as TextInputLayout?)?.error = parent.getString(R.string.error_field_required)
                        focusView = parent.getCachedView(R.id.emailEditText) as TextInputEditText?
                        cancel = true
                    } else if (!UiUtils.isValidEmail(email)) {
                        (parent.getCachedView(R.id.textInputLayoutEmail) as TextInputLayout?)?.error = parent.getString(R.string.error_invalid_email)
                        focusView = parent.getCachedView(R.id.emailEditText) as TextInputEditText?
                        cancel = true
                    }

                    // Example: with the nick empty and the email malformed, both fields show
                    // errors, no request is sent, and focus goes to the email field.
                    if (cancel) {
                        // There was an error; don't attempt registration and focus the
                        // form field with an error.
                        focusView?.requestFocus()
                    } else {
                        // No avatar picked means no photo part is added below.
                        val avatarFile = parent.avatarPath?.let { File(it) }
                        // hide keyboard if any
                        UiUtils.hideKeyboard(parent)

                        // Show a progress spinner, and send the registration request.
                        val message = parent.getString(R.string.register_loader)
                        // The spinner is shown before the request is queued. The request runs
                        // asynchronously through enqueue, and its outcome goes to the
                        // RegisterCallback, which is given the email.
                        parent.showProgress(message)
                        UserService(parent.activity).apply {
                            val email1 = email
                            // The account slug is optional. It is only added to the URL path
                            // further down when it is non-empty.
                            val accountId = MKApp.instance!!.accountInfo.slug
                            val callback = RegisterCallback(parent, email1)

                            // Add params
                            val builder = MultipartBody.Builder()
                            builder.setType(MultipartBody.FORM)
                            builder.addFormDataPart("email", email1)
                            builder.addFormDataPart("plainPassword", password)
                            // A non-empty nick means only the nick is sent. Otherwise the first
                            // and last names are sent, even when empty, though validation in
                            // SIMPLE_MODE has already rejected empty names.
                            if(!TextUtils.isEmpty(nick)) {
                                builder.addFormDataPart("nick", nick)
                            } else {
                                builder.addFormDataPart("firstName", firstName)
                                builder.addFormDataPart("lastName", lastName)
                            }
                            builder.addFormDataPart("isPublic", java.lang.Boolean.TRUE.toString())
                            // Ties the new account to the currently active group's guid.
                            builder.addFormDataPart("guid", ConferenceRepository.activeGroupGuidPlain())
                            if(avatarFile != null) {
                                // A random UUID file name is used for the part, so the local temp
                                // file name is never sent.
                                builder.addFormDataPart("photo", UUID.randomUUID().toString()+".jpeg", avatarFile.asRequestBody(
                                    "image/jpeg".toMediaTypeOrNull()
                                ))
                            }
                            // Create Request
                            var url = MKApp.instance!!.accountInfo.apply { refreshEndpoints() }.baseUrl + "/api/1"
                            // refreshEndpoints runs on the account info before baseUrl is read.
                            // With base B and slug S, the URL becomes B/api/1/S/register.json,
                            // followed by whatever buildLangQuery appends; with no slug it is
                            // B/api/1/register.json plus that query.
                            if (!TextUtils.isEmpty(accountId)) {
                                url = "$url/$accountId"
                            }
                            url = "$url/register.json" + buildLangQuery()
                            post(url, builder).enqueue(
                                ProfileResponseHandler(
                                    this,
                                    callback
                                )
                            )
                        }
                    }
                }
                1 -> {
                    // Does nothing if onViewCreated has not yet created the picker.
                    parent.imagePicker?.showOptionsDialog()
                }
                2 -> {
                    val intent = Intent(parent.activity, PrivacyPolicyActivity::class.java)
                    // The active group's privacy policy takes precedence. privacyText is only used
                    // when there is no active group or its policy is null.
                    intent.putExtra("text", MKApp.instance!!.settings.activeGroup?.privacyPolicy ?: parent.privacyText)
                    parent.startActivity(intent, null)
                    // Applies a slide transition when the activity opens, and is skipped if the
                    // fragment is detached.
                    parent.activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
                }
                else -> throw NullPointerException()
            }
        }
    }

}
