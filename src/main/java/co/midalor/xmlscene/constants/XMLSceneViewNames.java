package co.midalor.xmlscene.constants;

/**
 * Tags of the builders of plain Android views. They differ from the other, lower-case tags of
 * XMLSceneViewFactory (tags are case-sensitive).
 */
public class XMLSceneViewNames {
	public static final String ANDROID_VIEW = "View";
	public static final String ANDROID_SCROLL_VIEW = "ScrollView";
	public static final String ANDROID_HORIZONTAL_SCROLL_VIEW = "HorizontalScrollView";
	public static final String ANDROID_FRAME_LAYOUT = "FrameLayout";
}
