/*
 * Survey question that Gson reads from JSON and Android can pass through a Parcel; writeToParcel
 * and createFromParcel must keep the same order: question, guid, then id.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class QuestionsItem(

	@field:SerializedName("question")
	val question: String = "",

	@field:SerializedName("guid")
	val guid: String = "",

	@field:SerializedName("id")
	val id: Int = 0
):Parcelable{
	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeString(question)
		dest.writeString(guid)
		dest.writeInt(id)
	}

	companion object CREATOR : Parcelable.Creator<QuestionsItem> {
		override fun createFromParcel(parcel: Parcel): QuestionsItem {
			// Reads question, guid and id back in write order; writeToParcel only writes the
			// non-null strings held by the properties.
			return QuestionsItem(parcel.readString()!!,parcel.readString()!!,parcel.readInt())
		}

		override fun newArray(size: Int): Array<QuestionsItem?> {
			return arrayOfNulls(size)
		}
	}
}
