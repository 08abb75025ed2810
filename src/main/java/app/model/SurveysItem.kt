/*
 * Survey tied to an agenda item, read by Gson and passed between Android components as a Parcel.
 * writeToParcel and createFromParcel must handle the same sequence: agendaItemId, agendaTitle,
 * name, the flagged questions list, then id and position. Any reordering shifts every later value.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SurveysItem(

	@field:SerializedName("agendaItemId")
	val agendaItemId: Int,

	@field:SerializedName("agendaTitle")
	val agendaTitle: String,

	@field:SerializedName("name")
	val name: String,

	@field:SerializedName("questions")
	val questions: List<QuestionsItem>?,

	@field:SerializedName("id")
	val id: Int,

	@field:SerializedName("position")
	val position: Int
):Parcelable{
	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeInt(agendaItemId)
		dest.writeString(agendaTitle)
		dest.writeString(name)
		// 1 marks a present list followed by its size and items, 0 a null list
		if(questions!=null){
			dest.writeInt(1)
			dest.writeInt(questions.size)
			for (item in questions){
				// Each question writes its own three fields inline, so the reader calls
				// QuestionsItem.createFromParcel once per item in the same order.
				item.writeToParcel(dest,0)
			}
		}
		else
			dest.writeInt(0)

		dest.writeInt(id)
		dest.writeInt(position)
	}
	companion object CREATOR : Parcelable.Creator<SurveysItem> {
		override fun createFromParcel(parcel: Parcel): SurveysItem {
			val agendaItemId = parcel.readInt()
			val agendaTitle = parcel.readString()!!
			val name = parcel.readString()!!
			var questions:MutableList<QuestionsItem>? = null
			// A zero flag leaves questions null, so null stays distinct from empty; flag 1
			// followed by size 0 gives an empty list.
			if(parcel.readInt()!=0){
				var size = parcel.readInt()
				questions = MutableList<QuestionsItem>(size) {
					QuestionsItem.createFromParcel(parcel)
				}
			}

			val id = parcel.readInt()
			val position = parcel.readInt()
			return SurveysItem(agendaItemId,agendaTitle,name,questions,id,position)
		}

		override fun newArray(size: Int): Array<SurveysItem?> {
			return arrayOfNulls(size)
		}
	}
}
