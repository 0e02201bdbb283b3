/*
 * Previews a photo whose path arrives in the launching Intent and, on submit, posts it with the
 * caption, the activity and user ids and the photo's pixel size to /user/uploadPicture. The Intent
 * also supplies activityId (default -1), integral (default 0), which only changes the success
 * message, and activityName, which is passed on unchanged. Status 200 and 201 open
 * UploadResultActivity and close this screen.
 */
package cn.ixritia.mmi.hongta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;

import com.app.ht.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPicActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "UploadPicActivity";

	private ImageView mImageView;
	private EditText mEditText;
	private String mCurrentPhotoPath;
	private int activityId;
	private int integral;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View contentView = getLayoutInflater().inflate(
				R.layout.activity_upload_pic, null);
		setContentView(contentView);

		mImageView = (ImageView) findViewById(R.id.imageView);
		mEditText = (EditText) findViewById(R.id.editText);

		mCurrentPhotoPath = getIntent().getStringExtra("photo_path");
		activityId = getIntent().getIntExtra("activityId", -1);
		integral = getIntent().getIntExtra("integral", 0);
		Log.i(TAG, "integral = " + integral);

		if (mCurrentPhotoPath != null) {
			setPic(mImageView, mCurrentPhotoPath);
			Log.i(TAG, "Photo path is " + mCurrentPhotoPath);
		}

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.submit).setOnClickListener(this);
	}

	/**
	 * Decodes bounds first so only the size is read, then decodes at a reduced sample size. With a
	 * sized view the factor is the smaller side ratio: a 3000x2000 photo in a 600x400 view gives
	 * min(5, 5) = 5, which the decoder rounds down to the power of two 4; if both view sides are
	 * 0, as before layout, 6 is used.
	 */
	private void setPic(ImageView imageView, String path) {

		int targetW = imageView.getWidth();
		int targetH = imageView.getHeight();

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = 6;
		if (targetW > 0 || targetH > 0) {
			scaleFactor = Math.min(photoW / targetW, photoH / targetH);
		}
		Log.i(TAG, "targetW = " + targetW + ", targetH = " + targetH
				+ ", scaleFactor = " + scaleFactor);

		// Decode the image file into a Bitmap
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);
		imageView.setImageBitmap(bitmap);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			uploadPhoto();
			break;
		}
	}

	/**
	 * The progress dialog is shown before the checks, so each early return dismisses it; a missing
	 * path or no network returns without a message.
	 */
	private void uploadPhoto() {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("正在发布..");
		pd.show();
		if (mCurrentPhotoPath == null
				|| !AndroidUtil.NetworkUtil.isOnline(UploadPicActivity.this)) {
			pd.dismiss();
			return;
		}

		if (HongTaApp.userId <= 0) {
			pd.dismiss();
			AndroidUtil.ToastUtil.show(this, R.string.plz_login);
			return;
		}

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// Only bounds are decoded, so width and height are sent without loading the pixels.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		RequestParams params = new RequestParams();
		params.put("activityId", String.valueOf(activityId));
		params.put("userId", String.valueOf(HongTaApp.userId));
		params.put("width", String.valueOf(photoW));
		params.put("height", String.valueOf(photoH));
		try {
			// Putting a File throws FileNotFoundException when the file is absent, which ends the
			// upload with a message.
			params.put("img", new File(mCurrentPhotoPath));
		} catch (FileNotFoundException e) {
			pd.dismiss();
			AndroidUtil.ToastUtil.show(this, R.string.pic_unavailable);
			return;
		}
		final String content = mEditText.getText().toString().trim();
		params.put("content", content);

		// A separate client carries a 100000 ms timeout for the file upload; the shared helper
		// only builds the absolute URL.
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(100000);

		client.post(HongtaAsyncHttpClient.getAbsoluteUrl("/user/uploadPicture"),
				params, new JsonHttpResponseHandler() {

					// Forwards the incoming activityName, the caption and the photo path, then
					// finishes so back does not return here.
					private void startUploadResultActivity() {
						Intent intent = new Intent(UploadPicActivity.this,
								UploadResultActivity.class);
						intent.putExtra(
								"activityName",
								getIntent().getStringExtra("activityName"))
								.putExtra("description", content)
								.putExtra("photo_path", mCurrentPhotoPath);
						startActivity(intent);
						finish();
					}

					// Status 207 and 500 only show a toast and any other unlisted status shows
					// nothing; in every case, including a missing status key, the dialog is
					// dismissed afterwards.
					@Override
					public void onSuccess(JSONObject json) {
						Log.i(TAG, json.toString());
						try {
							switch (json.getInt("status")) {
							case 200:
								if (integral == 0) {
									AndroidUtil.ToastUtil
											.showCustom(UploadPicActivity.this,
													"恭喜您，照片上传成功，正等待审核");
								} else {
									AndroidUtil.ToastUtil
											.showCustom(UploadPicActivity.this,
													"恭喜您，获得" + integral
															+ "活动积分\n照片上传成功，正等待审核");
								}
								startUploadResultActivity();
								break;
							case 207:
								AndroidUtil.ToastUtil.showCustom(UploadPicActivity.this,
										"该活动已禁止上传");
								break;
							case 201:
								AndroidUtil.ToastUtil.showCustom(UploadPicActivity.this,
										"恭喜您，照片上传成功，正等待审核");
								startUploadResultActivity();
								break;
							case 500:
								Toast.makeText(getApplicationContext(),
										"上传失败", Toast.LENGTH_SHORT).show();
								break;
							}
						} catch (JSONException e) {
							Log.w(TAG, e.getMessage());
							Toast.makeText(getApplicationContext(), "上传失败",
									Toast.LENGTH_SHORT).show();
						}
						if (pd != null&&pd.isShowing()) {
							pd.dismiss();
						}
					}

					// Logs the error with the server body, closes the dialog and shows a failure
					// toast; the user stays here to retry.
					@Override
					public void onFailure(Throwable e, String response) {
						Log.w(TAG, e.getMessage() + " : " + response);
						if (pd != null&&pd.isShowing()) {
							pd.dismiss();
						}
						Toast.makeText(getApplicationContext(), "发布失败",
								Toast.LENGTH_SHORT).show();
					}
				});

	}

}
