/*
 * Builds a right-aligned slide-out menu: a toggle button plus six labelled items stacked at the
 * right edge and hidden. Checking the toggle slides each item left into a row beside the button;
 * unchecking slides the items back and hides them. Each animation stores its offset in the item's
 * tag, and at its end the offset becomes a right margin, so the item stays where it moved. Tapping
 * an item starts the screen that matches its label, sending users without a login to the login
 * screen for the profile, lottery and game items.
 */
package cn.ixritia.mmi.hongta.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.ixritia.mmi.hongta.DoSomeThings;
import cn.ixritia.mmi.hongta.Game;
import cn.ixritia.mmi.hongta.GetLuck;
import cn.ixritia.mmi.hongta.HongTaApp;
import cn.ixritia.mmi.hongta.LoginActivity;
import cn.ixritia.mmi.hongta.PersonalInfo;
import cn.ixritia.mmi.hongta.point2gift.PointToGiftActivity;
import cn.ixritia.mmi.hongta.scan.act.CaptureActivity;
import cn.ixritia.mmi.hongta.task.LoadSpriteTask;
import cn.ixritia.mmi.hongta.util.AndroidUtil;

import com.app.ht.R;

public class RayMenu extends RelativeLayout implements View.OnClickListener{

	/**
	 * The three arrays are parallel: index i gives one item's icon, label and target screen.
	 */
	private static final int[] ITEM_DRAWABLES = { R.drawable.jianwei_selector, R.drawable.huodong_selector,
		    R.drawable.exchage_selector, R.drawable.game_selector, R.drawable.choujiang_selector,
		    R.drawable.geren_selector };

	private static final int[] ITEM_STRINGS = { R.string.jianwei_cn, R.string.huodong_cn,
										    R.string.duijiang_cn, R.string.game_cn, R.string.choujiang_cn,
										    R.string.geren_cn };
	private static final Class<?>[] ITEM_CLASSES={ CaptureActivity.class, DoSomeThings.class,
		PointToGiftActivity.class, Game.class, GetLuck.class, PersonalInfo.class };

	private static final int MARGIN_RIGHT_IN_DP = 12;

	private RelativeLayout mButtons;
	private ToggleButton mHint;

	public RayMenu(Context context) {
		super(context);
		init();
	}
	
	public RayMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setLayoutParams(new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		
		mButtons = new RelativeLayout(getContext());
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
			    LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Added before the toggle, so the toggle is drawn above the items.
		addView(mButtons, lp);
		
		mHint = new ToggleButton(getContext());
		mHint.setTextOn("");
		mHint.setTextOff("");
		
		mHint.setBackgroundDrawable(getResources().getDrawable(R.drawable.control_hint_selector));
		LayoutParams lpView = new LayoutParams(LayoutParams.WRAP_CONTENT,
			    LayoutParams.WRAP_CONTENT);
		lpView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		float f=getResources().getDisplayMetrics().density;
		// 4dp in pixels, rounded: at density 1.5 this is 6.5, truncated to 6.
		int margin=(int) (4.0f * f + 0.5f);
		lpView.bottomMargin = margin;
		lpView.topMargin = margin;
		lpView.rightMargin = margin;
		lpView.leftMargin = margin;
		addView(mHint, lpView);

		initFunctionButtons();
	}

	private void initFunctionButtons() {
		// Every item is added with the same right-aligned params, so all of them start stacked at
		// the right edge, invisible until an animation begins.
		int length = Math.min(ITEM_DRAWABLES.length, ITEM_STRINGS.length);
		final TextView[] array = new TextView[length];
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
			    LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.topMargin = AndroidUtil.DisplayUtil.dpToPx(getResources(), 0);
		for (int i = 0; i < array.length; i++) {
			array[i] = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.ray_menu_item, null);
			array[i].setCompoundDrawablesWithIntrinsicBounds(0, ITEM_DRAWABLES[i], 0, 0);
			array[i].setText(ITEM_STRINGS[i]);
			array[i].setOnClickListener(this);
			array[i].setVisibility(View.INVISIBLE);
			mButtons.addView(array[i], lp);
		}
		
		mHint.setChecked(false);
		mHint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int childCount = array.length;
				for (int i = 0; i < childCount; i++) {			
					array[i].startAnimation(createTranslateAnimation(array[i],isChecked, i, childCount));
				}
				
			}
		});
	}

	private Animation createTranslateAnimation(View v, boolean isChecked, int i, int to) {
		// The item's own width, which is zero before its first layout.
		int bound = v.getWidth();
		int margin = AndroidUtil.DisplayUtil.dpToPx(getResources(), MARGIN_RIGHT_IN_DP);
		int toXDelta;
		// Checked gives a negative offset that fans the items left past the toggle, item 0
		// farthest; unchecked gives the same distance back. With six items 60 wide, a 40-wide
		// toggle and a 24-pixel margin, item 0 moves -364 out and +364 back, and item 5 moves -64
		// and +64.
		if (isChecked)
		    toXDelta = (i + 1 - to) * bound - mHint.getWidth() - margin;
		else
		    toXDelta = (to - 1 - i) * bound + mHint.getWidth() + margin;
		// onAnimationEnd reads this tag back to fix the item's final place.
		v.setTag(toXDelta);
		
		
		TranslateAnimation anim = new TranslateAnimation(0, toXDelta, 0, 0);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setDuration(250);
		anim.setAnimationListener(new LegacyAnimationListener(v));
		return anim;
	}

	class LegacyAnimationListener implements Animation.AnimationListener {
		private View mView;

		public LegacyAnimationListener(View view) {
		    mView = view;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// The start of any item's animation makes every item visible, so the row appears as
			// soon as sliding begins.
			setButtonsVisible(true);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			View v = mView;
			// A TranslateAnimation only shifts drawing. The animation is cleared and the item is
			// moved through its layout instead, so it does not jump back.
			v.clearAnimation();
			int toXDelta = (Integer) v.getTag();
			// New params of the item's current size replace the shared ones, giving each item its
			// own margin.
			LayoutParams lp = new LayoutParams(v.getWidth(), v.getHeight());
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.topMargin = AndroidUtil.DisplayUtil.dpToPx(getResources(), 0);
			// A negative offset becomes the right margin. A positive one means the item returned
			// to the edge, so its margin is 0 and all items are hidden.
			lp.rightMargin = toXDelta < 0 ? Math.abs(toXDelta) : 0;
			ViewGroup parentOfThisView = (ViewGroup) v.getParent();
			parentOfThisView.updateViewLayout(v, lp);
			if (toXDelta >= 0) {
				setButtonsVisible(false);
			}			
		}

		private void setButtonsVisible(boolean visible) {
			int visibility = visible ? View.VISIBLE : View.INVISIBLE;
			int count = mButtons.getChildCount();
			for (int i = 0; i < count; i++)
			mButtons.getChildAt(i).setVisibility(visibility);
		}

	}

	public void onClick(View v) {
		// Items are identified by their displayed label, compared with each resource string in
		// turn.
		String tag = ((TextView)v).getText().toString();
	    
	    if(tag !=null) {
	    	int mIndex=-1;
	    	for(int i=0; i<ITEM_STRINGS.length; i++){
	    		String item=getResources().getString(ITEM_STRINGS[i]);
    			if(tag.equals(item)){
    				mIndex=i;
    				break;
    			}
    		}
	    	if(mIndex>=0){
	    		//防止重复启动
	    		Class<?> currentClass=getContext().getClass();
	    		if(currentClass.equals(ITEM_CLASSES[mIndex])){
	    			return;
	    		}
	    	}
	    	Intent intent=new Intent();
	    	if(tag.equals(getResources().getString(R.string.huodong_cn))){
	    		intent.setClass(getContext(), DoSomeThings.class);
	    	}
	    	else if(tag.equals(getResources().getString(R.string.geren_cn))){
	    		// A userId below 1 counts as not logged in.
	    		if(HongTaApp.userId<1){
	    			intent.setClass(getContext(), LoginActivity.class);
	    		}
	    		else{
	    			intent.setClass(getContext(), PersonalInfo.class);
	    		}
	    	}
	    	else if(tag.equals(getResources().getString(R.string.choujiang_cn))){
	    		if(HongTaApp.userId<1){
	    			intent.setClass(getContext(), LoginActivity.class);
				}
				else{
					intent.setClass(getContext(), GetLuck.class);
				}
	    	}	    	
	    	else if(tag.equals(getResources().getString(R.string.jianwei_cn))){
	    		intent.setClass(getContext(), CaptureActivity.class);
	    	}
	    	else if(tag.equals(getResources().getString(R.string.duijiang_cn))){
	    		intent.setClass(getContext(), PointToGiftActivity.class);
	    	}
	    	else if(tag.equals(getResources().getString(R.string.game_cn))){
	    		if(HongTaApp.userId<1){
    				intent.setClass(getContext(), LoginActivity.class);
    			}
    			else{
    				// The game starts through this task, with the context cast to Activity, and
    				// the method returns before the intent below is used.
    				LoadSpriteTask task = new LoadSpriteTask((Activity) getContext(), false);
    				task.execute("1");
    				return;
    			}	    		
	    	}
    		
	    	// With CLEAR_TOP, a target already in the task is brought forward and the activities
	    	// above it are finished.
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	getContext().startActivity(intent);
	    }
	}
}
