package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.widget.HorizontalScrollView;

/** Builds a HorizontalScrollView (tag XMLSceneViewNames.ANDROID_HORIZONTAL_SCROLL_VIEW); it takes one child element. */
public class AHorizontalViewBuilder extends AbsPConcreteViewBuilder<HorizontalScrollView> {
	@Override
	protected HorizontalScrollView createNewView(Context context) {
		return new HorizontalScrollView(context);
	}
}
