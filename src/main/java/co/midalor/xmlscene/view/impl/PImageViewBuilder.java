package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Map;

/** Builds an ImageView (tag "imageview") showing the image attribute, an image of the assets context. */
public class PImageViewBuilder extends AbsPConcreteViewBuilder<ImageView> {
	@Override
	protected ImageView createNewView(Context context) {
		return new ImageView(context);
	}

	@Override
	protected void setup(Context context, ImageView view, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners) {
		String image = node.getAttribute("image");
		if (image != null) {
			view.setImageBitmap(node.getAssetsContext().getImage(context, image));
		}
	}
}
