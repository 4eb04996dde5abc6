package co.midalor.xmlscene.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * Builds the view of one scene element. Implementations need a public no-argument constructor:
 * XMLSceneViewFactory makes a new instance for every element.
 */
public interface IXMLSceneConcreteViewBuilder {
	/**
	 * Makes the element's view from its attributes; XMLSceneViewBuilder then tags it, binds its tap
	 * name and builds the child elements into getChildrenContainer().
	 */
	View build(Context context, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners);

	/** The group that gets the views of the child elements, or null when the builder uses them itself. */
	ViewGroup getChildrenContainer();
}
