/*
 * Wraps the list of streams that Gson reads from the "stream_items" key.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class StreamResponse(

	@field:SerializedName("stream_items")
	var streamItems: List<Stream>? = null
)
