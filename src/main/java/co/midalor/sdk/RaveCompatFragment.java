package co.midalor.sdk;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.gorillagraph.cssengine.CSSEngine;

/**
 * A fragment whose view is built from a scene file.
 */
public class RaveCompatFragment extends Fragment
{
	private final RaveSceneContext scene = new RaveSceneContext(null);

	/**
	 * The scene host, working in the fragment's current activity.
	 */
	private RaveSceneContext scene()
	{
		scene.setContext(getActivity());
		return scene;
	}

	public ViewGroup createDefaultRootView()
	{
		return scene().createDefaultRootView();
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
		scene().loadSceneXML(fileName, root);
	}

	public void applyCSS(String fileName, ViewGroup root)
	{
		scene().applyCSS(fileName, root);
	}

	public CSSEngine getCSSEngine()
	{
		return scene.getCSSEngine();
	}

	/**
	 * @return the view of the loaded scene with that XML id, or null before the view is made
	 */
	public View findViewByXMLId(String xmlId)
	{
		return scene.findViewByXMLId(xmlId);
	}

	public String getLocalizedString(String key)
	{
		return scene().getLocalizedString(key);
	}
}
