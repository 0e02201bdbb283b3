/*
 * Creates an ImageView that scales the photo to fit, and only loads the url from its arguments
 * once the activity exists, because the fetcher and the tap listener both belong to that activity.
 * The cast means the fragment must be hosted by ActivitesItemDetial, or it throws
 * ClassCastException.
 */
package cn.ixritia.mmi.hongta;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One photo of ActivitesItemDetial's pager, loaded through the activity's ImageFetcher; a tap
 * goes to the activity, which shows or hides its bars.
 */
public class ImageDetailFragment extends Fragment {

	/**
	 * newInstance stores the url under this key and onActivityCreated reads it back; the arguments
	 * are kept when the fragment is re-created.
	 */
	private static final String IMAGE_DATA_EXTRA = "extra_image_data";

	private ImageView mImageView;

	public static ImageDetailFragment newInstance(String url) {
		ImageDetailFragment f = new ImageDetailFragment();
		Bundle args = new Bundle();
		args.putString(IMAGE_DATA_EXTRA, url);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mImageView = new ImageView(getActivity());
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return mImageView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActivitesItemDetial activity = (ActivitesItemDetial) getActivity();
		// mImageView exists by now because onCreateView runs before onActivityCreated.
		activity.getImageFetcher().loadImage(getArguments().getString(IMAGE_DATA_EXTRA), mImageView);
		mImageView.setOnClickListener(activity);
	}
}
