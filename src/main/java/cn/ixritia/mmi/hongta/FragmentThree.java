/*
 * Shows a layout of outdoor scene tiles and opens each tile in OutDoorSceneActivity, passing the
 * page to load as the url_name extra. The view is inflated once, kept in v and reused on later
 * onCreateView calls. Below Honeycomb a tap only shows a toast.
 */
package cn.ixritia.mmi.hongta;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.ixritia.mmi.hongta.util.AndroidUtil;

import com.app.ht.R;

public class FragmentThree extends Fragment implements View.OnClickListener {

	/**
	 * Cached root view, kept for the life of this fragment instance.
	 */
	View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		if (container == null) {
			v = null;
		} else {
			// A reused view is first removed from its old parent, since a view can have only one
			// parent.
			if (this.v != null) {
				((ViewGroup) this.v.getParent()).removeView(this.v);
				v = this.v;
			} else {
				// Only these twelve tiles get the listener, so onClick sees just their ids.
				v = inflater.inflate(R.layout.activity_out_door_scene, null);
				v.findViewById(R.id.scene_0).setOnClickListener(this);
				v.findViewById(R.id.scene_1).setOnClickListener(this);
				v.findViewById(R.id.scene_3).setOnClickListener(this);
				v.findViewById(R.id.scene_4).setOnClickListener(this);
				v.findViewById(R.id.scene_7).setOnClickListener(this);
				v.findViewById(R.id.scene_9).setOnClickListener(this);
				v.findViewById(R.id.scene_11).setOnClickListener(this);
				v.findViewById(R.id.scene_12).setOnClickListener(this);
				v.findViewById(R.id.scene_13).setOnClickListener(this);
				v.findViewById(R.id.scene_14).setOnClickListener(this);
				v.findViewById(R.id.scene_15).setOnClickListener(this);
				v.findViewById(R.id.scene_16).setOnClickListener(this);
			}
		}
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		System.gc();
	}

	@Override
	public void onClick(View v) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			AndroidUtil.ToastUtil.show(getActivity(), R.string.not_hardware_accelerated);
		} else {
			Intent intent = new Intent(getActivity(), OutDoorSceneActivity.class);
			// Each tile maps to the page numbered one above it, e.g. scene_3 to 04.html. The ids
			// skip, so pages 03, 06, 07, 09 and 11 are never requested.
			switch (v.getId()) {
			case R.id.scene_0:
				intent.putExtra("url_name", "01.html");
				break;
			case R.id.scene_1:
				intent.putExtra("url_name", "02.html");
				break;
			case R.id.scene_3:
				intent.putExtra("url_name", "04.html");
				break;
			case R.id.scene_4:
				intent.putExtra("url_name", "05.html");
				break;
			case R.id.scene_7:
				intent.putExtra("url_name", "08.html");
				break;
			case R.id.scene_9:
				intent.putExtra("url_name", "10.html");
				break;
			case R.id.scene_11:
				intent.putExtra("url_name", "12.html");
				break;
			case R.id.scene_12:
				intent.putExtra("url_name", "13.html");
				break;
			case R.id.scene_13:
				intent.putExtra("url_name", "14.html");
				break;
			case R.id.scene_14:
				intent.putExtra("url_name", "15.html");
				break;
			case R.id.scene_15:
				intent.putExtra("url_name", "16.html");
				break;
			case R.id.scene_16:
				intent.putExtra("url_name", "17.html");
				break;
			}
			startActivity(intent);
		}
	}
}
