package co.midalor.sdk;

import android.content.Context;

import co.midalor.xmlscene.view.DefaultAssetsContext;

/**
 * The SDK's assets: scene files, images and fonts from the APK assets, strings from the string resources.
 */
public class RaveAssetsContext extends DefaultAssetsContext
{
	private static final RaveAssetsContext instance = new RaveAssetsContext();

	public static RaveAssetsContext getInstance()
	{
		return instance;
	}

	/**
	 * Never null: a key no resource matches (or a missing context) gives the key itself.
	 */
	@Override
	public CharSequence getString(Context context, CharSequence key)
	{
		CharSequence result = context == null ? null : super.getString(context, key);
		return result == null ? key : result;
	}
}
