package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;

/**
 * The phone book connect switch of a scene (tag "PhoneBookConnectWidget"). Its child elements in the scene file
 * are the views "switch-on", "switch-off" (buttons with the scene's tap name) and "icon-on", "icon-off".
 */
public class PhoneBookConnectWidget extends PRelativeLayoutBuilder
{
	/**
	 * @return the string key of the message shown once the contacts are added
	 */
	public String getContactsAddedMessage()
	{
		return "Your contacts have been added";
	}
}
