package co.midalor.xmlscene.view.impl;

import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;

/** Builds a title bar (tag "navigationitem") holding a navigationitemtitle and barbuttonitems. */
public class PNavigationItemViewBuilder extends PRelativeLayoutBuilder {
	@Override
	protected String getDefaultSize() {
		return String.format(XMLSceneGlobalConstants.SIZE_FIRMAT, -1, XMLSceneGlobalConstants.NAVIGATION_ITEM_HEIGHT);
	}
}
