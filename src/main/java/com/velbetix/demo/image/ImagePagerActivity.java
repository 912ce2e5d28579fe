/*
 * Shows full-screen, swipeable images from local file paths passed in the intent, with a remote
 * path array matched to them by index. Each page decodes its file scaled down to the screen. If
 * decoding fails, the page shows a placeholder and copies the remote file into the external cache
 * directory when the local file is missing. It then schedules a single reload of the whole adapter
 * after five seconds, keeping the current page. The page position is saved and restored when the
 * activity is recreated.
 */
package com.velbetix.demo.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.gallatia.sdk.router.FileSystemService;
import com.gallatia.sdk.router.FileSystemServiceImpl;
import com.gallatia.sdk.KILocalFileItem;
import com.gallatia.sdk.KISMBFileItem;
import com.gallatia.view.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.HackyViewPager;
import com.viewpagerindicator.PageIndicator;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.senab.photoview.PhotoView;

public class ImagePagerActivity extends Activity {

	private static final String STATE_POSITION = "STATE_POSITION";
	private static final String IMAGES = "images";
	private static final String PATH = "path";
	private static final String REMOTE_PATH = "remotepaths";
	private static final String IMAGE_POSITION = "image_index";
	DisplayImageOptions options;
	PageIndicator mIndicator;
	String [ ] imageUrls;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	HackyViewPager pager;
	ImagePagerAdapter imageAdapter;
	String pathurl = "",remotePaths[];
	Bitmap bm = null;
	private static ExecutorService executorService = Executors
			.newFixedThreadPool(5);
	FileSystemService fileSystemService = new FileSystemServiceImpl();
	boolean isTrue=true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_image_pager);

		Bundle bundle = getIntent().getExtras();
		 imageUrls = bundle.getStringArray(IMAGES);
		pathurl = bundle.getString(PATH);
		remotePaths = bundle.getStringArray(REMOTE_PATH);
		// The intent's start index, default 0, is replaced by the saved position when the activity
		// is being recreated.
		int pagerPosition = bundle.getInt(IMAGE_POSITION, 0);
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		pager = (HackyViewPager) findViewById(R.id.pager);
		imageAdapter = new ImagePagerAdapter(imageUrls,remotePaths, this);
		pager.setAdapter(imageAdapter);

		pager.setCurrentItem(pagerPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	private class ImagePagerAdapter extends PagerAdapter {

		String [  ] remotePaths;
		private String[] images;

		private LayoutInflater inflater;
		private Context mContext;

		ImagePagerAdapter(String[] images,String[] remotePaths, Context context) {
			this.images = images;
			mContext = context;
			this.remotePaths = remotePaths;
			inflater = getLayoutInflater();
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			System.gc();
		}
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
		}
		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// A missing image array gives an empty pager instead of failing.
			return images == null ? 0 : images.length;
		}

		/**
		 * Holds only the most recently instantiated page's view; each call overwrites it.
		 */
		PhotoView imageView;

		@Override
		public Object instantiateItem(ViewGroup view, int position) {

			View imageLayout = inflater.inflate(R.layout.item_pager_image,
					view, false);
			 imageView = (PhotoView) imageLayout.findViewById(R.id.image);
			final TextView spinner = (TextView) imageLayout
					.findViewById(R.id.loading);
			TextView tv_imagename = (TextView) imageLayout
					.findViewById(R.id.tv_image_name);
			
			// Screen pixel size is the target that the sample size is worked out against.
			Display currentDisplay = getWindowManager().getDefaultDisplay();
			int dw = currentDisplay.getWidth();
			int dh = currentDisplay.getHeight();  
			
			BitmapFactory.Options decodeOptions= new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			decodeOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(images[position], decodeOptions);
			
			// Example: a 4000x3000 image on a 1080x1920 screen gives heightRatio ceil(3000/1920)=2
			// and widthRatio ceil(4000/1080)=4, so inSampleSize is 4. A 2000x1000 image gives
			// heightRatio 1, so it is not subsampled, because both ratios must exceed 1.
			int heightRatio = (int) Math.ceil(decodeOptions.outHeight / (float) dh);
			int widthRatio = (int) Math.ceil(decodeOptions.outWidth / (float) dw); 
			if (heightRatio > 1 && widthRatio > 1)
			{  
			if (heightRatio > widthRatio)  
			{  
			decodeOptions.inSampleSize = heightRatio;  
			} else {  
			decodeOptions.inSampleSize = widthRatio;  
			}  
			 }
			// Switches back to a real decode that uses the sample size chosen above.
			decodeOptions.inJustDecodeBounds = false; 
			
			// RGB_565 uses two bytes per pixel and no alpha, half of ARGB_8888.
			decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			decodeOptions.inPurgeable = true;
			decodeOptions.inInputShareable = true;
			bm = BitmapFactory.decodeFile(images[position], decodeOptions);
			
			
			// bm is null when the file is absent or cannot be decoded.
			if (bm==null) {
				imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_empty));
				File file = new File(images[position]);
				// 本地不存在时从远程复制到缓存目录
				if (!file.exists()) {
					isTrue=true;
					// remotePaths must line up with images by index and be at least as long.
					KISMBFileItem kfi = new KISMBFileItem(remotePaths[position]);
					kfi.copyTo(new KILocalFileItem(Environment
							.getExternalStorageDirectory().getPath()
							+ "/com.gallatia.data/cache/"));

				}
				
				
				// 延时重新加载页面
				while (isTrue) {
					// Runs at most once per call because isTrue is cleared inside. isTrue starts
					// true and is set again only when the local file is missing, so later failed
					// pages whose file exists schedule no reload.
					overlayThread = new OverlayThread();
					Handler hand = new Handler();
					// The Handler is created on the main thread, where instantiateItem runs, so
					// the reload runs there 5000 ms later.
					hand.postDelayed(overlayThread, 5 * 1000);
					isTrue=false;
				}
				
				
			}else {
				imageView.setImageBitmap(bm);
			}
			
			// Shows the text after the last '/'; with no '/', lastIndexOf gives -1 and the whole
			// path is shown.
			tv_imagename.setText(images[position].substring(images[position]
					.lastIndexOf("/") + 1, images[position].length()));

			// For example, position 0 of 5 images shows "1/5".
			spinner.setText((position + 1) + "/" + images.length);
			view.addView(imageLayout);
			return imageLayout;
		}

		       
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {

			return super.getItemPosition(object);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {

			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

	private OverlayThread overlayThread;
	/**
	 * Runs on the main thread through the handler. Setting the adapter again makes the pager
	 * rebuild its pages, so a file copied in the meantime is decoded again.
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			// setAdapter returns the pager to page 0, so the current index is read first and
			// restored afterwards.
			int current = pager.getCurrentItem();
			pager.setAdapter(imageAdapter);
			pager.setCurrentItem(current);
		}
	}

}
