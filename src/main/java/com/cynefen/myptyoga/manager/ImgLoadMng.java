/*
 * Configures Universal Image Loader and loads network images into views with fixed placeholder,
 * caching and fade-in settings. initImageLoader must run once, before any display call. It sets up
 * a memory cache and a disk cache under FileUtil.getPathImgRoot() whose file names come from
 * Utils.getMD5OfString applied to the image URI. The singleton builds its DisplayImageOptions once
 * in its constructor. Every display call shares one listener, which fades an image in only the
 * first time its URI is shown in this process.
 */
package com.cynefen.myptyoga.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.utils.FileUtil;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Class:
 *      ImgLoadMng
 */
public class ImgLoadMng {
    private static final String TAG = ImgLoadMng.class.getSimpleName();
	private static ImgLoadMng mInstance = null;

	/**
	 * Avatar options show ic_contact_default while loading, for an empty URI and on failure.
	 */
	private DisplayImageOptions optAvatar;
    /**
     * Image options show ic_img_default for an empty URI or on failure, but nothing while loading.
     */
    private DisplayImageOptions optImg;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * singleton
	 */
	public static ImgLoadMng getInstance() {
		if (mInstance == null) {
			mInstance = new ImgLoadMng();
		}
		return mInstance;
	}

    /**
     * class:
	 *		ImageFileDiskCache
	 * description:
	 *		自定义的sdcard文件格式管理
	 */
	private static class ImageFileDiskCache extends BaseDiskCache {
		/**
		 * @param cacheDir
		 *            Directory for file caching.
		 */
		public ImageFileDiskCache(File cacheDir) {
			super(cacheDir);
		}

		/**
		 * @param cacheDir
		 *            Directory for file caching.
		 * @param reserveCacheDir
		 *            null-ok; Reserve directory for file caching. It's
		 *            used when the primary directory isn't available.
		 */
		public ImageFileDiskCache(File cacheDir, File reserveCacheDir) {
			super(cacheDir, reserveCacheDir);
		}

		/**
		 * @param cacheDir
		 *            Directory for file caching.
		 * @param reserveCacheDir
		 *            Reserve directory for file caching. It's used when the
		 *            primary directory isn't available.
		 * @param fileNameGenerator
		 *            {@link com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator}
		 *            for file naming.
		 */
		public ImageFileDiskCache(File cacheDir, File reserveCacheDir,
				FileNameGenerator fileNameGenerator) {
			super(cacheDir, reserveCacheDir, fileNameGenerator);
		}

		@Override
		protected File getFile(String imageUri) {
			// The file name depends only on the URI, so the same URI maps to the same cache file
			// across runs.
			String fileName = fileNameGenerator.generate(imageUri);
			File dir = new File(cacheDir.getAbsolutePath());
			// Falls back to reserveCacheDir only when the primary directory is missing and cannot
			// be created. initImageLoader passes null here, so with that setup the primary path is
			// used even if mkdirs fails.
			if (!dir.exists()) {
				if (!dir.mkdirs() && reserveCacheDir != null
                        && (reserveCacheDir.exists() || reserveCacheDir.mkdirs())) {
					dir = reserveCacheDir;
				}
			}
			File fRet = new File(dir, fileName);
			if (fRet.exists()) {
				MLog.d(TAG, "image found on disk");
			} else {
				MLog.d(TAG, "image not found");
			}
			// The File is returned whether or not it exists; the log lines only record a hit or a
			// miss.
			return fRet;
		}
	}

	private ImgLoadMng() {
		initDisplayImgOpt();
	}

	public static void initImageLoader(Context context) {
        File cacheDir = new File(FileUtil.getPathImgRoot());

        // The memory cache holds 2 * 1024 * 1024 = 2,097,152 bytes of decoded bitmaps.
        // NORM_PRIORITY - 2 runs loader threads at priority 3, denyCacheImageMultipleSizesInMemory
        // keeps one decoded size per URI, and FIFO starts tasks in request order.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(
                        new ImageFileDiskCache(cacheDir, null,
                                new MD5NameGenerator()))
                .tasksProcessingOrder(QueueProcessingType.FIFO).build();
        ImageLoader.getInstance().init(config);
	}

	private void initDisplayImgOpt() {
        // RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888, at the cost of
        // transparency.
        optAvatar = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_contact_default)
                .showImageForEmptyUri(R.drawable.ic_contact_default)
                .showImageOnFail(R.drawable.ic_contact_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        optImg = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_img_default)
                .showImageOnFail(R.drawable.ic_img_default).cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void displayAvatar(String strURL, ImageView imgView) {
        // An empty URL or null view returns early, so these methods never apply the empty-URI
        // placeholder and the view keeps whatever it showed before.
        if (TextUtils.isEmpty(strURL) || imgView == null) {
            return;
        }

        ImageLoader.getInstance().displayImage(strURL, imgView, optAvatar,
                animateFirstListener);
	}

	public void displayAvatar(String strURL, ImageView imgView,
                              int resDefaultShow) {
        if (TextUtils.isEmpty(strURL) || imgView == null) {
            return;
        }
        // Builds fresh options on each call so that one resource serves as the loading, empty and
        // failure placeholder.
        DisplayImageOptions optDis = new DisplayImageOptions.Builder()
                .showImageOnLoading(resDefaultShow)
                .showImageForEmptyUri(resDefaultShow)
                .showImageOnFail(resDefaultShow).cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        ImageLoader.getInstance().displayImage(strURL, imgView, optDis,
                animateFirstListener);
	}

	public void displayImg(String strURL, ImageView imgView) {
        if (TextUtils.isEmpty(strURL) || imgView == null) {
            return;
        }

        ImageLoader.getInstance().displayImage(strURL, imgView, optImg,
                animateFirstListener);
	}

	public void loadImg(String strURL, ImageLoadingListener listener) {
        // Unlike the display methods, this passes an empty or null URL on to the loader and uses
        // only the caller's listener, so no fade-in is applied.
        ImageLoader.getInstance().loadImage(strURL, optImg, listener);
	}

    /**
     * class:
	 *		MD5NameGenerator
	 * description:
	 *		自定义的文件名命名方法
	 */
	private static class MD5NameGenerator implements FileNameGenerator {
		public MD5NameGenerator() {
		}

		@Override
		public String generate(String imageUri) {
			return Utils.getMD5OfString(imageUri);
		}
	}

    private static class AnimateFirstDisplayListener extends
                                                     SimpleImageLoadingListener {

        /**
         * Static and synchronized because callbacks for many views share it. It gains one entry
         * per distinct URI, is never cleared, and contains scans it linearly.
         */
        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                Bitmap loadedImage) {
            // A null bitmap records nothing, so a later successful load of that URI still
            // animates.
            if (loadedImage != null) {
                // The cast holds because only displayAvatar and displayImg attach this listener,
                // and both pass an ImageView.
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Only the first successful completion for a URI fades in, over 500 ms; later
                    // displays of the same URI appear at once.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
