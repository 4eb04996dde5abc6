package co.midalor.xmlscene.view.impl;

import android.view.ViewGroup;

import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;

/** Builds a title bar (tag "navigationitem") holding a navigationitemtitle and barbuttonitems. */
public class PNavigationItemViewBuilder extends PRelativeLayoutBuilder {
	@Override
	protected String getDefaultSize() {
		return String.format(XMLSceneGlobalConstants.SIZE_FORMAT, ViewGroup.LayoutParams.MATCH_PARENT, XMLSceneGlobalConstants.NAVIGATION_ITEM_HEIGHT);
	}
}
