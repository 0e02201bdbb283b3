/*
 * An ImageView that stretches its bitmap to fit and carries two horizontal positions and an item
 * model for its owner.
 */
package cn.ixritia.mmi.hongta.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.ixritia.mmi.hongta.DoSomeThings;
import cn.ixritia.mmi.hongta.model.ActiveModel;

import com.app.ht.R;

public class MaskImage extends ImageView {
	public int leftX;
	public int rightX;
	public ActiveModel model;
	
	public MaskImage(Context context) {
		super(context);
	}

	public MaskImage(DoSomeThings context,int leftX,int rightX,ActiveModel item) {
		this(context);
		this.leftX=leftX;
		this.rightX=rightX;
		this.model=item;
		setScaleType(ScaleType.FIT_XY);	
	}
	
	public void updatePosition(int leftX,int rightX){
		this.leftX=leftX;
		this.rightX=rightX;
	}
	
	/**
	 * Null or recycled bitmaps are skipped and the current image is kept, but the background
	 * becomes transparent in every case.
	 */
	public void setImageBitmap(Bitmap bm) {
		if (bm != null && !bm.isRecycled()) {
			super.setImageBitmap(bm);
		}
		setBackgroundColor(getResources().getColor(R.color.transparent));
	}
	
	/**
	 * The null passed here meets the check above, so only the old drawable's callback is detached.
	 */
	public void recycle(){
		Drawable drawable=getDrawable();
		setImageBitmap(null);
		if(drawable!=null){
			drawable.setCallback(null);
		}
	}
}
