package app.core.conference.sync

/** The current event's settings and preferences (the same as app.sync.AppConfig). */
typealias Prefs = app.sync.AppConfig
