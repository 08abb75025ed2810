/*
 * Re-registers a new push token with the server. proceed() moves to the IO dispatcher and runs
 * send() there. send() first removes tokens for every known conference across its AppConfig locale
 * keys. It then saves the new token under GCM_TOKEN in the "common" store, and finally registers
 * it for every conference group when a cached login token exists.
 */
package app.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elnobex.mkonferencja.MKApp
import pl.elnobex.mkonferencja.manager.PushMessagingService

class ProceedNewTokenCoroutine(
    private val service: PushMessagingService,
    private val token: String
) {
    suspend fun proceed() = withContext(Dispatchers.IO) {
        SendTokenCoroutine(
            service, token
        ).send()
    }

    class SendTokenCoroutine(
        private val service: PushMessagingService,
        private val token: String
    ) {
        fun send() {
            for (conference in MKApp.instance!!.settings.allConferences) {
                val configManager = AppConfig(service, conference.slug)
                PushMessagingService.removeTokens(
                    conference.groupGuid,
                    conference.slug,
                    configManager.locales.keys
                )
            }
            val list = MKApp.instance!!.settings.allGroups
            PrefsStore("common", false).putString("GCM_TOKEN", token)
            MKApp.instance!!.cacheManager
                .takeIf { it.loadToken() != null }
                ?.let {
                    for (conferenceGroup in list) {
                        PushMessagingService.sendRegistrationToServer(
                            service,
                            token,
                            it.loadToken()!!.username,
                            conferenceGroup.guid.replace("-", ""),
                            MKApp.instance!!.accountInfo.slug, "",
                            true
                        )
                    }
                }
        }
    }
}
