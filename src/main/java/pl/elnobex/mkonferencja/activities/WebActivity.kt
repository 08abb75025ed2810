/*
 * Shows a read-only screen whose toolbar title comes from the "title" intent extra and whose body
 * is the "detail" extra rendered as HTML through AppUtils.fromHtml, with the toolbar tinted in
 * primaryColor and a close icon as the up button.
 */
package pl.elnobex.mkonferencja.activities

import android.os.Bundle
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textview.MaterialTextView
import app.base.BaseActivity
import app.util.AppUtils
import pl.mkonferencja.kikeevents.R

class WebActivity : BaseActivity() {
    override fun finish() {
        super.finish()
        // Called right after super.finish so that closing plays the slide-out-to-bottom animation
        // instead of the default one.
        overridePendingTransition(R.anim.empty, R.anim.slide_out_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val toolbar = findViewById<MaterialToolbar>(R.id.materialToolbar)
        toolbar.setBackgroundColor(primaryColor)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        title = intent?.getStringExtra("title")
        val text = findViewById<MaterialTextView>(R.id.textViewDetails)
        text.text = AppUtils.fromHtml(intent?.getStringExtra("detail"))
    }
}
