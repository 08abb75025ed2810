package app.feature

import app.sync.DatabaseHelper

/**
 * The shop (products) module's settings of the current event: the header text shown above the
 * product list.
 */
class ConfigStore(val headerText: String?) {
    companion object {
        /** The current event's shop settings, or null when no event is stored. */
        @JvmStatic
        fun currentConfig(): ConfigStore? = DatabaseHelper.getConference()?.let { ConfigStore(it.productsDescription) }
    }
}
