package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Map;

/**
 * Base of the builders: makes the view, gives it the element's size and position, then lets the
 * subclass read its own attributes in setup.
 */
public abstract class AbsPConcreteViewBuilder<V extends View> implements IXMLSceneConcreteViewBuilder {

	/** What the builder built. */
	public static class BuildingResult {
		public View view;
	}

	private final BuildingResult result = new BuildingResult();

	protected abstract V createNewView(Context context);

	@Override
	public View build(Context context, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners) {
		V view = createNewView(context);
		result.view = view;
		String size = node.getAttribute("size");
		int[] wh = XMLSceneUtils.parsePair(context, size != null ? size : getDefaultSize());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wh[0], wh[1]);
		String position = node.getAttribute("position");
		if (position != null) {
			int[] xy = XMLSceneUtils.parsePair(context, position);
			params.leftMargin = xy[0];
			params.topMargin = xy[1];
		}
		view.setLayoutParams(params);
		setup(context, view, node, tapListeners);
		return view;
	}

	/** Reads the element's own attributes into the new view. */
	protected void setup(Context context, V view, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners) {
	}

	/** Size used when the element has none, in the "{w,h}" format. */
	protected String getDefaultSize() {
		return XMLSceneGlobalConstants.NAVIGATION_ITEM_PEGASUS_SIZE;
	}

	/** The attribute as a string key of the assets context, else as written; null when absent. */
	protected static CharSequence getText(Context context, XMLSceneViewBuilder node, String name) {
		String value = node.getAttribute(name);
		CharSequence text = value == null || node.getAssetsContext() == null ? null : node.getAssetsContext().getString(context, value);
		return text != null ? text : value;
	}

	@Override
	public ViewGroup getChildrenContainer() {
		return result.view instanceof ViewGroup ? (ViewGroup) result.view : null;
	}

	public BuildingResult getBuildingResult() {
		return result;
	}
}
