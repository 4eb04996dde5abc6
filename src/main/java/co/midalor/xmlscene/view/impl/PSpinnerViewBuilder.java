/*
 * Makes an ImageView showing the image attribute and sets it turning round its centre for as long
 * as it exists.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Map;

/** Builds a busy spinner (tag "spinner-view"): its image turns round without end. */
public class PSpinnerViewBuilder extends PImageViewBuilder {
	@Override
	protected void setup(Context context, ImageView view, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners) {
		super.setup(context, view, node, tapListeners);
		// Pivots at half the view's own width and height, so the image turns in place.
		RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration((long) XMLSceneGlobalConstants.PEGASUS_SPINNER_VIEW_DEFAULT_ANIMATION_DURATION);
		// Infinite repeats with a linear interpolator keep the speed constant, with no slowdown
		// where one turn meets the next.
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setInterpolator(new LinearInterpolator());
		// Started during build, before the view is attached; the turning shows once the view is
		// drawn.
		view.startAnimation(rotation);
	}
}
