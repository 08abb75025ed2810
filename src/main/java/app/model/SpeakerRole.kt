/*
 * Speaker role with an id, a name and an optional status, all defaulted.
 */
package app.model

data class SpeakerRole(
    val id: Int = 0,
    val name: String = "",
    val status: String? = ""
)
