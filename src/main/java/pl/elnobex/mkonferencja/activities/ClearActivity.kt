package pl.elnobex.mkonferencja.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.auth.SessionManager
import app.sync.AppUtils
import pl.elnobex.mkonferencja.MKApp
import pl.mkonferencja.kikeevents.R

/**
 * Target of the "clear" launcher shortcut that MKApp registers: drops the cached stores, wipes the
 * local data (preferences and files, databases included) and starts the app again at the splash.
 */
class ClearActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = MKApp.instance!!
        app.resetState(true)
        // resetState keeps the settings, account and config in memory: the open event and group are
        // dropped and the groups database closed before the wipe, the account and token after it.
        app.settings.clearActive(true)
        app.settings.dbHelper.close()
        AppUtils.clearAppData(this, true)
        SessionManager.cachedToken = null
        app.accountInfo.clearSession(this)
        app.appConfig = null
        Toast.makeText(this, R.string.clear_data, Toast.LENGTH_SHORT).show()
        val intent = Intent(this, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }
}
