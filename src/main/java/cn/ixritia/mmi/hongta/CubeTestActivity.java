/*
 * Shows one product as an MMi3DCubeView with its description beside it, after loading the data off
 * the main thread. DetailTask fetches the product named by the "product_id" extra, stores it
 * through HongtaOpenHelper and saves its six face images as local files. If any step throws, it
 * falls back to the product already stored in the database. The local file paths are written into
 * the model, and onPostExecute then builds either the cube layout or a no-data message, each with
 * an exit button.
 */
package cn.ixritia.mmi.hongta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.db.HongtaOpenHelper;
import cn.ixritia.mmi.hongta.model.ProductModel;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.FileManager;
import cn.ixritia.mmi.hongta.util.StringUtil;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;
import cn.ixritia.mmi.hongta.views.MMi3DCubeView;

import com.app.ht.R;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class CubeTestActivity extends Activity {
	private Gson gson;
	private MMi3DCubeView ThreeD;
	private RelativeLayout layout;
	private TextView desc;
	ProductModel model;
	/**
	 * Created when the activity object is constructed, so the helper receives the activity before
	 * onCreate has run.
	 */
	HongtaOpenHelper helper = HongtaOpenHelper.getInstance(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DetailTask t = new DetailTask();
		// The id travels as a string; the fallback path parses it as an int, so it must be numeric
		// there.
		t.execute(getIntent().getStringExtra("product_id"));
	}

	class DetailTask extends AsyncTask<String, String, String> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(CubeTestActivity.this);
			// Cancelling the dialog, for example with Back, finishes the activity.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					CubeTestActivity.this.finish();
				}
			});
			progress.setMessage("正在加载数据..");
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Any exception switches to the database copy; model may stay null, and initView
				// then shows the no-data message.
				handleProduct(params[0]);
			} catch (Exception e) {
				loadOldModel(Integer.parseInt(params[0]));
				e.printStackTrace();
			}
			return null;
		}

		private void loadOldModel(int productId) {
			model = helper.getProductModel(productId);
			if (model != null) {
				downloadImg(model);
			}
		}

		/**
		 * 获取产品信息并加入数据库
		 */
		private void handleProduct(String productId)
				throws ClientProtocolException, IOException, JSONException {
			if (gson == null) {
				gson = new Gson();
			}
			HttpProxy proxy = new HttpProxy();
			String result = proxy.httpPostContent(HongtaAsyncHttpClient
					.getAbsoluteUrl("/hongta/product?productId=" + productId));
			JSONObject json = new JSONObject(result);
			if (json.getInt("status") == 200) {
				// Gson maps the whole response object onto ProductModel, so product fields are
				// read from the top level, next to status.
				model = gson.fromJson(json.toString(), ProductModel.class);
				if (model != null) {
					// The record is inserted before downloadImg fills in the local paths, so the
					// offline fallback finds the product even if image downloads fail.
					helper.insertProductModel(model);
					downloadImg(model);
				}
			}
		}

		/**
		 * 图片下载,本地的路径已修改到localxxxxImg中
		 * 
		 * @param model
		 */
		private void downloadImg(ProductModel model) {
			// This order fixes what each index means in setImgPath: 0 back, 1 positive, 2 left, 3
			// right, 4 top, 5 bottom.
			String[] imgs = { model.backImg, model.positiveImg, model.leftImg,
					model.rightImg, model.topImg, model.bottomImg, };
			boolean isOnline = AndroidUtil.NetworkUtil
					.isOnline(CubeTestActivity.this);
			if (isOnline) {
				for (int i = 0; i < imgs.length; i++) {
					String temp = imgs[i];
					if (StringUtil.notNullAndEmpty(temp)) {
						// The name is the text after the last '='; for example "img?id=42" becomes
						// "42", saved as "42.sec". Without an '=', lastIndexOf returns -1 and the
						// whole string is used.
						String name = temp
								.substring(temp.lastIndexOf("=") + 1);
						boolean isExist = FileManager.getInstance()
								.checkImageExist(name + ".sec");
						if (!isExist) {// 未下载,下载
							// The data is written to a .temp file and renamed to .sec only after
							// saveInputStream returns without throwing, so an interrupted download
							// never leaves a .sec file that later checks would count as present.
							File f = FileManager.getInstance()
									.createImageTempFile(name + ".temp");
							if (f != null) {
								HttpProxy proxy = new HttpProxy();
								try {
									InputStream input = proxy
											.httpPostToInput(temp);
									proxy.saveInputStream(input, f);
									File newName = FileManager.getInstance()
											.createImageTempFile(name + ".sec");
									f.renameTo(newName);
									String newPath = newName.getAbsolutePath();
									setImgPath(i, newPath);
								} catch (Exception e) {
									// A failed image leaves that face's local path unset, and the
									// loop carries on with the remaining faces.
									e.printStackTrace();
								}
							}
						} else {// 已经下载
							String path = FileManager.getInstance()
									.getCacheRootpathByName(name + ".sec");
							setImgPath(i, path);
						}
					}
				}
			} else {
				// When offline, only images already saved as .sec are used and nothing is
				// downloaded.
				for (int i = 0; i < imgs.length; i++) {
					String temp = imgs[i];
					if (StringUtil.notNullAndEmpty(temp)) {
						String name = temp
								.substring(temp.lastIndexOf("=") + 1);
						boolean isExist = FileManager.getInstance()
								.checkImageExist(name + ".sec");
						if (isExist) {
							String path = FileManager.getInstance()
									.getCacheRootpathByName(name + ".sec");
							setImgPath(i, path);
						}
					}
				}
			}

		}

		private void setImgPath(int index, String path) {
			switch (index) {
			case 0:
				model.localBackImg = path;
				break;
			case 1:
				model.localpositiveImg = path;
				break;
			case 2:
				model.localleftImg = path;
				break;
			case 3:
				model.localrightImg = path;
				break;
			case 4:
				model.localtopImg = path;
				break;
			case 5:
				model.localBottomimg = path;
				break;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// progress is always set in onPreExecute, so this dismisses it and builds the UI on
			// the main thread.
			if (progress != null) {
				progress.dismiss();
				initView();
			}
			super.onPostExecute(result);
		}
	}

	private void initView() {
		layout = new RelativeLayout(this);
		layout.setBackgroundResource(R.drawable.product_center_bg);
		if (model == null) {
			TextView noData = new TextView(this);
			noData.setText("无法获取此产品信息,请点击返回按钮返回");
			noData.setGravity(Gravity.CENTER);
			layout.addView(noData, RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			ThreeD = new MMi3DCubeView(this, model);
			// The cube gets 3/5 of the width and the description 2/5; for example a width of 1280
			// gives 1280/5*3 = 768 and 1280/5*2 = 512, with integer division done first.
			layout.addView(ThreeD, HongTaApp.screenWidth / 5 * 3, HongTaApp.screenHeight);
			desc = new TextView(this);
			ScrollView sv = new ScrollView(this);
			sv.addView(desc);
			sv.setVerticalScrollBarEnabled(false);
			sv.setHorizontalScrollBarEnabled(false);
			desc.setText(model.description);
			RelativeLayout.LayoutParams rightParam = new RelativeLayout.LayoutParams(
					HongTaApp.screenWidth / 5 * 2, HongTaApp.screenHeight);
			rightParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			// These margins are raw pixels, not dp.
			rightParam.setMargins(0, 80, 20, 10);
			layout.addView(sv, rightParam);
		}
		// Added last so the button draws above the other children.
		addExitButton();
		setContentView(layout);
	}

	private void addExitButton() {
		Button btn = new Button(this);
		btn.setBackgroundResource(R.drawable.exit);
		RelativeLayout.LayoutParams exitBtnParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		exitBtnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		exitBtnParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		exitBtnParam.setMargins(0, 10, 10, 0);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CubeTestActivity.this.finish();
			}
		});
		layout.addView(btn, exitBtnParam);
	}

	@Override
	protected void onDestroy() {
		// ThreeD exists only when a model was loaded; it is recycled before super.onDestroy.
		if (ThreeD != null) {
			ThreeD.recycle();
		}
		super.onDestroy();
	}
}
