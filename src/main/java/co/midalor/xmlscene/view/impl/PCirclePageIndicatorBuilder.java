package co.midalor.xmlscene.view.impl;

import android.content.Context;

import com.viewpagerindicator.CirclePageIndicator;

/** Builds a CirclePageIndicator (tag "pagecontrol"); the host binds it to a pager with setViewPager. */
public class PCirclePageIndicatorBuilder extends AbsPConcreteViewBuilder<CirclePageIndicator> {
	@Override
	protected CirclePageIndicator createNewView(Context context) {
		CirclePageIndicator indicator = new CirclePageIndicator(context);
		// The scenes are white: grey dots, the current page in the scenes' blue
		indicator.setPageColor(0xFFBBBBBB);
		indicator.setStrokeColor(0xFF888888);
		indicator.setFillColor(0xFF0078D7);
		return indicator;
	}
}
