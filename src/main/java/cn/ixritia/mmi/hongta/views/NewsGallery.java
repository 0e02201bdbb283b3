/*
 * A ScrollView with only the XML-inflation constructor and no added behaviour.
 */
package cn.ixritia.mmi.hongta.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NewsGallery extends ScrollView {

	public NewsGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
