package co.midalor.xmlscene.ui.list.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Map;

/**
 * Builds list rows from the row templates of a list element: the template of a row's view type
 * (viewType attribute, default 0) builds each new row, with its tap names bound.
 */
public abstract class PBaseListAdapter extends BaseAdapter {
	public static final String HEADER_TAG = "tableviewheader";

	public interface IViewItemListener {
		/** A row was built from template for viewType. */
		void onNewViewCreated(int viewType, View newItemView, XMLSceneViewBuilder builder, ViewGroup parent);

		/** The row (new or reused) is about to show position. */
		void onBindView(int position, View itemView, ViewGroup parent, XMLSceneViewBuilder template);
	}

	private final SparseArray<XMLSceneViewBuilder> templates = new SparseArray<XMLSceneViewBuilder>();
	private final Map<String, View.OnClickListener> tapListeners;
	private IViewItemListener itemViewListener;

	public PBaseListAdapter(XMLSceneViewBuilder listNode, Map<String, View.OnClickListener> tapListeners) {
		this.tapListeners = tapListeners;
		for (XMLSceneViewBuilder child : listNode.getChildren()) {
			if (!HEADER_TAG.equals(child.getTagName())) {
				String viewType = child.getAttribute("viewType");
				templates.put(viewType == null ? 0 : Integer.parseInt(viewType), child);
			}
		}
	}

	public void setItemViewListener(IViewItemListener itemViewListener) {
		this.itemViewListener = itemViewListener;
	}

	@Override
	public int getViewTypeCount() {
		return templates.size() == 0 ? 1 : templates.keyAt(templates.size() - 1) + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		XMLSceneViewBuilder template = templates.get(viewType);
		View view = convertView;
		if (view == null) {
			view = template.build(parent.getContext(), null, tapListeners);
			if (itemViewListener != null) {
				itemViewListener.onNewViewCreated(viewType, view, template, parent);
			}
		}
		if (itemViewListener != null) {
			itemViewListener.onBindView(position, view, parent, template);
		}
		return view;
	}
}
