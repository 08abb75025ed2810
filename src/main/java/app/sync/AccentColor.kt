package app.sync

import androidx.core.content.ContextCompat
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

// Accent color from the loaded app config, or the bundled default when no config is present
fun accentColor() = MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(MKApp.instance!!, R.color.accent2)
