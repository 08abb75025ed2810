package app.core.conference.sync

/** The app's shared helpers (see app.util.AppHelpers) */
object AppUtils : app.util.AppHelpers()
