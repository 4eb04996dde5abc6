/*
 * Shows a list of recommended games built from an XML scene and CSS; tapping a row selects it and
 * fills pagers with that game's sample images. onCreate registers the custom cell builder and a
 * tap action, and onCreateView loads the scene, wires the list and asks the shared common manager
 * for recommendations. The manager's callback swaps in the new list on the UI thread, or shows a
 * network error toast. GGGameListViewListener holds the shared state (the games, the selected
 * position and that game's image URL array), which every pager adapter reads to build pages of
 * three images. GGGameListViewItemListener sets up each new row's pager and binds its icon, name
 * and description.
 */
package co.midalor.sdk.ui.scenes;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCompatFragment;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.system.IOperationManager;
import co.midalor.sdk.system.RaveCommonManager;
import co.midalor.sdk.system.dao.Resources;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.ui.list.adapter.PBaseListAdapter;
import co.midalor.xmlscene.ui.list.adapter.PListViewDynamicAdapter;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewFactory;

import com.directionalviewpager.DirectionalViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AppRecommendationsFragment extends RaveCompatFragment
{
	private static final String TAG = AppRecommendationsFragment.class.getSimpleName();
	/**
	 * Shared instance; the pager adapter loads images only when it is not null.
	 */
	private RaveAssetsContext assetsContext = RaveAssetsContext.getInstance();
	/**
	 * The scene view with id "tableview"; when the scene has none, no listeners are set and no
	 * request is sent.
	 */
	private ListView mList;
	/**
	 * Created in setupListView; the pager adapters and the row listener read the games and the
	 * selection from it, so it must exist before any row is bound.
	 */
	private GGGameListViewListener listViewListener;
	/**
	 * Fetched in onCreate; onDestroy also uses it to drop the callback.
	 */
	private RaveCommonManager mCommonManager;
	// The pager adapters of the rows made so far, told when the selected game's images change.
	private final List<PagerAdapter> mPagerAdapters = new ArrayList<PagerAdapter>();
	
	/**
	 * Valid only while the fragment is attached to an activity.
	 */
	private Application getApplication()
	{
		return getActivity().getApplication();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mCommonManager = MidaLor.getManager().getCommonManager();
		addCustomViewBuilders();
		// The "downloadGame" tap action only shows a toast.
		addOnTapListener("downloadGame", new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Toast.makeText(v.getContext(), getLocalizedString("From this point game should start downloading"), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The scene XML must be loaded into the root before setupListView can find "tableview";
		// CSS is applied last to the whole tree.
		ViewGroup root = createDefaultRootView();
		loadSceneXML("GamesScene.xml", root);
		
		setupListView(root);
		applyCSS("GamesScene.css", root);
		
		return root;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		if(!MidaLor.getManager().getAuthManager().isSessionActive())
		{
		}
	}
	
	private void addCustomViewBuilders()
	{
		XMLSceneViewFactory.getInstance().addBuilder(GGGameCellView.Builder.IMPLEMENTER_NAME, GGGameCellView.Builder.class);
	}
	
	private void setupListView(View rootView)
	{
		if(rootView == null)
			return;
		// The callback is set before the request at the end of this method, so the reply has a
		// handler when it arrives.
		mCommonManager.setOperationCallback(new IOperationManager.IOperationCallback()
		{
			
			@Override
			public void publishResult(int operationCode, Object result)
			{
				RaveLog.i(TAG, "publishResult:" + result);				
				// The player may have left the screen before the answer came.
				if(getActivity() == null)
					return;
				// The list is replaced and the adapter notified on the UI thread.
				getActivity().runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						// Re-reads the manager's list instead of using the result object; the list
						// adapter must be a BaseAdapter for this cast.
						listViewListener.setGameList(mCommonManager.getGamesRecommendationsList());
						((BaseAdapter) mList.getAdapter()).notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void error(int errorCode, final String result)
			{
				RaveLog.i(TAG, "error:" + result);
				// Same guard as above: no toast once the fragment has left its activity.
				if(getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						Toast.makeText(getApplication(), getLocalizedString("Network error"), Toast.LENGTH_LONG).show();						
					}
				});
			}
		});
		mList = (ListView) XMLSceneUtils.findXMLViewById(rootView, "tableview");
		
		// Starts with whatever list the manager already holds; setGameList logs its size, so the
		// list must not be null.
		listViewListener = new GGGameListViewListener(mCommonManager.getGamesRecommendationsList());
		
		if(mList != null)
		{
			// A transparent selector keeps the pressed row from being highlighted.
			mList.setSelector(new ColorDrawable(Color.TRANSPARENT));
			ListAdapter la = mList.getAdapter();
			if(la != null)
			{
				// Only a PBaseListAdapter gets the row listener that builds pagers and binds data.
				if(la instanceof PBaseListAdapter)
				{
					PBaseListAdapter pla = (PBaseListAdapter)la;
					pla.setItemViewListener(new GGGameListViewItemListener(assetsContext));					
				}
			}
			
			mList.setOnItemClickListener(listViewListener);
			// A dynamic adapter takes its count, view types and ids from the listener.
			if(la instanceof PListViewDynamicAdapter)
			{
				PListViewDynamicAdapter pla = (PListViewDynamicAdapter)la;
				pla.setItemsInfoProvider(listViewListener);
			}
			// Sent only when the list view exists; the reply comes through the callback set above.
			mCommonManager.getGameRecommendations(0, 100);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The shared manager would otherwise keep this fragment through its callback.
		mCommonManager.setOperationCallback(null);
	}
	
	/**
	 * Builds pages of up to three images from the selected game's URL array; every instance reads
	 * the same listener, so all rows show the same images.
	 */
	private class GGGamesPagerAdapter extends PagerAdapter
	{	
		private final RaveAssetsContext assetsContext;
		private static final int IMAGE_COUNT_PER_PAGE = 3;
		public GGGamesPagerAdapter(RaveAssetsContext assetsContext)
		{
			this.assetsContext = assetsContext;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Context context = container.getContext();
			LinearLayout layout = new LinearLayout(context);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layout.setLayoutParams(layoutParams);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			
			// With 7 URLs the pager has ceil(7/3) = 3 pages; page 2 starts at index 6, (7 - 6) / 3
			// is about 0.33, which is under 1, so it shows 1 image, while pages 0 and 1 show 3.
			int nextImageIndex = IMAGE_COUNT_PER_PAGE * position;
			float imagesPerLine = (listViewListener.getPreviewPicturesArray().length() - nextImageIndex)/(float)IMAGE_COUNT_PER_PAGE;
			int imagesToShow = imagesPerLine < 1 ? (listViewListener.getPreviewPicturesArray().length() - nextImageIndex) : IMAGE_COUNT_PER_PAGE;
			for (int i = nextImageIndex; i < nextImageIndex + imagesToShow ; i++) 
			{
				layout.addView(createNewImageView(context, listViewListener.getPreviewPicturesArray().optString(i)));	
			}
			
			container.addView(layout);
			return layout;
		}
		
		/**
		 * Each image gets weight 1, so the images on a page split its width equally.
		 */
		private ImageView createNewImageView(Context context, String imgUrl)
		{
			ImageView imageView = new ImageView(context);
			if(assetsContext != null)
			{
				co.midalor.sdk.system.dao.Application app = listViewListener.getItem(listViewListener.selectedItem);
				if(app == null)
					return imageView;
				ImageLoader.getInstance().displayImage(imgUrl, imageView);
			}
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.weight = 1;
			// 10 dp converted for screen density; at density 2.0 this gives a 20 px margin on
			// every side.
			int imageEdge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
			layoutParams.setMargins(imageEdge, imageEdge, imageEdge, imageEdge);
			imageView.setLayoutParams(layoutParams);
			
			return imageView;
		}
		
		// The pages are made again for the newly selected game's images.
		@Override
		public int getItemPosition(Object object)
		{
			return POSITION_NONE;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View)object);
		}
		
		@Override
		public int getCount()
		{
			// A null array (nothing selected yet, or parsing failed) gives 0 pages; otherwise the
			// URL count divided by 3, rounded up.
			return (listViewListener.getPreviewPicturesArray() != null) ? (int)Math.ceil(listViewListener.getPreviewPicturesArray().length()/(double)IMAGE_COUNT_PER_PAGE) : 0;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// Each page object is the layout that instantiateItem added.
			return view.equals(object);
		}
		
	}
	
	/**
	 * Serves both as the list's click handler and as the dynamic adapter's source of counts, view
	 * types and ids.
	 */
	private class GGGameListViewListener implements android.widget.AdapterView.OnItemClickListener,
												PListViewDynamicAdapter.IListItemsInfoProvider
	{
		public GGGameListViewListener(List<co.midalor.sdk.system.dao.Application> listToSet)
		{
			setGameList(listToSet);
		}
		
		public void setGameList(List<co.midalor.sdk.system.dao.Application> list)
		{
			mAppsList = list;
			RaveLog.i(TAG, "Found " + list.size() + " games");
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// The selected row is type 1 and all others are type 0, so the adapter can build a
			// different cell for the selected row.
			return position == selectedItem ? 1 : 0;
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}
		
		/**
		 * INVALID_POSITION means no row is selected.
		 */
		private int selectedItem = AdapterView.INVALID_POSITION;
		
		/**
		 * Parsed once for each new selection; null when parsing failed.
		 */
		private JSONArray mSelectedPreviewPicturesList;

		public JSONArray getPreviewPicturesArray()
		{
			return mSelectedPreviewPicturesList;
		}
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			// The toast shows the row id.
			Toast.makeText(view.getContext(), id + " " + getLocalizedString("item was clicked"), Toast.LENGTH_SHORT).show();
			// Tapping the selected row again clears the selection. Tapping another row selects it
			// and parses its sample image URLs as a JSON array; if parsing fails, it shows no
			// images.
			if(position == selectedItem)
			{
				// Clearing the selection keeps the last image array and does not notify the
				// pagers.
				selectedItem = AdapterView.INVALID_POSITION;
			}
			else
			{
				selectedItem = position;
				// listViewListener is this same object, so the new selection's game comes from the
				// current list.
				co.midalor.sdk.system.dao.Application app = listViewListener.getItem(position);
				String strJsonArrayOfUrls = app.getResources().getSmapleImageUrls();
				try
				{
					mSelectedPreviewPicturesList = new JSONArray(strJsonArrayOfUrls);
				}
				catch(JSONException e)
				{
					RaveLog.e(TAG, null, e);
					mSelectedPreviewPicturesList = null;
				}
				// Pagers of recycled rows read the new images, so their adapters are told the count changed.
				for(PagerAdapter pagerAdapter : mPagerAdapters)
				{
					pagerAdapter.notifyDataSetChanged();
				}
			}
			
			// The list adapter is notified after the pagers, so rows are rebuilt with the new view
			// types.
			Adapter adapter = adapterView.getAdapter();
			if(adapter instanceof BaseAdapter)
			{
				BaseAdapter ba = (BaseAdapter)adapter;
				ba.notifyDataSetChanged();
			}
		}
		
		/**
		 * Replaced as a whole by setGameList; getItem and getItemId throw for a position outside
		 * it.
		 */
		private List<co.midalor.sdk.system.dao.Application> mAppsList;
			
		public co.midalor.sdk.system.dao.Application getItem(int position)
		{
			return mAppsList.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return mAppsList.get(position).getId();
		}
		
		private int ID_INDEX = -1;
		@Override
		public boolean hasStableIds()
		{
			// Ids come from each game's getId.
			return true;
		}
		
		@Override
		public int getItemsCount()
		{
			// A null list counts as empty.
			return mAppsList == null ? 0 : mAppsList.size();
		}
		
	}
	
	private class GGGameListViewItemListener implements
												PBaseListAdapter.IViewItemListener
	{
		private final RaveAssetsContext assetsContext;
		public GGGameListViewItemListener(RaveAssetsContext assetsContext)
		{
			this.assetsContext = assetsContext;
		}	
		
		@Override
		public void onNewViewCreated(int viewType, View newItemView, XMLSceneViewBuilder builder, ViewGroup parent)
		{
			// The separator and pager are set up before CSS is applied to the new row, so the
			// added pager gets styled too.
			setupImageView(newItemView);
			setupScrollView(newItemView);	
			getCSSEngine().applyToHierarchy(newItemView);
		}
		
		private void setupScrollView(View v)
		{
			// The ids are looked up exactly as the scene names them.
			View scrollView = XMLSceneUtils.findXMLViewById(v, "scrollview");
			View pageControl = XMLSceneUtils.findXMLViewById(v, "pagecontroll");
			// DirectionalViewPager is checked before ViewPager because it is a ViewPager too, as
			// the cast in its own setup shows.
			if(scrollView instanceof DirectionalViewPager)
			{
				setupViewPager((DirectionalViewPager)scrollView, pageControl);
			}
			else if(scrollView instanceof ViewPager)
			{
				setupViewPager((ViewPager)scrollView, pageControl);
			}
			else if(scrollView instanceof ScrollView)
			{
				setupViewPager((ScrollView)scrollView, pageControl);
			}
		}
		
		/**
		 * A ScrollView takes one child, so the pager goes inside an existing single ViewGroup
		 * child. Otherwise it goes into the scroll view itself. It is sized to the larger of the
		 * parent's laid-out and measured size, and stays MATCH_PARENT when there is no parent
		 * group or the parent has no size yet.
		 */
		private void setupViewPager(ScrollView scrollView, View pageControl)
		{
			ViewPager viewPager = new ViewPager(scrollView.getContext());
			ViewGroup viewGroup = null;
			if(scrollView.getChildCount() == 1)
			{
				View view = scrollView.getChildAt(0);
				
				if(view instanceof ViewGroup)
				{
					viewGroup = (ViewGroup)view;
					viewGroup.addView(viewPager);
				}
			}
			else
			{
				scrollView.addView(viewPager);
				viewGroup = scrollView;
			}
			
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			
			if(viewGroup != null)
			{
				// A new row is not laid out yet; a size of 0 keeps MATCH_PARENT.
				int parentWidth = Math.max(viewGroup.getWidth(), viewGroup.getMeasuredWidth());
				int parentHeight = Math.max(viewGroup.getHeight(), viewGroup.getMeasuredHeight());
				width = parentWidth > 0 ? parentWidth : width;
				height = parentHeight > 0 ? parentHeight : height;
			}
			
			// The pager has params only once it has been added to a parent; otherwise its size is
			// left unset.
			ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
			if(layoutParams != null)
			{
				layoutParams.width = width;
				layoutParams.height = height;
			}
			
			setupViewPager(viewPager, pageControl);
        }

		private void setupViewPager(DirectionalViewPager viewPager, View pageControl)
        {
	        // Pages move horizontally.
	        viewPager.setOrientation(LinearLayout.HORIZONTAL);	        
	        setupViewPager((ViewPager)viewPager, pageControl);
        }	      
		
		private void setupViewPager(ViewPager viewPager, View pageControl)
        {
	        // Each row's pager gets its own adapter, kept in mPagerAdapters so onItemClick can
	        // refresh it; the list grows with every new row view.
	        PagerAdapter pagerAdapter = new GGGamesPagerAdapter(assetsContext);
	        mPagerAdapters.add(pagerAdapter);
	        viewPager.setAdapter(pagerAdapter);
	        // The page indicator is linked only when the page control view implements
	        // PageIndicator.
	        if(pageControl instanceof PageIndicator)
	        {
	            PageIndicator pi = (PageIndicator)pageControl;
	            pi.setViewPager(viewPager);
	        }	
		        
        }
		
		
		
		/**
		 * Stretches the row separator image to fill its bounds.
		 */
		private void setupImageView(View cellView)
		{
	        View v = XMLSceneUtils.findXMLViewById(cellView, "cell-separator");
			if (v != null && (v instanceof ImageView))
	        {
	            ImageView iv = (ImageView) v;
	            iv.setScaleType(ImageView.ScaleType.FIT_XY);
	        }
        }

		@Override
		public void onBindView(int position, View itemView, ViewGroup parent, XMLSceneViewBuilder template)
		{
			RaveLog.i(TAG, "onBindView " + position);
			
			View gameIcon = XMLSceneUtils.findXMLViewById(itemView, "game-icon-view");
			
			// Looks up the game for this position from the listener's current list.
			co.midalor.sdk.system.dao.Application app = listViewListener.getItem(position);
			if(app == null)
				return;
			
			// The icon is loaded by URL through the image loader, and is skipped when the game has
			// no resources.
			if(gameIcon != null && (gameIcon instanceof ImageView))
			{
				Resources gameResources = app.getResources();
				if (gameResources != null)
				{
					ImageLoader.getInstance().displayImage(gameResources.getIcon(), (ImageView) gameIcon);
				}
			}	
			
			View gameNameLabel = XMLSceneUtils.findXMLViewById(itemView, "game-name-label");
			if(gameNameLabel != null && (gameNameLabel instanceof TextView))
			{
				((TextView)gameNameLabel).setText(app.getName());
			}
			
			View gameDescriptionLabel = XMLSceneUtils.findXMLViewById(itemView, "game-description-label");
			if(gameDescriptionLabel != null && (gameDescriptionLabel instanceof TextView))
			{
				((TextView)gameDescriptionLabel).setText(app.getDescription());
			}
		}	
	}
}
