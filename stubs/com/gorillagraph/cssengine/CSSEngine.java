// Stand-in for com.gorillagraph.cssengine.CSSEngine, the maker's CSS library (not served): reads a
// scene's style sheet through the assets context and applies it to the views built from the scene.
package com.gorillagraph.cssengine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.sdk.R;
import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.XMLSceneLog;
import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Rules: {@code selector, selector { property: value; ... }}, comments allowed. A selector is a tag
 * of the scene file, #xml-id, .class or a join of them (label.title, button#ok); "*" matches every
 * view. More specific rules win (ids over classes over tags), then later ones.
 * Properties: color, background-color (#rgb, #rrggbb, #aarrggbb, a colour name, transparent),
 * background-image: url(asset), font-size (dp, "px" allowed), font-family (a font of the assets
 * context), font-weight: bold|normal, text-align: left|center|right, visibility: hidden|visible,
 * display: none.
 */
public class CSSEngine {
	private static final String TAG = "CSSEngine";
	private static IAssetsContext assetsContext;

	private final Context context;
	private final List<Rule> rules = new ArrayList<Rule>();

	private static class Rule {
		final List<String> parts = new ArrayList<String>();
		final Map<String, String> properties = new LinkedHashMap<String, String>();
		int specificity;
	}

	public static void setAssetsContext(IAssetsContext aAssetsContext) {
		assetsContext = aAssetsContext;
	}

	public CSSEngine(Context context) {
		this.context = context;
	}

	/** Loads the style sheet (its rules replace those loaded before) and applies it to root and below. */
	public void applyCSS(String fileName, View root) {
		loadCSS(fileName);
		applyToHierarchy(root);
	}

	/** Reads the style sheet; its rules replace those loaded before. False when there is no such file. */
	public boolean loadCSS(String fileName) {
		rules.clear();
		InputStream in = assetsContext.getFile(context, fileName);
		if (in == null) {
			XMLSceneLog.w(TAG, "CSS file not found: " + fileName);
			return false;
		}
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String css = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		for (String block : css.replaceAll("(?s)/\\*.*?\\*/", "").split("}")) {
			int brace = block.indexOf('{');
			if (brace < 0) {
				continue;
			}
			Map<String, String> properties = new LinkedHashMap<String, String>();
			for (String declaration : block.substring(brace + 1).split(";")) {
				int colon = declaration.indexOf(':');
				if (colon > 0) {
					properties.put(declaration.substring(0, colon).trim().toLowerCase(), declaration.substring(colon + 1).trim());
				}
			}
			for (String selector : block.substring(0, brace).split(",")) {
				Rule rule = new Rule();
				rule.properties.putAll(properties);
				for (String part : selector.trim().split("(?=[#.])")) {
					rule.parts.add(part);
					rule.specificity += part.startsWith("#") ? 100 : part.startsWith(".") ? 10 : part.equals("*") ? 0 : 1;
				}
				rules.add(rule);
			}
		}
		// stable sort: equal specificity keeps the file order
		rules.sort((a, b) -> a.specificity - b.specificity);
		return true;
	}

	/** Applies the loaded rules to root and every view below it (also to list rows built later). */
	public void applyToHierarchy(View root) {
		for (Rule rule : rules) {
			if (matches(rule, root)) {
				for (Map.Entry<String, String> property : rule.properties.entrySet()) {
					apply(root, property.getKey(), property.getValue());
				}
			}
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyToHierarchy(group.getChildAt(i));
			}
		}
	}

	private static boolean matches(Rule rule, View view) {
		Object id = view.getTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY);
		XMLSceneViewBuilder node = (XMLSceneViewBuilder) view.getTag(R.id.XML_SCENE_NODE_TAG_KEY);
		if (id == null && node == null) {
			return false;
		}
		String classes = node == null ? null : node.getAttribute("class");
		for (String part : rule.parts) {
			boolean ok;
			if (part.startsWith("#")) {
				ok = part.substring(1).equals(id);
			} else if (part.startsWith(".")) {
				ok = classes != null && Arrays.asList(classes.trim().split("\\s+")).contains(part.substring(1));
			} else {
				ok = part.equals("*") || node != null && part.equals(node.getTagName());
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	private void apply(View view, String property, String value) {
		TextView text = view instanceof TextView ? (TextView) view : null;
		Typeface typeface = text == null ? null : text.getTypeface();
		int style = typeface == null ? Typeface.NORMAL : typeface.getStyle();
		switch (property) {
		case "color":
			if (text != null) {
				text.setTextColor(parseColor(value));
			}
			break;
		case "background-color":
			view.setBackgroundColor(parseColor(value));
			break;
		case "background-image":
			view.setBackground(new BitmapDrawable(context.getResources(),
					assetsContext.getImage(context, value.replaceAll("^url\\(['\"]?|['\"]?\\)$", ""))));
			break;
		case "font-size":
			if (text != null) {
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(value.replace("px", "").trim()));
			}
			break;
		case "font-family":
			if (text != null) {
				text.setTypeface(assetsContext.getFont(context, value.replaceAll("['\"]", ""), style));
			}
			break;
		case "font-weight":
			if (text != null) {
				boolean bold = value.equals("bold");
				text.setTypeface(Typeface.create(typeface, bold ? style | Typeface.BOLD : style & ~Typeface.BOLD));
			}
			break;
		case "text-align":
			if (text != null) {
				text.setGravity(Gravity.CENTER_VERTICAL | (value.equals("center") ? Gravity.CENTER_HORIZONTAL
						: value.equals("right") ? Gravity.RIGHT : Gravity.LEFT));
			}
			break;
		case "visibility":
			view.setVisibility(value.equals("hidden") ? View.INVISIBLE : View.VISIBLE);
			break;
		case "display":
			if (value.equals("none")) {
				view.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	private static int parseColor(String value) {
		if (value.equals("transparent")) {
			return Color.TRANSPARENT;
		}
		if (value.matches("#[0-9a-fA-F]{3}")) {
			value = value.replaceAll("([0-9a-fA-F])", "$1$1");
		}
		return Color.parseColor(value);
	}
}
