package app.sync

import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

// Accent color from the loaded app config, or the bundled default when no config is present
fun accentColor() = MKApp.get().appConfig?.accentColor ?: c0.i.c.a.b(MKApp.get(), R.color.accent2)
