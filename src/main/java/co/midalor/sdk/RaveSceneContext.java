package co.midalor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.ui.ProxyResultListener;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.sdk.ui.xmlscene.builder.widget.FacebookConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GPlusConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.LoggedInProfilePictureWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.PhoneBookConnectWidget;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewFactory;

import com.gorillagraph.cssengine.CSSEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scene built from a scene file and shown over the current activity in a SceneContextView. It also serves
 * RaveActivity and RaveCompatFragment as their scene host: tap listeners by name, scene loading, CSS, lookups.
 */
public class RaveSceneContext
{
	private static final String EXTRA_INTENT = "co.midalor.sdk.proxy.Intent";
	private static final String EXTRA_SENDER = "co.midalor.sdk.proxy.IntentSender";
	private static final String EXTRA_REQUEST_CODE = "co.midalor.sdk.proxy.RequestCode";
	private static final String EXTRA_FLAGS = "co.midalor.sdk.proxy.Flags";

	private static final List<ProxyResultListener> proxyResultListeners = new ArrayList<ProxyResultListener>();

	static
	{
		XMLSceneViewFactory factory = XMLSceneViewFactory.getInstance();
		factory.addBuilder("FacebookConnectWidget", FacebookConnectWidget.class);
		factory.addBuilder("GPlusConnectWidget", GPlusConnectWidget.class);
		factory.addBuilder("PhoneBookConnectWidget", PhoneBookConnectWidget.class);
		factory.addBuilder("LoggedInProfilePictureWidget", LoggedInProfilePictureWidget.class);
	}

	private Context context;
	private SceneContextView sceneContextView;
	private final Map<String, View.OnClickListener> tapListeners = new HashMap<String, View.OnClickListener>();
	private View root;
	private CSSEngine cssEngine;
	private RaveSceneListener listener;
	private boolean finished;
	private boolean completed;

	public RaveSceneContext(Activity activity)
	{
		context = activity;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}

	/**
	 * @return the activity the scene is shown in, or null when the context is no activity
	 */
	public Activity getActivity()
	{
		return context instanceof Activity ? (Activity) context : null;
	}

	public void setSceneContextView(SceneContextView view)
	{
		sceneContextView = view;
	}

	/**
	 * Makes the root the scene view is built in; subclasses build their scene into it.
	 */
	public ViewGroup createDefaultRootView()
	{
		return new FrameLayout(context);
	}

	/**
	 * Registers the listener that taps on scene views with this tap name run; may come before the scene is loaded.
	 */
	public void addOnTapListener(String tapName, View.OnClickListener tapListener)
	{
		tapListeners.put(tapName, tapListener);
	}

	/**
	 * Builds the scene file into root; later lookups search this root.
	 */
	public void loadSceneXML(String fileName, ViewGroup root)
	{
		this.root = root;
		XMLSceneViewBuilder.loadSceneXML(context, RaveAssetsContext.getInstance(), fileName, root, tapListeners);
	}

	/**
	 * Styles the views of root with the CSS file; the engine keeps its rules for views made later.
	 */
	public void applyCSS(String fileName, ViewGroup root)
	{
		cssEngine = new CSSEngine(context);
		cssEngine.applyCSS(fileName, root);
	}

	public CSSEngine getCSSEngine()
	{
		return cssEngine;
	}

	/**
	 * @return the view of the loaded scene with that XML id, or null
	 */
	public View findViewByXMLId(String xmlId)
	{
		return XMLSceneUtils.findXMLViewById(root, xmlId);
	}

	/**
	 * @return the widget built for that XML id if it is of the given class, else null
	 */
	public <T> T findWidgetById(String xmlId, Class<T> widgetClass)
	{
		Object widget = XMLSceneUtils.findXMLBuilderById(root, xmlId);
		return widgetClass.isInstance(widget) ? widgetClass.cast(widget) : null;
	}

	public String getLocalizedString(String key)
	{
		return RaveAssetsContext.getInstance().getString(context, key).toString();
	}

	public boolean isLandscape()
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Shows the scene over the current activity, on top of the scenes shown before.
	 */
	public void show()
	{
		SceneContextView view = new SceneContextView(context);
		setSceneContextView(view);
		view.setSceneContext(this);
		view.show();
	}

	/**
	 * Closes the scene: it is paused and stopped if in front, then destroyed and removed.
	 */
	public void finish()
	{
		if (finished)
			return;
		finished = true;
		if (sceneContextView != null)
		{
			sceneContextView.onFrontChanged(false);
			sceneContextView.finish();
		}
	}

	/**
	 * Reports the completion (if not reported yet) and closes the scene.
	 */
	public void finish(boolean canceled)
	{
		callbackSceneComplete(canceled);
		finish();
	}

	public boolean isFinished()
	{
		return finished;
	}

	/**
	 * @return true when no other scene is shown beneath this one
	 */
	public boolean isRootScene()
	{
		return sceneContextView == null || MidaLor.getManager().getSceneViewManager().isRootView(sceneContextView);
	}

	public void setListener(RaveSceneListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Tells the scene listener once that the scene completed.
	 */
	protected void callbackSceneComplete(boolean canceled)
	{
		if (completed)
			return;
		completed = true;
		if (listener != null)
			listener.onSceneComplete(canceled, null);
	}

	/**
	 * Back closes the scene as canceled.
	 */
	public void onBackPressed()
	{
		finish(true);
	}

	public void onStart()
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}

	/**
	 * Starts an activity whose result comes back to this scene's onActivityResult.
	 */
	public void startActivityForResult(Intent intent, int requestCode)
	{
		addProxyResultListener(createResultListener(requestCode));
		startProxyActivityForResult(getActivity(), intent, requestCode);
	}

	public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask,
			int flagsValues, int extraFlags) throws IntentSender.SendIntentException
	{
		addProxyResultListener(createResultListener(requestCode));
		startProxyIntentSenderForResult(getActivity(), intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
	}

	/**
	 * A listener that hands the result of the request to this scene and then goes.
	 */
	private ProxyResultListener createResultListener(final int requestCode)
	{
		return new ProxyResultListener()
		{
			@Override
			public void onActivityResult(int code, int resultCode, Intent data)
			{
				if (code != requestCode)
					return;
				removeProxyResultListener(this);
				RaveSceneContext.this.onActivityResult(code, resultCode, data);
			}
		};
	}

	/**
	 * Hands the result on to the login providers.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (LoginProvider provider : MidaLor.getManager().getLoginProviders())
			provider.onActivityResult(requestCode, resultCode, data);
	}

	public static void addProxyResultListener(ProxyResultListener listener)
	{
		proxyResultListeners.add(listener);
	}

	public static void removeProxyResultListener(ProxyResultListener listener)
	{
		proxyResultListeners.remove(listener);
	}

	/**
	 * Starts the intent from a proxy activity over the given one; its result goes to the proxy result listeners.
	 */
	public static void startProxyActivityForResult(Activity activity, Intent intent, int requestCode)
	{
		activity.startActivity(new Intent(activity, ProxyActivity.class).putExtra(EXTRA_INTENT, intent)
				.putExtra(EXTRA_REQUEST_CODE, requestCode));
	}

	public static void startProxyIntentSenderForResult(Activity activity, IntentSender intent, int requestCode,
			Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
	{
		activity.startActivity(new Intent(activity, ProxyActivity.class).putExtra(EXTRA_SENDER, intent)
				.putExtra(EXTRA_INTENT, fillInIntent).putExtra(EXTRA_REQUEST_CODE, requestCode)
				.putExtra(EXTRA_FLAGS, new int[] { flagsMask, flagsValues, extraFlags }));
	}

	/**
	 * A transparent activity that starts one request for a result and hands the result to the proxy result
	 * listeners.
	 */
	public static class ProxyActivity extends Activity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null)
				return; // the request was started before the activity was recreated
			Intent request = getIntent();
			int requestCode = request.getIntExtra(EXTRA_REQUEST_CODE, 0);
			Intent intent = request.getParcelableExtra(EXTRA_INTENT);
			IntentSender sender = request.getParcelableExtra(EXTRA_SENDER);
			try
			{
				if (sender == null)
				{
					startActivityForResult(intent, requestCode);
				}
				else
				{
					int[] flags = request.getIntArrayExtra(EXTRA_FLAGS);
					startIntentSenderForResult(sender, requestCode, intent, flags[0], flags[1], flags[2]);
				}
			}
			catch (Exception e)
			{
				onActivityResult(requestCode, RESULT_CANCELED, null);
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			finish();
			for (ProxyResultListener listener : new ArrayList<ProxyResultListener>(proxyResultListeners))
				listener.onActivityResult(requestCode, resultCode, data);
		}
	}
}
