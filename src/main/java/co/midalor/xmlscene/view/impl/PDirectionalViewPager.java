package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.ViewGroup;

import com.directionalviewpager.DirectionalViewPager;

/** Builds a DirectionalViewPager (tag "DirectionalViewPager"); the host gives it its adapter. */
public class PDirectionalViewPager extends AbsPConcreteViewBuilder<DirectionalViewPager> {
	@Override
	protected DirectionalViewPager createNewView(Context context) {
		return new DirectionalViewPager(context);
	}

	@Override
	public ViewGroup getChildrenContainer() {
		return null;
	}
}
