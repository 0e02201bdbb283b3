/*
 * Shows a form for the winner's details with a preview of the chosen gift above it. Submitting
 * does not send anything in the shown code: it turns the form into a read-only confirmation and
 * sets isSubmitted. The back button then behaves differently: before submitting it pops this
 * fragment off the back stack, after submitting it finishes the whole activity.
 */
package cn.ixritia.mmi.hongta.point2gift;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.ht.R;

public class InputFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Decides whether back returns to the previous fragment or closes the activity.
	 */
	private boolean isSubmitted = false;
	private int mItemWidth;

	public static InputFragment newInstance(int itemWidth)
	{
		InputFragment f = new InputFragment();
		Bundle b = new Bundle();
		b.putInt("item_width", itemWidth);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With no arguments the width is 0, and the preview keeps the layout's own size.
		mItemWidth = getArguments() != null ? getArguments().getInt("item_width") : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_gift_input, container, false);
		v.findViewById(R.id.back).setOnClickListener(this);
		v.findViewById(R.id.submit).setOnClickListener(this);

		View gift = inflater.inflate(R.layout.gifts_gallery_item, null);
		// The redeem button is hidden because the gift is already chosen here.
		gift.findViewById(R.id.redeem).setVisibility(View.GONE);
		if (mItemWidth > 0)
			gift.setLayoutParams(new ViewGroup.LayoutParams(mItemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		((ViewGroup) v.findViewById(R.id.gift_container)).addView(gift);
		return v;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back:
				if (isSubmitted)
					getActivity().finish();
				else
					getFragmentManager().popBackStack();
				break;
			case R.id.submit:
				onSubmit();
				break;
		}
	}

	private void onSubmit()
	{
		// Set first so back finishes the activity even if the rest of this method fails.
		isSubmitted = true;
		View v = getView().findViewById(R.id.input_view);
		// Clearing backgrounds makes the form look like plain text instead of input boxes.
		v.setBackgroundDrawable(null);
		TextView textView = (TextView) v.findViewById(R.id.gift_info);
		textView.setText(R.string.gifts_redeem_success);
		disableEditText(v.findViewById(R.id.editText1));
		disableEditText(v.findViewById(R.id.editText2));
		disableEditText(v.findViewById(R.id.editText4));
		disableEditText(v.findViewById(R.id.editText5));
		// The chooser's contents are swapped for an empty TextView, so no choice can be changed
		// after submitting.
		LinearLayout l = (LinearLayout) v.findViewById(R.id.spinner_chooser);
		l.removeAllViews();
		l.addView(new TextView(getActivity()), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Views that are not EditText, null included, are skipped; a disabled field keeps its text but
	 * cannot take focus.
	 */
	private void disableEditText(View v)
	{
		if (v instanceof EditText)
		{
			v.setBackgroundDrawable(null);
			v.setFocusable(false);
		}
	}
}
