/*
 * Shows a modal scene where the current user edits email, screen name, birthday and profile
 * picture, and toggles the Facebook, Google+ and phone book connections. Edits are collected in
 * pendingFields and switch the scene into a pending-save mode with Save and Cancel buttons. Save
 * checks the fields, copies them onto the current user, pushes the user with
 * usersManager.pushCurrent, then uploads any pending picture. Login provider results reach one
 * shared listener, attached in onStart and removed in onStop, which updates the switch widgets or
 * opens dialogs on a posted Runnable. updateLabels refills the fields from the user and then lays
 * pending edits over them. callbackDone records that signUpListener has been given a result, so
 * the wrapping scene listener and onDestroy do not report a second time.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.AsyncQueryHandler;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.midalor.bigfishscenepack.BigFishLoginProvider;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishSignUpListener;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsers;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.login.LoginProviderCallbackListener;
import co.midalor.sdk.login.LoginProviderProfile;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.xmlscene.builder.widget.FacebookConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GPlusConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.LoggedInProfilePictureWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.PhoneBookConnectWidget;
import co.midalor.sdk.util.PhoneBookContactsHelper;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RaveAccountInfoScene extends ModalWindowScene {

	private static final String TAG = RaveAccountInfoScene.class.getSimpleName();
	public static final String SCENE_NAME = "AccountInfo";
	public static final String FRAGMENT_TAG = RaveAccountInfoScene.class.getName();
	
	/**
	 * Set once signUpListener has been given a result, and reset each time the view is created.
	 * The scene listener installed in setListener and onDestroy both check it to avoid a second
	 * report.
	 */
	private boolean callbackDone = false;
	
	private EditText emailEdit;
	private EditText screenNameEdit;
	private EditText birthdayEdit;
	private Button loginButton;
	private TextView logoutButton;
	/**
	 * Template text read once from the layout. updateLabels replaces "{user}" in this copy each
	 * time, because the placeholder would be gone after a replacement on the button's own text.
	 */
	private String logoutButtonText;
	private Button saveButton;
	private Button cancelButton;
	private Button closeButton;
	
	private LoginProviderCallbackListener loginListener;
	
	/**
	 * Set when a dialog starts a provider reconnect. The next onLoginResult run dismisses the
	 * progress display and clears the flag.
	 */
	private boolean dismissProgress;
	
	/**
	 * True while there are unsaved edits. It chooses Save/Cancel over Close and makes back cancel
	 * instead of finish. It survives view recreation, and onSceneViewCreated reapplies it.
	 */
	private boolean pendingSaveMode = false;
	/**
	 * ARGB colour set on fields that updateLabels fills from the user's stored data.
	 */
	private static final int TEXT_ENABLED_COLOR = 0xff666666;
	/**
	 * Original hint of the birthday field, saved so allowPersonalization can restore it after
	 * showing the locked placeholder.
	 */
	private CharSequence birthdayHint;
	/**
	 * True only while updateLabels runs, so its own setText calls are not recorded as edits by the
	 * text watchers. The birthday click handler also checks it.
	 */
	private boolean ignoreTextChanges = false;
	private boolean progressDialogCanceled = false;

	private LoggedInProfilePictureWidget profilePictureWidget;
	/**
	 * Unsaved edits keyed "email", "screenName", "birthday" and "profilePicture", the last holding
	 * a local file path. Created in the constructor, so edits outlive view recreation. Cleared
	 * only by cancel.
	 */
	private HashMap<String, String> pendingFields;
	
	private FacebookConnectWidget facebookConnectWidget;
	private GPlusConnectWidget gPlusConnectWidget;
	private PhoneBookConnectWidget phoneBookConnectWidget;
	
	/**
	 * Key for the phone book widget in providerConnectComponents and setProviderState. The phone
	 * book is not looked up as a LoginProvider; its state comes from PhoneBookContactsHelper.
	 */
	private static final String PHONEBOOK_PROVIDER_TYPE = "PhoneBook"; 
	/**
	 * On/off switch buttons and icons of one connect widget, looked up by XML id.
	 * setConnectWidgetState shows one member of each pair.
	 */
	protected static class ConnectWidgetComponents {
		public ImageView iconOff;
        public ImageView iconOn;
		public Button switchOn;
		public Button switchOff;
		
		/**
		 * All four views must have been found. Otherwise setConnectWidgetState leaves the widget
		 * as it is.
		 */
		public boolean isValid() {
			return (iconOn != null) && (iconOff != null)
					&& (switchOn != null) && (switchOff != null);
		}
	};
	
	/**
	 * Maps a provider type ("Facebook", "Google+" or the phone book key) to its widget views. It
	 * holds entries only for widgets in the layout. Looking up a type with no entry gives null,
	 * which setConnectWidgetState ignores.
	 */
	private HashMap<String, ConnectWidgetComponents> providerConnectComponents;
	
	/**
	 * Single MM/dd/yyyy pattern shared by the picker, formatBirthDate and the parse in
	 * saveProfile. For example, the fifth of March 2001 becomes "03/05/2001" and parses back to
	 * the same date.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
	private boolean showFindFriendsOnClose;
	
	private BigFishSignUpListener signUpListener;

	/**
	 * Keeps the listener for success results delivered by doCallback and the login scene. It also
	 * installs a scene listener that, if nothing has been reported yet, reports RESULT_CANCELED or
	 * RESULT_ERROR with the exception.
	 */
	public void setListener(BigFishSignUpListener signUpListener) {
		this.signUpListener = signUpListener;
		setListener(new RaveSceneListener() {
			@Override
			public void onSceneComplete(boolean canceled, RaveException ex) {
				if (!callbackDone && RaveAccountInfoScene.this.signUpListener != null) {
					try {
						RaveAccountInfoScene.this.signUpListener.onSceneComplete(
								canceled ? RaveCallbackResult.RESULT_CANCELED : RaveCallbackResult.RESULT_ERROR, null, ex);
					}
					catch(Throwable t) {
						RaveLog.e(TAG, "There was an error in the callback", t);
					}
					
					// Set even when the listener threw, so a failing callback is not retried.
					callbackDone = true;
				}
			}
		});
	}
	
	/**
	 * @deprecated Prefer {@link #setListener(BigFishSignUpListener)}
	 */
	@Deprecated
	public void setSignUpListener(BigFishSignUpListener signUpListener) {
		setListener(signUpListener);
	}
	
	/**
	 * Constructor for RaveAccountInfoScene
	 * @param activity Activity to display scene over
	 */
	public RaveAccountInfoScene(Activity activity) {
		// Tap handlers are bound by name before any view exists. The shared login listener is
		// built here so onStart can attach it.
		super(activity);
		addOnTapListeners();
		initProviderLoginListener();
		pendingFields = new HashMap<String, String>();
	}

	@Override
	protected String getXmlResourceFileName() {
		return "AccountInfoScene.xml";
	}
	
	@Override
	protected String getCSSResourceFileName() {
		return "AccountScene.css";
	}
	
	@Override
	public void onSceneViewCreated(ViewGroup view) {
		// Reset so each new showing of the scene can report a result again.
		callbackDone = false;
		
		emailEdit = (EditText) findViewByXMLId("email-label");
		if (emailEdit != null) {
			// Stops the keyboard from switching to the full-screen extract editor, so the field
			// itself stays visible.
			emailEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}
		
		// Unlike email and birthday, this field is used without a null check here, in save and in
		// updateLabels, so the layout must contain it.
		screenNameEdit = (EditText) findViewByXMLId("display-name-label");
		// The flag is ORed into the existing input type, so the layout's input class and other
		// flags are kept.
		screenNameEdit.setInputType(screenNameEdit.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		screenNameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
		birthdayEdit = (EditText) findViewByXMLId("birthday-label");
		if (birthdayEdit != null) {
			// Read before any allowPersonalization call replaces the hint.
			birthdayHint = birthdayEdit.getHint();
		}
		saveButton = (Button) findViewByXMLId("save-button");
		cancelButton = (Button) findViewByXMLId("cancel-button");
		closeButton = (Button) findViewByXMLId("close-button");
		
		generateDefaultImageStates(saveButton);
		generateDefaultImageStates(cancelButton);
		
		// A picture chosen in the widget is recorded as a pending edit and shown at once. It is
		// uploaded only after a successful profile save.
		profilePictureWidget = findWidgetById("profile-picture-widget", LoggedInProfilePictureWidget.class);
		if (profilePictureWidget != null) {
			if (profilePictureWidget != null) {
				profilePictureWidget.setSceneContext(RaveAccountInfoScene.this);
				profilePictureWidget.setListener(new LoggedInProfilePictureWidget.ProfilePictureListener() {
					@Override
					public void profilePictureSelected(String filename) {
						pendingFields.put("profilePicture", filename);
						switchToPendingSaveMode(true);
						
						updateProfilePicture();
					}
				});
			}
			
		}
		
		facebookConnectWidget = findWidgetById("facebook-connect-widget", FacebookConnectWidget.class);
	    gPlusConnectWidget = findWidgetById("gplus-connect-widget", GPlusConnectWidget.class);
	    phoneBookConnectWidget = findWidgetById("phone-book-connect-widget", PhoneBookConnectWidget.class);
	    
	    providerConnectComponents = new HashMap<String, ConnectWidgetComponents>();
	    
	    // Entries are made only for widgets present in the layout. The keys match the types passed
	    // to toggleLoginProvider and setProviderState.
	    if (facebookConnectWidget != null) {
	    	findProviderComponentsInWidget(facebookConnectWidget.getBuildingResult().view, "Facebook");
	    }
	    if (gPlusConnectWidget != null) {
	    	findProviderComponentsInWidget(gPlusConnectWidget.getBuildingResult().view, "Google+");
	    }
	    if (phoneBookConnectWidget != null) {
	    	findProviderComponentsInWidget(phoneBookConnectWidget.getBuildingResult().view, PHONEBOOK_PROVIDER_TYPE);
	    }
	    
		loginButton = (Button) findViewByXMLId("signin-button");
		logoutButton = (TextView) findViewByXMLId("signout-button");
		// The sign-out view is used without a null check, so the layout must contain it.
		logoutButtonText = logoutButton.getText().toString();
		
		if (emailEdit != null) {
			emailEdit.addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Only typing counts: ignoreTextChanges excludes updateLabels writes, and
					// hasFocus excludes text set on an unfocused field. Any edit enters
					// pending-save mode, but Save, birthday and picture controls unlock only while
					// the text is a valid email.
					if (!ignoreTextChanges && emailEdit.hasFocus()) {
						allowPersonalization(BigFishLoginProvider.isValidEmail(s.toString()));
						switchToPendingSaveMode(true);
						pendingFields.put("email", s.toString());
					}
				}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override public void afterTextChanged(Editable s) { }
			});
		}
		if (screenNameEdit != null) {
			screenNameEdit.addTextChangedListener(new TextWatcher() {
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (!ignoreTextChanges && screenNameEdit.hasFocus()) {
						String screenNameText = s.toString();
						// Unlocks for 4 to 16 characters. For example, "abc" (3) locks, "abcd" (4)
						// unlocks, and 17 characters lock again. This is the same range save()
						// enforces.
						boolean fullyLoggedIn = screenNameText.length() > 3
								&& screenNameText.length() < 17;

						allowPersonalization(fullyLoggedIn);
						switchToPendingSaveMode(true);

						pendingFields.put("screenName", screenNameText);
					}
				}
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override public void afterTextChanged(Editable s) { }
			});
		}
		
		if (birthdayEdit != null) {
			// The field is not focusable (set below), so a tap opens a date picker instead of the
			// keyboard. Opening the picker enters pending-save mode even if no date is then
			// chosen.
			birthdayEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!ignoreTextChanges) {
						switchToPendingSaveMode(true);
						DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								// The picker's month is zero-based, as GregorianCalendar expects.
								// The result is written in dateFormat's pattern, which saveProfile
								// parses back.
								Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
								birthdayEdit.setText(dateFormat.format(cal.getTime()));
								pendingFields.put("birthday", birthdayEdit.getText().toString());
							}
						}, Calendar.getInstance().get(Calendar.YEAR) - 10, Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
						dialog.show();
					}
				}
			});
			birthdayEdit.setFocusable(false);
		}
		
		// Reapplies any pending-save mode kept from before the view was recreated, so the buttons
		// match the edits in pendingFields.
		switchToPendingSaveMode(pendingSaveMode);
		
		// Labels are filled at once from the cached user and again after updateCurrent completes,
		// whether or not it failed.
		updateLabels();
		updateProfilePicture();
		MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException ex) {
				updateLabels();
			}			
		});
	}
	
	/**
	 * Any view the widget lacks stays null. The entry is still stored, and isValid then makes
	 * setConnectWidgetState skip it, while setButtonEnabled skips the null buttons.
	 */
	private void findProviderComponentsInWidget(View widgetView, String providerType) {
		ConnectWidgetComponents widgetComponents = new ConnectWidgetComponents();
		widgetComponents.switchOn = (Button) XMLSceneUtils.findXMLViewById(widgetView, "switch-on");
		widgetComponents.switchOff = (Button) XMLSceneUtils.findXMLViewById(widgetView, "switch-off");
		widgetComponents.iconOn = (ImageView) XMLSceneUtils.findXMLViewById(widgetView, "icon-on");
		widgetComponents.iconOff = (ImageView) XMLSceneUtils.findXMLViewById(widgetView, "icon-off");
		
	    providerConnectComponents.put(providerType, widgetComponents);
	}
	
	/**
	 * Each name is bound to the listener that performs that action.
	 */
	private void addOnTapListeners() {
		addOnTapListener("handleSignOut", getLogoutListener());
	    addOnTapListener("handleSignIn", getLoginListener());
	    addOnTapListener("toggleFacebook", getFacebookToggleListener());
	    addOnTapListener("toggleGPlus", getGplusToggleListener());
	    addOnTapListener("togglePhoneBook", getPhoneBookToggleListener());
	    addOnTapListener("handleCancel", getCancelListener());
	    addOnTapListener("handleSave", getSaveListener());	    
	}

	protected View.OnClickListener getCancelListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		};
	}
	
	protected View.OnClickListener getSaveListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		};
	}
	
	/**
	 * With unsaved edits, back discards them and keeps the scene open. Otherwise it closes the
	 * scene.
	 */
	@Override
	public void onBackPressed() {
		if (pendingSaveMode) {
			cancel();
		}
		else {
			finish();
		}
	}

	/**
	 * Save and Cancel replace Close while edits are pending. All three buttons must exist, as none
	 * is null-checked.
	 */
	private void switchToPendingSaveMode(boolean pendingSave) {
		this.pendingSaveMode = pendingSave;
		if (pendingSave) {
			saveButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
		}
		else {
			saveButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Save, the birthday field and the add-picture controls are unlocked or locked together. While
	 * locked, the birthday field shows the localized "Email required to unlock" placeholder.
	 */
	private void allowPersonalization(boolean allow) {
		saveButton.setEnabled(allow);
		
		CharSequence placeholder = getLocalizedString("Email required to unlock");
		if (birthdayEdit != null) {
			birthdayEdit.setEnabled(allow);
			if (allow) {
				birthdayEdit.setHint(birthdayHint);
			}
			else {
				birthdayEdit.setHint(placeholder);
			}
		}
		
		setAddPictureVisibility(allow ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Disables Save and Cancel while a push is running, so the same edits cannot be sent twice.
	 */
	private void switchToUpdatePending(boolean pending) {
		saveButton.setEnabled(!pending);
		cancelButton.setEnabled(!pending);
	}
	
	/**
	 * Checks network first. A guest with every field empty is closed without a push. The screen
	 * name is trimmed for the length check, so "  ab  " counts as 2 and shows the length error. An
	 * empty name or one of 4 to 16 characters goes on to saveProfile.
	 */
	private void save() {
		if (!MidaLor.isNetworkAvailable(getActivity())) {
			showNoConnectionDialog();
			return;
		}
		RaveUser user = MidaLor.usersManager.getCurrent();
		
		String newScreenName = screenNameEdit.getText().toString().trim();
		String newEmailAddress = null;
		if (emailEdit != null) {
			newEmailAddress = emailEdit.getText().toString();
		}
		String newBirthdate = null;
		if (birthdayEdit != null) {
			newBirthdate = birthdayEdit.getText().toString();
		}

		// Email and birthday count as empty when their fields are missing from the layout.
		if (user.isGuest() && newScreenName.isEmpty() && (newEmailAddress == null || newEmailAddress.isEmpty()) && (newBirthdate == null || newBirthdate.isEmpty())) {
			finish();
			return;
		}
		
		if( ((newScreenName.length() > 0) && newScreenName.length() < 4) || (newScreenName.length() > 16)) {
			showErrorAlertDialog(getLocalizedString("RSScreenNameLengthErrorStr"));
			return;
		}
		else {
			saveProfile();		
			return;
		}
	}
	
	private boolean isBFIDConnected(RaveUser user) {
		if(user.getThirdPartyId() == null || user.getThirdPartyId().equals(""))
			return false;
		else
			return true;
		
	}
	
	/**
	 * Copies the field values onto the current user object and pushes it. It is called from save
	 * and after a successful BigFish login. Every path that shows the progress display dismisses
	 * it.
	 */
	private void saveProfile() {
		RaveUser user = MidaLor.usersManager.getCurrent();
		final String newScreenName = screenNameEdit.getText().toString();
		String newEmailAddress = null;
		if (emailEdit != null) {
			newEmailAddress = emailEdit.getText().toString();
		}
		String newBirthdate = null;
		if (birthdayEdit != null) {
			newBirthdate = birthdayEdit.getText().toString();
		}
		
		// An empty field leaves the existing display name unchanged.
		if (!newScreenName.equals("")) {
			user.setDisplayName(newScreenName);
		}

		// Email is written only when the user has none, so an existing address is never changed
		// here. updateLabels also disables the field in that case.
		if ((user.getEmail() == null || user.getEmail().isEmpty()) 
				&& (newEmailAddress != null && !newEmailAddress.isEmpty())) {
			
			user.setEmail(newEmailAddress);
			
			// derive a display name from the email if none is set
			if ((user.getDisplayName() == null || "".equals(user.getDisplayName()))) {
				String bigFishDisplayName = BigFishScenePack.getDisplayNameFromEmail(newEmailAddress);
				if (bigFishDisplayName != null) {
					user.setDisplayName(bigFishDisplayName);
				}
			}
		}

		// The picker, the display and this parse all use dateFormat's MM/dd/yyyy pattern. An
		// empty field explicitly clears the birthdate on the user.
		if (newBirthdate != null && !newBirthdate.isEmpty()) {
			try {
				user.setBirthdate((Date) dateFormat.parseObject(newBirthdate));
			} catch (ParseException ex) {
				// The user object may already hold the new name and email, so it is reverted, and
				// onResume refills the controls from it.
				showErrorAlertDialog("Please input birthdate in MM/DD/YYYY format");
				revertUser();
				onResume();
				return;
			}
		}
		else if (newBirthdate != null) {
			// newBirthdate is null only when the layout has no birthday field, so the birthdate is
			// not touched then.
			user.setBirthdate(null);
		}
		
		// Save and Cancel stay disabled until the push completes.
		switchToUpdatePending(true);
		
		MidaLor.getProgress().show("Saving Profile", null);

		MidaLor.usersManager.pushCurrent(new RaveCompletionListener() {

			@Override
			public void onComplete(RaveException ex) {

				MidaLor.getProgress().dismiss();
				switchToUpdatePending(false);
		
				if (ex != null) {
					if (ex instanceof RaveNoNetworkException) {
						showNoConnectionDialog();
					}
					else if(ex.getErrorCode() == 440) {
						boolean showedSpecialError = false;
						for (String message : ex.getMessages()) {
							if (message.contains("email")) {
								showErrorAlertDialog(getLocalizedString("RSEmailNotUnique"));
								showedSpecialError = true;								
								break;
							}
						}
						if (!showedSpecialError) {
							showErrorAlertDialog(ex.getLocalizedMessage());
						}
					}
					else {
						showErrorAlertDialog(ex.getLocalizedMessage());
					}
					// Runs for every push error, including no network, so the object again
					// reflects the server's state.
					revertUser();
				}
		
				else {
					// The picture is uploaded only after the profile push succeeds. The progress
					// display stays up with a new message while the user is refreshed. On a
					// failure the pending path stays in pendingFields, so another Save pushes and
					// uploads again.
					if (pendingFields.containsKey("profilePicture")) {
						MidaLor.getProgress().show("Uploading Profile Picture", null);
						
						profilePictureWidget.uploadPhoto(pendingFields.get("profilePicture"), new RaveCompletionListener() {
							
							@Override
							public void onComplete(RaveException ex) {
								if (ex != null) {
									MidaLor.getProgress().dismiss();
									
									if (ex instanceof RaveNoNetworkException) {
										showNoConnectionDialog();
									}
									else {
										showErrorAlertDialog(ex.getLocalizedMessage());
									}
								}
								else {
									MidaLor.getProgress().setMessage("Updating Profile");
									MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
										@Override
										public void onComplete(RaveException ex) {
											MidaLor.getProgress().dismiss();
									
											if (ex == null) {
												updateProfilePicture();
												finishFlow();
											}
											else if (ex instanceof RaveNoNetworkException) {
												showNoConnectionDialog();
											}
											else {
												showErrorAlertDialog(ex.getLocalizedMessage());
											}
										}			
									});
								}
							}
						});
					}
					else {
						finishFlow();
					}
				}
			}
		});	
	}

	/**
	 * For either value of showFindFriendsOnClose, it reports a non-canceled result and closes the
	 * scene.
	 */
	private void finishFlow() {
		if (showFindFriendsOnClose) {
			doCallback(false, false);
			finish();
		}
		else {
			doCallback(false, false);
			finish();
		}
	}

	/**
	 * Called after a failed save to update the current user through RaveUsers, with no completion
	 * listener.
	 */
	private void revertUser() {
		RaveUsers.updateCurrent(null);
	}
	
	/**
	 * Drops pending edits and refills the fields from the user. The picture is reloaded only if
	 * one was pending, since updateLabels does not touch it.
	 */
	private void cancel() {
		switchToPendingSaveMode(false);
		boolean refreshProfilePic = false;
		this.showFindFriendsOnClose = false;
		if (pendingFields.containsKey("profilePicture")) {
			refreshProfilePic = true;
		}
		pendingFields.clear();
		updateLabels();
		if (refreshProfilePic) {
			updateProfilePicture();
		}
	}
	
	/**
	 * One listener serves every login provider. Its work is posted to a Handler made on the
	 * calling thread's looper, so it runs after the provider's callback returns.
	 */
	private void initProviderLoginListener() {
		loginListener = new LoginProviderCallbackListener() { 
			
			@Override 
			public void onProfileRetrieved(LoginProviderProfile profile) { 
			} 

			@Override 
			public void onLoginResult (final LoginProvider provider, final LoginProvider.LoginResult loginResult, final LoginProvider.PostLoginResult postLoginResult) { 
				RaveLog.i(TAG, "LoginResult " + provider.getDisplayName() + " " + loginResult + " " + postLoginResult);
				
				final DialogDismissHandler dialogDismissHandler = new DialogDismissHandler(provider);
				new Handler().post(new Runnable() {
					public void run() {
						// BigFish Profile save from login result
						if(provider.getType().equals("BigFish")) {
							// BigFish proceeds only when it is LOGGED_IN with a new session or a
							// connection to an existing account. Then an empty screen name is
							// filled from the email before the profile is saved.
							if(loginResult != LoginProvider.LoginResult.LOGGED_IN || 
									(postLoginResult != LoginProvider.PostLoginResult.CREATED_NEW_RAVE_SESSION && 
									postLoginResult != LoginProvider.PostLoginResult.CONNECTED_TO_EXISTING_RAVE_ACCOUNT)) {
								
								MidaLor.getProgress().dismiss();
								RaveLog.e(TAG, "Error - LoginResult = " + loginResult + ", PostLoginResult = " + postLoginResult);
								return;
							}
							
							MidaLor.getProgress().dismiss();
							if (screenNameEdit.getText().toString().length() == 0 && emailEdit != null) {
								String displayName = BigFishScenePack.getDisplayNameFromEmail(emailEdit.getText().toString());
								if (displayName != null) {
									screenNameEdit.setText(displayName);
								}
							}
							saveProfile();
							
							return;
						}
						
						// For an error or cancel, handleSocialProviderConfigError can consume the
						// result and end the run. Otherwise the switch below still runs.
						if (loginResult == LoginProvider.LoginResult.ERROR || loginResult == LoginProvider.LoginResult.CANCELED) {
							if (handleSocialProviderConfigError(provider, dialogDismissHandler)) {
								return;
							}
						}
						else {
							refreshControls();
						}

						// Use PostLoginResult because it holds information about how the login was handled (e.g. did
						// it succeed, fail, etc.)
						switch (postLoginResult) {
							case CONNECTED_TO_EXISTING_RAVE_ACCOUNT:
								refreshControls();
								if (provider.getType().equalsIgnoreCase("Facebook")) {
									showFacebookConnectedMessage(dialogDismissHandler);
								}
								else if (provider.getType().equalsIgnoreCase("Google+")) {
									showGplusConnectedMessage(dialogDismissHandler);	
								}
								break;
							case UNABLE_TO_CONNECT_RAVE_ALREADY_ASSOCIATED:
								disassociateRaveConnection(provider);
								break;
							case UNABLE_TO_CONNECT_TO_EXISTING_RAVE_ACCOUNT:
								showErrorAlertDialog(dialogDismissHandler, "Error connecting to " + provider.getType() + ", try again later");
								break;
							case UNABLE_TO_CONNECT_USER_ALREADY_ASSOCIATED:
								// Three outcomes, chosen by settings: merge automatically, ask to
								// move the connection here, or show a dialog saying that is not
								// allowed.
								if (RaveSettings.getAsBoolean(RaveSettings.General.AutoMergeOnConnect)) {
									MidaLor.authenticationManager.mergeAccountWith(provider.getType(), new RaveCompletionListener() {
										@Override
										public void onComplete(RaveException exception) {
											refreshControls();
											if (exception != null) {
												showErrorAlertDialog(exception.getLocalizedMessage());
											}
											setAllConnectButtonsEnabled(true);
										}
									});
									break;
								}
								else if (RaveSettings.getAsBoolean("RaveAllowForceDisconnect")) {
									forceUserConnection(provider);
									break;
								}
								else {
									showForceDisconnectIsNotAllowedDialog(provider);
									break;
								}
							// Cases that open a dialog re-enable the buttons when it is dismissed
							// or answered. This branch re-enables them directly.
							default:
								setAllConnectButtonsEnabled(true);
						}
						
						// Set by disassociateRaveConnection or forceUserConnection before they
						// start a reconnect whose result arrives here.
						if (dismissProgress) {
							MidaLor.getProgress().dismiss();
							dismissProgress = false;
						}
					}
				});
			}
	
			// a dismiss handler for UI dialogs triggered by onLoginResult. Re-enables the buttons.
			class DialogDismissHandler implements BigFishDialogScene.DismissHandler {
				private LoginProvider provider;
				public DialogDismissHandler(LoginProvider lp) {
					provider = lp;
				}
				@Override
				public void onDismiss(boolean canceled) {
					setAllConnectButtonsEnabled(true);		
					setProviderState(provider.getType(), provider.isReady());
				}
			}
		};
	}
	
	/**
	 * Opens the login scene and passes its result to signUpListener. callbackDone is set first, so
	 * this scene does not report again. This scene closes only on success.
	 */
	private View.OnClickListener getLoginListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean connected = MidaLor.isNetworkAvailable(getActivity());
		        if (connected) {
		        	RaveLoginScene scene = new RaveLoginScene(getActivity());
		        	scene.setListener(new BigFishSignUpListener() {
						@Override
						public void onSceneComplete(RaveCallbackResult result,	BigFishSignUpData signUpData, RaveException exception) {
							if(signUpListener != null) {
								callbackDone = true;
								signUpListener.onSceneComplete(result, signUpData, exception);
							}
							if(result == RaveCallbackResult.RESULT_SUCCESSFUL) {
								finish(false);
							}
						}
		        	});
		        	scene.show();
		        }
		        else {
		        	showNoConnectionDialog();
		        }
			}
		};
	}
	
	/**
	 * logOut runs asynchronously. The scene reports a non-canceled result and finishes without
	 * waiting, and a later failure only shows a toast using the button's context.
	 */
	private View.OnClickListener getLogoutListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (MidaLor.isLoggedIn()) {
					MidaLor.logOut(new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException ex) {
							if (ex != null) {
								Toast.makeText(v.getContext(), getLocalizedString("Error logging out"), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				doCallback(false, true);
				finish();
			}
		};
	}
	
	private View.OnClickListener getGplusToggleListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean connected = MidaLor.isNetworkAvailable(getActivity());
		        if (connected) {
					toggleLoginProvider("Google+");
		        }
		        else {
		        	showNoConnectionDialog();
		        }
				
			}
		};
	}
	
	private View.OnClickListener getFacebookToggleListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean connected = MidaLor.isNetworkAvailable(getActivity());
		        if (connected) {
					toggleLoginProvider("Facebook");
		        }
		        else {
		        	showNoConnectionDialog();
		        }
			}
		};
	}
	
	/**
	 * The listener is attached only between onStart and onStop, so login results that arrive while
	 * stopped are not handled here.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// add listeners
		for (LoginProvider provider : MidaLor.getManager().getLoginProviders()) {
    		provider.addListener(loginListener);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// remove listeners
		for (LoginProvider provider : MidaLor.getManager().getLoginProviders()) {
    		provider.removeListener(loginListener);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// If nothing was reported, the superclass is told the scene completed without cancel. The
		// scene listener from setListener then reports only if callbackDone is still false.
		if (!callbackDone) {
			callbackSceneComplete(false);
		}
	}
	
	@Override
	public void onResume() {
		// Controls are drawn from the cached state first. updateUserInfo then refreshes the user
		// from the server.
		super.onResume();
		
		refreshControls();
		updateUserInfo();		
	}
	
	@Override
	public void onPause() {
		RaveLog.i(TAG, "onPause");
		super.onPause();
		// Clears the BigFish provider's authenticator whenever the scene pauses.
		BigFishLoginProvider bflp = (BigFishLoginProvider) MidaLor.getManager().getLoginProvider("BigFish");
		if (bflp != null) {
			bflp.setAuthenticator(null);
		}
	}

	/**
	 * Runs on the UI thread. The progress display appears only for a non-guest or unknown user,
	 * while online and not finished. An error dismisses it, and success dismisses it through
	 * onNewCurrentUser after the labels are redrawn.
	 */
	private void updateUserInfo() {
		getActivity().runOnUiThread(new Runnable() { 
			public void run() {
				if (MidaLor.isLoggedIn()) {
					if (!isFinished() && (MidaLor.getCurrentUser() == null || !MidaLor.getCurrentUser().isGuest()) && MidaLor.isNetworkAvailable(getActivity())) {
						MidaLor.getProgress().show("Getting user info", new RaveProgressDisplay.CancelHandler() {
							@Override
							public void onCancel() {
								// currently cannot cancel
							}			
						});
					}
					
					MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException ex) {
							if (ex != null) {
								RaveLog.e(TAG, "Error - " + ex.getMessage(), ex);
								MidaLor.getProgress().dismiss();
							}
							else {
								onNewCurrentUser();
							}
						}			
					});
					
					if (MidaLor.isNetworkAvailable(getActivity())) {
						refreshControls();
					}
				}
				else {
					updateLabels();
				}
			}
		});
	}
	
	private void onNewCurrentUser() {
		updateLabels();
		MidaLor.getProgress().dismiss();
	}

	/**
	 * One entry per non-empty provider id. For example, a user with only a Facebook id gives
	 * ["Facebook"], which toggleLoginProvider treats as the last connection.
	 */
	private List<String> getConnectedTypes() {
		List<String> types = new ArrayList<String>();
		RaveUser user = MidaLor.getCurrentUser();
		if (user.getFacebookId() != null && !"".equals(user.getFacebookId())) {
			types.add("Facebook");
		}
		if (user.getGooglePlusId() != null  && !"".equals(user.getGooglePlusId())) {
			types.add("Google+");
		}
		if (user.getTwitterId() != null  && !"".equals(user.getTwitterId())) {
			types.add("Twitter");
		}
		if (user.getThirdPartyId() != null  && !"".equals(user.getThirdPartyId())) {
			types.add("BigFish");
		}
		
		return types;
	}

	/**
	 * All connect buttons are disabled first. A ready provider is disconnected, and a provider
	 * that is not ready logs in a guest or connects an existing account. The switch is flipped at
	 * once without changing icons; setProviderState later redraws both from the real state.
	 */
	private void toggleLoginProvider(String type) {
		setAllConnectButtonsEnabled(false);
		LoginProvider lp = MidaLor.getManager().getLoginProvider(type);
		if (lp != null) {
			if (lp.isReady()) {
				// disconnecting the only connected provider logs the user out
				List<String> connectedTypes = getConnectedTypes();
				// Disconnecting the only connected provider would leave no way back in. With no
				// email this is refused; otherwise the user is logged out and the scene reports
				// and closes.
				if (connectedTypes.size() == 1 && connectedTypes.contains(type)) {
					if ( MidaLor.getCurrentUser().getEmail() == null || MidaLor.getCurrentUser().getEmail().isEmpty() ) {
						this.showErrorAlertDialog(getLocalizedString("RSDisconnectNoEmail"));
						setAllConnectButtonsEnabled(true);
						return;
					}
					MidaLor.logOut();
					doCallback(false, true);
					finish();
					return;				
				}
				lp.disconnectFromExistingRaveAccount(new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException ex) {
						if (ex == null) {
							refreshControls();
						}
						else if (ex instanceof RaveNoNetworkException) {
				        	showNoConnectionDialog();
						}
						setAllConnectButtonsEnabled(true);
					}
				});
				setConnectWidgetState(providerConnectComponents.get(type), false, false);
			}
			else {
				if (MidaLor.getCurrentUser().isGuest()) {
					lp.login();
				}
				else {
					lp.connectToExistingRaveAccount(false);
				}
				setConnectWidgetState(providerConnectComponents.get(type), true, false);
			}
			
		}
		else {
			showErrorAlertDialog("No plugin found for " + type);
			setAllConnectButtonsEnabled(true);
		}
	}

	// update UI state to reflect field editability and display state to reflect login states
	private void refreshControls() {
		updateLabels();
		for (LoginProvider provider : MidaLor.getManager().getLoginProviders()) {
			setProviderState(provider.getType(), provider.isReady());
		}
		// The phone book switch reflects a flag stored per Rave ID by PhoneBookContactsHelper.
		setProviderState(RaveAccountInfoScene.PHONEBOOK_PROVIDER_TYPE, PhoneBookContactsHelper.isPhoneBookConnected(getCurrentUserRaveID()));
		
		updateProfilePicture();
	}
	
	/**
	 * Clears field enabling and text first, so a guest sees blanks, then lays pending edits over
	 * them. Email is editable only while the user has none. Personalization unlocks for a valid
	 * email or a screen name of 4 to 16 characters.
	 */
	public void updateLabels() {
		String email = null;
		String screenName = null;
		String bigFishID = null;
		Date birthday = null;
		this.ignoreTextChanges = true;
		RaveUser currentUser = MidaLor.getCurrentUser();
		if (currentUser != null) {
			if (emailEdit != null) {
				if (currentUser.getEmail() != null && !"".equals(currentUser.getEmail())) {
					emailEdit.setEnabled(false);
				}
				else {
					emailEdit.setEnabled(true);
				}
			}
			if (!currentUser.isGuest()) {
				email = currentUser.getEmail();
				screenName = currentUser.getDisplayName();
				bigFishID = currentUser.getThirdPartyId();
				birthday = currentUser.getBirthdate();
			}
		}
		else {
			if (emailEdit != null) {
				emailEdit.setEnabled(false);
			}
		}
		
		if (emailEdit != null) {
			if (email != null && !email.isEmpty()) {
				emailEdit.setText(email);
				emailEdit.setTextColor(TEXT_ENABLED_COLOR);
			}
			else {
				emailEdit.setText("");
			}
		}
		if (screenName != null && !screenName.isEmpty()) {
			screenNameEdit.setText(screenName);
			screenNameEdit.setTextColor(TEXT_ENABLED_COLOR);
		}
		else {
			screenNameEdit.setText("");
		}
		if (birthday != null && birthdayEdit != null) {
			// Take the correct date and format it as the picker does
			birthdayEdit.setText(formatBirthDate(birthday));
			birthdayEdit.setTextColor(TEXT_ENABLED_COLOR);
		}
		else if (birthdayEdit != null) {
			birthdayEdit.setText("");
		}
		if (pendingFields.get("email") != null && emailEdit != null) {
			email = pendingFields.get("email");
			emailEdit.setText(email);
		}
		if (pendingFields.get("screenName") != null) {
			screenName = pendingFields.get("screenName");
			screenNameEdit.setText(screenName);
		}
		if (pendingFields.get("birthday") != null && birthdayEdit != null) {
			birthdayEdit.setText(pendingFields.get("birthday"));
		}
		
		// screenName is non-null only for a non-guest user or a pending name edit. For example, a
		// guest with no edits sees the sign-in button and no sign-out.
		setLoggedInState(screenName != null);
		
		int screenNameLength = 0;
		if (screenName != null) {
			logoutButton.setText(logoutButtonText.replace("{user}", screenName));
			screenNameLength = screenName.length();
		}
		
		boolean fullyLoggedIn = false;
		if (BigFishLoginProvider.isValidEmail(email)  ||
				(screenNameLength > 3 && screenNameLength < 17)) {
			fullyLoggedIn = true;
		}
		allowPersonalization(fullyLoggedIn);
		
		this.ignoreTextChanges = false;
	}
	
	/**
	 * Shares the pattern used by the picker and the parse, so a shown birthday is saved back
	 * unchanged.
	 */
	private String formatBirthDate(Date birthDate) {
		// The display uses the same MM/dd/yyyy pattern as the picker and the parse in saveProfile,
		// so a shown birthday is saved back unchanged.
		return dateFormat.format(birthDate);
	}
	
	/**
	 * Asks whether to switch to the provider account the user logged in with. Yes disconnects the
	 * provider and reconnects it, with the next login result dismissing the progress display. No
	 * logs the provider out.
	 */
	protected void disassociateRaveConnection(final LoginProvider provider) {
		AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(
				getActivity());
		confirmDialogBuilder
				.setMessage(getLocalizedString("You previously logged in with a different") + " "
						+ provider.getDisplayName() + " "
						+ getLocalizedString("account") + ".  "
						+ getLocalizedString("Do you want to connect this account instead?"));
		confirmDialogBuilder.setPositiveButton(getLocalizedString("Yes"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MidaLor.getProgress().show(
								"Connecting your account",
								new RaveProgressDisplay.CancelHandler() {
									public void onCancel() {
										RaveLog.i(TAG, "Unhandled cancel");
									}
								});

						provider.disconnectFromExistingRaveAccount(new RaveCompletionListener() {

							@Override
							public void onComplete(RaveException ex) {
								if (ex != null) {
									RaveLog.e(
											TAG,
											"Error - " + ex.getMessage(),
											ex);
									MidaLor.getProgress().dismiss();
								} else {
									dismissProgress = true;
									provider.connectToExistingRaveAccount(false);
								}
								setAllConnectButtonsEnabled(true);
							}

						});
					}
				});
		confirmDialogBuilder.setNegativeButton(getLocalizedString("No"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						provider.logOut();
						setAllConnectButtonsEnabled(true);
					}
				});
		AlertDialog confirmDialog = confirmDialogBuilder.create();
		confirmDialog.show();
	}
	
	/**
	 * Yes reconnects with true, and the result arrives through onLoginResult, which then dismisses
	 * the progress display. Either answer re-enables the buttons at once.
	 */
	protected void forceUserConnection(final LoginProvider provider) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getLocalizedString("Your") + " "
				+ provider.getDisplayName() + ' '
				+ this.getLocalizedString("account is already connected to a different Rave account") + ". " 
				+ this.getLocalizedString("Would you like to connect it here instead?"));
		builder.setPositiveButton(this.getLocalizedString("Yes"), new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissProgress = true;
				provider.connectToExistingRaveAccount(true);
				setAllConnectButtonsEnabled(true);
			}
			
		});
		builder.setNegativeButton(this.getLocalizedString("No"), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				provider.logOut();
				setAllConnectButtonsEnabled(true);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Facebook and Google+ are matched exactly and BigFish without regard to case; other types
	 * show the generic "Error". Closing the dialog logs the provider out.
	 */
	protected void showForceDisconnectIsNotAllowedDialog(final LoginProvider provider) {
		CharSequence errorMessage = this.getLocalizedString("Error");
		String type = provider.getType();
		
		if (type.equals("Facebook"))
		{
			errorMessage = RaveAssetsContext
				.getInstance().getString(this.getActivity(), "FBAccountAlreadyConnectedToAnotherRaveAccount");
		}
		else if (type.equals("Google+"))
		{
			errorMessage = RaveAssetsContext
				.getInstance().getString(this.getActivity(), "GPAccountAlreadyConnectedToAnotherRaveAccount");
		}
		else if (type.equalsIgnoreCase("BigFish"))
		{
			errorMessage = RaveAssetsContext
				.getInstance().getString(this.getActivity(), "BFAccountAlreadyConnectedToAnotherRaveAccount");
		}

		showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
			@Override
			public void onDismiss(boolean canceled) {
				provider.logOut();
				setAllConnectButtonsEnabled(true);
			}

		}, errorMessage);
	}

	
	/**
	 * The login/logout buttons follow whether the user is logged in and not a guest. updateLabels
	 * sets the same buttons from the screen name, and the later call wins. BigFish has no widget,
	 * and the phone book key skips the picture refresh.
	 */
	private void setProviderState(String providerType, boolean isReady) {
		RaveLog.i(TAG, "setProviderState - " + providerType + " " + (isReady ? "- READY" : "- NOT READY"));
		
		setLoggedInState(MidaLor.isLoggedIn() && !MidaLor.isLoggedInAsGuest());

		if (!providerType.equals("BigFish")) {
			setConnectWidgetState(providerConnectComponents.get(providerType), isReady, true);
		}
		if (!providerType.equals(RaveAccountInfoScene.PHONEBOOK_PROVIDER_TYPE)) {
			updateProfilePicture();
		}
	}
	
	/**
	 * With updateIcon false only the switches change. This is used for the immediate flip in
	 * toggleLoginProvider.
	 */
	private void setConnectWidgetState(ConnectWidgetComponents connectComponents, boolean isReady, boolean updateIcon) {
		if (connectComponents == null || !connectComponents.isValid()) {
			return;
		}
				
		connectComponents.switchOn.setVisibility(isReady ? View.VISIBLE : View.GONE);
		connectComponents.switchOff.setVisibility(!isReady ? View.VISIBLE : View.GONE);
		if (updateIcon && connectComponents.iconOn != null) {
			connectComponents.iconOn.setVisibility(isReady ? View.VISIBLE : View.GONE);
			connectComponents.iconOff.setVisibility(!isReady ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Exactly one of the sign-in and sign-out buttons is visible.
	 */
	private void setLoggedInState(boolean isFullyLoggedIn) {
		RaveLog.i(TAG, "setLoggedInState - " + (isFullyLoggedIn ? "LOGGED IN" : "NOT LOGGED IN"));

		loginButton.setVisibility(!isFullyLoggedIn ? View.VISIBLE : View.GONE);
		logoutButton.setVisibility(isFullyLoggedIn ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Covers every stored widget's switches plus sign-in and sign-out. Missing views are skipped
	 * by setButtonEnabled.
	 */
	private void setAllConnectButtonsEnabled(boolean bEnabled) {
		RaveLog.i(TAG, "setAllConnectButtonsEnabled " + bEnabled);
		for (ConnectWidgetComponents providerComponents : providerConnectComponents.values()) {
			setButtonEnabled(providerComponents.switchOn, bEnabled);
			setButtonEnabled(providerComponents.switchOff, bEnabled);
		}
		setButtonEnabled(loginButton, bEnabled);
		setButtonEnabled(logoutButton, bEnabled);
	}
	
	private void setButtonEnabled(TextView button, boolean bEnabled) {
		if (button != null) {
			button.setEnabled(bEnabled);
		}
	}
	
	private void updateProfilePicture() {
		if (isFinished()) {
			return;
		}
		if (profilePictureWidget != null) {
			ImageView profilePictureView = (ImageView) XMLSceneUtils.findXMLViewById(profilePictureWidget.getBuildingResult().view, "primary-profile-picture-view");
			String pictureUrl = null;
			
			if (pendingFields.containsKey("profilePicture")) {
				pictureUrl = "file://" + pendingFields.get("profilePicture");
			}
			if (pictureUrl == null && MidaLor.getCurrentUser() != null) {
				pictureUrl = MidaLor.getCurrentUser().getPictureURL();
			}
			
			if (pictureUrl != null && !pictureUrl.isEmpty()) {
				ImageLoader.getInstance().displayImage(pictureUrl, profilePictureView);
				
				setAddPictureVisibility(View.VISIBLE);
			}
			else {
				profilePictureView.setImageBitmap(RaveAssetsContext.getInstance().getImage(getContext(), "Images/profile_icon.png"));
				
				int controlVisibility = View.GONE;
				
				RaveUser user = MidaLor.getCurrentUser();
				if (user != null && !user.isGuest()) {
					if (BigFishLoginProvider.isValidEmail(user.getEmail())) {
						controlVisibility = View.VISIBLE;
					}
				}
				setAddPictureVisibility(controlVisibility);

			}
			
		}
	}
	
	private void setAddPictureVisibility(int vis) {
		if (profilePictureWidget == null) {
			return;
		}
		
		// The plus image and the add-picture button are each optional in the widget layout.
		ImageView addPicturePlusView = (ImageView) XMLSceneUtils.findXMLViewById(profilePictureWidget.getBuildingResult().view, "add-picture-image");
		if (addPicturePlusView != null) {
			addPicturePlusView.setVisibility(vis);
		}

		Button addPictureButton = (Button) XMLSceneUtils.findXMLViewById(profilePictureWidget.getBuildingResult().view, "add-picture-button");
		if (addPictureButton != null) {
			addPictureButton.setVisibility(vis);
		}
	}

	private View.OnClickListener getPhoneBookToggleListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Connecting starts an asynchronous contact query and sets the flag at once.
				// postPhoneBookContacts later sets or clears it by outcome. Disconnecting only
				// stops auto-update and clears the flag, with no network call.
				if (!PhoneBookContactsHelper.isPhoneBookConnected(getCurrentUserRaveID())) {
			        if (MidaLor.isNetworkAvailable(getActivity())) {
			        	sendPhoneBookContacts();
			        	PhoneBookContactsHelper.setPhoneBookConnected(getCurrentUserRaveID(), true);
			        }
			        else {
			        	showNoConnectionDialog();
			        }
				}
				else {
					MidaLor.contactsManager.setPhoneBookAutoUpdate(false);
					PhoneBookContactsHelper.setPhoneBookConnected(getCurrentUserRaveID(), false);
				}
			}
		};
	}
	
	private String getCurrentUserRaveID() {
		return MidaLor.getManager().getLoginManager().getCachedRaveID();
	}
	
	private void sendPhoneBookContacts() {
		// onQueryComplete runs on the thread that created the handler. An empty contact list shows
		// the added message without posting anything.
		PhoneBookContactsHelper.queryPhoneBookContacts(new AsyncQueryHandler(getActivity().getContentResolver()) {
	        @Override
	        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	            super.onQueryComplete(token, cookie, cursor);
	            ArrayList<String> emailAddresses = PhoneBookContactsHelper.parseContactsCursor(cursor);
	            if (emailAddresses.size() > 0)  {
	            	postPhoneBookContacts(emailAddresses);
	            }
	            else {
	            	showContactsAddedMessage(null);
	            }
	        }
	    });
	}

	private void postPhoneBookContacts(ArrayList<String> emailAddresses) {
    	MidaLor.getProgress().show("Updating contacts", new RaveProgressDisplay.CancelHandler() {			
			@Override
			public void onCancel() {
			}
		});
		
		
		// Auto-update is turned on only after the server accepts the contacts. A failure clears
		// the connected flag set by the toggle.
		MidaLor.contactsManager.addPhoneBookContactsByEmail(emailAddresses, new RaveCompletionListener() {		
			@Override
			public void onComplete(RaveException ex) {
				MidaLor.getProgress().dismiss();
				if (ex == null) {
					showContactsAddedMessage(null);
					MidaLor.contactsManager.setPhoneBookAutoUpdate(true);
					PhoneBookContactsHelper.setPhoneBookConnected(getCurrentUserRaveID(), true);
				}
				else {
					PhoneBookContactsHelper.setPhoneBookConnected(getCurrentUserRaveID(), false);
					showErrorAlertDialog(ex.getLocalizedMessage());
				}
		    	
			}
		});
	}
	
	private void showFacebookConnectedMessage(BigFishDialogScene.DismissHandler dh) {
		showMessageAlertDialog(dh, getLocalizedString(facebookConnectWidget.getConnectedMessage()));
	}
	
	private void showGplusConnectedMessage(BigFishDialogScene.DismissHandler dh) {
		showMessageAlertDialog(dh, getLocalizedString(gPlusConnectWidget.getConnectedMessage()));
	}

	private void showContactsAddedMessage(BigFishDialogScene.DismissHandler dh) {
		showMessageAlertDialog(dh, getLocalizedString(phoneBookConnectWidget.getContactsAddedMessage()));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picture widget sees activity results before the superclass.
		if (profilePictureWidget != null) {
			profilePictureWidget.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void doCallback(boolean cancel, boolean logOut) {
		// Set before notifying, so the scene listener reached through callbackSceneComplete sees a
		// result was given and stays silent. A throwing listener is logged, and
		// callbackSceneComplete still runs.
		callbackDone = true;
		if (signUpListener != null) {
			try {
				signUpListener.onSceneComplete(cancel ? RaveCallbackResult.RESULT_CANCELED : RaveCallbackResult.RESULT_SUCCESSFUL, null, null);
			}
			catch(Throwable t) {
				RaveLog.e(TAG, "There was an error in the callback", t);
			}
		}
		
		callbackSceneComplete(cancel);
	}
}
