/*
 * Carries one activity item between Android components as a Parcelable. writeToParcel and the
 * private Parcel constructor (reached through CREATOR) handle the same six fields in the same
 * order.
 */
package cn.ixritia.mmi.hongta.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ActiveItemModel implements Parcelable {
	public String img;
	public int picListId;
	public String content;
	public String description;
	public int width;
	public int height;

	@Override
	public int describeContents() {
		// Returning 0 tells Android that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(img);
		dest.writeInt(picListId);
		dest.writeString(content);
		dest.writeString(description);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public static final Parcelable.Creator<ActiveItemModel> CREATOR = new Parcelable.Creator<ActiveItemModel>() {

		@Override
		public ActiveItemModel createFromParcel(Parcel source) {
			return new ActiveItemModel(source);
		}

		@Override
		public ActiveItemModel[] newArray(int size) {
			return new ActiveItemModel[size];
		}

	};

	/**
	 * Reads must follow the exact order of writeToParcel, string, int, string, string, int, int,
	 * or the values land in the wrong fields; add or reorder a field in both methods together.
	 */
	private ActiveItemModel(Parcel in) {
		img = in.readString();
		picListId = in.readInt();
		content = in.readString();
		description = in.readString();
		width = in.readInt();
		height = in.readInt();
	}
}
