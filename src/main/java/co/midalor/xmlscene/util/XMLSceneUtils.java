package co.midalor.xmlscene.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.sdk.R;
import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

/**
 * Lookups in built scene views.
 */
public class XMLSceneUtils {

	/**
	 * Depth-first search of root and its descendants.
	 * @return the view whose XML id is xmlId, or null
	 */
	public static View findXMLViewById(View root, String xmlId) {
		if (root == null) {
			return null;
		}
		if (xmlId.equals(root.getTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY))) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findXMLViewById(group.getChildAt(i), xmlId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** @return the builder that built the view of that XML id (e.g. a widget), or null */
	public static IXMLSceneConcreteViewBuilder findXMLBuilderById(View root, String xmlId) {
		View view = findXMLViewById(root, xmlId);
		return view == null ? null : (IXMLSceneConcreteViewBuilder) view.getTag(R.id.XML_SCENE_BUILDER_TAG_KEY);
	}

	/** Parses "{a,b}"; negative values (MATCH_PARENT, WRAP_CONTENT) are kept, others are dp made pixels. */
	public static int[] parsePair(Context context, String pair) {
		String[] parts = pair.replaceAll("[{} ]", "").split(",");
		int[] result = new int[2];
		for (int i = 0; i < 2; i++) {
			float value = Float.parseFloat(parts[i]);
			result[i] = value < 0 ? (int) value : dp(context, value);
		}
		return result;
	}

	public static int dp(Context context, float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}
}
