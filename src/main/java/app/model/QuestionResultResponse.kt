/*
 * Question result that Gson fills with the highest value, tick values and the per-answer entries
 * read from the "responses" key.
 */
package app.model

import com.google.gson.annotations.SerializedName

data class QuestionResultResponse(

	@field:SerializedName("highest")
	var highest: Int = 0,

	@field:SerializedName("ticks")
	var ticks: List<Int>? = null,

	@field:SerializedName("responses")
	var answers: List<AnswerItem?>? = null
)
