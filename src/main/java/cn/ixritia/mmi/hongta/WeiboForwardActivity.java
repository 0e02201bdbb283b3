/*
 * Shows one activity's microblog post (name, description and an image gallery), lets the user
 * share it, then reports the forward to the server for points. onCreate reads activityName and
 * activityId from the intent and, when online with a positive id, runs Task with TYPE_DETAIL. Its
 * background step fills mModel, actUserGroupId and isEffective, and onPostExecute pushes them into
 * the views and the pager adapter. The share button opens ShareDialogFragment with the description
 * and the cached file of the image on screen. The dialog's Handler calls forward() on message 1,
 * which runs a fresh Task with TYPE_FORWARD whose outcome arrives as a toast through
 * publishProgress. Task writes these shared fields on the worker thread, and the UI thread reads
 * them after the task finishes.
 */
package cn.ixritia.mmi.hongta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.cache.SimpleUrlImageCache;
import cn.ixritia.mmi.hongta.model.ActWeibo;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.FileManager;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.ShareDialogFragment;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;
import cn.ixritia.mmi.hongta.views.viewpagerindicator.CirclePageIndicator;

import com.app.ht.R;
import com.google.gson.Gson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博转发
 */
public class WeiboForwardActivity extends FragmentActivity implements View.OnClickListener {
    
    private static final String TAG = "WeiboForwardActivity";
    
    private static final int REQUEST_SNS_SHARE = 7;
    
    /**
     * User group the activity is limited to, read from the detail response; while it is 0 (the
     * default), share() applies no group check.
     */
    private int actUserGroupId;
    
    /**
     * Holds the latest task; forward() replaces it only once it has finished, because an AsyncTask
     * instance can execute just once.
     */
    private Task task;
    
    /**
     * Set by Task's background step; stays null until a detail response is parsed, and while null
     * share() does nothing.
     */
    private ActWeibo mModel;
    
    /**
     * Taken from the intent extra, 0 when absent, in which case no detail request is made.
     */
    private int activityId;
    
    private String activityName;
    
    private TextView mName;
    
    private TextView mDescription;
    
    private ViewPager mPager;
    
    private CirclePageIndicator mIndicator;
    
    private GalleryPagerAdapter mAdapter;
    
    /**
     * Created lazily by the adapter for the first page and then reused by every page, with the
     * launcher icon as placeholder.
     */
    private SimpleUrlImageCache sCache;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weibo_forward);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        mPager = (ViewPager) findViewById(R.id.pager);
        // Starts with no URLs, so the pager has zero pages until the detail arrives.
        mAdapter = new GalleryPagerAdapter(this, null);
        mPager.setAdapter(mAdapter);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mName = (TextView) findViewById(R.id.name);
        mDescription = (TextView) findViewById(R.id.description);
        
        activityName = getIntent().getStringExtra("activityName");
        activityId = getIntent().getIntExtra("activityId", 0);
        // Detail is fetched only when online and a positive id was passed; otherwise the screen
        // stays empty and share() returns early.
        if (AndroidUtil.NetworkUtil.isOnline(this) && (activityId > 0)) {
            if (mModel == null) {
                task = new Task();
                task.execute(Task.TYPE_DETAIL);
            }
            
        }
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.share) {
            share();
        }
    }
    
    private void share() {
        // nothing to share until the detail has brought its images
        if (mModel == null || mModel.imgs == null || mModel.imgs.length == 0) {
            return;
        }
        // A group-limited activity can be shared only when HongTaApp.groupId matches; otherwise a
        // toast is shown and no dialog opens.
        if (actUserGroupId > 0 && HongTaApp.groupId != actUserGroupId) {
            AndroidUtil.ToastUtil.show(this, R.string.user_group_diff);
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Removing an earlier dialog with the tag dialog in the same transaction keeps a
            // single share dialog; addToBackStack lets Back dismiss it.
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            // Shares the image on the page the user is viewing, by its locally cached file path.
            String imgPath = getImageLocalPath(mModel.imgs[mPager.getCurrentItem()]);
            ShareDialogFragment df = ShareDialogFragment.newInstance(mModel.description, imgPath,
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            Log.e(WeiboForwardActivity.class.getSimpleName(), String.valueOf(msg.what));
                            // Message 1 from the dialog triggers the server-side forward; 4 shows
                            // the failure toast; any other value is only logged.
                            if (msg.what == 1) {
                                forward();
                			} else if (msg.what == 4) {
                			    AndroidUtil.ToastUtil.show(getContext(), R.string.weibo_failure);
                			}
                        }
                    });
            df.show(ft, "dialog");
        }
    }
    
    /**
     * Cache file name is the text after the last '=' in the URL plus .sec, e.g. a URL ending in
     * id=abc maps to abc.sec under the cache root; with no '=' lastIndexOf gives -1, so the whole
     * URL is used.
     */
    private String getImageLocalPath(String imageUrl) {
        String name = imageUrl.substring(imageUrl.lastIndexOf("=") + 1);
        String path = FileManager.getInstance().getCacheRootpathByName(name + ".sec");
        return path;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public Context getContext() {
    	return this;
    }
    
    private void forward() {
        if (!AndroidUtil.NetworkUtil.isOnline(this)) {
            AndroidUtil.ToastUtil.show(this, R.string.no_network);
        } else {
            // Starts a new Task only if none exists or the previous one finished; a tap while the
            // detail load or an earlier forward is still running is ignored.
            if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
                task = new Task();
                task.execute(Task.TYPE_FORWARD);
            }
        }
    }
    
    /**
     * One ImageView per image URL; after setImgUrls the caller must call notifyDataSetChanged, as
     * onPostExecute does, for the pager to see the new count.
     */
    class GalleryPagerAdapter extends PagerAdapter {
        private Activity activity;
        
        private String[] imgUrls;

        public void setImgUrls(String[] imgUrls) {
            this.imgUrls = imgUrls;
        }
        
        public GalleryPagerAdapter(Activity activity, String[] urls) {
            this.activity = activity;
            this.imgUrls = urls;
        }

        @Override
        public int getCount() {
            return imgUrls == null ? 0 : imgUrls.length;
        }
        
        @Override
        public Object instantiateItem(View collection, int position) {
            ImageView imageView = new ImageView(activity);
            if (sCache == null) {
                sCache = new SimpleUrlImageCache(WeiboForwardActivity.this, R.drawable.ic_launcher);
            }
            sCache.loadBitmap(imageView, imgUrls[position]);
            Log.i(TAG, "loading image to position " + position + ", url is " + imgUrls[position]);
            ((ViewPager) collection).addView(imageView, 0);
            return imageView;
        }
        
        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((ImageView) view);
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((ImageView) object);
        }
    }
    
    /**
     * Each instance performs one request chosen by its first parameter and returns that type to
     * onPostExecute, or null when the detail request gives no usable response.
     */
    class Task extends AsyncTask<Integer, String, Integer> {
        
        static final int TYPE_DETAIL = 1;
        
        static final int TYPE_FORWARD = 2;
        
        /**
         * Read from the detail response; onPostExecute hides the share button when it is 0 and
         * shows it for any other value.
         */
        private int isEffective;
        
        private Gson gson = new Gson();
        
        @Override
        protected Integer doInBackground(Integer... params) {
            Integer type = null;
            String url = null;
            switch (params[0]) {
                case TYPE_DETAIL:
                    type = TYPE_DETAIL;
                    url = HongtaAsyncHttpClient.getAbsoluteUrl("/hongta/weiboDetail?activityId="
                            + activityId);
                    break;
                case TYPE_FORWARD:
                    type = TYPE_FORWARD;
                    url = HongtaAsyncHttpClient
                            .getAbsoluteUrl("/user/forwardWeibo?activityId=" + activityId
                                    + "&userId=" + HongTaApp.userId);
                    break;
                default:
                    break;
            }
            // An unknown type leaves url null, so nothing is requested and null is returned.
            if (url != null) {
                try {
                    HttpProxy proxy = new HttpProxy();
                    String result = proxy.urlConnectionReturnContent(url);
                    Log.i(TAG, result);
                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        int status = json.getInt("status");
                        // For the detail, only status 200 counts as success; any other status
                        // returns null so onPostExecute leaves the views unchanged.
                        switch (type) {
                            case TYPE_DETAIL:
                                if (status == 200) {
                                    actUserGroupId = json.getInt("mobileUserGroupId");
                                    isEffective = json.getInt("isEffective");
                                    mModel = gson.fromJson(json.getString("weibo"), ActWeibo.class);
                                    Log.d(TAG, "" + actUserGroupId);
                                    Log.d(TAG, mModel.toString());
                                } else {
                                    Log.w(TAG, "status = " + status);
                                    return null;
                                }
                                break;
                            case TYPE_FORWARD:
                                if (status == 200) {
                                    // Messages go through publishProgress because this method runs
                                    // off the UI thread; 200 reports the points from
                                    // mModel.integral, 201 the repeat-limit text, and other
                                    // statuses are only logged.
                                    publishProgress(getString(R.string.format_weibo_add_score,
                                            mModel.integral));
                                } else if (status == 201) {
                                    publishProgress(getString(R.string.add_points_too_many_times));
                                } else {
                                    Log.w(TAG, "Forward failure");
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        return null;
                    }
                } catch (IOException e) {
                    Log.w(TAG, e.toString());
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
            return type;
        }
        
        @Override
        protected void onProgressUpdate(String... values) {
            AndroidUtil.ToastUtil.showCustom(WeiboForwardActivity.this, values[0]);
        }
        
        @Override
        protected void onPostExecute(Integer type) {
            if (type != null) {
                // Only the detail type touches the UI; a forward result was already shown by its
                // progress toast.
                switch (type) {
                    case TYPE_DETAIL:
                        // the detail request may have failed before the model was loaded
                        if (mModel == null) {
                            break;
                        }
                        mName.setText(activityName);
                        mDescription.setText(mModel.description);
                        mAdapter.setImgUrls(mModel.imgs);
                        mAdapter.notifyDataSetChanged();
                        findViewById(R.id.share).setVisibility(
                                isEffective == 0 ? View.INVISIBLE : View.VISIBLE);
                        break;
                    default:
                        break;
                        
                }
            }
        }
    }
}
