package co.midalor.xmlscene.attr;

import co.midalor.xmlscene.XMLSceneLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps scene attribute names to attribute classes and makes a new instance for each lookup.
 */
public class XMLSceneAttributeFactory {
	private static final String TAG = XMLSceneAttributeFactory.class.getSimpleName();
	private static final XMLSceneAttributeFactory instance = new XMLSceneAttributeFactory();

	private final Map<String, Class<? extends IXMLSceneAttribute>> attributes = new HashMap<String, Class<? extends IXMLSceneAttribute>>();

	public static XMLSceneAttributeFactory getInstance() {
		return instance;
	}

	/** Adds an attribute, or replaces the one of the same name. */
	public synchronized void addAttribute(String name, Class<? extends IXMLSceneAttribute> attributeClass) {
		attributes.put(name, attributeClass);
	}

	/** @return a new instance of the attribute class for the name, or null if there is none */
	public synchronized IXMLSceneAttribute getAttribute(String name) {
		Class<? extends IXMLSceneAttribute> c = attributes.get(name);
		if (c == null) {
			return null;
		}
		try {
			return c.newInstance();
		} catch (Exception e) {
			XMLSceneLog.e(TAG, e.getMessage(), e);
		}
		return null;
	}
}
