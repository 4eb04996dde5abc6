/*
 * Makes a TextView that shows the text attribute at the default font size; the button, text field,
 * HTML label, title and bar button builders run this setup first and then add to it.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Map;

/** Builds a TextView (tag "label") showing the text attribute. */
public class PLabelViewBuilder extends AbsPConcreteViewBuilder<TextView> {
	@Override
	protected TextView createNewView(Context context) {
		return new TextView(context);
	}

	@Override
	protected void setup(Context context, TextView view, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners) {
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, XMLSceneGlobalConstants.PEGASUS_DEFAULT_FONT_SIZE);
		// Looked up as a string key of the assets context, else used as written; when the
		// attribute is absent the view stays empty.
		CharSequence text = getText(context, node, "text");
		if (text != null) {
			view.setText(text);
		}
	}
}
