/*
 * Loads TestScene.xml into a frame layout with XMLSceneViewBuilder, after registering a "badge"
 * builder and a "stars" attribute, then styles the views from TestScene.css with CSSEngine. The
 * tests check the built views' text, colors, sizes, visibility and click wiring, and check list
 * rows built from cell templates by view type. They also check that a listener added to the map
 * after the load reaches a list row built later, and that an unknown tag or a missing scene file
 * produces no view.
 */
package co.midalor.xmlscene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.XMLSceneAttributeFactory;
import co.midalor.xmlscene.ui.list.adapter.PBaseListAdapter;
import co.midalor.xmlscene.ui.list.adapter.PListViewDynamicAdapter;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.DefaultAssetsContext;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewFactory;
import co.midalor.xmlscene.view.impl.AbsPConcreteViewBuilder;

import com.gorillagraph.cssengine.CSSEngine;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A host loads TestScene.xml and TestScene.css from the test assets, as the SDK's scene hosts do. */
@RunWith(RobolectricTestRunner.class)
public class XMLSceneEngineTest {
	/** A builder added by a game: shows one star per "stars" attribute, set on the builder before the view exists. */
	public static class BadgeBuilder extends AbsPConcreteViewBuilder<TextView> {
		/**
		 * Written by StarsAttribute.applyToBuilder before createNewView runs; at 0 the badge text
		 * is empty.
		 */
		int stars;

		@Override
		protected TextView createNewView(Context context) {
			TextView view = new TextView(context);
			// Three stars give "***".
			view.setText("*".repeat(stars));
			return view;
		}
	}

	/**
	 * Works in two phases: it parses the value onto the builder (non-numbers throw
	 * NumberFormatException, other builders a ClassCastException), then sets the view's content
	 * description, for example "3 stars".
	 */
	public static class StarsAttribute implements IXMLSceneAttribute {
		@Override
		public void applyToBuilder(IXMLSceneConcreteViewBuilder builder, String value, Context context) {
			((BadgeBuilder) builder).stars = Integer.parseInt(value);
		}

		@Override
		public void applyToView(View view, String value, Context context) {
			view.setContentDescription(value + " stars");
		}
	}

	/**
	 * Names of the handlers that fired, in order.
	 */
	private final List<String> taps = new ArrayList<String>();
	/**
	 * Passed to the load by reference, so entries added afterwards are still visible to views that
	 * are built later.
	 */
	private final Map<String, View.OnClickListener> tapListeners = new HashMap<String, View.OnClickListener>();
	/**
	 * One assets context serves both the scene XML and the CSS files.
	 */
	private final DefaultAssetsContext assets = new DefaultAssetsContext();
	private Activity activity;
	private FrameLayout root;
	private CSSEngine css;

	@Before
	public void loadScene() {
		// Both registrations must come before the load, or the badge tag and its attribute are not
		// recognized.
		XMLSceneViewFactory.getInstance().addBuilder("badge", BadgeBuilder.class);
		XMLSceneAttributeFactory.getInstance().addAttribute("stars", StarsAttribute.class);
		// CSSEngine reads its files through this context, so it is set before an engine is
		// created.
		CSSEngine.setAssetsContext(assets);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new FrameLayout(activity);
		tapListeners.put("login", v -> taps.add("login"));
		XMLSceneViewBuilder.loadSceneXML(activity, assets, "TestScene.xml", root, tapListeners);
		// registered after the load, as hosts may do
		tapListeners.put("download", v -> taps.add("download"));
		css = new CSSEngine(activity);
		// CSS is applied after the views exist, over the whole root.
		css.applyCSS("TestScene.css", root);
		// The root is attached to a window so the views get laid out.
		activity.setContentView(root);
	}

	private View find(View parent, String xmlId) {
		return XMLSceneUtils.findXMLViewById(parent, xmlId);
	}

	private float dp(float value) {
		// Converts dp to pixels with the activity's display density, matching how getTextSize
		// reports sizes.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
	}

	@Test
	public void sceneViewsAreBuiltStyledAndTapped() {
		TextView title = (TextView) find(root, "title");
		assertEquals("Welcome", title.getText().toString());
		assertEquals(Color.RED, title.getCurrentTextColor());
		assertEquals(dp(30), title.getTextSize(), 0.01f);
		TextView subtitle = (TextView) find(root, "subtitle");
		assertEquals(Color.BLUE, subtitle.getCurrentTextColor());
		assertEquals(dp(12), subtitle.getTextSize(), 0.01f);
		assertEquals(View.GONE, subtitle.getVisibility());
		EditText email = (EditText) find(root, "email");
		assertEquals("Email", email.getHint().toString());
		Button ok = (Button) find(root, "ok");
		assertEquals(Color.GREEN, ((ColorDrawable) ok.getBackground()).getColor());
		assertEquals(Color.GREEN, ((ColorDrawable) email.getBackground()).getColor());
		assertTrue(find(root, "dots") instanceof PageIndicator);

		// The ok button is wired to the "login" listener given to the load.
		ok.performClick();
		assertEquals(List.of("login"), taps);
	}

	@Test
	public void listRowsAreBuiltFromTheCellTemplateOfTheirViewType() {
		ListView list = (ListView) find(root, "list");
		PListViewDynamicAdapter adapter = (PListViewDynamicAdapter) list.getAdapter();
		// Rows are created after applyCSS ran over the root, so each new row is styled here.
		adapter.setItemViewListener(new PBaseListAdapter.IViewItemListener() {
			@Override
			public void onNewViewCreated(int viewType, View newItemView, XMLSceneViewBuilder builder, ViewGroup parent) {
				css.applyToHierarchy(newItemView);
			}

			@Override
			public void onBindView(int position, View itemView, ViewGroup parent, XMLSceneViewBuilder template) {
				View name = find(itemView, "name");
				if (name != null) {
					((TextView) name).setText("Game " + position);
				}
			}
		});
		adapter.setItemsInfoProvider(new PListViewDynamicAdapter.IListItemsInfoProvider() {
			// Position 1 uses the type 1 template and the other two positions use type 0.
			public int getItemViewType(int position) { return position == 1 ? 1 : 0; }
			public boolean isEnabled(int position) { return true; }
			public long getItemId(int position) { return position; }
			public boolean hasStableIds() { return true; }
			public int getItemsCount() { return 3; }
		});
		// Runs the queued layout so the list builds its three rows.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, list.getChildCount());
		TextView name = (TextView) find(list.getChildAt(2), "name");
		assertEquals("Game 2", name.getText().toString());
		assertEquals(Color.BLUE, name.getCurrentTextColor());
		// The type 1 template has no "name" view, so onBindView leaves that row alone.
		assertNull(find(list.getChildAt(1), "name"));
		// The "get" button in the type 1 row fires the "download" listener that was added after
		// the load.
		find(list.getChildAt(1), "get").performClick();
		assertEquals(List.of("download"), taps);
	}

	@Test
	public void addedBuilderAndAttributeTakeEffect() {
		TextView badge = (TextView) find(root, "badge");
		// The builder received stars before the view was created, and the view received the
		// description afterwards.
		assertEquals("***", badge.getText().toString());
		assertEquals("3 stars", badge.getContentDescription().toString());
	}

	@Test
	public void unknownTagIsSkippedAndMissingSceneBuildsNothing() {
		assertNull(XMLSceneViewFactory.getInstance().getBuilder("nosuch"));
		// The unknown tag produces no view, and the elements that follow it, such as the list, are
		// still built.
		assertNull(find(root, "unknown"));
		assertTrue(find(root, "list") instanceof ListView);

		FrameLayout other = new FrameLayout(activity);
		assertNull(assets.getFile(activity, "NoSuchScene.xml"));
		// A file the assets context cannot open makes loadSceneXML return null and leaves the
		// container empty.
		assertNull(XMLSceneViewBuilder.loadSceneXML(activity, assets, "NoSuchScene.xml", other, tapListeners));
		assertEquals(0, other.getChildCount());
	}
}
