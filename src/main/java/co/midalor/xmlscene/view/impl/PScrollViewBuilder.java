/*
 * Makes a ScrollView that holds one vertical LinearLayout and hands that layout out as the
 * children container, because a ScrollView takes a single child.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;

/**
 * Builds a ScrollView (tag "scrollview") whose single child, a vertical LinearLayout with XML id
 * PEGASUS_SCROLL_VIEW_CONTENT_ID, gets the child elements.
 */
public class PScrollViewBuilder extends AbsPConcreteViewBuilder<ScrollView> {
	/**
	 * Set in createNewView and null until build has run; the factory makes a builder per element,
	 * so it always refers to this element's layout.
	 */
	private LinearLayout content;

	@Override
	protected ScrollView createNewView(Context context) {
		ScrollView view = new ScrollView(context);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY, XMLSceneGlobalConstants.PEGASUS_SCROLL_VIEW_CONTENT_ID);
		// Full width with wrapping height, so content taller than the view can scroll.
		view.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}

	@Override
	public ViewGroup getChildrenContainer() {
		return content;
	}
}
