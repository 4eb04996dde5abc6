package co.midalor.sdk.ui.scenes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import co.midalor.sdk.RaveActivity;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.system.IOperationManager;
import co.midalor.sdk.system.RaveSessionManager;
import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Scene for logging in users. Asks for email address and logs in (or creates new) user
 *
 */
@Deprecated
public class LoginActivity extends RaveActivity implements RaveSessionManager.SessionsOperationCallback,
		IOperationManager.IOperationCallback
{
	/**
	 * Tag for logging
	 */
	private static final String TAG = "LoginActivity";

	/**
	 * Indicates we want to go log in after searching for the provided email address
	 */
	private boolean searchingForLogins = false;

	/**
	 * Used by the sign up button so it has one button handler for search since we're making sure the user is not
	 * already registered
	 */
	private boolean justCheckingForExistence = false;

	/**
	 * Set to true so we don't call doPostLogin more than once before we finish
	 */
	private boolean postLoginDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Create a root we can add stuff to
		ViewGroup root = createDefaultRootView();

		// Set up the login button
		addOnTapListeners();

		// Load the scene
		loadSceneXML("LoginScene.xml", root);
		applyCSS("LoginScene.css", root);
		setContentView(root);

		// Set some defaults
		EditText loginField = (EditText) findViewByXMLId("login-email");
		if (loginField != null)
		{
			String email = getLastUsedEmailAddress(); // go with last used first so we get the same user
			if (email == null)
				email = getDefaultEmailAddress(); // go with first user account on phone if we have no history
			loginField.setText(email);
		}
	}

	/**
	 * Hooks up the various buttons for this UI
	 */
	private void addOnTapListeners()
	{
		addOnTapListener("loginWithEmail", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RaveLog.i(TAG, "Logging in with email");

				// Get the email address
				EditText loginField = (EditText) findViewByXMLId("login-email");
				if (loginField == null)
				{
					RaveLog.e(TAG, "No email field with XML ID login-email found");
				}
				else
				{
					String email = loginField.getText().toString();

					// Store as last used
					setLastUsedEmailAddress(email);

					// Find the user
					MidaLor.getProgress().show(getLocalizedString("Checking user"), new RaveProgressDisplay.CancelHandler()
					{
						@Override
						public void onCancel()
						{
						}
					});
					MidaLor.getManager().getUsersManager().setOperationCallback(LoginActivity.this);
					searchingForLogins = true;
					MidaLor.getManager().getUsersManager().checkUser(email);
				}// if
			}

		});

		addOnTapListener("signUp", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Find the user even though we're checking for non-existance
				searchingForLogins = true;
				justCheckingForExistence = true;
				MidaLor.getProgress().show(getLocalizedString("Checking user"), new RaveProgressDisplay.CancelHandler()
				{
					@Override
					public void onCancel()
					{
					}
				});
				MidaLor.getManager().getUsersManager().setOperationCallback(LoginActivity.this);
				MidaLor.getManager().getUsersManager().checkUser(getDefaultEmailAddress());
			}

		});
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Reset flags
		postLoginDone = false;
	}

	@Override
	public boolean actionSuccess(RaveSessionManager.SessionState state, Object result)
	{
		RaveLog.d(TAG, "actionSuccess state:" + state + " result:" + result);

		// Just hide progress and wiat for complete
		MidaLor.getProgress().dismiss();
		if (state == RaveSessionManager.SessionState.CREATE_SESSION)
		{
			MidaLor.getManager().getLoginManager().updateAccount(true, false, null);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					doPostLogin();
				}
			});
		}

		return false;
	}

	@Override
	public boolean actionFailed(RaveSessionManager.SessionState state, String message, int code)
	{
		RaveLog.d(TAG, "actionFailed state:" + state + " message:" + message);

		// Hide progress and show why the session was refused
		MidaLor.getProgress().dismiss();
		if (state == RaveSessionManager.SessionState.CREATE_SESSION)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(LoginActivity.this, getLocalizedString("Error") + " - " + message, Toast.LENGTH_SHORT).show();
				}
			});
		}

		return false;
	}

	@Override
	public void error(int errorCode, final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MidaLor.getProgress().dismiss();
				if (searchingForLogins)
				{
					// Just show an error w/o the UI locking up
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(LoginActivity.this, getLocalizedString("Error") + " - " + message,
									Toast.LENGTH_SHORT).show();
						}
					});

					// We're done with this operation and waiting until next focus
					searchingForLogins = false;
					justCheckingForExistence = false;
				}// if
			}// run
		});

	}

	@Override
	public void publishResult(int operationCode, final Object resultObj)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Done w/ this UI
				MidaLor.getProgress().dismiss();

				if (searchingForLogins)
				{
					// Is this user registered?
					if (resultObj instanceof List<?>)
					{
						@SuppressWarnings("unchecked")
						List<User> users = (List<User>) resultObj;
						if (users.size() > 0)
						{
							// Found the sole username so log in
							String username = users.get(0).getUsername();

							if (justCheckingForExistence)
							{
								Toast.makeText(LoginActivity.this,
										getLocalizedString("You are already registered") + ": "
												+ getDefaultEmailAddress() + "!", Toast.LENGTH_SHORT).show();
							}// if
							else
							{
								RaveLog.i(TAG, "Logging in as " + username);
								MidaLor.getProgress().show(getLocalizedString("Creating session"), new RaveProgressDisplay.CancelHandler()
								{
									@Override
									public void onCancel()
									{
									}
								});

								// Try to create the session and let that run to completion w/ our proper callbacks
								MidaLor.getManager().getAuthManager().setSessionCallbackListener(LoginActivity.this);
								MidaLor.getManager().getAuthManager().createSession(username);
							}// else
						}// if
						else
						{
							// Start the sign up screen
							EditText loginField = (EditText) findViewByXMLId("login-email");
							if (loginField != null)
							{
								beginSignUp(loginField.getText().toString());
							}// if
							else
							{
								beginSignUp(getDefaultEmailAddress());
							}
						}// else
					}// if

					searchingForLogins = false;
					justCheckingForExistence = false;
				}// if
			}// run
		});
	}//publishResult

	/**
	 * Returns the first account that has an email address shape
	 * 
	 * @return the first email address the system knows about or null if there are none
	 */
	private String getDefaultEmailAddress()
	{
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (Account account : accounts)
		{
			if (emailPattern.matcher(account.name).matches())
			{
				return account.name;
			}
		}
		return null; // fall back to nothing
	}

	/**
	 * Returns the previously used email address
	 * 
	 * @return the email address or null if we have none
	 */
	private String getLastUsedEmailAddress()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getString("LastUsedEmail", null);
	}

	/**
	 * Sets the last used email in the prefs
	 * 
	 * @param addr
	 *            the address to store
	 */
	private void setLastUsedEmailAddress(String addr)
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("LastUsedEmail", addr).commit();
	}

	/**
	 * Prepares the sign up arguments for a new user
	 * 
	 * @param email
	 *            the email to sign up with
	 */
	private void beginSignUp(String email)
	{

		// Bundle the email we want to use for sign up
		Bundle b = new Bundle();
		b.putString(SignUpActivity.INTENT_KEY_EMAIL_ADDRESS, email);
		startActivity(new Intent(this, SignUpActivity.class).putExtra("co.midalor.sdk.RaveSceneConfiguration.Extra", b));
	}//beginSignUp

	/**
	 * Performs actions after login (or later session create in that case)
	 */
	private void doPostLogin()
	{
		if (!postLoginDone) {
			
			Toast.makeText(this, getLocalizedString("Logged In!"), Toast.LENGTH_SHORT).show();
		}//if	
		postLoginDone = true;
	}//doPostLogin
}
