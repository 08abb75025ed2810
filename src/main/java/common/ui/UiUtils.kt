package common.ui

/** The app's shared helpers (see app.util.AppHelpers) */
object UiUtils : app.util.AppHelpers()
