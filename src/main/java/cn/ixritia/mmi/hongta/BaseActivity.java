/*
 * Decorates a subclass's layout: when the first child of the content view is a RelativeLayout, it
 * adds a shadow strip 193 × HongTaApp.PERCENT pixels tall, a logo in the top-left, and a RayMenu
 * aligned top-right with an 8dp top margin. Other root types get no decoration.
 */
package cn.ixritia.mmi.hongta;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.views.RayMenu;

import com.app.ht.R;

public class BaseActivity extends FragmentActivity {

	
	private static final String TAG = "BaseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Subclasses must call setContentView before calling super.onCreate; without a content
		// child, v is null and v.toString() throws.
		View v = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
		Log.i(TAG, v.toString());
		RayMenu menu = new RayMenu(this);
		if (v instanceof RelativeLayout) {
			ImageView img = new ImageView(this);
			img.setBackgroundResource(R.drawable.main_sharder);
			((RelativeLayout)v).addView(img, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (193*HongTaApp.PERCENT)));
			ImageView logo = new ImageView(this);
			logo.setBackgroundResource(R.drawable.logo);
			((RelativeLayout)v).addView(logo, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
			
			//右上角的菜单按钮
			RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			flp.topMargin = AndroidUtil.DisplayUtil.dpToPx(getResources(), 8);
			flp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			flp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			((RelativeLayout)v).addView(menu, flp);
		
		}
		super.onCreate(savedInstanceState);
	}

	
}
