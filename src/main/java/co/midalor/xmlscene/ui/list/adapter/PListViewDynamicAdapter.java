package co.midalor.xmlscene.ui.list.adapter;

import android.view.View;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Map;

/**
 * List adapter of tableview and grid: the row count, view types, ids and enabled rows come from the
 * items info provider (no rows without one).
 */
public class PListViewDynamicAdapter extends PBaseListAdapter {

	public interface IListItemsInfoProvider {
		int getItemViewType(int position);

		boolean isEnabled(int position);

		long getItemId(int position);

		boolean hasStableIds();

		int getItemsCount();
	}

	private IListItemsInfoProvider itemsInfoProvider;

	public PListViewDynamicAdapter(XMLSceneViewBuilder listNode, Map<String, View.OnClickListener> tapListeners) {
		super(listNode, tapListeners);
	}

	/** Sets the provider and tells the list its rows changed. */
	public void setItemsInfoProvider(IListItemsInfoProvider itemsInfoProvider) {
		this.itemsInfoProvider = itemsInfoProvider;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return itemsInfoProvider == null ? 0 : itemsInfoProvider.getItemsCount();
	}

	@Override
	public int getItemViewType(int position) {
		return itemsInfoProvider.getItemViewType(position);
	}

	@Override
	public long getItemId(int position) {
		return itemsInfoProvider.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return itemsInfoProvider != null && itemsInfoProvider.hasStableIds();
	}

	@Override
	public boolean isEnabled(int position) {
		return itemsInfoProvider.isEnabled(position);
	}
}
