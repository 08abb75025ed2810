/*
 * Opens a QR scanner fragment on a black-themed screen and returns the first code it reports to
 * the caller as the "code" extra with RESULT_OK. Leaving in any other way does not set a result.
 */
package pl.elnobex.mkonferencja.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import pl.mkonferencja.kikeevents.R
import app.base.BaseActivity
import app.qrscanner.QrScannerFragment

class QRActivity : BaseActivity() {

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr)
        if (window != null) {
            window.statusBarColor = Color.BLACK
        }
        if (supportActionBar != null) {
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }
        setTitle(getString(R.string.drawer_qr_scanner))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setHomeButtonEnabled(true)
        }
        // The scanner fragment calls this with the decoded text; the result is set before finish
        // so the caller receives it.
        val onScannedListener: (String) -> Unit = {
            val resultIntent = Intent()
            resultIntent.putExtra("code", it)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
        val fragment = QrScannerFragment()
        fragment.onCodeListener = onScannedListener
        showFragmentWithDefaults(fragment)
    }

}
