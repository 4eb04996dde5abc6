/*
 * Makes a ListView whose rows come from the child elements through a PListViewDynamicAdapter;
 * header children are built once as fixed header views.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.midalor.xmlscene.ui.list.adapter.PBaseListAdapter;
import co.midalor.xmlscene.ui.list.adapter.PListViewDynamicAdapter;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Map;

/**
 * Builds a ListView (tag "tableview") with a PListViewDynamicAdapter whose row templates are the
 * child elements; tableviewheader children become header views.
 */
public class PTableViewBuilder extends AbsPConcreteViewBuilder<ListView> {
	@Override
	protected ListView createNewView(Context context) {
		return new ListView(context);
	}

	@Override
	protected void setup(Context context, ListView view, XMLSceneViewBuilder node, Map<String, View.OnClickListener> tapListeners) {
		for (XMLSceneViewBuilder child : node.getChildren()) {
			if (PBaseListAdapter.HEADER_TAG.equals(child.getTagName())) {
				// Built with no parent, so it is added nowhere else; addHeaderView runs before
				// setAdapter, which older platform versions require.
				view.addHeaderView(child.build(context, null, tapListeners));
			}
		}
		view.setAdapter(new PListViewDynamicAdapter(node, tapListeners));
	}

	@Override
	public ViewGroup getChildrenContainer() {
		// Null, so the generic builder doesn't add the children as plain views; the adapter builds
		// rows from them as templates.
		return null;
	}
}
