package co.midalor.sdk;

import android.view.ViewGroup;

/**
 * Supplies the container that scene views are added to instead of the activity's content.
 */
public interface RootViewSource
{
	ViewGroup getRootView();

	ViewGroup.LayoutParams getLayoutParams();
}
