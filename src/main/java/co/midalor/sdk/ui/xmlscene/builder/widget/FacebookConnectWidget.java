package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;

/**
 * The Facebook connect switch of a scene (tag "FacebookConnectWidget"). Its child elements in the scene file are
 * the views "switch-on", "switch-off" (buttons with the scene's tap name) and "icon-on", "icon-off".
 */
public class FacebookConnectWidget extends PRelativeLayoutBuilder
{
	/**
	 * @return the string key of the message shown once connected
	 */
	public String getConnectedMessage()
	{
		return "Your Facebook account is now connected";
	}
}
