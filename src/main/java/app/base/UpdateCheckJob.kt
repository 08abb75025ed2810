/*
 * Compares the required Android version from the active settings group with the version string
 * fixed in this class. On a newer requirement it shows a single update dialog that opens the app's
 * own store page.
 */
package app.base

import android.app.Activity
import android.text.TextUtils
import app.utils.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.activities.BannerActivity
import pl.elnobex.mkonferencja.activities.SplashActivity

class UpdateCheckJob(private val base: BaseActivity, private val activity: Activity) {
    suspend operator fun invoke() {
        val appSettings = withContext(Dispatchers.Default) { MKApp.instance!!.settings.activeGroup }
        if (TextUtils.isEmpty(appSettings?.androidVersionRequired)){
            return
        }
        val module = BaseActivity.parseVersion(base, "1.22.8")
        val required = BaseActivity.parseVersion(base, appSettings!!.androidVersionRequired)
        if (required.isEmpty()) {
            return
        }
        // Only versions with the same number of parts are compared
        var outOfDate = false
        // Parts are compared left to right and the first unequal pair decides. Against 1.22.8, a
        // required 1.23.0 is out of date (22 < 23) and 1.21.9 is not, while a two-part 1.23 is
        // never flagged.
        if (module.size == required.size) {
            for (i in module.indices) {
                if (module[i] < required[i]) {
                    outOfDate = true
                    break
                } else if (module[i] > required[i]) {
                    break
                }
            }
        }
        // Splash and banner screens never show the dialog, and the "UpdateDialog" tag keeps a
        // second one from opening.
        if (outOfDate && activity !is SplashActivity && activity !is BannerActivity) {
            if (!AppUtils.isDialogShown(base, "UpdateDialog")) {
                AppUtils.showDialog(base, null,
                        base.getString(R.string.dialog_update_needed),
                        base.getString(R.string.close),
                        base.getString(R.string.update),
                        null, {
                    AppUtils.openPlayStore(base, base.packageName)
                }, {}, null, "UpdateDialog")
            }
        }
    }
}
