package co.midalor.sdk.ui.scenes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.sdk.RaveCompatFragment;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.ui.RaveProgressDisplay;

/**
 * Scene for logged in users. Shows the user's details
 *
 */
public class LoggedInFragment extends RaveCompatFragment
{
	/**
	 * Tag for logging
	 */
	private static final String TAG = "LoggedInActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addOnTapListener("showMoreGames", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getFragmentManager().beginTransaction().replace(getId(), new AppRecommendationsFragment()).addToBackStack(null).commit();

			}

		});

		// Do we have the user?
		if (MidaLor.getCurrentUser() == null)
		{
			MidaLor.getProgress().show(getLocalizedString("Getting user details"), new RaveProgressDisplay.CancelHandler()
			{
				@Override
				public void onCancel()
				{
				}
			});
			MidaLor.usersManager.updateCurrent(new RaveCompletionListener()
			{
				@Override
				public void onComplete(RaveException exception)
				{
					MidaLor.getProgress().dismiss();

					updateDynamicFields(MidaLor.getCurrentUser());
				}

			});
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Create a root we can add stuff to
		ViewGroup root = createDefaultRootView();

		// Load the scene
		loadSceneXML("LoggedInScene.xml", root);
		applyCSS("LoginScene.css", root);
		updateDynamicFields(MidaLor.getCurrentUser());

		return root;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Are we still logged in?
		if (!MidaLor.getManager().getAuthManager().isSessionActive())
		{
			getActivity().finish();
		}
	}

	/**
	 * Called when we have basic info about the user. Populate the UI
	 * 
	 * @param user
	 *            the user whose info to diplay, none after a failed fetch
	 */
	private void updateDynamicFields(RaveUser user)
	{
		if (user == null)
			return;

		// Get the info
		String raveId = user.getRaveId();

		// Update the UI
		TextView v = (TextView) findViewByXMLId("raveid-text");
		if (v != null)
			v.setText(getLocalizedString("Rave ID") + ": " + raveId);
		v = (TextView) findViewByXMLId("login-text");
		if (v != null)
			v.setText(getLocalizedString("Login") + ": " + user.getUsername());
		v = (TextView) findViewByXMLId("email-text");
		if (v != null)
			v.setText(getLocalizedString("Email") + ": " + user.getEmail());
	}

}
