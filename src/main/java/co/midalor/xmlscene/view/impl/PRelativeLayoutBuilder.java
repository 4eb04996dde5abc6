package co.midalor.xmlscene.view.impl;

import android.content.Context;

/** Builds a PCustomLayout (tags "view" and "RelativeLayout"). */
public class PRelativeLayoutBuilder extends AbsPConcreteViewBuilder<PCustomLayout> {
	@Override
	protected PCustomLayout createNewView(Context context) {
		return new PCustomLayout(context);
	}
}
