package co.midalor.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the shown scene views, one over another: only the top one is in front, the ones beneath are paused.
 * Scenes are shown only while the host activity is started; a new activity instance takes the scenes over.
 */
public class RaveSceneViewManager
{
	public enum ViewManagerState
	{
		STOPPED, STARTED
	}

	private ViewManagerState state = ViewManagerState.STOPPED;
	private final List<SceneContextView> views = new ArrayList<SceneContextView>();
	private final Map<Context, Dialog> baseDialogs = new HashMap<Context, Dialog>();

	/**
	 * Scene views may only be handled on the UI thread.
	 */
	public void assertUsage()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Scenes must be used from the UI thread");
	}

	public ViewManagerState getState()
	{
		return state;
	}

	/**
	 * Called when the host activity starts. Scene views of an earlier activity instance are rebuilt in this one.
	 */
	public void onStart(Activity activity)
	{
		state = ViewManagerState.STARTED;
		for (int i = 0; i < views.size(); i++)
		{
			SceneContextView view = views.get(i);
			if (view.getContext() != activity)
			{
				view.saveState();
				view.removeFromWindow();
				view = view.createNewView(activity);
				views.set(i, view);
				view.addToWindow();
			}
		}
		bringTopToFront();
	}

	/**
	 * Called when the host activity stops: the front scene is paused and stopped.
	 */
	public void onStop()
	{
		if (!views.isEmpty())
			getTop().onFrontChanged(false);
		state = ViewManagerState.STOPPED;
	}

	public void onSceneViewAdded(SceneContextView view)
	{
		if (!views.isEmpty())
			getTop().onFrontChanged(false);
		views.add(view);
		bringTopToFront();
	}

	public void onSceneViewRemoved(SceneContextView view)
	{
		boolean wasTop = !views.isEmpty() && getTop() == view;
		views.remove(view);
		if (wasTop && state == ViewManagerState.STARTED)
			bringTopToFront();
	}

	private void bringTopToFront()
	{
		if (views.isEmpty())
			return;
		SceneContextView top = getTop();
		top.onFrontChanged(true);
		// Focus takes the back key; a view focused inside the scene keeps it
		if (!top.hasFocus())
			top.requestFocus();
	}

	private SceneContextView getTop()
	{
		return views.get(views.size() - 1);
	}

	/**
	 * @return the topmost scene view that is not a dialog, or null
	 */
	public SceneContextView getTopNonDialogView()
	{
		for (int i = views.size() - 1; i >= 0; i--)
		{
			if (!views.get(i).isDialog())
				return views.get(i);
		}
		return null;
	}

	/**
	 * @return true when no other scene view is beneath the given one; a view still being built (not shown yet, or
	 *         rebuilt for a new activity) is judged by the place it is going to take
	 */
	public boolean isRootView(SceneContextView view)
	{
		return views.isEmpty() || views.get(0).getSceneContext() == view.getSceneContext();
	}

	/**
	 * The full-screen dialog of the given activity that scene views are added to in dialog overlay mode.
	 */
	public Dialog getOrCreateBaseDialog(Context context)
	{
		Dialog dialog = baseDialogs.get(context);
		if (dialog == null)
		{
			dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.setCancelable(false);
			dialog.show();
			baseDialogs.put(context, dialog);
		}
		return dialog;
	}

	public Dialog getBaseDialog(Context context)
	{
		return baseDialogs.get(context);
	}

	public void removeBaseDialog(Context context)
	{
		Dialog dialog = baseDialogs.remove(context);
		if (dialog != null)
			dialog.dismiss();
	}
}
