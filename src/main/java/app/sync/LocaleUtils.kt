package app.sync

import android.content.Context
import android.content.res.Configuration
import java.text.SimpleDateFormat
import java.util.Locale
import pl.elnobex.mkonferencja.MKApp

object LocaleUtils {

    /**
     * Changes the process default locale and the resources of both this context and the
     * application. It then rebuilds the shared DateFormats.
     */
    fun setLocale(context: Context, locale: Locale) {
        // 1. Set default static locale
        Locale.setDefault(locale)

        // 2. Prepare configuration
        val config = Configuration()
        config.setLocale(locale)

        // 3. Update Context & Resources

        // A. Update the current activity/context
        context.resources.updateConfiguration(config, context.resources.displayMetrics)

        // B. Update the Application Context
        context.applicationContext.resources.updateConfiguration(
            config,
            context.resources.displayMetrics
        )

        // 4. Update Date Formats
        // Locale.getDefault() is now the locale set above. The formats are recreated because
        // SimpleDateFormat keeps the locale it was built with.
        DateFormats.shortDateTime = SimpleDateFormat("yyyy-MM-dd, HH:mm", Locale.getDefault())
        DateFormats.dateTimeSeconds = SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.getDefault())
        DateFormats.longDateTimeSeconds = SimpleDateFormat("dd MMMM yyyy HH:mm:ss", Locale.getDefault())
        DateFormats.isoDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        DateFormats.fullDate = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
        DateFormats.dayMonth = SimpleDateFormat("dd MMMM", Locale.getDefault())
        DateFormats.timeOnly = SimpleDateFormat("HH:mm", Locale.getDefault())
        DateFormats.shortDayTime = SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault())
        DateFormats.weekdayDate = SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault())
    }


    /**
     * Language comes from accountInfo.language, filled from the saved or device-resolved choice.
     * If it is still null, the device language is used.
     */
    fun applyLocale(context: Context) {
        System.currentTimeMillis()

        var language = ""
        // The config is consulted only when no language is held yet and a user id exists.
        if (MKApp.instance!!.accountInfo.language == null && MKApp.instance!!.accountInfo.slug != null) {
            val userId: String? = MKApp.instance!!.accountInfo.slug
            val appConfig: AppConfig? = MKApp.instance!!.appConfig
            if (appConfig != null) {
                val lang = appConfig.savedLanguage()
                if (lang == null) {
                    // No saved language yet: pick one matching the device locale and store it
                    MKApp.instance!!.accountInfo.language = appConfig.resolveLanguage(Locale.getDefault())

                    if (userId != null) {
                        appConfig.prefs.putString("lang", MKApp.instance!!.accountInfo.language)
                        appConfig.loadConfig()
                    }
                } else {
                    MKApp.instance!!.accountInfo.language = lang
                }
            }
        }

        if (MKApp.instance!!.accountInfo.language != null) {
            language = MKApp.instance!!.accountInfo.language!!
        } else {
            language = Locale.getDefault().language
        }

        // A bare language code, e.g. "pl", gives a locale with no country.
        setLocale(context, Locale(language))
        System.currentTimeMillis()
    }
}
