package co.midalor.xmlscene.view;

import android.content.Context;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.sdk.R;
import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.XMLSceneLog;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.XMLSceneAttributeFactory;
import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of a scene file with its child elements. It builds its view tree through the
 * builders of XMLSceneViewFactory, again for every list row made from it.
 * <p>
 * Scene file format (an XML asset; the root element is usually "scene"):
 * <ul>
 * <li>The tag names the builder (XMLSceneViewFactory): scene, view, RelativeLayout, linearLayout,
 * scrollview, grid, label, htmllabel, textfield, button, imageview, tableview, tableviewcell,
 * tableviewheader, navigationitem, navigationitemtitle, barbuttonitem, pagecontrol,
 * iconPagerIndicator, DirectionalViewPager, spinner-view, border-view, View, ScrollView,
 * HorizontalScrollView, FrameLayout, or a tag added with addBuilder. Child elements become child
 * views.</li>
 * <li>Every element: id (XML id, kept as the view's tag under XML_SCENE_VIEW_ID_TAG_KEY), tap (tap
 * name: a tap runs the listener registered for that name, looked up at tap time), class (CSS
 * classes, space separated), size="{w,h}" in dp, -1 fills the parent and -2 wraps the content
 * (default {-1,-2}; scene {-1,-1}; tableviewcell {-1,44}; navigationitem {-1,44}),
 * position="{x,y}" (left and top margin in dp), and any attribute of XMLSceneAttributeFactory.</li>
 * <li>text (label, htmllabel, button, textfield, navigationitemtitle, barbuttonitem): a string key
 * of the assets context, else shown as written; hint, secure="true" (password) and keyboard="email"
 * (textfield); image (asset file of imageview and spinner-view); orientation="horizontal"
 * (linearLayout, default vertical); columns (grid); align="right" (barbuttonitem, default left);
 * borderColor and borderWidth (border-view).</li>
 * <li>tableview and grid: each child element is a row template (any tag, e.g. tableviewcell);
 * viewType="n" (default 0) is the view type of the rows built from it. tableviewheader children of a
 * tableview are list headers.</li>
 * </ul>
 * Example: {@code <scene><label id="title" text="Login" class="big"/><button id="ok" text="OK"
 * tap="login"/><tableview id="list"><tableviewcell viewType="0"><label id="name"/></tableviewcell>
 * </tableview></scene>}
 * <p>
 * Hosts: {@link #loadSceneXML} builds a scene file into a root; XMLSceneUtils.findXMLViewById and
 * findXMLBuilderById find views and their builders by XML id; CSSEngine.applyCSS styles them.
 */
public class XMLSceneViewBuilder {
	private static final String TAG = XMLSceneViewBuilder.class.getSimpleName();

	private final String tagName;
	private final XMLSceneViewBuilder parent;
	private final IAssetsContext assetsContext;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<XMLSceneViewBuilder> children = new ArrayList<XMLSceneViewBuilder>();

	public XMLSceneViewBuilder(String tagName, XMLSceneViewBuilder parent, IAssetsContext assetsContext) {
		this.tagName = tagName;
		this.parent = parent;
		this.assetsContext = assetsContext;
	}

	/**
	 * Loads the scene file and builds it into root.
	 * @return the scene's top view, or null when the file is missing (the assets context's getFile
	 * gave null) or its top tag has no builder
	 */
	public static View loadSceneXML(Context context, IAssetsContext assets, String fileName, ViewGroup root,
			Map<String, View.OnClickListener> tapListeners) {
		XMLSceneViewBuilder scene = load(context, assets, fileName);
		return scene == null ? null : scene.build(context, root, tapListeners);
	}

	/**
	 * @return the parsed scene file, or null when the assets context has no such file
	 */
	public static XMLSceneViewBuilder load(Context context, IAssetsContext assets, String fileName) {
		XMLSceneViewBuilder scene = assets.getXmlScene(context, fileName);
		if (scene != null) {
			return scene;
		}
		InputStream in = assets.getFile(context, fileName);
		if (in == null) {
			XMLSceneLog.w(TAG, "Scene file not found: " + fileName);
			return null;
		}
		try {
			return parse(in, assets);
		} catch (Exception e) {
			throw new IllegalArgumentException("Bad scene file " + fileName, e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				// nothing left to do
			}
		}
	}

	public static XMLSceneViewBuilder parse(InputStream in, IAssetsContext assets) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		XMLSceneViewBuilder root = null;
		XMLSceneViewBuilder node = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				XMLSceneViewBuilder child = new XMLSceneViewBuilder(parser.getName(), node, assets);
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					child.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				if (node == null) {
					root = child;
				} else {
					node.children.add(child);
				}
				node = child;
			} else if (event == XmlPullParser.END_TAG) {
				node = node.parent;
			}
		}
		return root;
	}

	/**
	 * Builds this element and its children, and adds the view to parent when one is given.
	 * @param tapListeners listeners by tap name; read at tap time, so later entries count too
	 * @return the view, or null when the factory has no builder for the tag (nothing is built)
	 */
	public View build(Context context, ViewGroup parent, final Map<String, View.OnClickListener> tapListeners) {
		IXMLSceneConcreteViewBuilder builder = XMLSceneViewFactory.getInstance().getBuilder(tagName);
		if (builder == null) {
			XMLSceneLog.e(TAG, "No builder for tag " + tagName, null);
			return null;
		}
		Map<IXMLSceneAttribute, String> custom = new LinkedHashMap<IXMLSceneAttribute, String>();
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			IXMLSceneAttribute attribute = XMLSceneAttributeFactory.getInstance().getAttribute(entry.getKey());
			if (attribute != null) {
				custom.put(attribute, entry.getValue());
				attribute.applyToBuilder(builder, entry.getValue(), context);
			}
		}
		View view = builder.build(context, this, tapListeners);
		for (Map.Entry<IXMLSceneAttribute, String> entry : custom.entrySet()) {
			entry.getKey().applyToView(view, entry.getValue(), context);
		}
		if (getXMLId() != null) {
			view.setTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY, getXMLId());
		}
		view.setTag(R.id.XML_SCENE_BUILDER_TAG_KEY, builder);
		view.setTag(R.id.XML_SCENE_NODE_TAG_KEY, this);
		final String tap = getAttribute("tap");
		if (tap != null) {
			view.setOnClickListener(v -> {
				View.OnClickListener listener = tapListeners.get(tap);
				if (listener != null) {
					listener.onClick(v);
				}
			});
		}
		if (parent != null) {
			parent.addView(view);
		}
		ViewGroup container = builder.getChildrenContainer();
		if (container != null) {
			for (XMLSceneViewBuilder child : children) {
				child.build(context, container, tapListeners);
			}
		}
		return view;
	}

	public String getTagName() {
		return tagName;
	}

	public String getXMLId() {
		return attributes.get("id");
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public List<XMLSceneViewBuilder> getChildren() {
		return children;
	}

	public IAssetsContext getAssetsContext() {
		return assetsContext;
	}
}
