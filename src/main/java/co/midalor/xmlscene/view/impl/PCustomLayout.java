package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** The container of "view" elements; children are placed by their position attribute. */
public class PCustomLayout extends RelativeLayout {
	public PCustomLayout(Context context) {
		super(context);
	}

	public PCustomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PCustomLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
