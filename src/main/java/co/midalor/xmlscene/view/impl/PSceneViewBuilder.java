package co.midalor.xmlscene.view.impl;

import android.view.ViewGroup;

import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;

/** Builds the top view of a scene (tag "scene"): a LinearLayout filling its parent. */
public class PSceneViewBuilder extends PLinearLayoutBuilder {
	@Override
	protected String getDefaultSize() {
		return String.format(XMLSceneGlobalConstants.SIZE_FORMAT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
