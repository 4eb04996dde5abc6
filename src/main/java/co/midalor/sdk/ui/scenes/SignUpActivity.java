package co.midalor.sdk.ui.scenes;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.midalor.sdk.RaveActivity;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.system.IOperationManager;
import co.midalor.sdk.system.RaveSessionManager;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;

import java.sql.Date;
import java.util.Calendar;

/**
 * Signs up a new user
 *
 */
@Deprecated
public class SignUpActivity extends RaveActivity implements RaveSessionManager.SessionsOperationCallback,
		IOperationManager.IOperationCallback
{
	/**
	 * Tag for logging
	 */
	private static final String TAG = "SignUpActivity";

	/**
	 * Intent key that is the email address to use for reg
	 */
	public static final String INTENT_KEY_EMAIL_ADDRESS = "co.midalor.signupactivity.EmailAddress";

	/**
	 * The user's entered name
	 */
	private String userName;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Default to this
		final String email = getEmailAddress();

		// Create a root we can add stuff to
		final ViewGroup root = createDefaultRootView();

		// Default birthday
		Calendar cal = Calendar.getInstance();
		cal.set(1970, Calendar.FEBRUARY, 1);
		final Date birthday = new Date(cal.getTimeInMillis());

		// Wire up the buttons
		addOnTapListeners(email, birthday);

		// Load the scene
		loadSceneXML("SignUpEmailScene.xml", root);
		applyCSS("SignUpEmailScene.css", root);

		// Add the email text
		if (email == null)
		{
			RaveLog.e(TAG, "No email address found!");
		}//if
		else
		{
			TextView emailText = (TextView) findViewByXMLId("user-email-label");
			if (emailText == null)
			{
				RaveLog.e(TAG, "Unable to find text view user-email-label");
			}//if
			else
			{
				emailText.setText(email);
			}//else
		}//else

		// Enable our assembled view
		setContentView(root);
		
	}//onCreate

	/**
	 * Adds the various on tap listeners for the UI
	 * 
	 * @param email
	 *            the email we're signing up
	 * @param birthday
	 *            the birthday we're signing up w/
	 */
	private void addOnTapListeners(final String email, final Date birthday)
	{
		// Date picker button does nothing
		addOnTapListener("showDatePicker", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		// Continue the reg process
		addOnTapListener("continueSignUp", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Get the typed in name w/o the keyboard hiding
				EditText text = (EditText) findViewByXMLId("custom-name-textfield");
				if (text == null)
				{
					RaveLog.e(TAG, "Unable to find edittext by XML ID custom-name-textfield");
				}//if
				else
				{
					MidaLor.getProgress().show(getLocalizedString("Signing up"), new RaveProgressDisplay.CancelHandler()
					{
						@Override
						public void onCancel()
						{
						}
					});

					// Register the user using whatever the name field has
					userName = text.getText().toString();
					RaveSessionManager mgr = MidaLor.getManager().getAuthManager();
					mgr.registerNewUser(userName, userName, email, birthday);
				}//else
			}
		});
	}//addOnTapListeners	

	/**
	 * Gets the email address from the intent
	 * 
	 * @return the intent address
	 */
	private String getEmailAddress()
	{
		Bundle bundle = getIntent().getBundleExtra("co.midalor.sdk.RaveSceneConfiguration.Extra");
		if (bundle == null)
		{
			return null;
		}//if

		return bundle.getString(SignUpActivity.INTENT_KEY_EMAIL_ADDRESS);
	}//getEmailAddress

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// For session call backs
		MidaLor.getManager().getAuthManager().setSessionCallbackListener(this);
	}//onStart

	@Override
	public boolean actionSuccess(final RaveSessionManager.SessionState state, Object result)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				//Just hide progress datum and go to logged in screen
				MidaLor.getProgress().dismiss();

				// Try to create the session for the new user
				if (state == RaveSessionManager.SessionState.CREATE_SESSION)
				{
					// Done!
				}//if	
				else
				{
					Toast.makeText(SignUpActivity.this, getLocalizedString("Registered!"), Toast.LENGTH_LONG)
							.show();
					
					// Log in
					MidaLor.getProgress().show(getLocalizedString("Creating session"), new RaveProgressDisplay.CancelHandler()
					{
						@Override
						public void onCancel()
						{
						}
					});
					MidaLor.getManager().getAuthManager().createSession(userName);
				}//else

				finish();
			}//run
		});

		// this handler will handle the process
		return false;
	}//actionSuccess

	@Override
	public boolean actionFailed(RaveSessionManager.SessionState state, String message, int code) {
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
		MidaLor.getProgress().dismiss();
	
		// Show the error
		Toast.makeText(SignUpActivity.this, getLocalizedString("Error Registering - " +
				"Username must be between 4 and 64 chars long and not already taken"), Toast.LENGTH_LONG).show();
			}
		});

		return false;
	}//actionFailed

	@Override
	public void error(int errorCode, String message) {
	}//error

	@Override
	public void publishResult(int operationCode, Object resultObj) {
	}//publishResult
}//SignUpActivity
