package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

/** Builds a Button (tag "button") showing the text attribute. */
public class PButtonBuilder extends PLabelViewBuilder {
	@Override
	protected TextView createNewView(Context context) {
		return new Button(context);
	}
}
