/*
 * Shows messages read from the local database as a list that is built entirely in code, under a
 * header row whose back button closes the screen. onCreate builds the header, then initData loads
 * the messages through HongtaOpenHelper and shows either a centered placeholder or the list from
 * setAdapter. Tapping a row's status text goes to toActivity, which chooses by message type. It
 * can open a full-screen news dialog whose image loadImg fetches in the background, start one of
 * several activity screens or the gift exchange screen, or show a plain text dialog. The data
 * field is filled once in initData and read directly by the adapter.
 */
package cn.ixritia.mmi.hongta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.db.HongtaOpenHelper;
import cn.ixritia.mmi.hongta.model.ActiveModel;
import cn.ixritia.mmi.hongta.model.Message;
import cn.ixritia.mmi.hongta.point2gift.PointToGiftActivity;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.TimeUtil;

import com.app.ht.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MessageCenter extends Activity {
	private ListView listview;
	private RelativeLayout mainLayout;
	private ImageButton back;
	/**
	 * Assigned only in initData; the adapter's getCount and getItem read this list directly, so it
	 * must be non-empty whenever setAdapter runs.
	 */
	private List<Message> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainLayout = new RelativeLayout(this);
		mainLayout.setBackgroundResource(R.drawable.my_activity_exchange_bg);
		// These padding values are raw pixels, not dp, so the inset looks smaller on denser
		// screens.
		mainLayout.setPadding(20, 20, 20, 20);
		setContentView(mainLayout);
		addBackBtn();
		initData();
	}

	private void addBackBtn() {
		LinearLayout backLayout = new LinearLayout(this);
		backLayout.setGravity(Gravity.CENTER_VERTICAL);
		backLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Id 1 is what the list is laid out below, so it must stay unique in mainLayout.
		backLayout.setId(1);
		back = new ImageButton(this);
		back.setBackgroundResource(R.drawable.new_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		backLayout.addView(back);
		TextView tx = new TextView(this);
		tx.setPadding(10, 0, 0, 0);
		tx.setTextColor(Color.WHITE);
		tx.setText("\u6d88\u606f\u4e2d\u5fc3");
		tx.setTextSize(18);
		backLayout.addView(tx);
		mainLayout.addView(backLayout);
	}

	private void initData() {
		HongtaOpenHelper db = HongtaOpenHelper.getInstance(this);
		data = db.getMSG();
		// A null or empty result from getMSG both show the centered placeholder text instead of a
		// list.
		if (data == null || data.size() == 0) {
			TextView tx = new TextView(this);
			tx.setTextColor(Color.WHITE);
			tx.setText("\u6d88\u606f\u4e2d\u5fc3\u8fd8\u6ca1\u6709\u6d88\u606f\u54e6");

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			mainLayout.addView(tx, lp);
		} else {
			setAdapter();
		}
	}

	/**
	 * Plain text dialog, used for any message type that toActivity does not route elsewhere. It
	 * shows a title, the message's name as the body, and a confirm button that dismisses the
	 * dialog.
	 */
	private void showDialog(final Message msgModel) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// show() runs before the window's content is replaced, so the AlertDialog has already
		// installed its own layout when setContentView swaps in dialogView below. In the reverse
		// order, the dialog's own layout would replace the custom one.
		dialog.show();
		RelativeLayout dialogView = new RelativeLayout(this);
		dialogView.setBackgroundResource(R.drawable.message_conter_dialog);

		TextView title = new TextView(this);
		title.setTextSize(20);
		title.setTextColor(Color.WHITE);
		// This id only needs to be unique inside dialogView, so it does not clash with the
		// header's id 1 in the activity layout.
		title.setId(1);
		title.setText("\u666e\u901a\u6d88\u606f");
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		lp.setMargins(10, 10, 0, 0);
		dialogView.addView(title, lp);
		TextView msg = new TextView(this);
		msg.setTextColor(Color.WHITE);
		msg.setTextSize(18);

		RelativeLayout.LayoutParams msglp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		msglp.setMargins(10, 0, 0, 0);
		// The message text goes below the title (id 1) and above the button (id 2), so these ids
		// must match the setId calls.
		msglp.addRule(RelativeLayout.BELOW, 1);
		msglp.addRule(RelativeLayout.ABOVE, 2);
		msg.setText(msgModel.name);
		dialogView.addView(msg, msglp);

		Button sure = new Button(this);
		sure.setId(2);

		RelativeLayout.LayoutParams btnlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		btnlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		btnlp.setMargins(10, 0, 10, 10);
		sure.setBackgroundResource(R.drawable.sure_selector);
		dialogView.addView(sure, btnlp);
		sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The window is 600 by 400 scaled by HongTaApp.PERCENT. For example, a PERCENT of 0.5
		// gives 300 by 200 pixels, and the int cast drops any fraction.
		dialog.getWindow().setLayout((int) (600 * HongTaApp.PERCENT), (int) (400 * HongTaApp.PERCENT));
		dialog.getWindow().setContentView(dialogView);
	}

	/**
	 * Adds the list below the header and binds each Message to an item_myactivities row, reusing
	 * rows through the ViewHold tag.
	 */
	private void setAdapter() {
		listview = new ListView(this);
		listview.setCacheColorHint(getResources().getColor(R.color.transparent));
		listview.setDividerHeight(0);
		listview.setSelector(getResources().getDrawable(R.drawable.color_transparent_drawable));

		RelativeLayout.LayoutParams listviewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		listviewLp.addRule(RelativeLayout.BELOW, 1);
		listviewLp.setMargins(0, 10, 0, 0);
		mainLayout.addView(listview, listviewLp);
		listview.setAdapter(new BaseAdapter() {
			// Every row reports id 0, so item ids cannot tell rows apart.
			public long getItemId(int position) {
				return 0;
			}

			public Message getItem(int position) {
				return data.get(position);
			}

			public int getCount() {
				return data.size();
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHold viewHold;
				// A row is inflated only when no recycled view is offered. Its three TextViews are
				// cached in a ViewHold tag, so later binds skip findViewById.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.item_myactivities, null);
					viewHold = new ViewHold();
					viewHold.name = (TextView) convertView.findViewById(R.id.name);
					viewHold.time = (TextView) convertView.findViewById(R.id.time);
					viewHold.status = (TextView) convertView.findViewById(R.id.status);
					convertView.setTag(viewHold);
				} else {
					viewHold = (ViewHold) convertView.getTag();
				}

				final Message obj = getItem(position);
				viewHold.name.setText(obj.name);
				viewHold.time.setText(TimeUtil.currentSplitTimeString(obj.time));
				viewHold.status.setText("\u67e5\u770b\u8be6\u60c5");
				// A new listener is set on every bind, so a recycled row opens the message it
				// shows now rather than the one it was created for.
				viewHold.status.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						toActivity(obj);
					}
				});
				return convertView;
			}
		});
	}

	/**
	 * Routes by Message.type. NEWS opens the news dialog, ACTIVE starts a screen chosen by
	 * activityType, EXCHANGE starts PointToGiftActivity, and any other type falls back to the
	 * plain text dialog.
	 */
	private void toActivity(Message obj) {
		if (obj.type == Message.NEWS) {
			showNewsDetail(obj);
		} else if (obj.type == Message.ACTIVE) {
			// WaterFallActivity is the target when activityType matches none of the three kinds
			// below. setClass only changes the target, so the extras added afterwards still go
			// with the intent.
			Intent i = new Intent(this, WaterFallActivity.class);
			if (obj.activityType == ActiveModel.TYPE_WEIBO) {
				i.setClass(this, WeiboForwardActivity.class);
			} else if (obj.activityType == ActiveModel.TYPE_VOTE) {
				i.setClass(this, VoteActivity.class);
			} else if (obj.activityType == ActiveModel.TYPE_ACTIVE) {
				i.setClass(this, ActiveGetLuck.class);
			}
			i.putExtra("activityName", obj.name);
			i.putExtra("activityId", obj.id);
			startActivity(i);
		} else if (obj.type == Message.EXCHANGE) {
			Intent intent = new Intent(this, PointToGiftActivity.class);
			startActivity(intent);
		} else {
			showDialog(obj);
		}
	}

	/**
	 * Full-screen dialog for a news message. A screen-sized image loads asynchronously, the
	 * inflated detail panel shows the name and desc, and a back icon at the top left dismisses the
	 * dialog.
	 */
	private void showNewsDetail(Message model) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// As in showDialog, the dialog is shown first so that the custom content set at the end
		// replaces the dialog's own layout.
		dialog.show();
		RelativeLayout news_layout = new RelativeLayout(this);
		ImageView img = new ImageView(this);
		// The image fills the whole screen size; the text panel is laid over its right edge, 400
		// pixels wide.
		news_layout.addView(img, HongTaApp.screenWidth, HongTaApp.screenHeight);

		View view = getLayoutInflater().inflate(R.layout.item_msg_news_detial, null);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(400, HongTaApp.screenHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		news_layout.addView(view, lp);
		TextView desc = (TextView) view.findViewById(R.id.bottom_menu);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(model.name);
		desc.setText(model.desc);
		loadImg(img, model.messageImg);

		ImageView back = new ImageView(this);
		back.setImageResource(R.drawable.new_back);
		back.setId(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// 4 dp converted to pixels, for example 8 px at a density of 2. The same value is reused
		// as the top margin.
		backParams.leftMargin = AndroidUtil.DisplayUtil.dpToPx(getResources(), 4);
		backParams.topMargin = backParams.leftMargin;
		news_layout.addView(back, backParams);
		dialog.getWindow().setContentView(news_layout,
				new ViewGroup.LayoutParams(HongTaApp.screenWidth, HongTaApp.screenHeight));
	}

	/**
	 * Downloads url off the main thread and decodes it into a Bitmap. A malformed URL or a network
	 * error is caught as IOException and yields null, as does data that BitmapFactory cannot
	 * decode.
	 */
	private void loadImg(final ImageView mainImg, final String url) {
		new AsyncTask<String, String, Bitmap>() {
			protected Bitmap doInBackground(String... params) {
				try {
					URL imageURL = new URL(url);

					HttpURLConnection connection = (HttpURLConnection) imageURL.openConnection();
					try {
						connection.setDoInput(true);
						connection.connect();

						InputStream input = connection.getInputStream();
						Bitmap bitmap = BitmapFactory.decodeStream(input);
						input.close();
						return bitmap;
					} finally {
						connection.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			// Runs on the UI thread. A null result shows ic_launcher instead, so the image view is
			// never left with stale content.
			protected void onPostExecute(Bitmap result) {
				if (result != null)
					mainImg.setImageBitmap(result);
				else
					mainImg.setImageResource(R.drawable.ic_launcher);
			}
		}.execute();
	}

	/**
	 * Holds one row's three TextViews as the row view's tag.
	 */
	static class ViewHold {
		private TextView name;
		private TextView time;
		private TextView status;
	}
}
