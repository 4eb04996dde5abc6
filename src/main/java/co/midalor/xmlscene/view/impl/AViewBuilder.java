package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;

/** Builds a plain View (tag XMLSceneViewNames.ANDROID_VIEW). */
public class AViewBuilder extends AbsPConcreteViewBuilder<View> {
	@Override
	protected View createNewView(Context context) {
		return new View(context);
	}
}
