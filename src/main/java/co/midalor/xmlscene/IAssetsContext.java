package co.midalor.xmlscene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.io.InputStream;

/**
 * Source of the files, images, strings and fonts that scenes and their CSS name. Each method
 * returns null when it has nothing for the name.
 */
public interface IAssetsContext {
	InputStream getFile(Context context, String file);

	Bitmap getImage(Context context, String image);

	CharSequence getString(Context context, CharSequence stringKey);

	Typeface getFont(Context context, String name, int style);

	/** An already parsed scene for the name, or null to have the file read through getFile. */
	XMLSceneViewBuilder getXmlScene(Context context, String resourceName);
}
