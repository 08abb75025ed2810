/*
 * Stream item that Gson reads from JSON, with timing, naming, access code, chat room and group
 * fields.
 */
package app.model

import com.google.gson.annotations.SerializedName

/**
 * chatRoomId defaults to -1 rather than 0 when its key is absent; groups has no annotation, so its
 * JSON name follows Gson's naming policy, while group ids arrive as a list under "groupIds".
 */
data class Stream (
    @field:SerializedName ("id")
    val id: Int = 0,

    @field:SerializedName ("streamType")
    val streamType: Int? = 0,

    @field:SerializedName ("streamStart")
    val streamStart: Int? = 0,

    @field:SerializedName ("streamEnd")
    val streamEnd: Int? = 0,

    @field:SerializedName ("streamName")
    val streamName: String? = "",

    @field:SerializedName ("streamDescription")
    val streamDescription: String? = null,

    @field:SerializedName ("photo")
    val photo: String? = "",

    @field:SerializedName ("streamPassword")
    val streamPassword: String? = null,

    @field:SerializedName ("streamCode")
    val streamCode: String? = "",

    @field:SerializedName ("version")
    val version: Int = 0,

    @field:SerializedName ("status")
    val status: String? = "",

    @field:SerializedName ("chatRoomId")
    val chatRoomId: Int = -1,

    var groups:String?= null,

    @field:SerializedName ("groupIds")
    var groupIdsArray: List<Int>? = null,

    @field:SerializedName ("streamStartPlayingAt")
    val streamStartPlayingAt: Int? = 0

)
