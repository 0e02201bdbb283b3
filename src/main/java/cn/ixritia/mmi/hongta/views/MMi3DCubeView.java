/*
 * Shows a product as a six-faced box that the user turns by dragging. Each face is an ImageView
 * child holding a bitmap decoded from a file path in the model, tagged with its face number and
 * sized from the box's three dimensions. Before each draw, dispatchDraw estimates a depth for each
 * face and sorts the child indices by it. getChildDrawingOrder then hands out that order, and
 * getChildStaticTransformation builds each face's 3D Camera matrix from the two shared rotation
 * angles. If any image fails to decode, a posted task shows a message and removes all faces.
 */
package cn.ixritia.mmi.hongta.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ImageView;

import cn.ixritia.mmi.hongta.HongTaApp;
import cn.ixritia.mmi.hongta.model.ProductModel;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.Log;

import java.util.ArrayList;

public class MMi3DCubeView extends ViewGroup{
	private int c_width=278; //正视图宽度
	private int c_height=409; //正视图和背视图高度    顶视图和底视图长度  左视图和右视图宽度
	private int c_lenth=114; //侧视图长度
	
	/**
	 * Face views in the order they were added, so a list index equals the face's tag number until
	 * the lists are replaced.
	 */
	private ArrayList<ImageView> imageArray = new ArrayList<ImageView>();
	/**
	 * Child indices in draw order, rebuilt by every dispatchDraw and read by getChildDrawingOrder;
	 * its size has to match the child count when children are drawn.
	 */
	private ArrayList<Integer> indexArray   = new ArrayList<Integer>();
	
	/**
	 * 表面IDs containing <br>
	 * 0 Front-Wiev <br>
	 * 1 Back-Wiev <br>
	 * 2 Left-Wiev <br>
	 * 3 Right-Wiev <br>
	 * 4 Top-Wiev <br>
	 * 5 Bottom-Wiev <br>
	 */
	
	private float rotateFactorX = 36;	
	/**
	 * Rotation angles in degrees: rotateFactorX turns the box about the vertical axis and
	 * rotateFactorY tilts it about the horizontal axis. Drags change both, and every face's matrix
	 * and depth comes from them.
	 */
	private float rotateFactorY = 0;
	/**
	 * After projection, each face is shrunk to 80% about its own centre.
	 */
	private float scaleFactor = 0.8f;
	/**
	 * One Camera is shared by all faces; save and restore around each use keep one face's
	 * rotations out of the next.
	 */
	private Camera mCamera = new Camera();

	private ProductModel model;
	
	/**
	 * Raw screen position of the last handled touch, so that a move adds only the distance since
	 * the previous event.
	 */
	float lastX, lastY;

	private OnTouchListener mOnTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;

			// getAction is compared unmasked, so second-finger pointer events fall to the last
			// branch and return false.
			if (MotionEvent.ACTION_MOVE == event.getAction()) {
				float dX = event.getRawX() - lastX;
				float dY = event.getRawY() - lastY;
				Log.d("onTouch", "dX=" + dX);
				Log.d("onTouch", "dY=" +dY);
				// The angle changes by half a degree per pixel: a 40-pixel drag to the right adds
				// 20 degrees to rotateFactorX. The angles are never wrapped; they are only used
				// through cos and the Camera, which are periodic.
				rotateFactorX += dX / 2;
				rotateFactorY += dY / 2;
				Log.d("rotateFactorX", "rotateFactorX=" + rotateFactorX);
				Log.d("rotateFactorY", "rotateFactorY=" + rotateFactorY);
				// The redraw makes dispatchDraw re-sort the faces at the new angles.
				invalidate();
				lastX = event.getRawX();
				lastY = event.getRawY();
				ret = true;
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Records the start point; returning true keeps the later move and up events of
				// this gesture coming to this listener.
				lastX = event.getRawX();
				lastY = event.getRawY();
				ret = true;
			} else if (MotionEvent.ACTION_UP == event.getAction()) {

				ret = true;
			} else {
				ret = false;
			}

			return ret;
		}
	};
	
	/**
	 * The XML constructors have no model, so the view builds no faces.
	 */
	public MMi3DCubeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onCreate();
	}

	public MMi3DCubeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate();
	}
	/**
	 * 
	 * @param context
	 * @param productModel  产品的6个面的尺寸   长宽 高
	 */
	public MMi3DCubeView(Context context, ProductModel productModel) {
		super(context);
		this.model=productModel;
		// Above three quarters of the screen height, all three dimensions are scaled by 0.75
		// rather than clamped. With a screen height of 800 the limit is 600, and a width of 700
		// becomes 525.
		int maxWidth = (int) (HongTaApp.screenHeight * 0.75f);
		if(productModel.width > maxWidth){
			this.c_width=(int) (productModel.width * 0.75f);
			this.c_height=(int) (productModel.height * 0.75f);
			this.c_lenth=(int) (productModel.length * 0.75f);
		}
		else{
			this.c_width=productModel.width;
			this.c_height=productModel.height;
			this.c_lenth=productModel.length;
		}
		// The model has to be set before onCreate, which builds faces only when it is non-null.
		onCreate();
		
		initLayerType();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initLayerType() {
		// LAYER_TYPE_NONE makes the view draw without an off-screen layer; the call exists only
		// from API 11, hence the version check.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			// API version of this device is >= Honeycomb (3.0)
			setLayerType (View.LAYER_TYPE_NONE, null);
		}
	}
	
	private void onCreate() {
		// Static transformations make the framework call getChildStaticTransformation for each
		// child, and custom drawing order makes it call getChildDrawingOrder; the cube effect
		// rests on both.
		setStaticTransformationsEnabled(true);
		setChildrenDrawingOrderEnabled(true);
		setOnTouchListener(mOnTouchListener);
		if (model == null) {
			return;
		}

		ImageView surface_0 = new ImageView(getContext());
		// decodeFile returns null when the file cannot be decoded; the face is then still added,
		// empty, and the failure task is queued.
		Bitmap bmp_0=BitmapFactory.decodeFile(model.localpositiveImg);
		if(bmp_0!=null){
			surface_0.setImageBitmap(bmp_0);
		}else{
			// Removing before posting leaves at most one pending failure task, however many faces
			// fail.
			removeCallbacks(noBitmapOnSurface);
			post(noBitmapOnSurface);
		}
		surface_0.setScaleType(ImageView.ScaleType.FIT_XY);
		// This layout only fixes the face's size, here width by height; onLayout reads that size
		// back.
		surface_0.layout(0, 0, c_width, c_height);
		// The tag is the face number that dispatchDraw and getChildStaticTransformation parse to
		// pick the face's geometry.
		surface_0.setTag(0);
		addView(surface_0);
		imageArray.add(surface_0);

		ImageView surface_1 = new ImageView(getContext());
		Bitmap bmp_1=BitmapFactory.decodeFile(model.localBackImg);
		if(bmp_1!=null){
			surface_1.setImageBitmap(bmp_1);
		}else{
			removeCallbacks(noBitmapOnSurface);
			post(noBitmapOnSurface);
		}
		surface_1.setScaleType(ImageView.ScaleType.FIT_XY);
		surface_1.layout(0, 0, c_width, c_height);
		surface_1.setTag(1);
		addView(surface_1);
		imageArray.add(surface_1);

		ImageView surface_2 = new ImageView(getContext());
		Bitmap bmp_2=BitmapFactory.decodeFile(model.localleftImg);
		if(bmp_2!=null){
			surface_2.setImageBitmap(bmp_2);
		}else{
			removeCallbacks(noBitmapOnSurface);
			post(noBitmapOnSurface);
		}
		surface_2.setScaleType(ImageView.ScaleType.FIT_XY);
		// Side faces are length wide and height tall.
		surface_2.layout(0, 0, c_lenth, c_height);
		surface_2.setTag(2);
		addView(surface_2);
		imageArray.add(surface_2);

		ImageView surface_3 = new ImageView(getContext());
		Bitmap bmp_3=BitmapFactory.decodeFile(model.localrightImg);
		if(bmp_3!=null){
			surface_3.setImageBitmap(bmp_3);
		}else{
			removeCallbacks(noBitmapOnSurface);
			post(noBitmapOnSurface);
		}
		surface_3.setScaleType(ImageView.ScaleType.FIT_XY);
		surface_3.layout(0, 0, c_lenth, c_height);
		surface_3.setTag(3);
		addView(surface_3);
		imageArray.add(surface_3);

		ImageView surface_4 = new ImageView(getContext());
		Bitmap bmp_4=BitmapFactory.decodeFile(model.localtopImg);
		if(bmp_4!=null){
			surface_4.setImageBitmap(bmp_4);
		}else{
			removeCallbacks(noBitmapOnSurface);
			post(noBitmapOnSurface);
		}
		surface_4.setScaleType(ImageView.ScaleType.FIT_XY);
		// Top and bottom faces are width by length.
		surface_4.layout(0, 0, c_width, c_lenth);
		surface_4.setTag(4);
		addView(surface_4);
		imageArray.add(surface_4);

		ImageView surface_5 = new ImageView(getContext());
		Bitmap bmp_5=BitmapFactory.decodeFile(model.localBottomimg);
		if(bmp_5!=null){
			surface_5.setImageBitmap(bmp_5);
		}else{
			removeCallbacks(noBitmapOnSurface);
			post(noBitmapOnSurface);
		}
		surface_5.setScaleType(ImageView.ScaleType.FIT_XY);
		surface_5.layout(0, 0, c_width, c_lenth);
		surface_5.setTag(5);
		addView(surface_5);
		imageArray.add(surface_5);

	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Rebuilt on every draw before super.dispatchDraw, which is where getChildDrawingOrder
		// reads it.
		indexArray.clear();
		ArrayList<Integer> zArray=new ArrayList<Integer>();
		for (int i = 0; i < imageArray.size(); i++) {
			ImageView image=imageArray.get(i);
			int surfaceIndex = Integer.parseInt(image.getTag().toString());
			// Distance to center of the ViewGroup.
			int z = 0;
			switch (surfaceIndex) {
				case 0:
					// With the starting angles 36 and 0 and the default sizes (integer halves 57,
					// 139 and 204), the depths come out as follows: front 46, back -46, left 81,
					// right -81, and top and bottom both -10, since their cos 90 term truncates to
					// 0.
					z=(int) ((c_lenth / 2) * Math.cos(Math.toRadians(rotateFactorX)) * Math.cos(Math.toRadians(-rotateFactorY)));
					break;
				case 1:
					z=(int) ((c_lenth / 2) * Math.cos(Math.toRadians(rotateFactorX + 180)) * Math.cos(Math.toRadians(-rotateFactorY)));
					break;
				case 2:
					z=(int) ((c_width / 2) * Math.cos(Math.toRadians(rotateFactorX + 270))  * Math.cos(Math.toRadians(-rotateFactorY)));
					break;
				case 3:
					z=(int) ((c_width / 2) * Math.cos(Math.toRadians(rotateFactorX + 90))  * Math.cos(Math.toRadians(-rotateFactorY)));
					break;
				case 4:
				// Top and bottom depend only on the tilt; subtracting 10 sorts them just before a
				// side face of equal depth.
				z=(int) ((c_height / 2) * Math.cos(Math.toRadians(-(rotateFactorY-90)))) - 10;
					break;
				case 5:
					z= (int) ((c_height / 2) * Math.cos(Math.toRadians(-(rotateFactorY-270)))) - 10;
					break;
			}
			// Insertion sort by z: each face goes before the first stored value it is strictly
			// smaller than. zArray therefore stays ascending, equal values keep their add order,
			// and indexArray gets the matching child index at the same position.
			int j = 0;
			for (j = 0; j < zArray.size(); j++) {
				if (z < zArray.get(j)) {
					break;
				}
			}
			// For the values above, indexArray becomes 3, 1, 4, 5, 0, 2, so the right face is
			// drawn first and the left face last, on top.
			zArray.add(j, z);
			indexArray.add(j, i);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation transformation) {
		// Clearing first drops the previous frame's matrix; returning true with a matrix type
		// makes the framework apply this matrix when drawing the child.
		transformation.clear();
		transformation.setTransformationType(Transformation.TYPE_MATRIX);

		Matrix imageMatrix = transformation.getMatrix();
		int surfaceIndex = Integer.parseInt(child.getTag().toString());

		// Calculate values
		int viewWidth = child.getWidth();
		int viewHeight = child.getHeight();

		// Apply a new rotation to the camera and get a new matrix
		mCamera.save();
		// Pushes the whole box 200 units from the camera. Each face is then rotated and moved out
		// by half of one box dimension.
		mCamera.translate(0.0f, 0.0f, 200.0f);

		switch (surfaceIndex) {
			case 0:
				mCamera.rotateX(-rotateFactorY);
				mCamera.rotateY(rotateFactorX);
				mCamera.translate(0.0f, 0.0f, -c_lenth / 2);
				break;
			case 1:
				mCamera.rotateX(-rotateFactorY);
				mCamera.rotateY(rotateFactorX + 180);
				mCamera.translate(0.0f, 0.0f, -c_lenth / 2);
				break;
			case 2:
				mCamera.rotateX(-rotateFactorY);
				mCamera.rotateY(rotateFactorX + 270);
				mCamera.translate(0.0f, 0.0f, -c_width / 2);
				break;
			case 3:
				mCamera.rotateX(-rotateFactorY);
				mCamera.rotateY(rotateFactorX + 90);
				mCamera.translate(0.0f, 0.0f, -c_width / 2);
				break;
			case 4:
				// Top and bottom are first tilted 90 or 270 degrees past the tilt angle so they
				// lie flat. After the offset, the horizontal drag spins them about their own axis,
				// in opposite directions.
				mCamera.rotateX(-(rotateFactorY-90));
				mCamera.translate(0.0f, 0.0f, -c_height / 2);
				mCamera.rotateZ(rotateFactorX);
				break;
			case 5:
				mCamera.rotateX(-(rotateFactorY-270));
				mCamera.translate(0.0f, 0.0f, -c_height / 2);
				mCamera.rotateZ(-rotateFactorX);
				break;
		}

		mCamera.getMatrix(imageMatrix);
		// The pre- and post-translation by half the child size make the rotation and the 0.8 scale
		// act about the face's centre instead of its top-left corner.
		imageMatrix.preTranslate(-(viewWidth / 2), -(viewHeight / 2));
		imageMatrix.postScale(scaleFactor, scaleFactor);
		imageMatrix.postTranslate((viewWidth / 2), (viewHeight / 2));

		mCamera.restore();

		return true;
	}

	protected int getChildDrawingOrder(int childCount, int i) {
		// Maps drawing step i to the child index that dispatchDraw sorted into that position.
		return indexArray.get(i);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Every face is centred on the middle of this view's own bounds, using the sizes set in
		// onCreate; the faces' coordinates are this view's, so its place in the parent is left out.
		final int xPos = (right - left) / 2;
		final int yPos = (bottom - top) / 2;

		for (int i = 0; i < imageArray.size(); i++) {
			ImageView image = imageArray.get(i);
			// Integer halves make an odd size lose one pixel: a height of 409 is laid out as 408.
			final int ll = xPos - (image.getWidth() / 2);
			final int tt = yPos - (image.getHeight() / 2);
			final int rr = xPos + (image.getWidth()/2);
			final int bb = yPos + (image.getHeight()/2);
			image.layout(ll,tt,rr,bb);
		}
	}
	/**
	 * Posted, so it runs on the main thread after the constructor returns. The lists are replaced
	 * after recycle, which leaves them null, so later draws and layouts see empty lists.
	 */
	private Runnable noBitmapOnSurface=new Runnable(){
		@Override
		public void run() {
			AndroidUtil.ToastUtil.show(getContext(), "图片加载失败");
			recycle();
			imageArray = new ArrayList<ImageView>();
			indexArray = new ArrayList<Integer>();
			removeAllViews();
		}
	};

	/**
	 * Detaches each face's drawable callback, then empties both lists and leaves them null.
	 */
	public void recycle(){
		for (ImageView imageView : imageArray) {
			Drawable drawable=imageView.getDrawable();
			imageView.setImageBitmap(null);
			if(drawable!=null){
				drawable.setCallback(null);
			}
		}
		imageArray.clear();
		imageArray=null;
		indexArray.clear();
		indexArray=null;
	}
}
