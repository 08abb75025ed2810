package util

/** The app's shared helpers (see app.util.AppHelpers) */
object ViewUtils : app.util.AppHelpers()
