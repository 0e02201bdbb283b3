/*
 * Builds one vote row. It shows either a check toggle at the right or, once voted, a horizontal
 * bar with count and percentage text, never both, as setVoted chooses. init builds both children
 * in code and starts in the voted state. Checking the toggle reports the item's voteItemId and
 * state to the hosting VoteActivity, and setModel fills the text from the item's selectnum and the
 * vote total.
 */
package cn.ixritia.mmi.hongta.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.ixritia.mmi.hongta.VoteActivity;
import cn.ixritia.mmi.hongta.model.ActVote;
import cn.ixritia.mmi.hongta.util.AndroidUtil;

import com.app.ht.R;

/**
 * 投票结果显示
 */
public class VoteItemView extends RelativeLayout implements
		CompoundButton.OnCheckedChangeListener {
	private View mCheckView;
	private View mCountView;
	private ActVote.VoteItem mModel;
	private TextView itemCount;
	private int totalNum;
	/**
	 * Starts true, so a new row shows the count, and a setVoted(true) right after construction
	 * changes nothing.
	 */
	private boolean mVoted = true;

	public VoteItemView(Context context) {
		super(context);
		init();
	}

	public VoteItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		ToggleButton checkView = new ToggleButton(getContext());

		// The fixed id lets setChecked find this toggle again with findViewById.
		checkView.setId(R.id.vote_toggle_button);
		checkView.setTextOn("");
		checkView.setTextOff("");
		checkView.setButtonDrawable(R.drawable.regist_check_selector);
		// The check image comes from setButtonDrawable; with no background, that image is all that
		// shows.
		checkView.setBackgroundDrawable(null);
		checkView.setChecked(false);
		// The listener is attached after setChecked(false), so that first call never reaches
		// onCheckedChanged.
		checkView.setOnCheckedChangeListener(this);

		LayoutParams lpCheck = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lpCheck.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpCheck.addRule(RelativeLayout.CENTER_VERTICAL);
		lpCheck.rightMargin = AndroidUtil.DisplayUtil.dpToPx(getResources(), 20);

		addView(checkView, lpCheck);

		mCheckView = checkView;

		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);

		ProgressBar progress = new ProgressBar(getContext(), null,
				android.R.attr.progressBarStyleHorizontal);
		progress.setProgressDrawable(getResources().getDrawable(
				R.drawable.progress_vote_count));

		// Width 0 with weight 1 gives the bar all the width the count text leaves.
		LinearLayout.LayoutParams lpProgress = new LinearLayout.LayoutParams(0,
				AndroidUtil.DisplayUtil.dpToPx(getResources(), 12));
		lpProgress.weight = 1;
		ll.addView(progress, lpProgress);
		
		itemCount = new TextView(getContext());
		// Placeholder of 0 votes and 0.0% until setModel gets a positive total.
		itemCount.setText(getResources().getString(R.string.format_vote_num_percent, 0, "0.0%"));
		itemCount.setTextColor(Color.parseColor("#1e1e1e"));
		// The size is in pixels, 10 dp of them.
		itemCount.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, AndroidUtil.DisplayUtil.dpToPx(getResources(), 10));

		LinearLayout.LayoutParams lpCount = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpCount.weight = 0;
		ll.addView(itemCount, lpCount);

		LayoutParams lpCountView = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		lpCountView.addRule(RelativeLayout.CENTER_VERTICAL);
		
		addView(ll, lpCountView);

		mCountView = ll;
		
		toggle();
	}

	/**
	 * INVISIBLE rather than GONE keeps the hidden child's space, so the row keeps the same height
	 * in both states.
	 */
	private void toggle() {
		if (mVoted) {
			mCountView.setVisibility(VISIBLE);
			mCheckView.setVisibility(INVISIBLE);
		} else {
			mCountView.setVisibility(INVISIBLE);
			mCheckView.setVisibility(VISIBLE);
		}
	}

	public void setVoted(boolean isVoted) {
		// Acts only on a real change of state.
		if (isVoted != mVoted) {
			mVoted = isVoted;
			toggle();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Context c = getContext();
		// The check is reported only when the context is a VoteActivity and a model is set;
		// otherwise the change goes nowhere.
		if (c instanceof VoteActivity && mModel != null) {
			((VoteActivity) c).setChecked(mModel.voteItemId, isChecked);
		}
	}

	public void setModel(ActVote.VoteItem model, int total) {
		mModel = model;
		totalNum = total;

		// A null model or a total of zero or less leaves the previous text. E.g. selectnum 3 of
		// total 8 gives 0.375, which is formatted as 37.50 and shown with a % sign.
		if (mModel != null && totalNum > 0) {
			float percent = ((float) mModel.selectnum) / totalNum;
			String result = String.format("%.2f", 100 * percent);
			itemCount.setText(getResources().getString(R.string.format_vote_num_percent, mModel.selectnum, result + "%"));
		
			
		}
	}

	public void setChecked(boolean checked) {
		// Looked up by id because mCheckView is typed only as View.
		ToggleButton tb = (ToggleButton) findViewById(R.id.vote_toggle_button);
		// When the state changes this fires onCheckedChanged, so the activity is told just as it
		// is for a tap.
		tb.setChecked(checked);
	}
}
