/*
 * Shows an account settings screen: a display-name editor, log-in and log-out buttons, and connect
 * or disconnect buttons for each social login provider. It builds its views only in landscape with
 * a non-null parent. Button taps check the network and then call the MidaLor SDK. Provider results
 * come back through one LoginProviderCallbackListener, which is added to every provider in onStart
 * and removed in onStop; the listener branches on the post-login result to show dialogs or refresh
 * the screen. refreshControls, onNewMe and setLoginProviderStatus write user fields and provider
 * readiness into a private SharedPreferences cache, which onStart reads back so the screen has
 * values before fresh data arrives. Connected-message and button-enabling hooks are empty here, so
 * subclasses supply them.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.midalor.ane.ANECompat;
import co.midalor.bigfishscenepack.ui.dialog.BigFishErrorAlertDialogBuilder;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.login.FacebookLoginProvider;
import co.midalor.sdk.login.GplusLoginProvider;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.login.LoginProviderCallbackListener;
import co.midalor.sdk.login.LoginProviderProfile;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.scenes.AccountInfoSceneListener;
import co.midalor.sdk.util.PhoneBookContactsHelper;
import co.midalor.util.logger.RaveLog;

/**
 * Modal scene whose landscape content is an inflated Android layout. The lifecycle methods below,
 * onStart, onResume, onStop and onDestroy, drive listener registration, the cache fill, the user
 * refresh and the completion callback.
 */
public class SettingsScene extends ModalWindowScene {
	private static final String TAG = SettingsScene.class.getSimpleName();
	public static final String SCENE_NAME = "Settings";
	public static final String FRAGMENT_TAG = "settings";

	public static final String EXTRA_LOGGED_OUT = "com.bigfishgames.intent.extra.isLoggedOut";
	/**
	 * Set by callbackSceneComplete and reset in onSceneViewCreated. onDestroy reports a completion
	 * with didLogout false only while this is still false.
	 */
	private boolean callbackDone = false;
	/**
	 * Stays null until initLoginListener runs. That happens only from landscape setup, so onStart
	 * adds nothing in portrait.
	 */
	private LoginProviderCallbackListener loginListener;
	/**
	 * These view fields are assigned only by the landscape path of onSetupContentView and stay
	 * null otherwise.
	 */
	protected TextView userNameView;
	protected EditText displayNameView;
	private TextView raveIdView;
	/**
	 * Recreated on every onStart, so it exists from the first start onward and is null before
	 * that.
	 */
	protected SharedPreferencesHelper preferencesHelper;
	/**
	 * Set to true just before connectToExistingRaveAccount is called from a dialog. The next login
	 * result then dismisses the progress display and clears the flag.
	 */
	protected boolean dismissProgress;
	/**
	 * Receives onSceneComplete from callbackSceneComplete. It may be null, in which case
	 * completion is only recorded in callbackDone.
	 */
	private AccountInfoSceneListener accountInfoListener;

	public SettingsScene(Activity activity) {
		super(activity);
	}

	@Override
	protected String getXmlResourceFileName() {
		return "SettingsScene.xml";
	}

	@Override
	protected String getCSSResourceFileName() {
		return "SettingsScene.css";
	}

	@Override
	protected void onSetupContentView(ViewGroup parent) {
		// In portrait, or without a parent, the views, button listeners and loginListener are all
		// left unset. onResume and the cache fill in onStart also check isLandscape, so those
		// paths don't reach the missing views.
		if (!isLandscape() || parent == null) {
			return;
		}

		Activity activity = getActivity();
		LayoutInflater inflater = activity.getLayoutInflater();
		// Layout and view ids are looked up by "type.name" strings through ANECompat.context.
		// Because a root is passed, the inflated layout is attached to parent and parent is
		// returned, so each findViewById below searches the whole parent.
		View view = inflater.inflate(
                ANECompat.context.getResourceId("layout.layout_settings"), parent);

		displayNameView = (EditText) view.findViewById(ANECompat.context.getResourceId("id.displayName"));
		displayNameView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		userNameView = (TextView) view.findViewById(ANECompat.context.getResourceId("id.userName"));
		raveIdView = (TextView) view.findViewById(ANECompat.context.getResourceId("id.raveId"));

        // Every button is optional in the layout. A missing id gives null, and that control simply
        // gets no click listener.
        Button changeNameButton = (Button) view.findViewById(ANECompat.context.getResourceId("id.changeNameButton"));
		if (changeNameButton != null) {
			changeNameButton.setOnClickListener(new View.OnClickListener() {

                @Override
				public void onClick(View v) {
					RaveLog.i(TAG, "Change username");
					String newDisplayName = displayNameView.getText().toString();
					// toString() never returns null. The real filter is that an empty name, one equal
					// to the current display name, or no current user (logged out) sends no request and
					// shows no toast.
					if (newDisplayName != null && !newDisplayName.isEmpty() && MidaLor.getCurrentUser() != null
                            && !newDisplayName.equals(MidaLor.getCurrentUser().getDisplayName())) {
						RaveLog.i(TAG, "Updating displayName to " + newDisplayName);
						// update display name locally
						MidaLor.usersManager.getCurrent().setDisplayName(newDisplayName);
						// push display name to the server
						MidaLor.usersManager.pushCurrent(new RaveCompletionListener() {

                            @Override
							public void onComplete(RaveException exception) {
								if (exception != null) {
									// getActivity is read when the push completes, not when the
									// button was tapped.
									Toast.makeText(getActivity(), getLocalizedString("Error changing display name"), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getActivity(), getLocalizedString("Display name changed"), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			});
		}

        Button signOutButton = (Button) view.findViewById(ANECompat.context.getResourceId("id.signOutButton"));
		if (signOutButton != null) {
			signOutButton.setOnClickListener(getSignOutListener());
		}

        Button bigfishStatusButton = (Button) view.findViewById(ANECompat.context.getResourceId("id.bigfishStatusButton"));
		if (bigfishStatusButton != null) {
			bigfishStatusButton.setOnClickListener(getBigFishToggleListener());
		}

        Button twitterStatusButton = (Button) view.findViewById(ANECompat.context.getResourceId("id.twitterStatusButton"));
		if (twitterStatusButton != null) {
			twitterStatusButton.setOnClickListener(getTwitterToggleListener());
		}
        Button facebookStatusButton = (Button) view.findViewById(ANECompat.context.getResourceId("id.facebookStatusButton"));
        if (facebookStatusButton != null) {
			facebookStatusButton.setOnClickListener(getFacebookToggleListener());
        }

        Button gplusStatusButton = (Button) view.findViewById(ANECompat.context.getResourceId("id.gplusStatusButton"));
        if (gplusStatusButton != null) {
			gplusStatusButton.setOnClickListener(getGplusToggleListener());
        }

		Button logOut = (Button) view.findViewById(ANECompat.context.getResourceId("id.logout"));
		if (logOut != null) {
			logOut.setOnClickListener(getLogoutListener());
		}
		// Built last, after all views are wired, and only on this landscape path.
		initLoginListener();
	}

	/**
	 * Creates the listener shared by all login providers. Each result is posted to a Handler and
	 * handled in three steps: provider-specific error dialogs, then a switch on the post-login
	 * result, then an optional progress dismissal.
	 */
	protected void initLoginListener()
	{
		loginListener = new LoginProviderCallbackListener() {

            // A single handler instance serves this listener. It is given to the connected-message
            // hooks and to the connection error dialog, so closing any of them re-enables the
            // connect buttons.
            DialogDismissHandler dialogDismissHandler = new DialogDismissHandler();

            @Override
            public void onLoginResult(final LoginProvider provider, final LoginProvider.LoginResult loginResult, final LoginProvider.PostLoginResult postLoginResult) {
                RaveLog.i(TAG, "LoginResult " + provider.getDisplayName() + " " + loginResult + " " + postLoginResult);
                // Handler ensures this runs from the Main Thread
                Handler h = new Handler();
                h.post( new Runnable() {
                    @Override
                    public void run() {
                        // For an ERROR result, known configuration problems get their own dialog
                        // and return early. That skips the switch and the progress dismissal
                        // below. The casts assume the type string matches the provider class.
                        if (loginResult == LoginProvider.LoginResult.ERROR)
                        {
                            if (provider.getType().equals("Google+"))
                            {
                                GplusLoginProvider gpLoginProvider = null;
                                gpLoginProvider = (GplusLoginProvider) provider;
                                if (gpLoginProvider.hasUnregisteredKeyHashError())
                                {
                                    showErrorAlertDialog("This app is signed with a key that is not registered to a Google+ Application.  Please follow instructions for registering the SHA1 for Google+ and try again.");
                                    return;
                                }
                                else if (gpLoginProvider.hasPlayServicesError()) {
                                    showErrorAlertDialog("Google Play services are unavailable or out of date. Please install or update and try again.");
                                    return;
                                }
                            }
                            
                            if (provider.getType().equals("Facebook"))
                            {
                                FacebookLoginProvider fbLoginProvider = null;
                                fbLoginProvider = (FacebookLoginProvider) provider;
                                if (fbLoginProvider.hasUnregisteredKeyHashError())
                                {
                                    showErrorAlertDialog("This app is signed with a key that is not registered to a Facebook Application.  Please follow instructions for registering a key hash for Facebook and try again.");
                                    return;
                                }
                            }
                        }
                        
                        // Example: the user taps Connect for a provider account already linked to
                        // another user, and the result is
                        // UNABLE_TO_CONNECT_USER_ALREADY_ASSOCIATED. If RaveAllowForceDisconnect
                        // is true, forceUserConnection asks to move the link. Otherwise an error
                        // dialog logs the provider out.
                        switch (postLoginResult) {
                            case UNABLE_TO_CONNECT_USER_ALREADY_ASSOCIATED:
                                if (RaveSettings.getAsBoolean("RaveAllowForceDisconnect")) {
                                    forceUserConnection(provider);
                                } else {
                                    showForceDisconnectIsNotAllowedDialog(provider);
                                }
                                break;

                            // Per the dialog text, the current user previously logged in with a
                            // different account of this provider. The user is asked whether to
                            // swap to this one.
                            case UNABLE_TO_CONNECT_RAVE_ALREADY_ASSOCIATED:
                                disassociateRaveConnection(provider);
                                break;

                            // refreshControls runs before the hook, so labels and readiness start
                            // reloading whichever message a subclass shows. These type checks
                            // ignore case, unlike the exact matches in the ERROR block above.
                            case CONNECTED_TO_EXISTING_RAVE_ACCOUNT:
                                refreshControls();

                                if (provider.getType().equalsIgnoreCase("Facebook"))
                                {
                                    showFacebookConnectedMessage(dialogDismissHandler);
                                }
                                else if (provider.getType().equalsIgnoreCase("Twitter"))
                                {
                                    showTwitterConnectedMessage(dialogDismissHandler);
                                }
                                else if (provider.getType().equalsIgnoreCase("Google+"))
                                {
                                    showGplusConnectedMessage(dialogDismissHandler);
                                }
                                break;
                                
                            case UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT:
                                showErrorAlertDialog(dialogDismissHandler, "Error connecting to " + provider.getType() + ", try again later");
                                break;
                                
                            // Any other outcome only re-enables the buttons that
                            // toggleLoginProvider disabled. The cases above re-enable them through
                            // dialog callbacks or dialogDismissHandler instead.
                            default:
                                setAllConnectButtonsEnabled(true);
                                break;
                        }
                        
                        // This clears a progress display the disconnect-then-connect path may have
                        // left showing. Resetting the flag keeps later, unrelated results from
                        // dismissing progress again.
                        if (dismissProgress) {
                            MidaLor.getProgress().dismiss();
                            dismissProgress = false;
                        }
                    }
                });
            }

            // Dismiss callback used by the dialogs above. Its only effect is re-enabling every
            // connect button.
            class DialogDismissHandler implements BigFishDialogScene.DismissHandler {
                @Override
                public void onDismiss(boolean canceled) {
                    setAllConnectButtonsEnabled(true);
                }
            };

            // Profile results are ignored by this scene.
            @Override
            public void onProfileRetrieved(LoginProviderProfile profile) {
            }
        };
	}

	/**
	 * One button does two jobs. When logged in, it logs out the "BigFish" provider and then the
	 * SDK session. When logged out, it logs in as a guest. After either succeeds, updateUserInfo
	 * refreshes the screen, and updateLabels switches the button text between "LogOut" and "Login
	 * As Guest".
	 */
	protected View.OnClickListener getLogoutListener()
	{
		return new View.OnClickListener() {

            @Override
			public void onClick(final View v) {
			    if (MidaLor.isLoggedIn()) {
			        // The provider logout is called before MidaLor.logOut starts.
			        MidaLor.getManager().getLoginProvider("BigFish").logOut();
			        MidaLor.logOut(new RaveCompletionListener() {
			            @Override
			            public void onComplete(RaveException ex) {
			                if (ex != null) {
			                    Toast.makeText(v.getContext(), getLocalizedString("Error logging out"), Toast.LENGTH_SHORT).show();
			                } else {
			                    updateUserInfo();
			                }
			            }
			        });
			    } else {
			        try {
                        MidaLor.loginAsGuest(new RaveCompletionListener() {
                            @Override
                            public void onComplete(RaveException ex) {
                                if (ex != null) {
                                    Toast.makeText(v.getContext(), getLocalizedString("Error logging in as guest"), Toast.LENGTH_SHORT).show();
                                } else {
                                    updateUserInfo();
                                }
                            }
                        });
                    }
			        catch (Exception e) {
			            Toast.makeText(v.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
			    }
			}
		};
	}

    /**
     * While online, MidaLor.logOut is called without a completion listener, and refreshControls
     * runs right after that call returns.
     */
    protected  View.OnClickListener getSignOutListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               if( MidaLor.isNetworkAvailable(getActivity()) ) {
                   MidaLor.logOut();
                   refreshControls();
                } else {
                    showNoConnectionDialog();
                }
            }
        };
    }

    /**
     * All four provider toggle listeners share one shape: when online, they hand a provider type
     * string to toggleLoginProvider; offline taps show the no-connection dialog and call nothing
     * in the SDK.
     */
    protected  View.OnClickListener getGplusToggleListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if( MidaLor.isNetworkAvailable(getActivity()) ) {
                    toggleLoginProvider("Google+");
                } else {
                    showNoConnectionDialog();
                }
            }
        };
    }

    protected  View.OnClickListener getFacebookToggleListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if( MidaLor.isNetworkAvailable(getActivity()) ) {
                    toggleLoginProvider("Facebook");
                } else {
                    showNoConnectionDialog();
                }
            }
        };
    }

    protected  View.OnClickListener getTwitterToggleListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if( MidaLor.isNetworkAvailable(getActivity()) ) {
                    toggleLoginProvider("Twitter");
                } else {
                    showNoConnectionDialog();
                }
            }
        };
    }

    /**
     * Same pattern as the other toggles, for the "BigFish" provider type.
     */
    protected  View.OnClickListener getBigFishToggleListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if( MidaLor.isNetworkAvailable(getActivity()) ) {
                    toggleLoginProvider("BigFish");
                } else {
                    showNoConnectionDialog();
                }
            }
        };
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The helper is built before listeners are added and before the cache fill, because
		// fillInDataFromCache reads from it.
		preferencesHelper = new SharedPreferencesHelper(getActivity());
		// Providers share one listener instance, so the scene receives results from whichever
		// provider the user toggled. Only landscape builds the listener.
		for (LoginProvider provider : MidaLor.getManager().getLoginProviders()) {
			if (loginListener != null) provider.addListener(loginListener);
		}
		// The cached labels and names fill the landscape views at once. onResume then replaces
		// them with live data.
		if (isLandscape() && preferencesHelper != null) {
			fillInDataFromCache();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removes the same shared listener that onStart added, so results that arrive while
		// stopped are not handled here.
		for (LoginProvider provider : MidaLor.getManager().getLoginProviders()) {
			provider.removeListener(loginListener);
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the scene is destroyed without an earlier completion call, the listener still hears
        // once that the scene ended, with didLogout false.
        if (!callbackDone) {
            callbackSceneComplete(false);
        }
    }

    @Override
    public void onSceneViewCreated(ViewGroup viewGroup) {
        // A fresh scene view starts with no completion reported, so a later onDestroy can report
        // again.
        callbackDone = false;
    }

	@Override
	public void onResume() {
		super.onResume();
		if (!isLandscape()) {
			return;
		}
		// Labels are first filled from whatever the SDK already holds. updateUserInfo then fetches
		// and refreshes asynchronously.
		updateLabels();
		updateUserInfo();
	}

	/**
	 * Called from the SDK's completion listeners as well as onResume, so the work goes through
	 * runOnUiThread. That runs it at once on the UI thread and posts it from any other thread.
	 * When logged out, it only updates labels.
	 */
	protected void updateUserInfo() {
		getActivity().runOnUiThread(new Runnable() {

            @Override
			public void run() {
				if (MidaLor.isLoggedIn()) {
					// A progress display appears only for a non-guest user, or when no current
					// user object exists yet, while the scene is not finished and the network is
					// up. Guests skip the spinner, but updateCurrent still runs.
					if (!isFinished() && (MidaLor.getCurrentUser() == null || !MidaLor.getCurrentUser().isGuest())) {
                        if( MidaLor.isNetworkAvailable(getActivity())) {
                            MidaLor.getProgress().show(getLocalizedString("Getting user info"), new RaveProgressDisplay.CancelHandler() {

                                    @Override
									public void onCancel() {
									}
								});
                        }
					}

					// On success, onNewMe caches the user and dismisses the progress display. On
					// error, the progress is dismissed directly and the labels keep their earlier
					// values.
					MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {

                        @Override
						public void onComplete(RaveException ex) {
							if (ex != null) {
								RaveLog.e(TAG, "Error - " + ex.getMessage(), ex);
								MidaLor.getProgress().dismiss();
							} else {
								onNewMe();
							}
						}
					});
                    // When online, this runs alongside the updateCurrent above. It starts its own
                    // user update and four readiness checks.
                    if( MidaLor.isNetworkAvailable(getActivity()) ) {
                        refreshControls();
                    }

				} else {
					updateLabels();
				}
			}
		});
	}

	/**
	 * Asks whether to replace the existing link with this provider account. Yes shows progress,
	 * disconnects the provider from its existing account and, on success, reconnects with false.
	 * That result comes back through loginListener, where dismissProgress clears the spinner. No
	 * logs the provider out. Both answers re-enable the buttons.
	 */
	private void disassociateRaveConnection(LoginProvider provider) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setMessage(getLocalizedString("You previously logged in with a different") + " " + provider.getDisplayName() + " " + getLocalizedString("account") + ".  " + getLocalizedString("Do you want to connect this account instead?"));

		b.setPositiveButton(getLocalizedString("Yes"), new DialogInterface.OnClickListener() {

            @Override
			public void onClick(DialogInterface di, int whichButton) {
				MidaLor.getProgress().show(getLocalizedString("Connecting your account"), new RaveProgressDisplay.CancelHandler() {

                    @Override
					public void onCancel() {
						RaveLog.i(TAG, "Unhandled cancel");
					}
				});
				provider.disconnectFromExistingRaveAccount(new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException exception) {
                        if (exception != null) {
                            RaveLog.e(TAG, "Error - " + exception.getMessage(), exception);
                            MidaLor.getProgress().dismiss();
                        } else {
                            // This must be set before the connect call, so the resulting
                            // onLoginResult sees it and dismisses the progress shown above.
                            dismissProgress = true;
                            provider.connectToExistingRaveAccount(false);
                        }
                        setAllConnectButtonsEnabled(true);
                    }
                });
            }
		});

        b.setNegativeButton(getLocalizedString("No"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int whichButton) {
                provider.logOut();
                setAllConnectButtonsEnabled(true);
            }
        });

		AlertDialog alert = b.create();
		alert.show();
	}

	/**
	 * Offered only when the RaveAllowForceDisconnect setting is true. Yes calls
	 * connectToExistingRaveAccount with true, whereas every other connect path in this class
	 * passes false. The result returns through loginListener. No logs the provider out.
	 */
	private void forceUserConnection(LoginProvider provider) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        String yourString = getLocalizedString("Your");
        String alreadyConnectedString = getLocalizedString("account is already connected to a different Rave account");
        String wouldYouLikeToConnectItHereString = getLocalizedString("Would you like to connect it here instead?");
		b.setMessage(yourString + " " + provider.getDisplayName() + " " + alreadyConnectedString + ". " + wouldYouLikeToConnectItHereString);

        b.setPositiveButton(getLocalizedString("Yes"), new DialogInterface.OnClickListener() {

            @Override
			public void onClick(DialogInterface di, int whichButton) {
                dismissProgress = true;
                provider.connectToExistingRaveAccount(true);
                setAllConnectButtonsEnabled(true);
            }
		});

        b.setNegativeButton(getLocalizedString("No"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int whichButton) {
                provider.logOut();
                setAllConnectButtonsEnabled(true);
            }
        });

        AlertDialog alert = b.create();
		alert.show();
	}

	/**
	 * Picks a provider-specific message from RaveAssetsContext. An unmatched type keeps the
	 * localized "Error" text. Only the "BigFish" comparison ignores case. Pressing OK logs the
	 * provider out and re-enables the connect buttons.
	 */
	private void showForceDisconnectIsNotAllowedDialog(LoginProvider provider) {

        CharSequence message = getLocalizedString("Error");

		String providerType = provider.getType();
        if (providerType.equals("Facebook")) {
            message = RaveAssetsContext.getInstance().getString(getActivity(), "FBAccountAlreadyConnectedToAnotherRaveAccount");
        } else if (providerType.equals("Twitter")) {
            message = RaveAssetsContext.getInstance().getString(getActivity(), "TWAccountAlreadyConnectedToAnotherRaveAccount");
        } else if (providerType.equals("Google+")) {
            message = RaveAssetsContext.getInstance().getString(getActivity(), "GPAccountAlreadyConnectedToAnotherRaveAccount");
        } else if(providerType.equalsIgnoreCase("BigFish")){
            message = RaveAssetsContext.getInstance().getString(getActivity(), "BFAccountAlreadyConnectedToAnotherRaveAccount");
        }


        BigFishErrorAlertDialogBuilder builder = new BigFishErrorAlertDialogBuilder();
        builder.setMessage(message);
        builder.setPositiveButtonText(getLocalizedString("OK"));
        builder.setOnPositiveClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                provider.logOut();
                setAllConnectButtonsEnabled(true);
            }
        });
        builder.create(getContext()).show();
	}

	protected void updateLabels() {
        // The logout button is looked up in the activity on each call, rather than kept in a
        // field.
        Button logoutButton = (Button) getActivity().findViewById(ANECompat.context.getResourceId("id.logout"));

		if (MidaLor.isLoggedIn() && MidaLor.getCurrentUser() != null) {
			RaveUser me = MidaLor.getCurrentUser();
			if (displayNameView != null) {
				displayNameView.setText(me.getDisplayName());
			}
			// A user without a username shows the literal "Anonymous", which is not passed through
			// getLocalizedString.
			if (me.getUsername() != null)
			{
				userNameView.setText(me.getUsername());
			}
			else
			{
				userNameView.setText("Anonymous");
			}
			if (raveIdView != null) {
				raveIdView.setText(me.getRaveId());
			}
            logoutButton.setText("LogOut");
        } else {
			// The logged-out state puts a localized placeholder in the name field and blanks the
			// username and id views.
			if (displayNameView != null) {
                displayNameView.setText(getLocalizedString("Not Logged In"));
            }
			userNameView.setText("");
			if (raveIdView != null) {
				raveIdView.setText("");
			}
            logoutButton.setText("Login As Guest");
		}
	}

    /**
     * Asks the SDK whether the named provider is ready. The answer arrives in a listener and is
     * posted to a Handler before it updates the button and the cache through
     * setLoginProviderStatus.
     */
    private void checkReadinessOf(final String providerName)
    {
        MidaLor.checkReadinessOf(providerName, new LoginProvider.RaveReadinessListener() {

            @Override
            public void onComplete(final LoginProvider.RaveReadyStatus raveReadyStatus) {

                // A result that arrives after the scene has lost its activity is dropped, because
                // setButtonText needs the activity to find views.
                if( getActivity() == null ) {
                    return;
                }

                // Handler ensures this runs from the Main Thread
                Handler h = new Handler();
                h.post( new Runnable() {
                    @Override
                    public void run() {

                        setLoginProviderStatus(providerName, raveReadyStatus);
                    }
                });
            }
        });
    }

	/**
	 * Labels are redrawn at once from the cached user and again after updateCurrent succeeds. Four
	 * independent readiness checks then update each provider button as their answers arrive, and
	 * the phone book connection state is cached under the current user id.
	 */
	protected void refreshControls() {
		updateLabels();

        // update other labels (like display name etc.)
		MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {

            @Override
			public void onComplete(RaveException ex) {
				if (ex == null) {
					updateLabels();
					// Each save makes its own edit and commit, so this block does five separate
					// preference writes.
					if (preferencesHelper != null) {
						preferencesHelper.saveDisplayName(MidaLor.getCurrentUser().getDisplayName());
						preferencesHelper.saveEmail(MidaLor.getCurrentUser().getEmail());
						preferencesHelper.saveUserName(MidaLor.getCurrentUser().getUsername());
						preferencesHelper.saveRaveId(MidaLor.getCurrentUser().getRaveId());
						preferencesHelper.saveProfilePictureUrl(MidaLor.getCurrentUser().getPictureURL());
					}
				}
			}
		});

        checkReadinessOf("BigFish");
        checkReadinessOf("Facebook");
        checkReadinessOf("Google+");
        checkReadinessOf("Twitter");
		boolean isPhoneBookConnected = PhoneBookContactsHelper.isPhoneBookConnected(getCurrentUserRaveID());
		if (preferencesHelper != null) {
			preferencesHelper.saveContactsState(isPhoneBookConnected);
		}
	}

    /**
     * Any status other than READY is cached as false, and provider names outside the four handled
     * here are ignored. Example: "Twitter" with READY stores twitter_state = true and labels that
     * button "Disconnect".
     */
    protected void setLoginProviderStatus(String providerName, LoginProvider.RaveReadyStatus raveReadyStatus) {
        if ("BigFish".equals(providerName)) {
            if (preferencesHelper != null) {
				preferencesHelper.saveBigFishState(raveReadyStatus == LoginProvider.RaveReadyStatus.READY);
			}
            setBigFishStatus(raveReadyStatus);
        } else if ("Facebook".equals(providerName)) {
            if (preferencesHelper != null) {
				preferencesHelper.saveFacebookState(raveReadyStatus == LoginProvider.RaveReadyStatus.READY);
			}
            setFacebookStatus(raveReadyStatus);
        } else if ("Google+".equals(providerName)) {
            if (preferencesHelper != null) {
				preferencesHelper.saveGPlusState(raveReadyStatus == LoginProvider.RaveReadyStatus.READY);
			}
            setGplusStatus(raveReadyStatus);
        } else if ("Twitter".equals(providerName)) {
            if (preferencesHelper != null) {
				preferencesHelper.saveTwitterState(raveReadyStatus == LoginProvider.RaveReadyStatus.READY);
			}
            setTwitterStatus(raveReadyStatus);
        }
    }

    protected void setTwitterStatus(LoginProvider.RaveReadyStatus raveReadyStatus) {
        RaveLog.i(TAG, "Twitter is " + raveReadyStatus);
        // The label describes what the next tap does. toggleLoginProvider disconnects a ready
        // provider and connects one that isn't ready.
        setButtonText(ANECompat.context.getResourceId("id.twitterStatusButton"), raveReadyStatus == LoginProvider.RaveReadyStatus.READY ? getLocalizedString("Disconnect") : getLocalizedString("Connect"));
    }

    protected void setGplusStatus(LoginProvider.RaveReadyStatus raveReadyStatus) {
        RaveLog.i(TAG, "Gplus is " + raveReadyStatus);
        setButtonText(ANECompat.context.getResourceId("id.gplusStatusButton"), raveReadyStatus == LoginProvider.RaveReadyStatus.READY ? getLocalizedString("Disconnect") : getLocalizedString("Connect"));
    }

    protected void setFacebookStatus(LoginProvider.RaveReadyStatus raveReadyStatus) {
        RaveLog.i(TAG, "Facebook is " + raveReadyStatus);
        setButtonText(ANECompat.context.getResourceId("id.facebookStatusButton"), raveReadyStatus == LoginProvider.RaveReadyStatus.READY ? getLocalizedString("Disconnect") : getLocalizedString("Connect"));
    }

	protected void setBigFishStatus(LoginProvider.RaveReadyStatus raveReadyStatus) {
        RaveLog.i(TAG, "BigFish is " + raveReadyStatus);
        setButtonText(ANECompat.context.getResourceId("id.bigfishStatusButton"), raveReadyStatus == LoginProvider.RaveReadyStatus.READY ? getLocalizedString("Disconnect") : getLocalizedString("Connect"));
    }

	/**
	 * Reads the user from usersManager.getCurrent, the object updateCurrent just refreshed, and
	 * copies its fields into the cache.
	 */
	private void onNewMe() {
		RaveUser cachedMe = MidaLor.usersManager.getCurrent();
		MidaLor.getProgress().dismiss();

		updateLabels();

		if (preferencesHelper != null) {
			preferencesHelper.saveDisplayName(cachedMe.getDisplayName());
			preferencesHelper.saveEmail(cachedMe.getEmail());
			preferencesHelper.saveUserName(cachedMe.getUsername());
			preferencesHelper.saveRaveId(cachedMe.getRaveId());
			preferencesHelper.saveProfilePictureUrl(cachedMe.getPictureURL());
		}

		MidaLor.getProgress().dismiss();
	}

	/**
	 * The id is searched in the whole activity view hierarchy. When the id isn't found, nothing
	 * happens.
	 */
	private void setButtonText(int id, CharSequence buttonString) {
		Activity activity = getActivity();
        Button button = (Button) activity.findViewById(id);
		if (button != null) {
			button.setText(buttonString);
		}
	}

	/**
	 * Connect buttons are disabled first, and the result paths re-enable them. A ready provider is
	 * disconnected, and success triggers refreshControls. A provider that isn't ready gets
	 * connectToExistingRaveAccount(false), whose outcome arrives later through loginListener.
	 */
	private void toggleLoginProvider(String providerType) {
		LoginProvider loginProvider = MidaLor.getManager().getLoginProvider(providerType);

		setAllConnectButtonsEnabled(false);
		
        if (loginProvider.isReady()) {
            loginProvider.disconnectFromExistingRaveAccount(new RaveCompletionListener() {

                @Override
                public void onComplete(RaveException ex) {

                    if (ex == null) {

                        refreshControls();
                    }
                }
            });
        } else {
			loginProvider.connectToExistingRaveAccount(false);
		}
	}

	/**
	 * Uses the values saved by earlier refreshes. Missing keys read as false and "", so on a first
	 * run every button reads "Connect" and the text views are empty. These labels are the literal
	 * strings, not the localized ones setBigFishStatus and its siblings use.
	 */
	protected void fillInDataFromCache() {
        setButtonText(ANECompat.context.getResourceId("id.twitterStatusButton"), preferencesHelper.getTwitterState() ? "Disconnect" : "Connect");
        setButtonText(ANECompat.context.getResourceId("id.gplusStatusButton"), preferencesHelper.getGPlusState() ? "Disconnect" : "Connect");
        setButtonText(ANECompat.context.getResourceId("id.facebookStatusButton"), preferencesHelper.getFacebookState() ? "Disconnect" : "Connect");
        setButtonText(ANECompat.context.getResourceId("id.bigfishStatusButton"), preferencesHelper.getBigFishState() ? "Disconnect" : "Connect");

		displayNameView.setText(preferencesHelper.getDisplayName());
		userNameView.setText(preferencesHelper.getUserName());
		raveIdView.setText(preferencesHelper.getRaveId());
	}

    /**
     * Empty hooks that subclasses can override. The login listener calls them after a provider
     * connects, passing the handler that re-enables buttons.
     */
    protected void showFacebookConnectedMessage(BigFishDialogScene.DismissHandler dismissHandler) {}

    protected void showTwitterConnectedMessage(BigFishDialogScene.DismissHandler dismissHandler) {}

    protected void showGplusConnectedMessage(BigFishDialogScene.DismissHandler dismissHandler) {}

    protected void showContactsAddedMessage(BigFishDialogScene.DismissHandler dismissHandler) {}

    /**
     * A no-op here, although the toggle and result paths call it to lock and unlock the connect
     * buttons during a provider operation.
     */
    protected void setAllConnectButtonsEnabled(boolean isEnabled) {}

    protected void setGplusButtonEnabled(boolean isEnabled) {}

    protected void setFacebookButtonEnabled(boolean isEnabled) {}

    protected void setTwitterButtonEnabled(boolean isEnabled) {}

    protected void setAllButtonsEnabled(boolean isEnabled) {}
    
    /**
     * The id comes from the login manager's cached value and is used as the key for the phone book
     * connection check in refreshControls.
     */
    protected String getCurrentUserRaveID() {
        return MidaLor.getManager().getLoginManager().getCachedRaveID();
    }

    public void setListener(AccountInfoSceneListener listener)
    {
        accountInfoListener = listener;
    }

    /**
     * Marks completion before calling out, so onDestroy won't report a second time. Anything the
     * listener throws is caught and logged, so it doesn't propagate to the caller, such as
     * onDestroy. The second argument is always null here.
     */
    protected void callbackSceneComplete(boolean didLogout)
    {
        callbackDone = true;
        if( accountInfoListener != null )
        {
            try
            {
                accountInfoListener.onSceneComplete(didLogout, null);
            }
            catch(Throwable t)
            {
                RaveLog.e(TAG, "An error occured inside the onSceneComplete() callback of " + accountInfoListener.getClass().getName() + " listening to AccountInfo", t);
            }
        }
    }
    
    /**
     * Wraps the private "settings_cache" preference file. Each save opens its own editor and calls
     * commit, which writes synchronously; the boolean that commit returns is not checked.
     */
    protected static class SharedPreferencesHelper {
        private SharedPreferences prefs;

        private final String BIG_FISH_STATE = "big_fish_state";
        private final String FACEBOOK_STATE = "facebook_state";
        private final String TWITTER_STATE = "twitter_state";
        private final String CONTACTS_STATE = "contacts_state";
        private final String GPLUS_STATE = "gplus_state";
        private final String DISPLAY_NAME = "display_name";
        private final String USER_NAME = "user_name";
        private final String RAVE_ID = "rave_id";
        private final String EMAIL = "email";
        private final String PROFILE_PICTURE_URL = "profile_picture_url";
        private final String SWITCH_STATE = "switch_state";

        public SharedPreferencesHelper(Context context) {
            prefs = context.getSharedPreferences("settings_cache", Context.MODE_PRIVATE);
        }

        public void saveBigFishState(boolean bigFishState) {
            prefs.edit().putBoolean(BIG_FISH_STATE, bigFishState).commit();
        }

        public boolean getBigFishState() {
            // Returns false when the key has never been saved.
            return prefs.getBoolean(BIG_FISH_STATE, false);
        }

        public void saveFacebookState(boolean facebookState) {
            prefs.edit().putBoolean(FACEBOOK_STATE, facebookState).commit();
        }

        public boolean getFacebookState() {
            return prefs.getBoolean(FACEBOOK_STATE, false);
        }

        public void saveTwitterState(boolean twitterState) {
            prefs.edit().putBoolean(TWITTER_STATE, twitterState).commit();
        }

        public boolean getTwitterState() {
            return prefs.getBoolean(TWITTER_STATE, false);
        }

        public void saveContactsState(boolean contactsState) {
            prefs.edit().putBoolean(CONTACTS_STATE, contactsState).commit();
        }

        public boolean getContactsState() {
            return prefs.getBoolean(CONTACTS_STATE, false);
        }

        public void saveGPlusState(boolean gPlusState) {
            prefs.edit().putBoolean(GPLUS_STATE, gPlusState).commit();
        }

        public boolean getGPlusState() {
            return prefs.getBoolean(GPLUS_STATE, false);
        }

        public void saveDisplayName(String displayName) {
            // Passing null to putString removes the key, so a null display name saved here reads
            // back as "" from getDisplayName.
            prefs.edit().putString(DISPLAY_NAME, displayName).commit();
        }

        public String getDisplayName() {
            return prefs.getString(DISPLAY_NAME, "");
        }

        public void saveEmail(String email) {
            prefs.edit().putString(EMAIL, email).commit();
        }

        public String getEmail() {
            return prefs.getString(EMAIL, "");
        }

        public void saveUserName(String userName) {
            // Example: a user with no username is saved as null, which removes the key, and
            // fillInDataFromCache then shows "" rather than "Anonymous".
            prefs.edit().putString(USER_NAME, userName).commit();
        }

        public String getUserName() {
            return prefs.getString(USER_NAME, "");
        }

        public void saveRaveId(String raveId) {
            prefs.edit().putString(RAVE_ID, raveId).commit();
        }

        public String getRaveId() {
            // Defaults to "" when missing, like the other string getters. fillInDataFromCache puts
            // that empty text into the id view.
            return prefs.getString(RAVE_ID, "");
        }

        public void saveProfilePictureUrl(String url) {
            prefs.edit().putString(PROFILE_PICTURE_URL, url).commit();
        }

        public String getProfilePictureUrl() {
            return prefs.getString(PROFILE_PICTURE_URL, "");
        }

        public void saveSwitchState(boolean isEnabled) {
            // Stored the same way as the provider flags, as a boolean that defaults to false.
            prefs.edit().putBoolean(SWITCH_STATE, isEnabled).commit();
        }

        public boolean getSwitchState() {
            return prefs.getBoolean(SWITCH_STATE, false);
        }
    }
}
