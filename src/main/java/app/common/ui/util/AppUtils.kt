package app.common.ui.util

/** The app's shared helpers (see app.util.AppHelpers) */
object AppUtils : app.util.AppHelpers()
