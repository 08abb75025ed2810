/*
 * Shows the about screen: the layout is inflated, two text views are filled from HTML string
 * resources, and taps are wired on a licences button and two logos. The licences button opens the
 * Play services open-source licences list with a custom slide transition. Each logo opens a web
 * page tinted with the configured primary colour, or 0 when no config is available. The large
 * logo's address is read from the app's account info just after its endpoints are refreshed, while
 * the small logo opens one fixed address.
 */
package app.ui.screens

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.base.BaseFragment
import app.sync.AppConfig
import app.util.fromHtml
import app.util.openUrl
import app.util.setOnMultiClickListener
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.button.MaterialButton
import java.util.Locale
import java.util.Random
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

class AboutFragment : BaseFragment() {
    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_about, container, false)

    public override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // fromHtml turns the markup inside the string resource into styled spans, so the text view
        // shows formatting instead of raw tags.
        val aboutSpanned: SpannableString = fromHtml(this.getString(R.string.about_us))
        val textViewAbout = this.requireView().findViewById<TextView>(R.id.textViewAbout)
        textViewAbout.setText(aboutSpanned)
        val addressSpanned: SpannableString = fromHtml(this.getString(R.string.about_us_address))
        val textViewAboutAddress = this.requireView().findViewById<TextView>(R.id.textViewAboutAddress)
        textViewAboutAddress.setText(addressSpanned)
        val buttonOpenSource = this.requireView().findViewById<MaterialButton>(R.id.buttonOpenSource)
        buttonOpenSource.setOnClickListener {
            val baseActivity = this@AboutFragment.getActivity()
            // getActivity is null once the fragment is detached, so a tap arriving then opens
            // nothing.
            if (baseActivity != null) {
                val intent = Intent(baseActivity, OssLicensesMenuActivity::class.java)
                startActivity(intent, null)
                val fragmentActivity = this@AboutFragment.getActivity()
                // The transition override follows startActivity so that it applies to this launch:
                // the licences screen slides in from the right while the current one slides toward
                // the left.
                fragmentActivity?.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_from_center_to_left,
                )
            }
        }
        val textViewAppVersion = this.requireView().findViewById<TextView>(R.id.textViewAppVersion)
        // Produces "1.22.8 (1704)", which is the version name followed by the build number in
        // brackets.
        textViewAppVersion.text = String.format("%s (%d)", "1.22.8", 1704)
        // Reading an empty list throws when the version text is tapped
        textViewAppVersion.setOnMultiClickListener({ emptyList<Nothing>()[Random().nextInt(100000)] }, 5)
        // Any locale whose language is "pl" picks the Polish logo. Every other locale gets the
        // English one.
        if (Locale.getDefault().language == Locale("pl").language) {
            this.requireView().findViewById<ImageView>(R.id.imageViewLogoMK).setImageResource(R.drawable.logo_mkonf)
        } else {
            this.requireView().findViewById<ImageView>(R.id.imageViewLogoMK).setImageResource(R.drawable.logo_mkonf_en)
        }
        this.requireView().findViewById<ImageView>(R.id.imageViewLogoMK).setOnClickListener {
            val config: AppConfig? = this@AboutFragment.getAppPrefs()
            // Without app prefs the tint falls back to 0, and the link still opens.
            val primaryColor = if (config != null) config.primaryColor else 0
            // The !! throws if the app instance is not set. refreshEndpoints runs before baseUrl
            // is read, so the opened address is the value present after that call.
            val accountInfo = MKApp.instance!!.accountInfo
            accountInfo.refreshEndpoints()
            openUrl(this@AboutFragment, primaryColor, accountInfo.baseUrl)
        }
        this.requireView().findViewById<ImageView>(R.id.imageViewLogoSmall).setOnClickListener {
            val config: AppConfig? = this@AboutFragment.getAppPrefs()
            openUrl(this@AboutFragment, if (config != null) config.primaryColor else 0, "https://studio.example")
        }
    }
}
