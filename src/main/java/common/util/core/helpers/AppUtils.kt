package common.util.core.helpers

/** The app's shared helpers (see app.util.AppHelpers) */
object AppUtils : app.util.AppHelpers()
