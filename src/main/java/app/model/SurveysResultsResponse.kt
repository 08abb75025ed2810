/*
 * Wraps the survey list for Gson and for Parcel transport, which writes a presence flag, then the
 * count and each survey in turn.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SurveysResultsResponse(

	@field:SerializedName("surveys")
	val surveys: List<SurveysItem>?
):Parcelable{


	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		// 1 marks a present list followed by its size and items, 0 a null list
		if(surveys!=null){
			dest.writeInt(1)
			dest.writeInt(surveys.size)
			for (item in surveys){
				item.writeToParcel(dest,0)
			}
		}
		else
			dest.writeInt(0)
	}

	companion object CREATOR : Parcelable.Creator<SurveysResultsResponse> {
		override fun createFromParcel(parcel: Parcel): SurveysResultsResponse {
			var surveys:ArrayList<SurveysItem>?=null
			if(parcel.readInt()!=0){
				var size = parcel.readInt()
				surveys = ArrayList<SurveysItem>(size)
				// Counts size down, reading one survey per pass; with size 3 the loop runs three
				// times, matching the three items writeToParcel emitted.
				while (size != 0) {
					surveys.add(SurveysItem.createFromParcel(parcel))
					size--
				}
			}
			// A flag of 0 yields a null surveys list, which the writer maps back to 0.
			return SurveysResultsResponse(surveys)
		}

		override fun newArray(size: Int): Array<SurveysResultsResponse?> {
			return arrayOfNulls(size)
		}
	}
}
