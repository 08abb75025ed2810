package common.helpers.view.ui

/** The app's shared helpers (see app.util.AppHelpers) */
object AppUtils : app.util.AppHelpers()
