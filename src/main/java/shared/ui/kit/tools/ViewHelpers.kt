package shared.ui.kit.tools

/** The app's shared helpers (see app.util.AppHelpers) */
object ViewHelpers : app.util.AppHelpers()
