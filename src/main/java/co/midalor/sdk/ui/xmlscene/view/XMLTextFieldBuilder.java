package co.midalor.sdk.ui.xmlscene.view;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PTextFieldBuilder;

import java.util.Map;

/**
 * The SDK's "textfield": a PTextFieldBuilder field whose keyboard edits in place (no full-screen
 * editor over a landscape game) and shows "Done".
 */
public class XMLTextFieldBuilder extends PTextFieldBuilder {
	@Override
	protected void setup(Context context, TextView view, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners) {
		super.setup(context, view, node, tapListeners);
		view.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}
}
