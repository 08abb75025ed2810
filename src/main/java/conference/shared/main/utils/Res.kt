package conference.shared.main.utils

/** The app's shared helpers (see app.util.AppHelpers) */
object Res : app.util.AppHelpers()
