package co.midalor.xmlscene.attr;

import android.content.Context;
import android.view.View;

import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

/**
 * A scene attribute added by name to XMLSceneAttributeFactory. For each element holding it, a new
 * instance gets the value first with the element's builder, before its view is made, then with the
 * built view.
 */
public interface IXMLSceneAttribute {
	void applyToBuilder(IXMLSceneConcreteViewBuilder builder, String value, Context context);

	void applyToView(View view, String value, Context context);
}
