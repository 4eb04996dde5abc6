package co.midalor.sdk.ui;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the image loader that the scenes display remote images with.
 */
public class RaveImageManager
{
	/**
	 * Initializes the image loader once; later calls keep the first configuration.
	 */
	public static void initialize(Context context)
	{
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited())
			return;

		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.defaultDisplayImageOptions(options).build());
	}
}
