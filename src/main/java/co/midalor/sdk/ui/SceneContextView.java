/*
 * Hosts a scene context's root view in a focusable frame that is attached to the current activity,
 * and moves that scene through showing, front changes and finishing. show checks that the scene
 * view manager is started, attaches the view to one of three parents (a host root view source, a
 * shared base dialog, or the activity's content frame) and reports it to the manager. finish
 * destroys the context once, reports the removal and detaches the view. saveState and
 * createNewView carry hierarchy state, the focused child id, layout params and flags over to a
 * fresh view for a new Context, and addToWindow restores that focus once.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RootViewSource;
import co.midalor.util.logger.RaveLog;

/**
 * A SceneContextView is added to the current window. To change the behaviour of the root view override
 * the createDefaultRootView of the RaveSceneContext. That view will be added to this SceneContextView.
 */
public class SceneContextView extends FrameLayout 
{
	private static final String TAG = "SceneContextView";
	
	/**
	 * Null until setSceneContext is called; back key handling, finish and front changes call into
	 * it without a null check.
	 */
	private RaveSceneContext sceneContext;
	
	/**
	 * Set true only when addToWindow runs with an Activity context, and cleared by
	 * removeFromWindow; a new view from createNewView starts false.
	 */
	private boolean inWindow;
	/**
	 * Last value passed to onFrontChanged, so a repeated value is ignored; it is copied to a
	 * replacement view so that view does not fire start and resume again.
	 */
	private boolean isFront;
	private boolean isDialog;
	/**
	 * Makes finish run once, so the context is destroyed and the manager notified a single time.
	 */
	private boolean finished;
	
	/**
	 * Filled by saveState and restored into the replacement view by createNewView.
	 */
	private SparseArray<Parcelable> viewHierarchyState = new SparseArray<Parcelable>();
	/**
	 * Id of the deepest focused view at save time; NO_ID means there is nothing to restore, and
	 * addToWindow resets it to NO_ID after one try.
	 */
	private int focusedViewId = View.NO_ID;
	/**
	 * Read only on the content-frame path of addToWindow; when null there, a WRAP_CONTENT default
	 * with centered gravity is used.
	 */
	private LayoutParams layoutParams;
	

	public SceneContextView(Context context)
	{
		super(context);
		setup();
	}

	public SceneContextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup();
	}
	
	public SceneContextView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		setup();
	}
	
	/**
	 * Focusable in touch mode so the view can hold focus and get key events such as back in
	 * onKeyUp; clickable so touches are consumed here rather than reaching views behind it.
	 */
	private void setup()
	{ 	
        setFocusableInTouchMode(true);
        setClickable(true);
	}
	
	public void setIsDialog(boolean isDialog)
	{
		this.isDialog = isDialog;
	}
	
	/**
	 * Must run on the old view before createNewView, which copies whatever was saved last; a
	 * focused view without an id leaves NO_ID.
	 */
	public void saveState()
	{
		saveHierarchyState(viewHierarchyState);
		View focusedView = getDeepestFocusedChild();
		if(focusedView != null)
			focusedViewId = focusedView.getId();
	}

	/**
	 * Walks down the chain of focused children from this view until it reaches one that has focus
	 * itself; returns null when the chain ends at a plain view or at a group with no focused
	 * child.
	 */
	private View getDeepestFocusedChild()
	{
		View v = this;
		while(true)
		{
			if(v == null)
				return null;
			if(v.isFocused())
				return v;
			
			if(v instanceof ViewGroup)
			{
				v = ((ViewGroup)v).getFocusedChild();
			}
			else
			{
				v = null;
			}
		}
	}
	
	/**
	 * The shared scene context is pointed at the new Context and view first, so setSceneContext
	 * builds the new root view against them; the hierarchy state is restored after that root is
	 * added so saved states match children by id.
	 */
	public SceneContextView createNewView(Context context)
	{
		SceneContextView newView = new SceneContextView(context);
		sceneContext.setContext(context);
		sceneContext.setSceneContextView(newView);
		
		newView.setSceneContext(sceneContext);
		newView.setIsDialog(isDialog);
		newView.layoutParams = layoutParams;
		newView.isFront = isFront;
		newView.restoreHierarchyState(viewHierarchyState);
		newView.focusedViewId = focusedViewId;
		
		return newView;
	}
	
	public boolean isDialog()
	{
		return isDialog;
	}
	
	/**
	 * Each call adds the context's default root view as another child.
	 */
	public void setSceneContext(RaveSceneContext context)
	{
		sceneContext = context;
		addView(context.createDefaultRootView());
	}

	public RaveSceneContext getSceneContext()
	{
		return sceneContext;
	}
	
	public void setSceneLayoutParams(LayoutParams params)
	{
		layoutParams = params;		
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean ok = false;
		// Back is handled on key up and always consumed, going to the scene context instead of the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			getSceneContext().onBackPressed();
			ok = true;
		}
		else
		{
			ok = super.onKeyUp(keyCode, event);
		}
		return ok;
	}
	
	public void show()
	{
		MidaLor.getManager().getSceneViewManager().assertUsage();
		// When the manager is not STARTED, the view is neither attached nor reported, without any
		// signal to the caller.
		if(MidaLor.getManager().getSceneViewManager().getState() != RaveSceneViewManager.ViewManagerState.STARTED)
			return;

		addToWindow();

		MidaLor.getManager().getSceneViewManager().onSceneViewAdded(this);

	}
	
	public void finish()
	{
		if(finished)
		{
			return;
		}
		finished = true;

		// The context is destroyed before the manager is told and before the view leaves its
		// parent.
		sceneContext.onDestroy();
		
		MidaLor.getManager().getSceneViewManager().onSceneViewRemoved(this);
		
		removeFromWindow();
	}	

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	public void onFrontChanged(boolean front)
	{
		// Ignoring repeats keeps the lifecycle calls paired: start and resume on the way to front,
		// pause and stop on the way back.
		if(isFront == front)
			return;
		
		isFront = front;

		if (isFront) 
		{
			if (getContext() instanceof Activity)
			{
				MidaLor.getManager().setCurrentActivity((Activity)getContext());
			}	

			sceneContext.onStart();
			sceneContext.onResume();
		} 
		else 
		{
			sceneContext.onPause();
			sceneContext.onStop();
		}
	}
	
	public void addToWindow()
	{
		Context context = getContext();

		// Only an Activity context attaches the view; otherwise nothing is added and inWindow
		// stays unchanged, though the focus restore below still runs.
		if(context instanceof Activity)
		{
			Activity anActivity = (Activity)context;
			RootViewSource rootViewSource = MidaLor.getManager().getRootViewSource();

			if(rootViewSource == null)
			{
				if(RaveSettings.getAsBoolean("RaveAndroidUseDialogOverlay"))
				{
					// In overlay mode the view fills the manager's shared base dialog, created on
					// first use.
					Dialog d = MidaLor.getManager().getSceneViewManager().getOrCreateBaseDialog(context);
					LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					d.addContentView(this, params);
				}
				else
				{
					// The content frame takes FrameLayout params only, so the panel's gravity is carried over.
					ViewGroup.LayoutParams lParams = layoutParams != null ? layoutParams : new LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, createWindowManagerLayoutParams(anActivity).gravity);
					anActivity.addContentView(this, lParams);
				}	
			}
			else
			{
				// A host-supplied root view takes this view with the params that source provides.
				ViewGroup.LayoutParams lParams = rootViewSource.getLayoutParams();
				rootViewSource.getRootView().addView(this, lParams);
			}
			inWindow = true;
		}
		
		// Focus is restored once: the saved id is cleared even when no view with it is found.
		if(focusedViewId != View.NO_ID)
		{
			View view = findViewById(focusedViewId);
			if(view != null)
				view.requestFocus();
            
			focusedViewId = View.NO_ID;
		}
	}

	/**
	 * Finds the parent the same way addToWindow does, so it depends on the root view source and
	 * overlay setting still matching those used when the view was added.
	 */
	public void removeFromWindow()
	{
		Context context = getContext();

		if(context instanceof Activity)
		{	
			Activity anActivity = (Activity)context;
			ViewGroup parent = null;
			boolean removeDialog = false;
			
			RootViewSource rootViewSource = MidaLor.getManager().getRootViewSource();
			
			if(rootViewSource == null)
			{
				if(RaveSettings.getAsBoolean("RaveAndroidUseDialogOverlay"))
				{
					Dialog sceneViewHolder = MidaLor.getManager().getSceneViewManager().getBaseDialog(context);
					
					// With no base dialog the parent stays null, so nothing is removed, but
					// inWindow is still cleared.
					if(sceneViewHolder != null)
					{
						parent = (ViewGroup) sceneViewHolder.findViewById(android.R.id.content);
						removeDialog = true;
					}	
				}
				else
				{
					parent = (ViewGroup) anActivity.findViewById(android.R.id.content);
				}
			}
			else
			{
				parent = rootViewSource.getRootView();
			}
			
			if(parent != null)
			{
				for(int index = 0; index < parent.getChildCount(); index++)
				{
					View view = parent.getChildAt(index);
					if(view == this)
					{
						parent.removeView(this);
					}
				}
				
				// The base dialog is dropped only when its content frame has no children left, so
				// other scene views sharing it keep it.
				if(removeDialog && parent.getChildCount() == 0)
				{
					MidaLor.getManager().getSceneViewManager().removeBaseDialog(context);			
				}
			}
			inWindow = false;
		}

	}
	

	
	private void listViews()
	{
		Context context = getContext();
		if(context instanceof Activity)
		{
			Activity anActivity = (Activity)context;
			ViewGroup parent = null;
			RootViewSource rootViewSource = MidaLor.getManager().getRootViewSource();
			
			if(rootViewSource == null)
			{
				parent = (ViewGroup) anActivity.findViewById(android.R.id.content);
			}
			else
			{
				parent = rootViewSource.getRootView();
			}
			
			for(int index = 0; index < parent.getChildCount(); index++)
			{
				View view = parent.getChildAt(index);
				if(parent.getChildAt(index) instanceof SceneContextView)
				{
					SceneContextView sceneView = (SceneContextView)view;
					RaveLog.d(TAG, "View " + sceneView.getSceneContext().getClass().getCanonicalName());
				}
				else
				{
					RaveLog.d(TAG, "View " + view.getClass().getCanonicalName());
				}
			}	
		}
		
	}
	
	/**
	 * Used in addToWindow only for its gravity, which is CENTER.
	 */
	private WindowManager.LayoutParams createWindowManagerLayoutParams(Context context)
	{
		WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            0,
            PixelFormat.TRANSPARENT); 
		
		windowParams.gravity = Gravity.CENTER;
		windowParams.packageName = context.getPackageName();
		windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		return windowParams;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{

		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	public boolean isInWindow()
	{
		return inWindow;
	}
}
