/*
 * Shows a modal scene that offers to connect Facebook, Google+ and the phone book so the user's
 * contacts can be matched. Only the services not yet connected are placed into numbered slots of
 * the XML layout, and the scene finishes itself when none remain. The constructor sets up the slot
 * names, tap handlers and a login listener; onSceneViewCreated looks up the three widgets and
 * calls updateUI, which each later change of state calls again to rebuild the slots. Tapping a
 * social toggle connects or disconnects that provider, and the outcome comes back through the
 * login listener, which is attached to every login provider between onStart and onStop. Account
 * conflicts reported after login lead to merge, reconnect or log-out dialogs.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.login.LoginProviderCallbackListener;
import co.midalor.sdk.login.LoginProviderProfile;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.xmlscene.builder.widget.FacebookConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GPlusConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.PhoneBookConnectWidget;
import co.midalor.sdk.util.PhoneBookContactsHelper;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;

/**
 * The Find Friends page is used to discover contacts who are already registered on Rave using their Facebook, GPlus, and/or phone book contacts. The Find Friends page will not show content related to social network or phone book if that service is already connected.
 * 
 */
public class FindFriendsScene extends ModalWindowScene {
	public static final String SCENE_NAME = "FindFriends";
    public static final String FRAGMENT_TAG = FindFriendsScene.class.getName();
    private static final String TAG = FindFriendsScene.class.getSimpleName();

	/**
	 * XML ids of the layout containers that updateUI fills in order. There are four, but updateUI
	 * uses at most three, so indexes 0 to 2 are the only ones reached.
	 */
	private String[] slots;
	
	
	/**
	 * Each widget stays null if its id is not found in the layout, and updateUI then skips that
	 * service entirely.
	 */
	private FacebookConnectWidget facebookConnectWidget;
	private GPlusConnectWidget gPlusConnectWidget;
	private PhoneBookConnectWidget phoneBookWidget;

	/**
	 * Created in the constructor, so it already exists when onStart attaches it to the providers.
	 */
	private LoginProviderCallbackListener loginListener;
	/**
	 * Set just before a reconnect is started from a conflict dialog; the next login result
	 * dismisses the progress display and clears the flag.
	 */
	private boolean dismissProgress;
	
    /**
     * Returns true if the Find Friends screen should be showned to the user. The Find Friends screen should be hidden if the user already connected to Facebook and Google+ and submitted the contacts from phone book.
     *
     * @return true if the screen should be showned.
     */
    public static boolean shouldShow() {
        // Returns false only when both social providers are ready and the phone book is marked
        // connected for the cached user ID; any single missing connection keeps the scene worth
        // showing.
        String userId = MidaLor.getManager().getLoginManager().getCachedRaveID();
    	if(MidaLor.isProviderReady("Facebook") && MidaLor.isProviderReady("Google+") && PhoneBookContactsHelper.isPhoneBookConnected(userId)) {
    	    return false;
        }
        return true;

    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is removed again in onStop, so login results reach this scene only while it
        // is started.
        for (LoginProvider p : MidaLor.getManager().getLoginProviders()) {
            p.addListener(loginListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (LoginProvider p : MidaLor.getManager().getLoginProviders()) {
            p.removeListener(loginListener);
        }
    }

	public FindFriendsScene(Activity activity){
		super(activity);
    	// Must be set before anything can call updateUI, because moveToSlot indexes this array.
    	slots = new String[] {"slot1", "slot2", "slot3", "slot4" };
		addOnTapListeners();
		initProviderLoginListener();
	}

	@Override
	protected String getXmlResourceFileName() {
		return "FindFriendsScene.xml";
	}

	@Override
	protected String getCSSResourceFileName() {
		return "FindFriendsScene.css";
	}

	private void moveToSlot(int slotNum, View view){
		// The slot is looked up again on each call rather than cached, so it reflects the current
		// layout.
		ViewGroup slot = (ViewGroup)findViewByXMLId(slots[slotNum]);
		ViewGroup actualParent = (ViewGroup)view.getParent();
		// A view with no parent was detached earlier by hideView, which also set it to GONE. It
		// has to be made visible again here, or it would sit in its slot while staying invisible.
		if(actualParent != null){
			actualParent.removeView(view);
		} else {
			// hidden by hideView: shown again
			view.setVisibility(View.VISIBLE);
		}
		
		// A missing slot leaves the view detached. Clearing the slot first means a slot holds only
		// the widget most recently moved into it.
		if(slot != null){
			slot.removeAllViews();
			slot.addView(view);
		}
	}
	
    @Override
    public void onSceneViewCreated(ViewGroup view) {
    	facebookConnectWidget = findWidgetById("facebook-connect-widget", FacebookConnectWidget.class);
    	gPlusConnectWidget = findWidgetById("gplus-connect-widget", GPlusConnectWidget.class);
    	phoneBookWidget = findWidgetById("phone-book-connect-widget", PhoneBookConnectWidget.class);
    	// Lays out the slots as soon as the widgets exist, so services that are already connected
    	// never appear.
    	updateUI();
    }

    private void hideView(View view){
    	ViewGroup actualParent = (ViewGroup)view.getParent();
		// No parent means the view is already hidden, so calling this twice does nothing the
		// second time.
		if(actualParent == null){
			return;
		}
		view.setVisibility(View.GONE);
		actualParent.removeView(view);
    	actualParent.requestLayout();
    }
    
    /**
     * Walks Facebook, Google+ and the phone book in that order and gives each unconnected service
     * the next free slot. For example, with Facebook ready but Google+ and the phone book not
     * connected, Facebook is hidden, Google+ goes to slot1 and the phone book to slot2. The
     * counter reaches at most 3, which stays within the four slots.
     */
    private void updateUI(){
    	int slot = 0;
    	if(facebookConnectWidget != null){
    		if(!MidaLor.isProviderReady("Facebook")){
    			moveToSlot(slot++, facebookConnectWidget.getBuildingResult().view);
    		} else {
    		    hideView(facebookConnectWidget.getBuildingResult().view);
    	   	}
    	}
    	
    	if(gPlusConnectWidget != null){
    		if(!MidaLor.isProviderReady("Google+")){
    			moveToSlot(slot++, gPlusConnectWidget.getBuildingResult().view);
    		} else {
    		    hideView(gPlusConnectWidget.getBuildingResult().view);
    	   	}
    	}

    	if(phoneBookWidget != null){
    		if(!PhoneBookContactsHelper.isPhoneBookConnected(getCurrentUserRaveID())){
    			moveToSlot(slot++, phoneBookWidget.getBuildingResult().view);
    		} else {
    		    hideView(phoneBookWidget.getBuildingResult().view);
    	   	}
    	}
    	
    	// nothing left to connect
    	if(slot == 0){
        	finish();
    	}
    	
    	
    }


	private void addOnTapListeners(){
    	// The first argument of each call is a layout id; the phone book toggle is registered
    	// under toggleConnect.
    	addOnTapListener("toggleFacebook", getFacebookToggleListener());
    	addOnTapListener("toggleGPlus", getGplusToggleListener());
    	addOnTapListener("toggleConnect", getPhoneBookToggleListener());
	}

    //TODO refactor - duplicate code
	private View.OnClickListener getGplusToggleListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// Without a network, nothing is toggled and only the no-connection dialog appears.
		    	if(MidaLor.isNetworkAvailable(getActivity())){
		    		toggleLoginProvider("Google+");
		    	} else {
		    		// Display a message indicating they need to have an Internet connection to connect with google+
		    		showNoConnectionDialog();
		    	}
			}
		};
	}

	private View.OnClickListener getFacebookToggleListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	// Toggle the facebook connection if the network is available
		    	if(MidaLor.isNetworkAvailable(getActivity())){
		    		toggleLoginProvider("Facebook");
		    	} else {
		    		// Display a message indicating they need to have an Internet connection to connect with facebook
		    		showNoConnectionDialog();
	    		}
				
			}
		};
	}

    private void toggleLoginProvider(final String loginProviderType){
    	// Only logs, because setAllConnectButtonsEnabled changes no view.
    	setAllConnectButtonsEnabled(false); // disable all buttons while processing
    	// If we aren't connected to this service, establish a connection
    	// otherwise disconnect it
		LoginProvider loginProvider = MidaLor.getManager().getLoginProvider(loginProviderType);
		if(loginProvider != null){
			// A ready provider is disconnected, and its completion only re-enables the buttons.
			// Otherwise a connection is started whose outcome arrives later in the login
			// listener's onLoginResult.
			if(loginProvider.isReady()){
				loginProvider.disconnectFromExistingRaveAccount(new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException error) {
                        setAllConnectButtonsEnabled(true); // reenable all buttons
                    }
                });
			} else {
				loginProvider.connectToExistingRaveAccount(false);
			}
		} else {
	    	// Reached when the manager has no provider registered for this type string.
	    	showErrorAlertDialog("No plugin found for " + loginProviderType);
		}
	}
	
	private View.OnClickListener getPhoneBookToggleListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// toggle the phone book contacts
				if(!PhoneBookContactsHelper.isPhoneBookConnected(getCurrentUserRaveID())){
		    		// If network connectivity, connect contacts, update cookie state, and make UI state connected
                	if (MidaLor.isNetworkAvailable(getActivity())) {
				
                		// The upload runs asynchronously, but the connected flag is set and the UI
                		// refreshed at once, so the widget is hidden before the upload finishes.
                		// If the upload fails, postPhoneBookContacts clears the flag and shows the
                		// widget again.
                		sendPhoneBookContacts();
                		PhoneBookContactsHelper.setPhoneBookConnected(getCurrentUserRaveID(), true);
                		updateUI();
                		
                	} else {
                		// Display a message indicating they need to have an Internet connection to connect with their phone book
                		showNoConnectionDialog();
                	}
				} else {
					// Disconnecting turns auto-update off and clears the flag. This branch does
					// not call updateUI.
					MidaLor.contactsManager.setPhoneBookAutoUpdate(false); // disable phone book auto update and clear the connected state
					PhoneBookContactsHelper.setPhoneBookConnected(getCurrentUserRaveID(), false);
				}
			}
		};
	}

	private String getCurrentUserRaveID(){
		return MidaLor.getManager().getLoginManager().getCachedRaveID();
	}
	
    private void sendPhoneBookContacts() {
    	// The query runs on an AsyncQueryHandler bound to the activity's content resolver, and its
    	// result arrives in onQueryComplete.
    	PhoneBookContactsHelper.queryPhoneBookContacts(new AsyncQueryHandler(getActivity().getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				super.onQueryComplete(token, cookie, cursor);
				ArrayList<String> contactEmails = PhoneBookContactsHelper.parseContactsCursor(cursor);
				// An empty email list skips the upload entirely but still shows the contacts-added
				// message, so the user sees the same confirmation as after a successful upload.
				if (contactEmails.size() > 0) {
					postPhoneBookContacts(contactEmails);
				} else {
					// todo - we always show some message, we should show same here 
					showContactsAddedMessage(null);
				}
			}
    	});
    }

	private void postPhoneBookContacts(ArrayList<String> contactEmails) {
    	// The cancel handler does nothing, so the progress display only goes away in the
    	// completion below.
    	MidaLor.getProgress().show("Updating contacts", new RaveProgressDisplay.CancelHandler(){

			@Override
			public void onCancel() {
			}
    	});
    	
		MidaLor.contactsManager.addPhoneBookContactsByEmail(contactEmails, new RaveCompletionListener() {

			@Override
			public void onComplete(RaveException error) {
		    	MidaLor.getProgress().dismiss();
				// On failure the connected flag is cleared, the widget is shown again for a retry
				// with the error, and auto-update is left unchanged. Auto-update is switched on only
				// after a successful upload.
				if (error != null) {
					PhoneBookContactsHelper.setPhoneBookConnected(getCurrentUserRaveID(), false);
					updateUI();
					showErrorAlertDialog(error.getLocalizedMessage());
				} else {
					showContactsAddedMessage(null);
					MidaLor.contactsManager.setPhoneBookAutoUpdate(true);
					PhoneBookContactsHelper.setPhoneBookConnected(getCurrentUserRaveID(), true);
				}
			}
		});
	}

	private void showFacebookConnectedMessage(BigFishDialogScene.DismissHandler dismissHandler){
    	// Uses the widget's message text, so it relies on facebookConnectWidget having been found
    	// in the layout.
    	showMessageAlertDialog(dismissHandler, getLocalizedString(facebookConnectWidget.getConnectedMessage()));
    }

	private void showGplusConnectedMessage(BigFishDialogScene.DismissHandler dismissHandler){
    	showMessageAlertDialog(dismissHandler, getLocalizedString(gPlusConnectWidget.getConnectedMessage()));
    }

	private void showContactsAddedMessage(BigFishDialogScene.DismissHandler dismissHandler){
    	    showMessageAlertDialog(dismissHandler, getLocalizedString(phoneBookWidget.getContactsAddedMessage()));
    }

    /**
     * Only writes the requested state to the log; no view is enabled or disabled.
     */
    private void setAllConnectButtonsEnabled(boolean bEnabled) {
    	RaveLog.i(TAG, "setAllConnectButtonsEnabled " + bEnabled );
    }


    private void initProviderLoginListener(){
    	this.loginListener =  new LoginProviderCallbackListener() {
            @Override
            public void onProfileRetrieved(LoginProviderProfile profile) {
            }
            
            @Override
            public void onLoginResult(LoginProvider loggedInProvider, LoginProvider.LoginResult loginResult, LoginProvider.PostLoginResult postLoginResult) {
            	// One handler serves every dialog raised for this result, and dismissing any of
            	// them re-enables the buttons.
            	DialogDismissHandler dialogDismissHandler = new DialogDismissHandler(loggedInProvider);
            	
            	// For an error or a cancel, updateUI is skipped. If the inherited
            	// handleSocialProviderConfigError reports that it handled the problem, nothing
            	// more happens here; otherwise the switch below still runs on the post-login
            	// result.
            	if(loginResult == LoginProvider.LoginResult.ERROR || loginResult == LoginProvider.LoginResult.CANCELED){
                	if(handleSocialProviderConfigError(loggedInProvider, dialogDismissHandler)){
                		return;
                	}
                } else {
                    updateUI(); // update only if no error  
                }
           
                switch (postLoginResult) {
                case CONNECTED_TO_EXISTING_RAVE_ACCOUNT:
                	// Provider types are compared ignoring case here. Any other provider type gets
                	// no message.
                	if(loggedInProvider.getType().equalsIgnoreCase("Facebook")){
                		showFacebookConnectedMessage(dialogDismissHandler);
                	} else if(loggedInProvider.getType().equalsIgnoreCase("Google+")){
                		showGplusConnectedMessage(dialogDismissHandler);
                	}
                    break;
                case UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT:
                    // unable to connect to the existing Rave account
                	showErrorAlertDialog(dialogDismissHandler, "Error connecting to " + loggedInProvider.getType() + ", try again later");
                    break;
                case UNABLE_TO_CONNECT_USER_ALREADY_ASSOCIATED:
                    // The user is already associated with a different Rave account
                    if (RaveSettings.getAsBoolean(RaveSettings.General.AutoMergeOnConnect)) {
                        MidaLor.authenticationManager.mergeAccountWith(loggedInProvider.getType(), new RaveCompletionListener() {

                            @Override
                            public void onComplete(RaveException error) {
                                updateUI();
                                if (error != null) {
                                    showErrorAlertDialog(error.getLocalizedMessage());
                                }
                                setAllConnectButtonsEnabled(true);
                            }
                        });
                    } else {
                        // This setting is read by a plain string key, unlike the
                        // AutoMergeOnConnect constant above.
                        if (RaveSettings.getAsBoolean("RaveAllowForceDisconnect")) {
                            forceUserConnection(loggedInProvider);
                        } else {
                            showForceDisconnectIsNotAllowedDialog(loggedInProvider);
                        }
                    }
                    break;
                case UNABLE_TO_CONNECT_RAVE_ALREADY_ASSOCIATED:
                    // This Rave account is already associated with a different provider account
                    disassociateRaveConnection(loggedInProvider);
                    break;
                default:
                    setAllConnectButtonsEnabled(true);
                    break;
                }
                
                // dismiss progress dialog, if it was show up
                if (dismissProgress) {
                    MidaLor.getProgress().dismiss();
                    dismissProgress = false;
                }
                
            }
        };
    }

    /**
     * The Yes path shows progress, disconnects the provider and reconnects it, while No logs the
     * provider out. Either way the buttons are re-enabled.
     */
    protected void disassociateRaveConnection(final LoginProvider loginProvider) {
        // Confirm disconnect from old rave account
    	AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(getActivity());
        confirmDialogBuilder.setMessage(getLocalizedString("You previously logged in with a different") + " " 
                                        + loginProvider.getDisplayName() + " "+ getLocalizedString("account") 
                                        + ".  " + getLocalizedString("Do you want to connect this account instead?"));
        
        confirmDialogBuilder.setPositiveButton(getLocalizedString("Yes"), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MidaLor.getProgress().show("Connecting your account", new RaveProgressDisplay.CancelHandler(){
                	@Override
                	public void onCancel() {
                		RaveLog.i(TAG, "Unhandled cancel");
                	}
                });
                
                loginProvider.disconnectFromExistingRaveAccount(new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException error) {
                    	
                    	// On failure, the progress display is dismissed here, because no new login
                    	// result will arrive to close it.
                    	if (error != null) {
                            RaveLog.e(TAG, "Error - " + error.getMessage(), error);
                            MidaLor.getProgress().dismiss();
                        } else {
                        	// The flag must be set before connecting, so that the resulting
                        	// onLoginResult call closes the progress shown above.
                        	dismissProgress = true;
                            loginProvider.connectToExistingRaveAccount(false);
                        }
                    	
                    	setAllConnectButtonsEnabled(true);
                    }
                });
            }
        });
        
        confirmDialogBuilder.setNegativeButton(getLocalizedString("No"), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Logging out drops the provider login that caused the conflict.
                loginProvider.logOut();
                setAllConnectButtonsEnabled(true);
            }
        });
        
        confirmDialogBuilder.create().show();
    }
    
    protected void forceUserConnection(final LoginProvider loginProvider) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getLocalizedString("Your") +" "+ loginProvider.getDisplayName() + ' ' + 
        		getLocalizedString("account is already connected to a different Rave account") + ". " +
        		getLocalizedString("Would you like to connect it here instead?"));
        builder.setPositiveButton(getLocalizedString("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dismissProgress = true;
                // Passes true, unlike the false passed by every other connect call in this class.
                // The login listener then handles the new result.
                loginProvider.connectToExistingRaveAccount(true);
                setAllConnectButtonsEnabled(true);
            }
        });

        builder.setNegativeButton(getLocalizedString("No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loginProvider.logOut();
                setAllConnectButtonsEnabled(true);
            }
        });

        builder.create().show();
    }

    protected void showForceDisconnectIsNotAllowedDialog(final LoginProvider loginProvider) {
        // The localized "Error" text remains the message for any provider type other than the
        // three matched below.
        CharSequence message = getLocalizedString("Error");
        String providerType = loginProvider.getType();
        // Facebook and Google+ are matched case-sensitively, while BigFish is matched ignoring
        // case.
        if (providerType.equals("Facebook")) {
            message = RaveAssetsContext.getInstance().getString(getActivity(), "FBAccountAlreadyConnectedToAnotherRaveAccount");
        } else if (providerType.equals("Google+")) {
            message = RaveAssetsContext.getInstance().getString(getActivity(), "GPAccountAlreadyConnectedToAnotherRaveAccount");
        } else if (providerType.equalsIgnoreCase("BigFish")) {
            message = RaveAssetsContext.getInstance().getString(getActivity(), "BFAccountAlreadyConnectedToAnotherRaveAccount");
        }
        
        

        // Dismissing or cancelling the error dialog logs the provider out, so the conflicting
        // login is not kept.
        BigFishDialogScene.DismissHandler handler = new BigFishDialogScene.DismissHandler() {
			@Override
			public void onDismiss(boolean canceled) {
				loginProvider.logOut();
				setAllConnectButtonsEnabled(true);
			}
		};
    	
		showErrorAlertDialog(handler, message);
    }
    
    class DialogDismissHandler implements BigFishDialogScene.DismissHandler {
    	/**
    	 * Stored by the constructor but not read by onDismiss.
    	 */
    	private LoginProvider provider;
    	
    	public DialogDismissHandler(LoginProvider lp){
    		this.provider = lp;
    	}

		@Override
		public void onDismiss(boolean canceled) {
			setAllConnectButtonsEnabled(true);
		}
    } 

}
