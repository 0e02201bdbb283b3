/*
 * Splash screen that shows the saved start image, clears local tables and fetches init data in the
 * background, then always moves on to MainActivity. onCreate picks the image, sends the timer
 * service intent and starts InitTask, which deletes user info and products, deletes all data only
 * when online, then posts to /hongta/init. A 200 response updates the points settings and poll
 * interval in HongTaApp and preferences, asks a download service for start and activity images,
 * and stores each home page in the database. Any failure in that work is caught and printed, and
 * onPostExecute still opens MainActivity and finishes.
 */
package cn.ixritia.mmi.hongta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import cn.ixritia.mmi.hongta.db.HongtaOpenHelper;
import cn.ixritia.mmi.hongta.model.HomePageModel;
import cn.ixritia.mmi.hongta.pref.PreferencesManager;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.StringUtil;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;

import com.app.ht.R;
import com.google.gson.Gson;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {
    
    ImageView welcome_img;
    
    Bitmap welcome;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        welcome_img = (ImageView) findViewById(R.id.welcome_img);
        welcome_img.setScaleType(ImageView.ScaleType.FIT_XY);
        String path = PreferencesManager.getInstance().getImagePath();
        if (StringUtil.notNullAndEmpty(path)) {
            welcome = BitmapFactory.decodeFile(path);
            // A saved path that no longer decodes falls back to the bundled background and clears
            // the saved path and GUID, so the next init response sees a GUID mismatch and passes
            // the start image URL for download again.
            if (welcome != null) {
                welcome_img.setImageBitmap(welcome);
            } else {
                welcome_img.setImageResource(R.drawable.login_page_bg);
                PreferencesManager.getInstance().saveStartImageFilePath(null);
                PreferencesManager.getInstance().saveStartImageGUID(null);
            }
        } else {
            welcome_img.setImageResource(R.drawable.login_page_bg);
        }
        startTimer();
        InitTask task = new InitTask();
        task.execute();
    }

    private void startTimer() {
        // Implicit intent for the timer service action, sent before InitTask starts, so it goes
        // out whatever the init result.
        Intent intent = new Intent(
                "cn.ixritia.mmi.hongta.service.SETTIMER");
        startService(intent);
    }
    
    class InitTask extends AsyncTask<String, String, String> {
        
        Gson gson = new Gson();

        HongtaOpenHelper helper = HongtaOpenHelper.getInstance(WelcomeActivity.this);
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Database and network exceptions are caught here, so doInBackground always returns
            // and onPostExecute always runs.
            try {
                helper.deleteUserInfo();
                helper.deleteAllProduct();
                if (AndroidUtil.NetworkUtil.isOnline(WelcomeActivity.this)) {
                    helper.deleteAllData();
                }
                handleHomePageModel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private void handleHomePageModel() throws ClientProtocolException,
                IOException, JSONException {
            String url = HongtaAsyncHttpClient.getAbsoluteUrl("/hongta/init");
            // The MAC goes into the query string only when HongTaApp has one.
            if (HongTaApp.MAC != null) {
                url += "?mac=" + HongTaApp.MAC;
            }
            HttpProxy proxy = new HttpProxy();
            String result = proxy.httpPostContent(url);
            JSONObject object = new JSONObject(result);
            int state = object.getInt("status");
            if (state == 200) {
                HongTaApp.pollTimeIntervalMinute = object.getInt("pollTime");
                int qrScore = object.getInt("qrCodeIntegral");
                int openScore = object.getInt("openDayIntegral");
                PreferencesManager.getInstance().saveDefaultPointsGain(
                        qrScore, openScore);
                HongTaApp.qrPointsGain = qrScore;
                HongTaApp.openPointsGain = openScore;
                JSONObject defaultActivity = object
                        .getJSONObject("activityImg");
                String activityImgGUID = defaultActivity.getString("imgGuid");
                // The URL stays null when the response GUID equals the stored one, so the service
                // gets a URL only for a changed image, e.g. stored GUID a and response GUID b
                // sends b's url.
                String huodongDefaultImgurl = null;
                if (!activityImgGUID.equals(PreferencesManager.getInstance(WelcomeActivity.this)
                        .getHuodongDefaultImageGUID())) {
                    huodongDefaultImgurl = defaultActivity.getString("url");
                }

                JSONObject startImg = object.getJSONObject("startImg");
                String startImgGUID = startImg.getString("imgGuid");
                String startImgUrl = null;
                if (!startImgGUID.equals(PreferencesManager.getInstance().getStartImageGUID())) {
                    startImgUrl = startImg.getString("url");
                }

                Intent intent = new Intent(
                        "cn.ixritia.mmi.hongta.service.ACTION_DOWNLOAD_START_IMG");
                // Both GUIDs are sent every time, even when their URLs are null.
                intent.putExtra("start_img_guid", startImgGUID);
                intent.putExtra("huodong_default_img_guid", activityImgGUID);
                intent.putExtra("start_img_url", startImgUrl);
                intent.putExtra("huodong_default_img_url", huodongDefaultImgurl);
                startService(intent);

                JSONArray objArray = object.getJSONArray("homePages");
                // Entries are parsed by Gson and inserted one at a time, so a failure partway
                // leaves the earlier rows in the database.
                for (int i = 0; i < objArray.length(); i++) {
                    String json = objArray.get(i).toString();
                    HomePageModel model = gson.fromJson(json,
                            HomePageModel.class);
                    helper.insertHomePage(model);
                }

            }

        }

        @Override
        protected void onPostExecute(String result) {
            // Runs whether or not init succeeded, so the splash screen never waits on a failed
            // request.
            Intent intent = new Intent(WelcomeActivity.this,
                    MainActivity.class);
            startActivity(intent);
            finish();
            super.onPostExecute(result);
        }
    }

}
