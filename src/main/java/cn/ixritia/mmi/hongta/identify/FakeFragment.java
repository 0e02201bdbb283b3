/*
 * Shows the result screen for a pack judged not genuine, with a close button and a report button.
 * Close ends the host activity. Report first checks the network, then either sends the logged-in
 * user's id to the report endpoint while IdentifyActivity's loading dialog is up, or opens the
 * login screen. A 200 reply swaps the whole content area for a ReportFragment, and any other
 * status shows a toast. The host must be an IdentifyActivity, because the fragment casts its
 * activity to that class.
 */
package cn.ixritia.mmi.hongta.identify;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import cn.ixritia.mmi.hongta.HongTaApp;
import cn.ixritia.mmi.hongta.LoginActivity;
import cn.ixritia.mmi.hongta.util.AndroidUtil.NetworkUtil;
import cn.ixritia.mmi.hongta.util.AndroidUtil.ToastUtil;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;

import com.app.ht.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class FakeFragment extends Fragment implements OnClickListener{

	protected static final String TAG = "FakeFragment";

	/**
	 * The flag goes into the arguments Bundle, which the framework restores when it re-creates the
	 * fragment.
	 */
	public static FakeFragment newInstance(boolean isHongTa) {
		FakeFragment f = new FakeFragment();

		Bundle args = new Bundle();
		args.putBoolean("is_hongta", isHongTa);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_identify_fake, container, false);
		v.findViewById(R.id.close).setOnClickListener(this);

		View reportView = v.findViewById(R.id.report);
		reportView.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.close:
			// Finishes the whole IdentifyActivity rather than just removing this fragment.
			getActivity().finish();
			break;
		case R.id.report:
			report();
			break;
		}
	}

	private void report(){
		if(!NetworkUtil.isOnline(getActivity())){
			ToastUtil.show(getActivity(), R.string.no_network);
			return ;
		}

		// A user id above zero is the logged-in test; zero or a negative id leads to the login
		// screen instead.
		if(HongTaApp.userId > 0){
			((IdentifyActivity)getActivity()).showLoadingDialog();

			final RequestParams params = new RequestParams();
			params.put("userId", String.valueOf(HongTaApp.userId));

			HongtaAsyncHttpClient.get("/user/report", params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(JSONObject json) {
					// a reply after the fragment left its activity has nothing to show in
					if (getActivity() == null) {
						return;
					}
					((IdentifyActivity)getActivity()).dismissLoadingDialog();
					try {
						int status = json.getInt("status");
						switch(status){
						case 200:
							Log.d("FakeFragment", "Report succeeded.");

							FragmentTransaction ft = ((IdentifyActivity)getActivity()).getSupportFragmentManager().beginTransaction();
							ReportFragment f = new ReportFragment();

							// Replacing in android.R.id.content removes this fragment from the
							// activity's root content and puts the report screen in its place.
							ft.replace(android.R.id.content, f);
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
							// The reply can arrive after the activity has saved its state, and a
							// plain commit would throw in that case.
							ft.commitAllowingStateLoss();
							break;
						default:
							Log.w("FakeFragment", "Report failed : " + json.toString());
							ToastUtil.show(getActivity(), R.string.report_failure);
							break;
						}
					}catch(JSONException e){
						Log.w("FakeFragment", e.getMessage());
						ToastUtil.show(getActivity(), R.string.json_exception);
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					// A failed request only logs and closes the dialog, so the user stays on this
					// screen with no message.
					Log.w("FakeFragment", error.getMessage() + " : " + content);
					if (getActivity() != null) {
						((IdentifyActivity)getActivity()).dismissLoadingDialog();
					}
				}
			});
		}else{
			// With CLEAR_TOP, a LoginActivity already in the task is brought forward and the
			// activities above it are closed.
			startActivity(new Intent(getActivity(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}
}
