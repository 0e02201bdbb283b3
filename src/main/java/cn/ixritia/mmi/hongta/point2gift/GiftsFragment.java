/*
 * Shows the redeemable gifts in a horizontal gallery and the user's current points above it.
 * newInstance stores a JSON array string in the arguments; onCreate turns each element into an
 * ExchangeModel with Gson and, when the user is logged in and online, requests the profile and
 * writes its points into mPointsView. onCreateView waits for the first layout pass so the gallery
 * has a measured width, then splits it into three equal item widths and builds the adapter.
 * Tapping an item's redeem button asks the server whether the user has enough points and opens the
 * exchange screen only on success.
 */
package cn.ixritia.mmi.hongta.point2gift;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.Exchange;
import cn.ixritia.mmi.hongta.HongTaApp;
import cn.ixritia.mmi.hongta.cache.ImageCache;
import cn.ixritia.mmi.hongta.cache.ImageFetcher;
import cn.ixritia.mmi.hongta.model.ExchangeModel;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.views.ecogallery.EcoGallery;

import com.app.ht.R;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftsFragment extends Fragment
{
	protected static final String TAG = "GiftsFragment";
	/**
	 * Number of gallery items that fit across the visible width.
	 */
	private static final int COUNT_PER_SCREEN = 3;
	private EcoGallery mGallery;
	private int itemWidth;
	private List<ExchangeModel> mdata;
	private GiftsAdapter mAdapter;
	private TextView mPointsView;
	private Gson gson = new Gson();

	public static GiftsFragment newInstance(String json)
	{
		GiftsFragment f = new GiftsFragment();
		Bundle b = new Bundle();
		b.putString("json", json);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without arguments strJson stays null and mdata stays null, which the adapter reports as
		// an empty list.
		String strJson = getArguments() == null ? null : getArguments().getString("json");
		Log.i(TAG, strJson);

		if (strJson != null)
		{
			try
			{
				// A JSONException here ends parsing: if the string is not an array mdata stays
				// null, and if an element fails mdata keeps the elements parsed before it.
				JSONArray array = new JSONArray(strJson);
				mdata = new ArrayList<ExchangeModel>();
				for (int i = 0; i < array.length(); i++)
				{
					mdata.add(gson.fromJson(array.getString(i), ExchangeModel.class));
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		// A userId below 1 means nobody is logged in, so a toast is shown and no request is sent.
		if (HongTaApp.userId < 1)
		{
			AndroidUtil.ToastUtil.show(getActivity(), R.string.plz_login);
		}
		else if(AndroidUtil.NetworkUtil.isOnline(getActivity())){
			RequestParams params = new RequestParams();
			params.put("userId", String.valueOf(HongTaApp.userId));
			HongtaAsyncHttpClient.get("/user/userInfo", params, new JsonHttpResponseHandler()
			{
				@Override
				public void onSuccess(JSONObject json)
				{
					Log.i(TAG, json.toString());
					try
					{
						// Only status 200 updates the title; any other status leaves it as
						// inflated.
						if (json.getInt("status") == 200)
						{
							int points = json.getInt("integral");
							// Writes to the view set in onCreateView, so it relies on the response
							// arriving after the view exists.
							mPointsView.setText(getString(R.string.format_gifts_title, points));
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_point2gift_gifts, container, false);
		v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().finish();
			}
		});
		mPointsView = (TextView) v.findViewById(R.id.gift_info);
		v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Usable width divided by three, for example a 720 px gallery with 30 px padding
				// on each side gives (720 - 60) / 3 = 220 px per item.
				itemWidth = (mGallery.getWidth() - mGallery.getPaddingLeft() - mGallery.getPaddingRight())
						/ COUNT_PER_SCREEN;
				Log.i(TAG, "itemWidth = " + itemWidth);
				mAdapter = new GiftsAdapter(mdata, itemWidth);
				mGallery.setAdapter(mAdapter);

				ViewTreeObserver obs = v.getViewTreeObserver();
				// Removing the listener makes the width and adapter be computed once; left in
				// place, every later layout pass would build a new adapter.
				obs.removeGlobalOnLayoutListener(this); // 注销全局布局监听
			}
		});

		return v;
	}

	/**
	 * Created lazily by the first getView and then shared by every item the adapter binds.
	 */
	private ImageFetcher imageFetcher;

	class GiftsAdapter extends BaseAdapter
	{
		private List<ExchangeModel> data;
		private final int itemWidth;

		public GiftsAdapter(List<ExchangeModel> data, int width)
		{
			this.data = data;
			this.itemWidth = width;
		}

		@Override
		public int getCount()
		{
			return data == null ? 0 : data.size();
		}

		@Override
		public ExchangeModel getItem(int position)
		{
			return data == null ? null : data.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.gifts_gallery_item, null);
				// Fixing each item to itemWidth is what makes exactly three items fill the screen.
				convertView.setLayoutParams(new EcoGallery.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.title);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.redeem = (TextView) convertView.findViewById(R.id.redeem);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			final ExchangeModel m = getItem(position);
			holder.name.setText(m.prizeName);

			// Built on first use because it needs the activity, which getView can rely on having.
			if (imageFetcher == null)
			{
				ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "download");
				cacheParams.setMemCacheSizePercent(getActivity(), 0.25f);
				imageFetcher = new ImageFetcher(getActivity(), HongTaApp.screenWidth, HongTaApp.screenHeight);
				imageFetcher.setLoadingImage(R.drawable.ic_launcher);
				imageFetcher.addImageCache(getFragmentManager(), cacheParams);
			}
			imageFetcher.loadImage(m.prizeImg, holder.img);
			// The listener is replaced on every bind, so a recycled view always redeems the gift
			// it currently shows.
			holder.redeem.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (AndroidUtil.NetworkUtil.isOnline(getActivity()))
					{
						RequestParams params = new RequestParams();
						params.put("userId", String.valueOf(HongTaApp.userId));
						params.put("convertPrizeId", String.valueOf(m.convertPrizeId));
						HongtaAsyncHttpClient.get("/user/validateUserScore", params, new JsonHttpResponseHandler()
						{
							@Override
							public void onSuccess(JSONObject json)
							{
								Log.i(TAG, json.toString());
								try
								{
									int status = json.getInt("status");
									// 200 means enough points and opens the exchange screen with
									// the gift's URL; 203 means too few points; any other status
									// is ignored.
									if (status == 200)
									{
										startActivity(new Intent(getActivity(), Exchange.class).putExtra("convertUrl",
												m.convertUrl));
									}
									else if (status == 203)
									{
										AndroidUtil.ToastUtil.showCustom(getActivity(), "积分不足，请加油吧！");
									}
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}

							}
						});
					}
				}
			});
			return convertView;
		}

		public List<ExchangeModel> getData()
		{
			return data;
		}

		/**
		 * Replaces the list and tells the gallery to redraw.
		 */
		public void setData(List<ExchangeModel> data)
		{
			this.data = data;
			notifyDataSetChanged();
		}

		class ViewHolder
		{
			TextView name;
			ImageView img;
			TextView redeem;
		}
	}

}
