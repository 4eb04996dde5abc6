/*
 * Makes a RelativeLayout container whose background is a transparent shape with a stroke, so its
 * children sit inside a drawn border.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Map;

/** Builds a container with a border (tag "border-view"): borderWidth in dp (default 1), borderColor (default gray). */
public class PBorderViewBuilder extends PRelativeLayoutBuilder {
	@Override
	protected void setup(Context context, PCustomLayout view, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners) {
		String width = node.getAttribute("borderWidth");
		String color = node.getAttribute("borderColor");
		GradientDrawable border = new GradientDrawable();
		border.setColor(Color.TRANSPARENT);
		// An absent width gives 1 dp and an absent color gives gray; a width that isn't a number,
		// or a color Color.parseColor can't read, throws and fails the build.
		border.setStroke(XMLSceneUtils.dp(context, width == null ? 1 : Float.parseFloat(width)), color == null ? Color.GRAY : Color.parseColor(color));
		// Replaces any background the view had before.
		view.setBackground(border);
	}
}
