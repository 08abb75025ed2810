/*
 * One answer entry of a question result, holding its text, color, label and numeric value as read
 * by Gson.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class AnswerItem(

	@field:SerializedName("answer")
	val answer: String = "",

	@field:SerializedName("color")
	val color: String = "",

	@field:SerializedName("label")
	val label: String = "",

	@field:SerializedName("value")
	val value: Int = 0
)
