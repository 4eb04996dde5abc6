package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import co.midalor.xmlscene.ui.list.adapter.PListViewDynamicAdapter;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Map;

/**
 * Builds a GridView (tag "grid") of the columns attribute (default 1) with a
 * PListViewDynamicAdapter whose cell templates are the child elements.
 */
public class PGridViewBuilder extends AbsPConcreteViewBuilder<GridView> {
	@Override
	protected GridView createNewView(Context context) {
		return new GridView(context);
	}

	@Override
	protected void setup(Context context, GridView view, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners) {
		String columns = node.getAttribute("columns");
		view.setNumColumns(columns == null ? 1 : Integer.parseInt(columns));
		view.setAdapter(new PListViewDynamicAdapter(node, tapListeners));
	}

	@Override
	public ViewGroup getChildrenContainer() {
		return null;
	}
}
