/*
 * Makes a LinearLayout oriented by the element's attribute; the scene builder inherits it, so a
 * scene stacks its children vertically by default.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Map;

/** Builds a LinearLayout (tag "linearLayout"), vertical unless orientation="horizontal". */
public class PLinearLayoutBuilder extends AbsPConcreteViewBuilder<LinearLayout> {
	@Override
	protected LinearLayout createNewView(Context context) {
		return new LinearLayout(context);
	}

	@Override
	protected void setup(Context context, LinearLayout view, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners) {
		// Only the exact, case-sensitive "horizontal" gives a row; an absent or any other value
		// gives a column.
		view.setOrientation("horizontal".equals(node.getAttribute("orientation")) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
	}
}
