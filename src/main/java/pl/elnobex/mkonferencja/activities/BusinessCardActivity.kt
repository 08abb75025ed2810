/*
 * Shows a form where the user edits business card details (first name, last name, company, title,
 * email and phone) and sends them to the server as a partial update. onCreate colours the two
 * buttons from the app config and fills the fields from the stored user JSON. It then attaches a
 * CardButtonListener to each button. The listener reads and writes the activity's views by id, so
 * it depends on the layout set in onCreate. Saving hides the keyboard, clears old errors and
 * validates every field, then shows progress and hands a JSON object to patchUser with a
 * BusinessCardResponseHandler.
 */
package pl.elnobex.mkonferencja.activities

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.base.BaseActivity
import app.ui.callbacks.BusinessCardResponseHandler
import app.auth.UserService
import shared.helpers.android.common.AppUtils
import org.json.JSONObject
import pl.mkonferencja.kikeevents.R

class BusinessCardActivity : BaseActivity() {
    /**
     * Adds the slide-out animation to every finish call, including the one made by the home
     * button.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_business_card)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        title = getString(R.string.my_business_card)

        val saveButton = findViewById<MaterialButton>(R.id.buttonSave)
        // Uses black when no app config is available.
        AppUtils.setButtonColor(saveButton, getAppConfig()?.accentColor ?: Color.BLACK)

        val cancelButton = findViewById<MaterialButton>(R.id.buttonCopy)
        AppUtils.setButtonColor(cancelButton, getAppConfig()?.primaryColor ?: Color.BLACK)

        // Type 0 goes on the copy button and type 1 on save; these numbers must match the branches
        // in CardButtonListener.onClick.
        findViewById<MaterialButton>(R.id.buttonCopy).setOnClickListener(CardButtonListener(0, this))
        findViewById<MaterialButton>(R.id.buttonSave).setOnClickListener(CardButtonListener(1, this))

        // If reading or parsing the stored user JSON throws, an empty object is used, so the
        // "user" check below fails and the form stays empty.
        val currentUser = try {
            JSONObject(UserService.currentUserJson())
        } catch (e: Exception) {
            JSONObject()
        }

        if (currentUser.has("user")) {
            // optJSONObject gives null when "user" is not an object; every setText below then
            // receives null, which leaves that field empty.
            val user = currentUser.optJSONObject("user")
            findViewById<TextInputEditText>(R.id.editTextUserName).setText(user?.let { AppUtils.optStringOrNull(it, "firstName") })
            findViewById<TextInputEditText>(R.id.editTextUserSurname).setText(user?.let { AppUtils.optStringOrNull(it, "lastName") })
            findViewById<TextInputEditText>(R.id.editTextUserCompany).setText(user?.let { AppUtils.optStringOrNull(it, "company") })
            findViewById<TextInputEditText>(R.id.editTextUserTitle).setText(user?.let { AppUtils.optStringOrNull(it, "title") })
            findViewById<TextInputEditText>(R.id.editTextUserEmail).setText(user?.let { AppUtils.optStringOrNull(it, "contactEmail") })
            findViewById<TextInputEditText>(R.id.editTextUserPhoneNumber).setText(user?.let { AppUtils.optStringOrNull(it, "contactPhone") })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The Up arrow closes the screen through finish, so the slide animation also plays.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Type 0 copies the stored profile into the form, type 1 validates and saves the form.
    class CardButtonListener(private val type: Int, private val activity: BusinessCardActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            when (type) {
                0 -> {
                    // If there is no profile, every field is set to null and is cleared.
                    val profile = UserService(activity).getUserProfile()
                    activity.findViewById<TextInputEditText>(R.id.editTextUserName).setText(profile?.firstName)
                    activity.findViewById<TextInputEditText>(R.id.editTextUserSurname).setText(profile?.lastName)
                    activity.findViewById<TextInputEditText>(R.id.editTextUserCompany).setText(profile?.company)
                    activity.findViewById<TextInputEditText>(R.id.editTextUserTitle).setText(profile?.title)
                    activity.findViewById<TextInputEditText>(R.id.editTextUserEmail).setText(profile?.contactEmail)
                    activity.findViewById<TextInputEditText>(R.id.editTextUserPhoneNumber).setText(profile?.contactPhone)
                }
                1 -> {
                    // Errors from an earlier attempt are cleared first, so only the failures found
                    // on this click are shown.
                    AppUtils.hideKeyboard(activity)
                    activity.findViewById<TextInputLayout>(R.id.textInputLayoutFirstName).error = null
                    activity.findViewById<TextInputLayout>(R.id.textInputLayoutLastName).error = null
                    activity.findViewById<TextInputLayout>(R.id.textInputLayoutEmail).error = null
                    activity.findViewById<TextInputLayout>(R.id.textInputLayoutPhone).error = null

                    // Used as a flag: 0 means no check has failed and 1 means at least one has.
                    // Every check still runs, so all invalid fields are marked at once.
                    var hasErrors = 0

                    if (activity.findViewById<TextInputEditText>(R.id.editTextUserName).text.toString().isEmpty()) {
                        hasErrors = 1
                        activity.findViewById<TextInputLayout>(R.id.textInputLayoutFirstName).error = activity.getString(R.string.required_field)
                    }
                    if (activity.findViewById<TextInputEditText>(R.id.editTextUserSurname).text.toString().isEmpty()) {
                        hasErrors = 1
                        activity.findViewById<TextInputLayout>(R.id.textInputLayoutLastName).error = activity.getString(R.string.required_field)
                    }
                    // At least one contact is required. For example, an empty email with phone
                    // "123" passes, but if both are empty, both layouts show the same message.
                    if (activity.findViewById<TextInputEditText>(R.id.editTextUserEmail).text.toString().isEmpty() &&
                        activity.findViewById<TextInputEditText>(R.id.editTextUserPhoneNumber).text.toString().isEmpty()
                    ) {
                        hasErrors = 1
                        activity.findViewById<TextInputLayout>(R.id.textInputLayoutEmail).error = activity.getString(R.string.required_field_email_or_phone)
                        activity.findViewById<TextInputLayout>(R.id.textInputLayoutPhone).error = activity.getString(R.string.required_field_email_or_phone)
                    }
                    // The format check runs only on a non-empty email, so a card with only a phone
                    // number passes.
                    if (activity.findViewById<TextInputEditText>(R.id.editTextUserEmail).text.toString().isNotEmpty() &&
                        !AppUtils.isValidEmail(activity.findViewById<TextInputEditText>(R.id.editTextUserEmail).text.toString())
                    ) {
                        hasErrors = 1
                        activity.findViewById<TextInputLayout>(R.id.textInputLayoutEmail).error = activity.getString(R.string.error_invalid_email)
                    }
                    // Values are sent as typed, so empty optional fields go out as empty strings;
                    // "update" carries the checkbox state.
                    if (hasErrors == 0) {
                        activity.showProgress(R.string.in_progress)
                        val user = JSONObject()
                        user.put("firstName", activity.findViewById<TextInputEditText>(R.id.editTextUserName).text.toString())
                        user.put("lastName", activity.findViewById<TextInputEditText>(R.id.editTextUserSurname).text.toString())
                        user.put("company", activity.findViewById<TextInputEditText>(R.id.editTextUserCompany).text.toString())
                        user.put("title", activity.findViewById<TextInputEditText>(R.id.editTextUserTitle).text.toString())
                        user.put("contactEmail", activity.findViewById<TextInputEditText>(R.id.editTextUserEmail).text.toString())
                        user.put("contactPhone", activity.findViewById<TextInputEditText>(R.id.editTextUserPhoneNumber).text.toString())
                        user.put("update", activity.findViewById<CheckBox>(R.id.checkBoxUpdate).isChecked)

                        // Progress is shown before this call, and the outcome goes to
                        // BusinessCardResponseHandler.
                        UserService(activity).patchUser(user, BusinessCardResponseHandler(activity))
                    }
                }
                else -> throw NullPointerException()
            }
        }
    }
}
