/*
 * Inflates the report layout without attaching it, since the fragment manager adds it. The
 * fragment is the close control's listener.
 */
package cn.ixritia.mmi.hongta.identify;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.ht.R;

/**
 * Shown once a fake product is reported; its close control ends the check.
 */
public class ReportFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_identify_report, container, false);
		v.findViewById(R.id.close).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// Finishes the whole host activity, not just this fragment.
		getActivity().finish();
	}
}
