/*
 * Shows the result for a pack validated as genuine: the scan count, any points earned, and product
 * details fetched from the server. One factory carries count and points, and the other marks a
 * code that is not activated. onCreate reads the arguments and starts the product request before
 * the view exists. The reply fills in the name, description and image only if the view is there by
 * then. The push_lolita button runs LoadSpriteTask for a logged-in user or sends others to login.
 * The host must be an IdentifyActivity.
 */
package cn.ixritia.mmi.hongta.identify;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.HongTaApp;
import cn.ixritia.mmi.hongta.LoginActivity;
import cn.ixritia.mmi.hongta.cache.SimpleUrlImageCache;
import cn.ixritia.mmi.hongta.model.ProductModel;
import cn.ixritia.mmi.hongta.task.LoadSpriteTask;
import cn.ixritia.mmi.hongta.util.AndroidUtil.NetworkUtil;
import cn.ixritia.mmi.hongta.util.AndroidUtil.ToastUtil;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;

import com.app.ht.R;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class GenuineFragment extends Fragment implements OnClickListener{

	protected static final String TAG = "GenuineFragment";

	/**
	 * Null until the product request returns status 200.
	 */
	private ProductModel mProduct;

	/**
	 * Built in getProductInfo, before the id and network checks, so it exists whenever onCreate
	 * had arguments.
	 */
	private SimpleUrlImageCache scache;

	private int productId;
	/**
	 * Both are read from the arguments; the not-activated factory never sets them, so
	 * Bundle.getInt gives 0.
	 */
	private int count;
	private int integral;

	private boolean notActivated = false;
	/**
	 * Bound to the thread that builds the fragment, so posted runnables run there.
	 */
	private final Handler mHandler = new Handler(); 

	public static GenuineFragment newInstance(int productId, int count, int integral) {
		GenuineFragment f = new GenuineFragment();

		Bundle args = new Bundle();
		args.putInt("id", productId);
		args.putInt("count", count);
		args.putInt("integral", integral);
		f.setArguments(args);

		return f;
	}
	
	/**
	 * Stores only the id and the flag; onCreate then reads count and integral as 0.
	 */
	public static Fragment newInstance(int productId, boolean notActivated) {
		GenuineFragment f = new GenuineFragment();

		Bundle args = new Bundle();
		args.putInt("id", productId);
		args.putBoolean("notActivated", notActivated);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are null only when the fragment is built without a factory; then no request is
		// made and all fields keep their defaults.
		if(getArguments() != null){
			productId = getArguments().getInt("id");
			count = getArguments().getInt("count");
			integral = getArguments().getInt("integral");
			notActivated = getArguments().getBoolean("notActivated");
			// Starts in onCreate, before onCreateView, so the reply may arrive either before or
			// after the view exists.
			getProductInfo(productId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_identify_genuine, container, false);
		((TextView)v.findViewById(R.id.validate_count)).setText(String.format(getString(R.string.format_validate_count), count));

		v.findViewById(R.id.back).setOnClickListener(this);

		View lolita = v.findViewById(R.id.push_lolita);
		lolita.setOnClickListener(this);
		
		// A not-activated code hides the button and overwrites the count text set just above.
		if(notActivated){
			lolita.setVisibility(View.INVISIBLE);
			((TextView)v.findViewById(R.id.validate_count)).setText(R.string.qr_not_activated);
		}else{
			if(HongTaApp.userId > 0){
				// A nonzero integral means points were awarded. For example, 5 shows a toast with
				// 5 and makes the button visible, while 0 hides it.
				if(integral != 0){
					ToastUtil.showCustom(getActivity(), getString(R.string.format_validate_add_score, integral));
					lolita.setVisibility(View.VISIBLE);
				}else{
					lolita.setVisibility(View.INVISIBLE);
				}
			}else{
				ToastUtil.showCustom(getActivity(), R.string.validate_not_login);
			}
		}

		return v;
	}

	private void getProductInfo(int productId){
		scache = new SimpleUrlImageCache(getActivity(), R.drawable.ic_launcher);
		// Catches ids such as 0, which is also what a missing "id" argument gives. The image is
		// cleared in a posted runnable, and the request below is still sent.
		if(productId < 1){
			ToastUtil.show(getActivity(), "无效的产品id");
			ToastUtil.show(getActivity(), "无效的产品id");
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					((ImageView)getView().findViewById(R.id.product_img)).setImageDrawable(null);					
				}
			});
		}
		// Returning here skips both the loading dialog and the request.
		if(!NetworkUtil.isOnline(getActivity())){
			ToastUtil.show(getActivity(), R.string.no_network);
			return ;
		}
		((IdentifyActivity)getActivity()).showLoadingDialog();

		final RequestParams params = new RequestParams();
		params.put("productId", String.valueOf(productId));

		HongtaAsyncHttpClient.get("/hongta/product", params, new JsonHttpResponseHandler(){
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
						Gson gson = new Gson();
						// Gson maps the whole reply object, so the product fields are read from
						// the top level of the JSON.
						ProductModel info = gson.fromJson(json.toString(), ProductModel.class);
						Log.i("GenuineFragment", info.toString());

						mProduct = info;
						// Draws at once only if the view already exists; otherwise the model stays
						// stored in mProduct.
						showProductInfomation();
						break;
					default:
						Log.w("GenuineFragment", "Get product detail failed : " + json.toString());
						break;
					}
				}catch(JSONException e){
					Log.w("GenuineFragment", e.getMessage());
					ToastUtil.show(getActivity(), R.string.json_exception);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Log.w("GenuineFragment", error.getMessage() + " : " + content);
				if (getActivity() != null) {
					((IdentifyActivity)getActivity()).dismissLoadingDialog();
				}
			}

		});
	}

	private void showProductInfomation() {
		// Needs both the model and the view, because the reply and view creation can come in
		// either order.
		if(mProduct != null && getView() != null){
			((TextView)getView().findViewById(R.id.product_name)).setText(mProduct.productName);
			((TextView)getView().findViewById(R.id.description)).setText(mProduct.description);
			ImageView imageView = ((ImageView)getView().findViewById(R.id.product_img));

			// Loads the positiveImg URL into the image view through the cache.
			scache.loadBitmap(imageView, mProduct.positiveImg);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			// Ends the whole IdentifyActivity.
			getActivity().finish();
			break;
		case R.id.push_lolita:
			pushLolita();
			break;
		}
	}

	private void pushLolita(){
		if(!NetworkUtil.isOnline(getActivity())){
			ToastUtil.show(getActivity(), R.string.no_network);
			return ;
		}
		if(HongTaApp.userId > 0){
			LoadSpriteTask task = new LoadSpriteTask(getActivity(), true);
			task.execute("0");
		}else{
			// Unlike FakeFragment, this path also finishes the current activity after opening
			// login.
			startActivity(new Intent(getActivity(), LoginActivity.class));
			getActivity().finish();
		}
	}
}
