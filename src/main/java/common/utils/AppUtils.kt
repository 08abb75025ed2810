package common.utils

/** The app's shared helpers (see app.util.AppHelpers) */
object AppUtils : app.util.AppHelpers()
