package common.android.ui.extensions

/** The app's shared helpers (see app.util.AppHelpers) */
object Extensions : app.util.AppHelpers()
