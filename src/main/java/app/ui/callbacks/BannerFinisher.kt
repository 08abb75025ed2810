/*
 * Runnable that closes the given banner activity whenever it runs.
 */
package app.ui.callbacks

import pl.elnobex.mkonferencja.activities.BannerActivity

class BannerFinisher(private val activity: BannerActivity) : Runnable {
    override fun run() {
        activity.finish()
    }
}
