package core.utils.common.ext

/** The app's shared helpers (see app.util.AppHelpers) */
object Extensions : app.util.AppHelpers()
