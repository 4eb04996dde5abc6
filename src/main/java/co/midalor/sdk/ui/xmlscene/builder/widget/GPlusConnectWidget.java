package co.midalor.sdk.ui.xmlscene.builder.widget;

import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;

/**
 * The Google+ connect switch of a scene (tag "GPlusConnectWidget"). Its child elements in the scene file are
 * the views "switch-on", "switch-off" (buttons with the scene's tap name) and "icon-on", "icon-off".
 */
public class GPlusConnectWidget extends PRelativeLayoutBuilder
{
	/**
	 * @return the string key of the message shown once connected
	 */
	public String getConnectedMessage()
	{
		return "Your Google+ account is now connected";
	}
}
