/*
 * Wraps the Universal Image Loader singleton behind a lazily created helper that keeps one shared
 * set of display options: in-memory and on-disk caching, with ic_load_default shown on failure.
 * Callers can let the library fill an ImageView, load a bitmap and have a fade listener set it on
 * the view, receive the decoded Bitmap as a Handler message, or decode a file already in the disk
 * cache. The library's ImageLoader needs its init call before any of these methods are used.
 */
package ralvatix.yuxip.com.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.yuxip.wdtaper.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageDisplayHelper {
	/**
	 * Created on the first instance() call and reused for every later one.
	 */
	private static ImageDisplayHelper mInstance;
	/**
	 * Used by showImage and display(String, ImageView); the three-argument display takes the
	 * caller's options instead.
	 */
	private DisplayImageOptions mOptions;

	private ImageDisplayHelper() {
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnFail(R.mipmap.ic_load_default).cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	public static ImageDisplayHelper instance() {
		// Locking the class object means two threads making the first call cannot each build a
		// helper; every call takes the lock, even after creation.
		synchronized (ImageDisplayHelper.class) {
			if (mInstance == null) {
				mInstance = new ImageDisplayHelper();
			}
			return mInstance;
		}
	}

	/**
	 * 下载网上图片，完成后把 Bitmap 作为消息 1 发给 listener
	 */
	public void loadImage(String url, final Handler listener) {
		// An empty or null url returns at once, so the handler never hears back for it.
		if (TextUtils.isEmpty(url))
			return;
		// This call passes no options, so the library defaults apply rather than mOptions. Failure
		// and cancel post nothing; only a finished load with a non-null bitmap reaches the
		// handler.
		ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String s, View view) {
			}

			@Override
			public void onLoadingFailed(String s, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String s, View view, Bitmap bitmap) {
				if (bitmap != null && listener != null) {
					// The message has what 1 and the Bitmap as obj, so the receiving handler must
					// switch on 1 and cast obj.
					listener.obtainMessage(1, bitmap).sendToTarget();
				}
			}

			@Override
			public void onLoadingCancelled(String s, View view) {
			}
		});
	}


	/**
	 * The library binds the view itself and, on failure, shows the fail image from mOptions.
	 */
	public void showImage(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView, mOptions);
	}

	public void display(String url, ImageView imageView) {
		// loadImage does not bind the view, so AnimateFirstDisplayListener sets the bitmap on
		// imageView itself when loading completes.
		ImageLoader.getInstance().loadImage(url, mOptions, new AnimateFirstDisplayListener(imageView));
	}

	public void display(String url, ImageView imageView,
			DisplayImageOptions options) {
		// displayImage sets the image itself, and the listener then sets the same bitmap again
		// with its fade-in.
		ImageLoader.getInstance().displayImage(url, imageView, options,
				new AnimateFirstDisplayListener(imageView));
	}

	/**
	 * Opens the disk-cache file stored for url and decodes it. If the file cannot be opened, the
	 * trace is printed and decodeStream is handed null, which BitmapFactory answers with null.
	 */
	public Bitmap getLocalBitmap(String url) {
		File file = ImageLoader.getInstance().getDiskCache().get(url);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(fis);
		// Closing happens after decoding, so a close failure is ignored and the decoded bitmap is
		// still returned.
		try {
			if (fis != null)
				fis.close();
		} catch (IOException e) {
		}
		return bitmap;
	}

	/**
	 * Keeps its own reference to the target view because on the loadImage path the callbacks' view
	 * argument is not the ImageView.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {
		private ImageView imageView;

		public AnimateFirstDisplayListener(ImageView view) {
			imageView = view;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			if (imageView != null) {
				// Dims the view from full to half opacity over 200 ms as loading starts. Without
				// fillAfter, the view returns to full opacity when the animation ends.
				AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.5f);
				alpha.setDuration(200);
				alpha.setInterpolator(new DecelerateInterpolator());
				imageView.startAnimation(alpha);
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {

			if (loadedImage != null) {
				if (imageView != null) {
					imageView.setImageBitmap(loadedImage);
					// Sets the bitmap first, then fades it in from 0.4 to 1.0 over 400 ms,
					// speeding up toward the end.
					AlphaAnimation alpha = new AlphaAnimation(0.4f, 1.0f);
					alpha.setDuration(400);
					alpha.setInterpolator(new AccelerateInterpolator());
					imageView.startAnimation(alpha);
				}
			} else {
				// With no bitmap, only the animation on the callback's view is cleared, if that
				// view is non-null.
				if (view != null) {
					view.clearAnimation();
				}
			}
		}
	}
}
