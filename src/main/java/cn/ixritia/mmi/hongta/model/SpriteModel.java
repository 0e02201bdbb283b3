/*
 * Carries one sprite's id, name, image, point value and probability between Android components as
 * a Parcelable. writeToParcel and CREATOR.createFromParcel handle the same five fields in the same
 * order.
 */
package cn.ixritia.mmi.hongta.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SpriteModel implements Parcelable {
	public int elvesId;
	public String elvesName;
	public String img;
	public int credits;
	public int probability;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(elvesId);
		dest.writeString(elvesName);
		dest.writeString(img);
		dest.writeInt(credits);
		dest.writeInt(probability);
	}

	public static final Parcelable.Creator<SpriteModel> CREATOR = new Parcelable.Creator<SpriteModel>() {

		@Override
		public SpriteModel createFromParcel(Parcel source) {
			// Fields are read in the order writeToParcel writes them, int, string, string, int,
			// int; changing the order in one method without the other puts values in the wrong
			// fields.
			SpriteModel sprite = new SpriteModel();
			sprite.elvesId = source.readInt();
			sprite.elvesName = source.readString();
			sprite.img = source.readString();
			sprite.credits = source.readInt();
			sprite.probability = source.readInt();
			return sprite;
		}

		@Override
		public SpriteModel[] newArray(int size) {
			return null;
		}

	};
}
