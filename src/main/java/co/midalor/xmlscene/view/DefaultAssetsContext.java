/*
 * Resolves files, images, strings, fonts and scene builders by asking an optional external assets
 * context first and falling back to the APK's assets and resources whenever it returns null. The
 * external context set through setExternalAssetsContext is the only state, and every getter reads
 * it on each call, so setting it later changes subsequent lookups. Images are decoded from the
 * stream getFile resolves, so an external getFile can also supply image bytes. Scene builders have
 * no fallback.
 */
package co.midalor.xmlscene.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.XMLSceneLog;

import com.gorillagraph.pegasusandroidportlibrary.BuildConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * DefaultAssetsContext returns resources from APK package,
 * unless an external assets context provides them first
 */
public class DefaultAssetsContext implements IAssetsContext {

	private static final String TAG = DefaultAssetsContext.class.getSimpleName();
	private IAssetsContext externalAssetsContext;

	public void setExternalAssetsContext(IAssetsContext aExternalAssetsContext) {
		externalAssetsContext = aExternalAssetsContext;
	}

	@Override
	public InputStream getFile(Context context, String file) {
		InputStream out = null;
		// A non-null external result wins; a null from the external context falls through to the
		// APK assets, so it can override only some files.
		if (externalAssetsContext != null) {
			out = externalAssetsContext.getFile(context, file);
		}
		if (out == null) {
			out = getDefaultFile(context, file);
		}
		return out;
	}

	protected static InputStream getDefaultFile(Context context, String file) {
		try {
			// Any failure to open, including a missing file, ends in a null return rather than an
			// exception, and warnings are logged only in debug builds.
			return context.getAssets().open(file);
		} catch (FileNotFoundException e) {
			if (BuildConfig.DEBUG) {
				XMLSceneLog.w(TAG, "File Not Found " + e.getMessage());
			}
		} catch (IOException e) {
			if (BuildConfig.DEBUG) {
				XMLSceneLog.w(TAG, "IOException " + e.getMessage());
			}
		}

		return null;
	}

	@Override
	public Bitmap getImage(Context context, String image) {
		Bitmap out = null;
		if (externalAssetsContext != null) {
			out = externalAssetsContext.getImage(context, image);
		}
		if (out == null) {
			out = getDefaultImage(context, image);
		}
		return out;
	}

	protected Bitmap getDefaultImage(Context context, String image) {
		// This goes through getFile, so the external context can supply image bytes too. A null
		// stream makes decodeStream return null. The stream is closed once decoded.
		InputStream stream = getFile(context, image);
		try {
			return BitmapFactory.decodeStream(stream);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// the bitmap is already decoded
				}
			}
		}
	}

	@Override
	public CharSequence getString(Context context, CharSequence stringKey) {
		CharSequence result = null;
		if (externalAssetsContext != null) {
			result = externalAssetsContext.getString(context, stringKey);
		}
		if (result == null) {
			result = getDefaultString(context, stringKey);
		}
		return result;
	}

	private static CharSequence getDefaultString(Context context, CharSequence stringKey) {
		Resources resources = context.getResources();
		// An identifier of 0 means the key matched in neither the app package nor the system
		// package, so null is returned instead of calling getString.
		int identifier = getStringResourceIdentifier(stringKey, resources, context);
		if (identifier != 0) {
			return resources.getString(identifier);
		}
		return null;
	}

	// Looks up the string in the app package first, then in the system resources
	private static int getStringResourceIdentifier(CharSequence stringKey, Resources resources, Context context) {
		// The system package is tried only when this returns 0, so an app string with the same
		// name always shadows the platform one; stringKey must not be null.
		int result = resources.getIdentifier(stringKey.toString(), "string", context.getPackageName());
		if (result == 0) {
			Resources resourcesSystem = Resources.getSystem();
			if (resourcesSystem != null) {
				result = resourcesSystem.getIdentifier(stringKey.toString(), "string", "android");
			}
		}
		return result;
	}

	@Override
	public Typeface getFont(Context context, String name, int style) {
		Typeface result = null;
		if (externalAssetsContext != null) {
			result = externalAssetsContext.getFont(context, name, style);
		}
		if (result == null) {
			result = getDefaultFont(context, name, style);
		}
		return result;
	}

	private static Typeface getDefaultFont(Context context, String name, int style) {
		Typeface result = null;
		try {
			result = Typeface.createFromAsset(context.getAssets(), name);
		} catch (RuntimeException ex) {
			// something was wrong: name may be not path to TTF file, just font name
		}

		// With no asset font, Typeface.create with a null family gives the default typeface in the
		// requested style; otherwise the style is applied to the loaded font.
		if (result == null) {
			result = Typeface.create((Typeface) null, style);
		} else {
			result = Typeface.create(result, style);
		}

		return result;
	}

	@Override
	public XMLSceneViewBuilder getXmlScene(Context context, String resourceName) {
		// No default exists, so this stays null unless an external context supplies a builder.
		XMLSceneViewBuilder result = null;
		if (externalAssetsContext != null) {
			result = externalAssetsContext.getXmlScene(context, resourceName);
		}
		return result;
	}

}
