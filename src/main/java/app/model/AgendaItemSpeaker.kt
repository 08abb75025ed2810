/*
 * Links a speaker and role to an agenda item at a position; Gson fills each nullable field, which
 * defaults to zero.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class AgendaItemSpeaker(
    @SerializedName("agendaItemId")
    val agendaItemId: Int? = 0,
    @SerializedName("speakerRoleId")
    val speakerRoleId: Int? = 0,
    @SerializedName("speakerId")
    val speakerId: Int? = 0,
    @SerializedName("id")
    val id: Int? = 0,
    @SerializedName("position")
    val position: Int? = 0
)
