/*
 * Wraps the platform Gallery without changing it: each constructor forwards to the matching
 * Gallery constructor, so the view can be built in code or inflated from layout XML with a style.
 */
package cn.ixritia.mmi.hongta.views.ecogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gifts' gallery: a Gallery, with its LayoutParams.
 */
@SuppressWarnings("deprecation")
public class EcoGallery extends Gallery {

	public EcoGallery(Context context) {
		super(context);
	}

	public EcoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EcoGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
