package co.midalor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

/**
 * An activity whose screen is built from a scene file. Activity results reach the login providers.
 */
public class RaveActivity extends Activity
{
	private final RaveSceneContext scene = new RaveSceneContext(this);

	public ViewGroup createDefaultRootView()
	{
		return scene.createDefaultRootView();
	}

	/**
	 * Registers the listener for a tap name of the scene; may come before the scene is loaded.
	 */
	public void addOnTapListener(String tapName, View.OnClickListener listener)
	{
		scene.addOnTapListener(tapName, listener);
	}

	public void loadSceneXML(String fileName, ViewGroup root)
	{
		scene.loadSceneXML(fileName, root);
	}

	public void applyCSS(String fileName, ViewGroup root)
	{
		scene.applyCSS(fileName, root);
	}

	/**
	 * @return the view of the loaded scene with that XML id, or null
	 */
	public View findViewByXMLId(String xmlId)
	{
		return scene.findViewByXMLId(xmlId);
	}

	public String getLocalizedString(String key)
	{
		return scene.getLocalizedString(key);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		scene.onActivityResult(requestCode, resultCode, data);
	}
}
