package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The user's profile picture in a scene (tag "LoggedInProfilePictureWidget"). Its child elements in the scene
 * file are the views "primary-profile-picture-view", "add-picture-image" and "add-picture-button"; the button
 * lets the user pick a picture, which is handed to the listener as a local file.
 */
public class LoggedInProfilePictureWidget extends PRelativeLayoutBuilder
{
	private static final String TAG = "LoggedInProfilePictureWidget";
	private static final int PICK_PICTURE_REQUEST = 0x7e1c;

	/**
	 * Hears the picture the user picked
	 */
	public interface ProfilePictureListener
	{
		void profilePictureSelected(String filename);
	}

	private RaveSceneContext sceneContext;
	private ProfilePictureListener listener;

	/**
	 * Sets the scene the picture is picked through and makes the add picture button pick one.
	 */
	public void setSceneContext(RaveSceneContext sceneContext)
	{
		this.sceneContext = sceneContext;
		View button = XMLSceneUtils.findXMLViewById(getBuildingResult().view, "add-picture-button");
		if (button != null)
		{
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
					LoggedInProfilePictureWidget.this.sceneContext.startActivityForResult(intent, PICK_PICTURE_REQUEST);
				}
			});
		}
	}

	public void setListener(ProfilePictureListener listener)
	{
		this.listener = listener;
	}

	public void uploadPhoto(String path, RaveCompletionListener completionListener)
	{
		MidaLor.usersManager.pushProfilePicture(path, completionListener);
	}

	/**
	 * Copies a picked picture into a local file and hands its path to the listener.
	 * 
	 * @return true when the result was a picked picture
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != PICK_PICTURE_REQUEST || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return false;

		Context context = sceneContext.getContext();
		File file = new File(context.getCacheDir(), "profile_picture_" + System.currentTimeMillis());
		try (InputStream in = context.getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		}
		catch (Exception e)
		{
			RaveLog.e(TAG, "Unable to read the picked picture", e);
			return false;
		}
		if (listener != null)
			listener.profilePictureSelected(file.getAbsolutePath());
		return true;
	}
}
