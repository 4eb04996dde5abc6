/*
 * Makes a navigation bar button: a Button whose size wraps its text, centred in the bar's height
 * and pinned to the bar's left or right end.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Map;

/** Builds a button of a navigationitem (tag "barbuttonitem"), at its left end or with align="right" at its right end. */
public class PBarButtonItemBuilder extends PButtonBuilder {
	@Override
	protected String getDefaultSize() {
		// Wraps both sides unless the element sets its own size.
		return String.format(XMLSceneGlobalConstants.SIZE_FORMAT, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void setup(Context context, TextView view, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners) {
		super.setup(context, view, node, tapListeners);
		// The cast holds because the base build gives every view RelativeLayout params before it
		// calls setup.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		int margin = XMLSceneUtils.dp(context, XMLSceneGlobalConstants.BAR_BUTTON_ITEM_MARGIN);
		// Replaces any margins set from the position attribute, so position has no effect on this
		// element.
		params.setMargins(margin, margin, margin, margin);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		// Only the exact value "right" pins it right; an absent or any other value pins it left.
		params.addRule("right".equals(node.getAttribute("align")) ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
	}
}
