/*
 * Makes a FrameLayout for its element; the base class sizes and places it, and child elements are
 * built into it.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.widget.FrameLayout;

/** Builds a FrameLayout (tag XMLSceneViewNames.ANDROID_FRAME_LAYOUT). */
public class AFrameLayoutBuilder extends AbsPConcreteViewBuilder<FrameLayout> {
	@Override
	protected FrameLayout createNewView(Context context) {
		return new FrameLayout(context);
	}
}
