package core.app.main.callbacks

/** Closes the timed banner (the same as app.ui.callbacks.BannerFinisher). */
typealias BannerCloseRunnable = app.ui.callbacks.BannerFinisher
