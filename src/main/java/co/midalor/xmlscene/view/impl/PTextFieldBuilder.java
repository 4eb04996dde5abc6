package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Map;

/**
 * Builds a one-line EditText (tag "textfield") with the text and hint attributes; secure="true"
 * hides the input, keyboard="email" asks for an email address.
 */
public class PTextFieldBuilder extends PLabelViewBuilder {
	@Override
	protected TextView createNewView(Context context) {
		return new EditText(context);
	}

	@Override
	protected void setup(Context context, TextView view, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners) {
		super.setup(context, view, node, tapListeners);
		view.setHint(getText(context, node, "hint"));
		int type = "email".equals(node.getAttribute("keyboard")) ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_TEXT_VARIATION_NORMAL;
		if ("true".equals(node.getAttribute("secure"))) {
			type = InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		view.setInputType(InputType.TYPE_CLASS_TEXT | type);
		view.setSingleLine(true);
	}
}
