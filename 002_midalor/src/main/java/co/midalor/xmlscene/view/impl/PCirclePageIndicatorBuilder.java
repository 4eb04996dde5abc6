package co.midalor.xmlscene.view.impl;

import android.content.Context;

import com.viewpagerindicator.CirclePageIndicator;

/** Builds a CirclePageIndicator (tag "pagecontrol"); the host binds it to a pager with setViewPager. */
public class PCirclePageIndicatorBuilder extends AbsPConcreteViewBuilder<CirclePageIndicator> {
	@Override
	protected CirclePageIndicator createNewView(Context context) {
		return new CirclePageIndicator(context);
	}
}
