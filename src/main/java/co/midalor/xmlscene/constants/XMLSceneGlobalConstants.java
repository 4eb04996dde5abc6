package co.midalor.xmlscene.constants;

import android.widget.FrameLayout;

import co.midalor.sdk.R;

/**
 * Shared layout constants and keys used across the XML scene builders.
 */
public class XMLSceneGlobalConstants {

	/* Format of a size string: {width,height} */
	public static final String SIZE_FORMAT = "{%s,%s}";
	/*
	 * Default navigation item and table view cell height
	 */
    public static final int NAVIGATION_ITEM_HEIGHT = 44;
	/**
	 * Changing this also changes TABLE_VIEW_CELL_DEFAULT_SIZE, which formats to "{-1,44}" because
	 * MATCH_PARENT is -1; NAVIGATION_ITEM_PEGASUS_SIZE formats to "{-1,-2}".
	 */
	public static final int TABLE_VIEW_CELL_DEFAULT_HEIGHT = 44;
	public static final float TABLE_VIEW_CELL_DEFAULT_MARGIN = 10.0f;
    /*
     *ID of label, that contains title of cell
     */
    public static final String TABLE_VIEW_CELL_LABEL_ID = "table_view_cell_label_id";
	/*
	 * Default table view cell size in format for concreteBuilder.setSize()
	 * Uses the TABLE_VIEW_CELL_DEFAULT_HEIGHT constants to dynamically set
	 * defaults.
	 */
	public static final String TABLE_VIEW_CELL_DEFAULT_SIZE = String.format(
			SIZE_FORMAT, FrameLayout.LayoutParams.MATCH_PARENT,
			TABLE_VIEW_CELL_DEFAULT_HEIGHT);
    /*
    * Default navigation item size in format for concreteBuilder.setSize()
    */
    public static final String NAVIGATION_ITEM_PEGASUS_SIZE = String.format(
            SIZE_FORMAT, FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);

    /*
	 * Default bar button item margin
	 */
    public static final int BAR_BUTTON_ITEM_MARGIN = 5;

    public static final String PEGASUS_SCROLL_VIEW_CONTENT_ID = "scroll_view_content";

    /**
     * Argument keys must stay distinct from each other, since one lookup by key would return the
     * other value.
     */
    public static final String LAYOUT_SOURCE_FILE_ARGUMENTS_TAG = "layout_source_file_arguments_tag";
    public static final String ASSETS_CONTEXT_ARGUMENTS_TAG = "assets_context_arguments_tag";
    public static final String ON_TAP_LISTENER_PROVIDER_ARGUMENTS_TAG = "on_tap_listener_provider_arguments_tag";

    public static final int VIEW_BUILDER_CREATING_LOADER_ID = 1;

    /**
     * These hold resource ids, which are unique within the app; View.setTag(int, Object) accepts
     * only such ids as keys, so plain ints must not replace them.
     */
    public static final int XML_SCENE_VIEW_ID_TAG_KEY = R.string.XML_SCENE_VIEW_ID_TAG_KEY;
    public static final int PEGASUS_AUTORESIZING_MASK_TAG_KEY = R.string.AUTORESIZING_MASK_TAG_KEY;

    public static final float PEGASUS_DEFAULT_FONT_SIZE = 14;

    /** Default duration of the spinner view animation */
    public static final float PEGASUS_SPINNER_VIEW_DEFAULT_ANIMATION_DURATION = 2000f;

    public static final int LIST_ITEM_VIEW_HOLDER_TAG_KEY = R.string.LIST_ITEM_VIEW_HOLDER_TAG_KEY;

    /*
    *ID of label, that contains title of navigation item
    */
    public static final String NAVIGATION_ITEM_TITLE_LABEL_ID = "navigation_item_title_label";
}
