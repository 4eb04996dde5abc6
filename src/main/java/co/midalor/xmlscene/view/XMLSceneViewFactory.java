package co.midalor.xmlscene.view;

import android.util.Pair;

import co.midalor.xmlscene.XMLSceneLog;
import co.midalor.xmlscene.constants.XMLSceneViewNames;
import co.midalor.xmlscene.view.impl.AFrameLayoutBuilder;
import co.midalor.xmlscene.view.impl.AHorizontalViewBuilder;
import co.midalor.xmlscene.view.impl.AScrollViewBuilder;
import co.midalor.xmlscene.view.impl.AViewBuilder;
import co.midalor.xmlscene.view.impl.PBarButtonItemBuilder;
import co.midalor.xmlscene.view.impl.PBorderViewBuilder;
import co.midalor.xmlscene.view.impl.PButtonBuilder;
import co.midalor.xmlscene.view.impl.PCirclePageIndicatorBuilder;
import co.midalor.xmlscene.view.impl.PDirectionalViewPager;
import co.midalor.xmlscene.view.impl.PGridViewBuilder;
import co.midalor.xmlscene.view.impl.PHtmlLabelBuilder;
import co.midalor.xmlscene.view.impl.PIconPagerIndicatorBuilder;
import co.midalor.xmlscene.view.impl.PImageViewBuilder;
import co.midalor.xmlscene.view.impl.PLabelViewBuilder;
import co.midalor.xmlscene.view.impl.PLinearLayoutBuilder;
import co.midalor.xmlscene.view.impl.PNavigationItemTitle;
import co.midalor.xmlscene.view.impl.PNavigationItemViewBuilder;
import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;
import co.midalor.xmlscene.view.impl.PSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PScrollViewBuilder;
import co.midalor.xmlscene.view.impl.PSpinnerViewBuilder;
import co.midalor.xmlscene.view.impl.PTableViewBuilder;
import co.midalor.xmlscene.view.impl.PTableViewCellBuilder;
import co.midalor.xmlscene.view.impl.PTableViewHeaderBuilder;
import co.midalor.xmlscene.view.impl.PTextFieldBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps XML tag names to builder classes and creates a new builder instance for each lookup.
 */
public class XMLSceneViewFactory {
    private static final String TAG = XMLSceneViewFactory.class.getSimpleName();
    
    private static XMLSceneViewFactory instance;
    
    private static final Object syncObject = new Object();
    
    /**
     * Keys are matched exactly and are case-sensitive, so "linearLayout" does not match
     * "linearlayout". "view" and "RelativeLayout" share a class, which matters for
     * getViewNameByBuilder.
     */
    private final HashMap<String, Class<? extends IXMLSceneConcreteViewBuilder>> buildersMap = new HashMap<String, Class<? extends IXMLSceneConcreteViewBuilder>>();

    /**
     * Defaults are registered once, when the singleton is first built.
     */
    private XMLSceneViewFactory() {
       // fill default builders map
        buildersMap.put(XMLSceneViewNames.ANDROID_VIEW, AViewBuilder.class);
        buildersMap.put(XMLSceneViewNames.ANDROID_SCROLL_VIEW, AScrollViewBuilder.class);
        buildersMap.put(XMLSceneViewNames.ANDROID_HORIZONTAL_SCROLL_VIEW, AHorizontalViewBuilder.class);
        buildersMap.put(XMLSceneViewNames.ANDROID_FRAME_LAYOUT, AFrameLayoutBuilder.class);
        buildersMap.put("scene", PSceneViewBuilder.class);
        buildersMap.put("navigationitem", PNavigationItemViewBuilder.class);//tag for PNavigationItemViewBuilder
        buildersMap.put("navigationitemtitle", PNavigationItemTitle.class);//tag for PNavigationItemTitle
        buildersMap.put("barbuttonitem", PBarButtonItemBuilder.class); //tag for PBarButtonItemBuilder
        buildersMap.put("view", PRelativeLayoutBuilder.class);//tag for PRelativeLayoutBuilder
        buildersMap.put("scrollview", PScrollViewBuilder.class);
        buildersMap.put("linearLayout", PLinearLayoutBuilder.class);//tag for PLinearLayoutBuilder
        buildersMap.put("grid", PGridViewBuilder.class);//tag for PGridViewBuilder
        buildersMap.put("label", PLabelViewBuilder.class);
        buildersMap.put("imageview", PImageViewBuilder.class);
        buildersMap.put("RelativeLayout", PRelativeLayoutBuilder.class);//tag for PRelativeLayoutBuilder
        buildersMap.put("textfield", PTextFieldBuilder.class);
        buildersMap.put("button", PButtonBuilder.class);//tag for PButtonBuilder
        buildersMap.put("tableview", PTableViewBuilder.class);
        buildersMap.put("tableviewcell", PTableViewCellBuilder.class);//tag for PTableViewCellBuilder
        buildersMap.put("pagecontrol", PCirclePageIndicatorBuilder.class);
        buildersMap.put("iconPagerIndicator", PIconPagerIndicatorBuilder.class);
        buildersMap.put("DirectionalViewPager", PDirectionalViewPager.class);//tag for PDirectionalViewPager
        buildersMap.put("spinner-view", PSpinnerViewBuilder.class);//tag for PSpinnerViewBuilder
        buildersMap.put("border-view", PBorderViewBuilder.class);//tag for PBorderViewBuilder
        buildersMap.put("htmllabel", PHtmlLabelBuilder.class);
        buildersMap.put("tableviewheader", PTableViewHeaderBuilder.class);//tag for PTableViewHeaderBuilder

    }

    /**
     * The lock ensures that the first concurrent callers create only one factory and one default
     * map.
     */
    public static XMLSceneViewFactory getInstance() {
        if(instance == null) {
            synchronized (syncObject) {
                if (instance == null) {
                    instance = new XMLSceneViewFactory();
                }
            }
        }
        return instance;
    }


    /**
     * Returns new instance of IXMLSceneConcreteViewBuilder implementation which creates a view specified by viewName
     * @param viewName correct view name, should be predefined in XMLSceneViewNames
     * @return The builder instance or null, if a builder was not found for the given {@code viewName}
     * 
     * @see XMLSceneViewNames
     * @see IXMLSceneConcreteViewBuilder
     */
    public IXMLSceneConcreteViewBuilder getBuilder(String viewName) {

        Class<? extends IXMLSceneConcreteViewBuilder> c = buildersMap.get(viewName);
        // An unknown tag yields null rather than an exception.
        if (c == null) {
            return null;
        }

        try {
            // This needs a public no-argument constructor. A new instance on every call means
            // builders are never shared between views. Instantiation failures are logged and turn
            // into null.
            return c.newInstance();
        } catch (InstantiationException e) {
            XMLSceneLog.e(TAG, e.getMessage(), e);
        } catch (IllegalAccessException e) {
            XMLSceneLog.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public boolean hasBuilderForViewName(String viewName) {
        // This is true even if the tag was registered with a null class, while getBuilder returns
        // null for it.
        return buildersMap.containsKey(viewName);
    }

    /**
     * This method allows you to add a new view builder or replace existing builder.
     * @param tagName tag name of view builder
     * @param builderClass IXMLSceneConcreteViewBuilder implementation
     */
    public void addBuilder(String tagName, Class<? extends IXMLSceneConcreteViewBuilder> builderClass) {
        // An existing tag is replaced, so a default builder can be overridden by registering the
        // same tag name.
        synchronized (buildersMap) {
            buildersMap.put(tagName, builderClass);
        }
    }

    /**
     * This method allows you to add multiple view builders
     * @param builders tag name of view builder, and the corresponding view builder implementation for that name
     * 
     * @see Pair
     */
    @Deprecated
    public void addBuilders(Collection<Pair<String,Class<? extends IXMLSceneConcreteViewBuilder>>> builders) {
        // A null or empty collection does nothing. Within the collection, a later pair with the
        // same tag overrides an earlier one.
        if (builders == null || builders.size() == 0) {
            return;
        } 
        
        synchronized (buildersMap) {
            Iterator<Pair<String,Class<? extends IXMLSceneConcreteViewBuilder>>> iterator = builders.iterator();
            while (iterator.hasNext()) {
                Pair<String,Class<? extends IXMLSceneConcreteViewBuilder>> nextPair = iterator.next();                
                buildersMap.put(nextPair.first, nextPair.second);
            }
        }
    }

    /**
     * Retrieve the view name from the given builder instance. This is useful if you need to clone/create a new instance 
     * of the same builder as the one given.
     * @param concreteViewBuilder view builder for which a view's name is required
     * @return view's name 
     */
    public String getViewNameByBuilder(IXMLSceneConcreteViewBuilder concreteViewBuilder) {

        // A null builder yields null.
        if(concreteViewBuilder == null)
            return null;

        Class concreteViewBuilderClass = concreteViewBuilder.getClass();
        // Held like addBuilder, so a builder registered meanwhile does not break the iteration.
        synchronized (buildersMap) {
            Iterator<Map.Entry<String,Class<? extends IXMLSceneConcreteViewBuilder>>> iterator = buildersMap.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String,Class<? extends IXMLSceneConcreteViewBuilder>> entry = iterator.next();
                // The class must match exactly, so a subclass of a registered builder is not found.
                // When several tags share a class, the tag returned depends on HashMap iteration
                // order.
                if(concreteViewBuilderClass.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * 
     * @param viewName view name to look up
     * @return The builder class or <code>null</code> if a builder was not found for the given {@code viewName} 
     */
    public Class<? extends IXMLSceneConcreteViewBuilder> getBuilderClassByViewName(String viewName) {
        // Returns the class without instantiating it, or null for an unknown tag.
        return buildersMap.get(viewName);
    }

}
