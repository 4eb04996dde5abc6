/*
 * Makes the centred title label of a navigation bar and gives it a fixed XML id that hosts can
 * search for.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Map;

/** Builds the title label of a navigationitem (tag "navigationitemtitle"), centred in the bar. */
public class PNavigationItemTitle extends PLabelViewBuilder {
	@Override
	protected void setup(Context context, TextView view, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners) {
		super.setup(context, view, node, tapListeners);
		view.setGravity(Gravity.CENTER);
		((RelativeLayout.LayoutParams) view.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		// XMLSceneViewBuilder.build runs after setup and overwrites this tag when the element has
		// an id attribute, so the fixed id holds only for an element without one.
		view.setTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY, XMLSceneGlobalConstants.NAVIGATION_ITEM_TITLE_LABEL_ID);
	}
}
