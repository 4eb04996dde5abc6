package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Map;

/** Builds a TextView (tag "htmllabel") showing the text attribute as HTML, with working links. */
public class PHtmlLabelBuilder extends PLabelViewBuilder {
	@Override
	protected void setup(Context context, TextView view, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners) {
		super.setup(context, view, node, tapListeners);
		view.setText(Html.fromHtml(view.getText().toString()));
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
