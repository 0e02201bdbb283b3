/*
 * Shows a three-column photo wall for one activity, loaded from the server fifteen items per page,
 * and lets a logged-in user upload a new photo taken with the camera or picked from the gallery.
 * onCreate sizes the columns and starts LoadItemsTask. Each finished task appends its items to the
 * shared data list and adds one view per item to a column chosen from the three running column
 * heights. Scrolling to the bottom asks for the next page, using the last item's picListId as a
 * cursor. A photo path is kept in mCurrentPhotoPath between launching the picker or camera and
 * handing the path to UploadPicActivity in onActivityResult.
 */
package cn.ixritia.mmi.hongta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.cache.CacheManager;
import cn.ixritia.mmi.hongta.model.ActiveItemModel;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.IntegerUtil;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.StringUtil;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;
import cn.ixritia.mmi.hongta.views.LazyScrollView;
import cn.ixritia.mmi.hongta.views.LazyScrollView.OnScrollListener;

import com.app.ht.R;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaterFallActivity extends Activity implements OnClickListener {
	private static final String TAG = "WaterFallActivity";
	private LazyScrollView waterfall_scroll;
	private LinearLayout waterfall_container;
	private ArrayList<LinearLayout> waterfall_items;
	private ArrayList<ActiveItemModel> data;
	private Display display;
	private int column_count = 3; // 列数
	private int itemWidth; // 容器的宽度
	/**
	 * Set before a page request starts and cleared in onPostExecute, so loadData and nextPage
	 * never run two LoadItemsTask requests at once.
	 */
	private boolean isLoading = false; // 数据准备ok与否的标志位

	private TextView name;
	private String title, desc;
	private int activityId, integral;
	private final Handler mHandler = new Handler();

	private static final int ACTION_TAKE_PHOTO = 1;
	private static final int ACTION_GALLERY_PHOTO = 2;

	private View mCameraView;
	private View mInfoView;
	private String mCurrentPhotoPath;
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityId = getIntent().getIntExtra("activityId", -1);
		title = getIntent().getStringExtra("activityName");

		setContentView(R.layout.activity_water_fall);
		name = (TextView) findViewById(R.id.name);
		name.setText(title);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.info).setOnClickListener(this);
		findViewById(R.id.camera).setOnClickListener(this);

		display = getWindowManager().getDefaultDisplay();
		// Each column gets an equal share of the screen width after a 12-pixel margin, with
		// integer division; a 732-pixel display gives (732 - 12) / 3 = 240.
		itemWidth = (display.getWidth() - 12) / column_count;

		InitLayout();
		loadData();
	}

	/**
	 * Creates the progress dialog at most once; later pages reuse it through showLoadingDialog.
	 */
	private void loadData() {
		if (!isLoading) {
			isLoading = true;
			if (dialog == null) {
				// execute() runs onPreExecute synchronously, before this posted Runnable, so on
				// the first load showLoadingDialog finds no dialog and ProgressDialog.show here is
				// what displays it.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dialog = ProgressDialog.show(WaterFallActivity.this, "", "");
						dialog.setCancelable(true);
					}
				});
			}
			// "0" is the picListId cursor for the first page.
			new LoadItemsTask().execute("0");
		}
	}
	

	@Override
	protected void onDestroy() {		
		CacheManager.getInstance(this).clearCache();		
		// the loading dialog goes with the window
		dismissLoadingDialog();
		super.onDestroy();
	}

	/**
	 * Builds one vertical LinearLayout per column, each itemWidth wide, inside
	 * waterfall_container; AddImage later fills them by index 0 to 2.
	 */
	private void InitLayout() {
		waterfall_scroll = (LazyScrollView) findViewById(R.id.waterfall_scroll);

		waterfall_scroll.getView();
		waterfall_scroll.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onTop() {
				Log.d("LazyScroll", "Scroll to top");
			}

			@Override
			public void onScroll() {
				Log.d("LazyScroll", "Scroll");
			}

			@Override
			public void onBottom() {
				nextPage();
			}
		});

		waterfall_container = (LinearLayout) findViewById(R.id.waterfall_container);

		waterfall_items = new ArrayList<LinearLayout>();// 初始化waterfall_items
		for (int i = 0; i < column_count; i++) {// 初始化
			LinearLayout itemLayout = new LinearLayout(this);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
			itemLayout.setPadding(2, 2, 2, 2);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			waterfall_items.add(itemLayout);
			waterfall_container.addView(itemLayout);
		}
	}

	private void nextPage() {
		// A page that is a whole multiple of 15 may have more after it; a shorter total means the
		// last page came back incomplete, so no further request is made.
		if (!isLoading && data != null && data.size() > 0 && data.size() % 15 == 0) {
			isLoading = true;
			// The picListId of the last loaded item is sent as the cursor for the following page.
			new LoadItemsTask()//
					.execute(String.valueOf(data.get(data.size() - 1).picListId));
		}
	}

	private void AddItemToContainer(List<ActiveItemModel> data) {
		if (data != null && data.size() > 0) {
			for (ActiveItemModel temp : data) {
				AddImage(temp);
			}
		}
	}

	/**
	 * Running sums of the scaled heights placed in each column, read by AddImage to pick where the
	 * next item goes.
	 */
	private int item0Height = 0;
	private int item1Height = 0;
	private int item2Height = 0;

	/**
	 * Inflates one wall cell, falls back to the text "照片" when the item has no content, and starts
	 * the image download through CacheManager into the cell's ImageView with its progress bar.
	 */
	private void AddImage(final ActiveItemModel model) {
		View view = LayoutInflater.from(this).inflate(R.layout.waterfallitem, null);
		ImageView item = (ImageView) view.findViewById(R.id.waterfall_image);
		TextView desc = (TextView) view.findViewById(R.id.desc);
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressBar);
		desc.setText(StringUtil.notNullAndEmpty(model.content) ? model.content : "照片");

		// The returned index, from 0 to 2, decides the column; that column's height sum grows by
		// the item's scaled height, so later items take the new totals into account.
		int index = IntegerUtil.sortIndex(item0Height, item1Height, item2Height);
		if (index == 0) {
			item0Height += model.height;
			// model.width and model.height were already rescaled in doInBackground, so the cell is
			// itemWidth wide.
			waterfall_items.get(0).addView(view, model.width, model.height);
		} else if (index == 1) {
			item1Height += model.height;
			waterfall_items.get(1).addView(view, model.width, model.height);
		} else {
			item2Height += model.height;
			waterfall_items.get(2).addView(view, model.width, model.height);
		}

		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClick(model);
			}
		});

		CacheManager.getInstance(this).loadImageForWall(model.img, item, progress);
	}

	/**
	 * Passes the whole loaded list plus the tapped item's position in it, so the detail screen can
	 * page through every loaded picture.
	 */
	private void itemClick(ActiveItemModel model) {
		Intent intent = new Intent(this, ActivitesItemDetial.class);
		intent.putExtra("activityName", title);
		intent.putParcelableArrayListExtra("data", data);
		intent.putExtra("current", data.indexOf(model));
		startActivity(intent);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;		
		case R.id.info:
			// The info and camera panels are shown one at a time; opening either hides the other
			// first.
			setInvisible(mCameraView);
			// The ViewStub is inflated only on the first tap; the description is set from desc at
			// that moment and later taps only toggle visibility.
			if (mInfoView == null) {
				ViewStub stub = (ViewStub) findViewById(R.id.view_stub_info);
				mInfoView = stub.inflate();
				((TextView) mInfoView.findViewById(R.id.description)).setText(desc);
				mInfoView.findViewById(R.id.close).setOnClickListener(this);
			} else {
				toggleVisibility(mInfoView);
			}
			break;
		case R.id.camera:
			// A userId of 0 is treated as not logged in and sends the user to LoginActivity
			// instead of opening the camera panel.
			if (HongTaApp.userId == 0) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				setInvisible(mInfoView);
				if (mCameraView == null) {
					ViewStub stub = (ViewStub) findViewById(R.id.view_stub_camera);
					mCameraView = stub.inflate();
					mCameraView.findViewById(R.id.close).setOnClickListener(this);

					// The take button is disabled when no installed activity answers
					// ACTION_IMAGE_CAPTURE.
					setOnClickListenerOrDisable(//
							mCameraView.findViewById(R.id.take), //
							this,//
							MediaStore.ACTION_IMAGE_CAPTURE);
					mCameraView.findViewById(R.id.choose).setOnClickListener(this);
				} else {
					toggleVisibility(mCameraView);
				}
			}

			break;
		case R.id.close:
			((View) v.getParent()).setVisibility(View.INVISIBLE);
			break;
		case R.id.take:
			dispatchTakePictureIntent(ACTION_TAKE_PHOTO);
			break;
		case R.id.choose:
			dispatchGalleryPictureIntent(ACTION_GALLERY_PHOTO);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open panel first, the info panel before the camera panel, and leaves the
		// screen only when neither is visible.
		if (isVisible(mInfoView)) {
			setInvisible(mInfoView);
		} else if (isVisible(mCameraView)) {
			setInvisible(mCameraView);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_TAKE_PHOTO) {
			if (resultCode == RESULT_OK) {
				handleCameraPhoto();
			}
		} else if (requestCode == ACTION_GALLERY_PHOTO) {
			if (resultCode == RESULT_OK) {
				handleGalleryPhoto(data);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The camera app may run long enough for this activity to be recreated; keeping the path
		// lets handleCameraPhoto still find the file when the result arrives.
		outState.putString("photo_path", mCurrentPhotoPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mCurrentPhotoPath = savedInstanceState.getString("photo_path");
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void toggleVisibility(View v) {
		if (v.getVisibility() == View.VISIBLE) {
			v.setVisibility(View.INVISIBLE);
		} else {
			v.setVisibility(View.VISIBLE);
		}
	}

	private void setInvisible(View v) {
		if (isVisible(v)) {
			v.setVisibility(View.INVISIBLE);
		}
	}

	private boolean isVisible(View v) {
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	/**
	 * Disables the button instead of attaching the listener when no app can handle intentName.
	 */
	private void setOnClickListenerOrDisable(View v, OnClickListener onClickListener, String intentName) {
		if (AndroidUtil.IntentUtil.isIntentAvailable(this, intentName)) {
			v.setOnClickListener(onClickListener);
		} else {
			v.setEnabled(false);
		}
	}

	private void dispatchTakePictureIntent(int actionCode) {

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			File f = setUpPhotoFile();
			mCurrentPhotoPath = f.getAbsolutePath();

			// The camera writes the full-size image to this file rather than returning it in the
			// result intent.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		} catch (IOException e) {
			e.printStackTrace();
			// With no file the camera is still launched, but handleCameraPhoto then finds a null
			// path and uploads nothing.
			mCurrentPhotoPath = null;
		}

		startActivityForResult(takePictureIntent, actionCode);
	}

	private void dispatchGalleryPictureIntent(int actionCode) {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
		i.setType("image/*");
		i.putExtra("return-data", true);
		startActivityForResult(i, ACTION_GALLERY_PHOTO);
	}

	/**
	 * Announces the new file to the media scanner, then opens the upload screen with the path,
	 * activity id and the integral from the last page load, and clears the path so the same result
	 * is not handled twice.
	 */
	private void handleCameraPhoto() {
		if (mCurrentPhotoPath != null) {
			galleryAddPic();
			Log.i(TAG, "integral = " + integral);
			startActivity(//
					new Intent(WaterFallActivity.this, UploadPicActivity.class)//
							.putExtra("activityName", title)//
							.putExtra("photo_path", mCurrentPhotoPath)//
							.putExtra("activityId", activityId)//
							.putExtra("integral", integral));//
			mCurrentPhotoPath = null;
		}
	}

	private void handleGalleryPhoto(Intent data) {
		if (data != null) {

			Uri pathUri = data.getData();
			// Asks the content provider for the file path column of the picked image, since
			// UploadPicActivity is given a path rather than a Uri.
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(pathUri, proj, null, null, null);
			// a picker that gives no file path gives no photo to upload
			int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index < 0 || !cursor.moveToFirst()) {
				AndroidUtil.ToastUtil.show(this, "无法读取这张图片");
				return;
			}
			mCurrentPhotoPath = cursor.getString(column_index);
			Log.i(TAG, "integral = " + integral);
			startActivity(//
					new Intent(WaterFallActivity.this, UploadPicActivity.class)//
							.putExtra("activityName", title)//
							.putExtra("photo_path", mCurrentPhotoPath)//
							.putExtra("activityId", activityId)//
							.putExtra("integral", integral));//
			mCurrentPhotoPath = null;
		}
	}

	private File setUpPhotoFile() throws IOException {

		File f = createImageFile();
		mCurrentPhotoPath = f.getAbsolutePath();

		return f;
	}

	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
		// The file name prefix follows the pattern IMG_yyyyMMdd_HHmmss_; createTempFile adds a
		// unique part and the .jpg suffix.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";
		File albumF = getAlbumDir();
		// When getAlbumDir returns null, File.createTempFile falls back to the system temporary
		// directory.
		File imageF = File.createTempFile(imageFileName, ".jpg", albumF);
		return imageF;
	}

	private File getAlbumDir() {
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			storageDir = getAlbumStorageDir("HongTa");

			if (storageDir != null) {
				// mkdirs returns false when the folder already exists, so only a false result
				// together with a missing folder counts as failure.
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						Log.d("CameraSample", "failed to create directory");
						return null;
					}
				}
			}

		} else {
			Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}

	@SuppressLint("InlinedApi")
	private File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
	}

	private void galleryAddPic() {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(mCurrentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Fetches one page on a background thread, parses it into tempData, and then merges it into
	 * the activity's list and views on the UI thread.
	 */
	class LoadItemsTask extends AsyncTask<String, String, String> {
		Gson gson = new Gson();
		/**
		 * Stays 0 when parsing fails before it is read, which hides the camera button in
		 * onPostExecute.
		 */
		private int isEffective;
		ArrayList<ActiveItemModel> tempData;

		public LoadItemsTask() {
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String result = new HttpProxy()//
						.httpPostContent(HongtaAsyncHttpClient.getAbsoluteUrl(//
								"/hongta/picListDetail" +//
										"?activityId=" + activityId +//
										"&count=15" +//
										"&picListId=" + params[0]));

				JSONObject json = new JSONObject(result);

				Log.i(TAG, json.toString());
				// Throws when the response has no numeric status, which skips the rest of the
				// parsing; the value itself is not used.
				json.getInt("status");

				JSONArray actives = json.getJSONArray("pictureContents");
				tempData = new ArrayList<ActiveItemModel>();
				// The activity-wide integral and desc fields are also replaced on each page.
				isEffective = json.getInt("isEffective");
				integral = json.getInt("integral");
				desc = json.getString("description");				

				for (int i = 0; i < actives.length(); i++) {
					String str = actives.get(i).toString();
					ActiveItemModel model = gson.fromJson(str, ActiveItemModel.class);
					// Scales each picture to the column width while keeping its aspect ratio; at
					// itemWidth 240, a 480 by 600 picture becomes 240 by 300.
					float percent = (itemWidth * 1.0f) / model.width;
					model.height = (int) (model.height * percent);// 根据容器宽度调整高度												
					model.width = itemWidth;
					tempData.add(model);
				}
			} catch (Exception e) {
				// Any failure ends parsing; models added to tempData before the failure are kept,
				// and if it came before tempData was created, the page adds nothing.
				Log.d("get wall pic error", "");
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// This runs on the UI thread, where the list is read. If the first request fails,
			// tempData stays null and so does data, and nextPage then never fires.
			if (data == null) {
				data = tempData;
			} else {
				if (tempData != null) {
					data.addAll(tempData);
				}
			}
			dismissLoadingDialog();
			AddItemToContainer(tempData);
			isLoading = false;
			// The camera button is shown only while the server reports the activity with a nonzero
			// isEffective.
			findViewById(R.id.camera).setVisibility(isEffective == 0 ? View.GONE : View.VISIBLE);
		}
	}
	 

	/**
	 * Shows the dialog again for later pages after dismissLoadingDialog hid it; it does nothing
	 * before the first dialog exists.
	 */
	private void showLoadingDialog() {
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * Guarded so it can be called from both onPostExecute and onDestroy whether or not the dialog
	 * was ever created or is still showing.
	 */
	private void dismissLoadingDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
