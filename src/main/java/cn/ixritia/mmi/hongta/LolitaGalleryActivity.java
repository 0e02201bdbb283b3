/*
 * Shows a horizontal gallery of wizards fetched from the server for the current user, and snaps it
 * to the item nearest the screen center. onCreate posts a loading dialog and calls loadWizards,
 * whose success handler parses the reply into data and calls addItem to build one image view per
 * entry. After each finger lift, scrollerTask polls the scroll offset every 100 ms until it stops
 * changing. invalidate then centers the nearest item, and setInfo shows that item's name and
 * formatted details. The field data is shared by all of these and stays null until a reply with
 * status 200 arrives.
 */
package cn.ixritia.mmi.hongta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.cache.SimpleUrlImageCache;
import cn.ixritia.mmi.hongta.model.Wizard;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;

import com.app.ht.R;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LolitaGalleryActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "LolitaGalleryActivity";

	/**
	 * Bound to the thread that builds the activity; onCreate posts the loading dialog through it,
	 * and the offline branch of loadWizards empties its queue.
	 */
	private Handler mHandler = new Handler();

	private HorizontalScrollView hScrollView;

	private LinearLayout container;
	private TextView descriptionView, name;

	/**
	 * Sizes scale a 312x480 design by HongTaApp.PERCENT; marginLeft is the left margin that puts
	 * the first item's center at the screen center.
	 */
	private int height = (int) (HongTaApp.PERCENT * 480),
			width = (int) (HongTaApp.PERCENT * 312),
			halfScreenWidth = HongTaApp.screenWidth / 2,
			halfItemWidth = width / 2,
			marginLeft = halfScreenWidth - halfItemWidth;

	private List<Wizard> data;

	private SimpleUrlImageCache sCache;

	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The root is inflated here because it is later cast to RelativeLayout to hold the name
		// label, so the layout's root must be a RelativeLayout.
		final View main = getLayoutInflater().inflate(
				R.layout.activity_lolita_gallery, null);
		setContentView(main);
		findViewById(R.id.back).setOnClickListener(this);
		hScrollView = (HorizontalScrollView) findViewById(R.id.scroll_view_h);
		container = (LinearLayout) findViewById(R.id.container);
		descriptionView = (TextView) findViewById(R.id.description);
		if (data == null) {
			// The dialog is posted rather than shown at once. When loadWizards runs on the next
			// line, dialog is still null, so its showLoadingDialog does nothing. The posted
			// runnable shows the dialog once onCreate returns, unless the offline branch has
			// removed it.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					dialog = ProgressDialog.show(getContext(), "", "");
					dialog.setCancelable(true);
				}
			});

			loadWizards();
		}
		super.onCreate(savedInstanceState);

		// Label centered horizontally, with its top margin set to screenHeight minus the item
		// height; setInfo fills in its text.
		name = new TextView(this);
		name.setTextColor(getResources().getColor(R.color.lolita_name_color));
		RelativeLayout.LayoutParams nameLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameLp.setMargins(0, HongTaApp.screenHeight - height, 0, 0);
		nameLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		((RelativeLayout) main).addView(name, nameLp);

		// On finger lift the offset is recorded and the settle check starts; returning false lets
		// the scroll view still handle every touch itself.
		hScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					initPosition = hScrollView.getScrollX();
					hScrollView.postDelayed(scrollerTask, 100);
				}
				return false;
			}
		});
	}

	/**
	 * Builds one view per wizard. The first gets marginLeft and the last an equal right margin, so
	 * either end can be centered; a single item takes only the first branch.
	 */
	private void addItem() {
		sCache = new SimpleUrlImageCache(this, R.drawable.ic_launcher);
		int i = 0;
		// Index of the last item; with an empty list it is -1, and the loop body never runs.
		int size = data.size() - 1;

		for (Wizard item : data) {
			View convertView = getLayoutInflater().inflate(
					R.layout.lolita_gallery_item, null);
			ImageView img = (ImageView) convertView.findViewById(R.id.img);
			img.getLayoutParams().height = height;
			img.getLayoutParams().width = width;
			// A count of zero selects the img1 picture, and any other count selects the img
			// picture.
			if (item.getCount() == 0) {
				sCache.loadBitmap(img, item.getImg1());
			} else {
				sCache.loadBitmap(img, item.getImg());
			}
			if (i == 0) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(marginLeft, 0, 0, 0);
				container.addView(convertView, lp);
				// The first item's details appear as soon as it is added, before any scrolling.
				setInfo(0);
			} else if (i == size) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 0, halfScreenWidth - halfItemWidth, 0);
				container.addView(convertView, lp);
			} else {
				container.addView(convertView);
			}
			i++;
		}
	}

	int initPosition = 0;

	// Polls the scroll position until it stops changing, then snaps to the nearest item
	Runnable scrollerTask = new Runnable() {

		@Override
		public void run() {
			int newPosition = hScrollView.getScrollX();
			// An offset equal to the one seen 100 ms earlier means the scroll has come to rest.
			if (initPosition - newPosition == 0) {
				invalidate();
			} else {
				initPosition = hScrollView.getScrollX();
				hScrollView.postDelayed(scrollerTask, 100);
			}
		}
	};

	/**
	 * Scrolling to width*k centers item k, because item k starts at marginLeft + k*width. With
	 * width 312 and halfItemWidth 156, x = 500 gives count (500-156)/312 = 1, so it scrolls to 624
	 * and shows item 2. Offsets up to 156 go to item 0, and with four items any x from 780 goes to
	 * item 3 at 936.
	 */
	private void invalidate() {
		if (data == null || data.isEmpty()) {
			return;
		}
		int x = hScrollView.getScrollX();

		if (x <= halfItemWidth) {
			hScrollView.smoothScrollTo(0, 0);
			setInfo(0);
		} else if (x >= width * (data.size() - 2) + halfItemWidth) {
			hScrollView.smoothScrollTo(width * (data.size() - 1), 0);
			setInfo(data.size() - 1);
		} else {
			int count = (x - halfItemWidth) / width;
			hScrollView.smoothScrollTo(width * (count + 1), 0);
			setInfo(count + 1);
		}
	}

	/**
	 * Fills the description view through format_lolita_description with points, count, name and
	 * description, then shows and selects it and sets the name label. location must be a valid
	 * index into data.
	 */
	private void setInfo(int location) {
		Wizard tempitem = data.get(location);
		descriptionView.setText(tempitem.getDescription());
		String detail = getString(R.string.format_lolita_description,
				tempitem.getPoints(), tempitem.getCount(), tempitem.getName(),
				tempitem.getDescription());
		descriptionView.setText(detail);
		descriptionView.setVisibility(View.VISIBLE);
		descriptionView.setSelected(true);
		name.setText(tempitem.getName());
	}

	@Override
	protected void onDestroy() {
		dismissLoadingDialog();
		if (sCache != null)
			sCache.recycle();
		System.gc();
		super.onDestroy();
	}

	private Context getContext() {
		return this;
	}

	private void showLoadingDialog() {
		if (dialog != null && !dialog.isShowing())
			dialog.show();
	}

	private void dismissLoadingDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * When online, sends userId to /user/showWizards and maps each element of the wizards array,
	 * read as a string, onto Wizard with Gson. A status other than 200 only logs and leaves data
	 * and the gallery unchanged; a JSON error also shows a toast.
	 */
	private void loadWizards() {
		if (AndroidUtil.NetworkUtil.isOnline(getContext())) {
			showLoadingDialog();
			final Gson gson = new Gson();
			RequestParams params = new RequestParams();
			params.put("userId", String.valueOf(HongTaApp.userId));
			HongtaAsyncHttpClient.get("/user/showWizards", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							Log.i(TAG, response.toString());
							dismissLoadingDialog();
							// a reply after the gallery closed builds nothing
							if (isFinishing()) {
								return;
							}
							try {
								if (response.getInt("status") == 200) {
									JSONArray array = response
											.getJSONArray("wizards");
									// A list left from an earlier reply is cleared and refilled,
									// not replaced.
									if (data == null) {
										data = new ArrayList<Wizard>();
									} else {
										data.clear();
									}
									for (int i = 0; i < array.length(); i++) {
										Wizard w = gson.fromJson(array
												.getString(i), Wizard.class);
										data.add(w);
										Log.i(TAG, w.toString());
									}
									addItem();
								} else {
									Log.w(TAG, "Load wizards failed : "
											+ response.toString());
								}
							} catch (JSONException e) {
								Log.w(TAG, e.getMessage());
								dismissLoadingDialog();
								AndroidUtil.ToastUtil.show(getContext(),
										R.string.json_exception);
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							Log.w(TAG, e.getMessage() + " : " + response);
							dismissLoadingDialog();
						}
					});
		} else {
			// no request runs, so the loading dialog that onCreate posted is not shown
			mHandler.removeCallbacksAndMessages(null);
			AndroidUtil.ToastUtil.show(getContext(), R.string.no_network);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
		}
	}
}
