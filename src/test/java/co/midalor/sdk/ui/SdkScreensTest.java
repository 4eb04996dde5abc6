/*
 * Drives the SDK's own screens under Robolectric against the BackendServer held by SdkRule: the
 * scene overlay, email login, sign-up, the logged-in details, the recommended games list and a
 * game's scenario graph. Before each test a logged-in current user must exist. Helpers find views
 * by their scene XML id, tap them, read toasts, register users through the session manager and
 * look users up in the server's records. DetailsScene, Step, GameUi and GameActivity play a game's
 * part: a scene that records its lifecycle, a step fragment, a UI manager that picks the next
 * step, and an activity that hands its lifecycle to the callback the UI manager sets. Asynchronous
 * work is settled with idle() and waitFor() before anything is asserted.
 */
package co.midalor.sdk.ui;

import static co.midalor.sdk.core.SdkRule.idle;
import static co.midalor.sdk.core.SdkRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveFragmentActivity;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RootViewSource;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.SdkRule;
import co.midalor.sdk.system.RaveSessionManager;
import co.midalor.sdk.system.RaveSystemManager;
import co.midalor.sdk.system.RaveUiManager;
import co.midalor.sdk.ui.fragments.AbsGorillaGraphFragment;
import co.midalor.sdk.ui.scenes.AppRecommendationsFragment;
import co.midalor.sdk.ui.scenes.LoggedInFragment;
import co.midalor.sdk.ui.scenes.LoginActivity;
import co.midalor.sdk.ui.scenes.SignUpActivity;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.DefaultAssetsContext;

import backend.BackendServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The SDK's own screens, opened as a game opens them, against the backend stand-in; checked on their views.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {
	/**
	 * Provides the backend server and the static idle and waitFor helpers that the tests use to
	 * settle queued work.
	 */
	@Rule
	public SdkRule sdk = new SdkRule();
	/**
	 * Copied from the rule before each test; tests add users, apps and recommendations to it and
	 * read its users and sessions back.
	 */
	BackendServer server;

	@Before
	public void loggedInAsGuest() throws Exception {
		server = sdk.server;
		waitFor(() -> MidaLor.isLoggedIn() && MidaLor.getCurrentUser() != null);
	}

	/**
	 * Looks a view up by the id written in the scene XML, not by an Android resource id; tests
	 * assert null for views the scene does not contain.
	 */
	static View find(View root, String xmlId) {
		return XMLSceneUtils.findXMLViewById(root, xmlId);
	}

	/**
	 * Fails with a ClassCastException if the view is not a TextView, and with a
	 * NullPointerException if the id is missing.
	 */
	static String text(View root, String xmlId) {
		return ((TextView) find(root, xmlId)).getText().toString();
	}

	/**
	 * performClick returns true only when a click listener handled the click, so a button with
	 * nothing wired fails here with its id as the message.
	 */
	static void tap(View root, String xmlId) {
		assertTrue(xmlId, find(root, xmlId).performClick());
	}

	static View content(Activity activity) {
		// The activity's content frame, where setContentView, the fragments shown in this file and
		// the scene views are placed.
		return activity.findViewById(android.R.id.content);
	}

	/** Waits for the next toast and gives its text. */
	static String nextToast(int shownBefore) throws Exception {
		// The caller passes how many toasts were shown before its action, so an older toast is
		// never returned: the first refusal passes 0, the second passes 1.
		waitFor(() -> ShadowToast.shownToastCount() > shownBefore);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Registers a user on the stand-in from this device, through the SDK's session manager. */
	String register(String name, String email) throws Exception {
		// Holds the SessionState on success or the failure message, whichever callback fires
		// first; only the first entry is checked.
		final List<Object> result = new ArrayList<Object>();
		// Replaces whatever session listener the auth manager had, so later session callbacks also
		// land in this list.
		MidaLor.getManager().getAuthManager().setSessionCallbackListener(new RaveSessionManager.SessionsOperationCallback() {
			@Override
			public boolean actionSuccess(RaveSessionManager.SessionState state, Object response) {
				// List.add always returns true, so both callbacks report the event as handled.
				return result.add(state);
			}

			@Override
			public boolean actionFailed(RaveSessionManager.SessionState state, String message, int code) {
				return result.add(message);
			}
		});
		// The name is passed in the first two slots, followed by the email and the current date.
		MidaLor.getManager().getAuthManager().registerNewUser(name, name, email, new Date());
		waitFor(() -> !result.isEmpty());
		// On failure the first entry is the server's message, so the assertion shows that message
		// next to SIGN_UP.
		assertEquals(RaveSessionManager.SessionState.SIGN_UP, result.get(0));
		// The id comes from the server's record, not from the SDK; if no user has the email, this
		// throws a NullPointerException.
		return (String) userWithEmail(email).get("uuid");
	}

	/**
	 * Linear scan that returns the first record whose "email" matches, or null when none does;
	 * records without an email are skipped.
	 */
	Map<String, Object> userWithEmail(String email) {
		for (Map<String, Object> user : server.getUsers()) {
			if (email.equals(user.get("email")))
				return user;
		}
		return null;
	}

	/** A game's scene: the logged-in details scene file, noting its life. */
	static class DetailsScene extends RaveSceneContext {
		/**
		 * Lifecycle calls in the order they arrive; tests compare its toString, for example
		 * "[start, stop, start]" for a scene that was covered and then uncovered.
		 */
		final List<String> life = new ArrayList<String>();

		DetailsScene(Activity activity) {
			super(activity);
		}

		@Override
		public ViewGroup createDefaultRootView() {
			ViewGroup root = super.createDefaultRootView();
			loadSceneXML("LoggedInScene.xml", root);
			return root;
		}

		@Override
		public void onStart() {
			life.add("start");
		}

		@Override
		public void onStop() {
			life.add("stop");
		}

		@Override
		public void onDestroy() {
			life.add("destroy");
		}
	}

	@Test
	public void sceneIsShownOverTheActivityAndBackDismissesIt() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The activity is handed to the SDK before any scene is shown over it.
		MidaLor.onStart(activity);
		ViewGroup content = (ViewGroup) content(activity);
		DetailsScene scene = new DetailsScene(activity);
		List<Boolean> completed = new ArrayList<Boolean>();
		// Records the canceled flag each time the scene completes; the test expects one true, from
		// the back key.
		scene.setListener((canceled, e) -> completed.add(canceled));

		scene.show();
		idle();
		// The scene view is taken as the last child, the topmost one in the content frame.
		SceneContextView view = (SceneContextView) content.getChildAt(content.getChildCount() - 1);
		assertSame(scene, view.getSceneContext());
		assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
		assertEquals("More Games", text(view, "more-games-button"));
		assertEquals("[start]", scene.life.toString());

		// A second scene goes over it through the game's root view; the first one waits beneath
		final FrameLayout gameRoot = new FrameLayout(activity);
		content.addView(gameRoot);
		// While a root view source is set, the next scene is added to gameRoot with these
		// match-parent parameters instead of to the content frame.
		MidaLor.setRootViewSource(new RootViewSource() {
			@Override
			public ViewGroup getRootView() {
				return gameRoot;
			}

			@Override
			public ViewGroup.LayoutParams getLayoutParams() {
				return new FrameLayout.LayoutParams(-1, -1);
			}
		});
		DetailsScene top = new DetailsScene(activity);
		top.show();
		idle();
		assertEquals(1, gameRoot.getChildCount());
		// Covering the first scene stops it without destroying it.
		assertEquals("[start, stop]", scene.life.toString());

		// Back is handled by the SDK, so dispatchKeyEvent returns true; only the top scene is
		// removed and destroyed, and the one beneath gets start again.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, gameRoot.getChildCount());
		assertEquals("[start, stop, destroy]", top.life.toString());
		assertEquals("[start, stop, start]", scene.life.toString());

		// Clearing the source puts SDK state back for later tests; the next back removes the first
		// scene from the content frame.
		MidaLor.setRootViewSource(null);
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(view.isInWindow());
		assertEquals(-1, content.indexOfChild(view));
		assertEquals("[start, stop, start, stop, destroy]", scene.life.toString());
		// Only the first scene has a listener, so the single true comes from its dismissal by
		// back.
		assertEquals("[true]", completed.toString());
	}

	@Test
	public void backBeforeAnyScenarioStepIsLeftToTheActivity() throws Exception {
		// With no step started, onBackPressed reports false, so GameActivity.onBackPressed falls
		// back to the activity's own handling.
		assertFalse(new GameUi().onBackPressed());
	}

	@Test
	public void progressDismissedBeforeItsQueuedShowRanDoesNotStay() throws Exception {
		// Must be set before the activity is built, because GameActivity.onCreate registers with
		// this manager and starts the scenario.
		MidaLor.getManager().setUiManager(new GameUi());
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		idle();
		((Step) game.getSupportFragmentManager().findFragmentById(android.R.id.content)).loadAtOnce();
		idle();
		assertNull(game.getSupportFragmentManager().findFragmentByTag("PROGRESS_BAR_DIALOG_TAG"));
	}

	@Test
	public void emailLoginLogsTheUserInAndShowsRefusals() throws Exception {
		// Ann is registered from this device; Bob is added to the server directly, with an empty
		// value in the last slot.
		String ann = register("ann", "ann@example.com");
		String bob = "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";
		sdk.addUser(bob, "bob@example.com", SdkRule.APP, ""); // on another device

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText email = (EditText) find(content(login), "login-email");
		assertTrue(email.isShown());
		assertEquals("", email.getText().toString());

		// "Sign In" with an empty field: the stand-in refuses to look for no address
		tap(content(login), "signup-button");
		// No toast has been shown yet, so the count passed is 0.
		assertEquals("Error - An email address is required", nextToast(0));

		// A user whose account is not open to this device (the credential this screen has): the session is refused
		email.setText("bob@example.com");
		tap(content(login), "signup-button");
		assertEquals("Error - The device is unknown for this user", nextToast(1));
		// The refused login opens no new session: exactly one session value is still Bob's.
		assertEquals(1, Collections.frequency(server.getSessions().values(), bob));

		email.setText("ann@example.com");
		tap(content(login), "signup-button");
		waitFor(() -> ShadowToast.showedToast("Logged In!")); // the welcome toast of the refreshed account may follow at once
		assertTrue(server.getSessions().containsValue(ann));
		waitFor(() -> ann.equals(MidaLor.getCurrentUser().getRaveId()));
		// A successful login leaves the user on this activity rather than starting another screen.
		assertNull(shadowOf(login).getNextStartedActivity());

		// The next time the screen opens with the address used last
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A new instance prefills the field with the last address that logged in.
		assertEquals("ann@example.com", text(content(again), "login-email"));
	}

	@Test
	public void signUpFromTheLoginScreenCreatesTheUser() throws Exception {
		// The login screen prefills the email field from this Google account in the shadow account
		// manager.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("new@example.com", "com.google"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("new@example.com", text(content(login), "login-email"));
		tap(content(login), "create-account-button");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

		// Built from the intent the login screen started, so the sign-up screen receives the email
		// it shows in its label.
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals("new@example.com", text(content(signUp), "user-email-label"));
		((EditText) find(content(signUp), "custom-name-textfield")).setText("Newbie");
		tap(content(signUp), "continue-button");
		// The sign-up screen finishes once registration is done, and the toast is read only after
		// that.
		waitFor(() -> signUp.isFinishing());
		assertEquals("Registered!", ShadowToast.getTextOfLatestToast());

		Map<String, Object> user = userWithEmail("new@example.com");
		assertEquals("Newbie", user.get("display_name"));
		assertEquals("Newbie", user.get("username"));
		assertEquals("1970-02-01", user.get("birthdate"));
		// The new user's session may appear after the record does, so this waits instead of
		// asserting.
		waitFor(() -> server.getSessions().containsValue(user.get("uuid")));
	}

	/** Hosts a fragment in the activity's content frame. */
	static <F extends Fragment> F show(FragmentActivity host, F fragment) {
		// replace() drops any fragment already in the content frame; idle() runs the commit so
		// getView() is non-null when the fragment is returned.
		host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		idle();
		return fragment;
	}

	@Test
	public void loggedInDetailsShowTheUserAndMoreGamesOpensTheRecommendations() throws Exception {
		RaveUser me = MidaLor.getCurrentUser();
		me.setUsername("ann");
		me.setEmail("ann@example.com");
		final List<RaveException> pushed = new ArrayList<RaveException>();
		// Sends the edited current user to the server; the callback gets null on success, which
		// the assertion checks.
		MidaLor.usersManager.pushCurrent(e -> pushed.add(e));
		waitFor(() -> !pushed.isEmpty());
		assertNull(pushed.get(0));

		FragmentActivity host = Robolectric.buildActivity(RaveFragmentActivity.class).setup().get();
		View details = show(host, new LoggedInFragment()).getView();
		assertEquals("Rave ID: " + me.getRaveId(), text(details, "raveid-text"));
		assertEquals("Login: ann", text(details, "login-text"));
		assertEquals("Email: ann@example.com", text(details, "email-text"));

		// The button replaces the details fragment in the same content frame with the
		// recommendations fragment.
		tap(details, "more-games-button");
		idle();
		Fragment shown = host.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(shown instanceof AppRecommendationsFragment);
		assertTrue(find(shown.getView(), "tableview").isShown());
	}

	@Test
	public void recommendedGamesListTheStandInsGamesAndATappedRowExpands() throws Exception {
		String image = "assets://Images/cell_separator.png";
		// The same asset path fills every image slot of both apps.
		server.addApp("f15h", "Fish Tales", "Catch them all", image, image, image, image, image);
		server.addApp("b0b", "Bubble Pop", "Pop them", image);
		server.addRecommendedGame(SdkRule.APP, "f15h");
		server.addRecommendedGame(SdkRule.APP, "b0b");

		FragmentActivity host = Robolectric.buildActivity(RaveFragmentActivity.class).setup().get();
		final ListView list = (ListView) find(show(host, new AppRecommendationsFragment()).getView(), "tableview");
		// Rows come from an asynchronous request, so the test waits for both rows.
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Fish Tales", text(list.getChildAt(0), "game-name-label"));
		assertEquals("Catch them all", text(list.getChildAt(0), "game-description-label"));
		assertEquals("Bubble Pop", text(list.getChildAt(1), "game-name-label"));
		// A collapsed row has no "scrollview" element.
		assertNull(find(list.getChildAt(0), "scrollview"));

		// Tapping a row expands it; the pager for the first game holds two pages, the first with
		// three children.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		idle();
		ViewPager pager = (ViewPager) find(list.getChildAt(0), "scrollview");
		assertTrue(pager.isShown());
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(3, ((ViewGroup) pager.getChildAt(0)).getChildCount());
		assertEquals("Fish Tales", text(list.getChildAt(0), "game-name-label"));

		// Tapping the expanded row again collapses it, so the pager is gone.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		idle();
		assertNull(find(list.getChildAt(0), "scrollview"));
	}

	/** Two games recommended on the stand-in, the first with four sample images, the second with one. */
	void recommendTwoGames() {
		String image = "assets://Images/cell_separator.png";
		server.addApp("f15h", "Fish Tales", "Catch them all", image, image, image, image, image);
		server.addApp("b0b", "Bubble Pop", "Pop them", image, image);
		server.addRecommendedGame(SdkRule.APP, "f15h");
		server.addRecommendedGame(SdkRule.APP, "b0b");
	}

	@Test
	public void selectingAnotherGameShowsItsImagesInTheRecycledPager() throws Exception {
		recommendTwoGames();
		FragmentActivity host = Robolectric.buildActivity(RaveFragmentActivity.class).setup().get();
		final ListView list = (ListView) find(show(host, new AppRecommendationsFragment()).getView(), "tableview");
		waitFor(() -> list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		idle();

		// Selecting the second row collapses the first; the second game's pager has one page with
		// one child.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		idle();
		assertNull(find(list.getChildAt(0), "scrollview"));
		ViewPager pager = (ViewPager) find(list.getChildAt(1), "scrollview");
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(1, ((ViewGroup) pager.getChildAt(0)).getChildCount());
	}

	@Test
	public void aGamesSceneWithAScrollViewGetsAPagerAsWideAsTheRow() throws Exception {
		recommendTwoGames();
		// Reads the packaged GamesScene.xml and swaps its pager element for a scrollview element
		// with the same id.
		String scene = new String(RuntimeEnvironment.getApplication().getAssets().open("GamesScene.xml").readAllBytes(), "UTF-8")
				.replace("<DirectionalViewPager id=\"scrollview\"", "<scrollview id=\"scrollview\"");
		// Serves the edited scene only for GamesScene.xml; every other file goes to the default
		// assets context.
		RaveAssetsContext.getInstance().setExternalAssetsContext(new DefaultAssetsContext() {
			@Override
			public InputStream getFile(Context context, String file) {
				return "GamesScene.xml".equals(file) ? new ByteArrayInputStream(scene.getBytes()) : super.getFile(context, file);
			}
		});
		try {
			FragmentActivity host = Robolectric.buildActivity(RaveFragmentActivity.class).setup().get();
			final ListView list = (ListView) find(show(host, new AppRecommendationsFragment()).getView(), "tableview");
			waitFor(() -> list.getChildCount() == 2);
			list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
			idle();
			// The ScrollView's single child is the content layout; the pager is that layout's
			// first child.
			ViewGroup content = (ViewGroup) ((ScrollView) find(list.getChildAt(0), "scrollview")).getChildAt(0);
			ViewPager pager = (ViewPager) content.getChildAt(0);
			assertTrue(content.getWidth() > 0);
			assertEquals(content.getWidth(), pager.getWidth());
		} finally {
			// Restored in finally so later tests load the normal scene even when an assertion
			// above fails.
			RaveAssetsContext.getInstance().setExternalAssetsContext(null);
		}
	}

	@Test
	public void leavingTheRecommendationsBeforeTheAnswerComes() throws Exception {
		recommendTwoGames();
		FragmentActivity host = Robolectric.buildActivity(RaveFragmentActivity.class).setup().get();
		FragmentManager fragments = host.getSupportFragmentManager();
		AppRecommendationsFragment games = new AppRecommendationsFragment();
		fragments.beginTransaction().replace(android.R.id.content, games).commit();
		// executePendingTransactions runs the add and the remove at once, so the fragment is gone
		// before its request can answer.
		fragments.executePendingTransactions();
		fragments.beginTransaction().remove(games).commit();
		fragments.executePendingTransactions();
		// the answer reaches the fragment that is gone
		waitFor(() -> MidaLor.getManager().getCommonManager().getGamesRecommendationsList().size() == 2);
	}

	/**
	 * Id given to each Step's body frame and returned by GameActivity.getBodyId, so both refer to
	 * the same container.
	 */
	static final int BODY = 0x7f7f0001;
	/**
	 * Action ids read by GameUi.makeAction; any id other than NEXT takes the nested branch.
	 */
	static final int NEXT = 1, DETAILS = 2;

	/** A game's scenario step: its number shown, and a body that nested steps go into. */
	public static class Step extends AbsGorillaGraphFragment {
		@Override
		protected View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout layout = new LinearLayout(inflater.getContext());
			TextView label = new TextView(inflater.getContext());
			label.setText("step " + getArguments().getInt("id"));
			layout.addView(label);
			FrameLayout body = new FrameLayout(inflater.getContext());
			body.setId(BODY);
			layout.addView(body);
			return layout;
		}

		@Override
		protected int getLayoutId() {
			return 0;
		}

		@Override
		protected void initLayout(View view) {
		}

		@Override
		protected void initContent(Bundle savedInstanceState) {
		}

		/** A load whose result comes at once: its progress is shown and dismissed in one go. */
		void loadAtOnce() {
			showProgressDialog("Loading", "Please wait");
			dismissDialog(PROGRESS_BAR_DIALOG_TAG);
		}

		/**
		 * Puts the state's id under "id", which onInflateView reads; without arguments
		 * getArguments() would be null there.
		 */
		static Step of(RaveUiManager.ScenarioState state) {
			Step step = new Step();
			Bundle args = new Bundle();
			args.putInt("id", state.getId());
			step.setArguments(args);
			return step;
		}
	}

	/** A game's scenario: step 1, NEXT goes one step on, DETAILS opens step 10 inside the current step. */
	static class GameUi extends RaveUiManager {
		@Override
		public ScenarioState getInitScenarioState() {
			return new ScenarioState(1, false);
		}

		@Override
		protected AbsGorillaGraphFragment getNextFragment(ScenarioState state) {
			return Step.of(state);
		}

		@Override
		protected AbsGorillaGraphFragment getNestedFragment(ScenarioState state) {
			return Step.of(state);
		}

		@Override
		public void makeAction(ScenarioState state, UiAction action, Bundle params) {
			// From state 1, NEXT sets up state 2; any other action opens nested state 10 in the
			// current step.
			if (action.getId() == NEXT)
				setupState(new ScenarioState(state.getId() + 1, true));
			else
				initNestedState(new ScenarioState(10, true));
		}
	}

	/** The game's activity hosting the scenario. */
	public static class GameActivity extends RaveFragmentActivity implements IGGActivity {
		/**
		 * Set through setActivityLifeCicleCallback; onCreate calls it right after
		 * registerBaseActivity, so that call must set it.
		 */
		IGGActivityLifeCicleCallback callback;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			MidaLor.getManager().getUiManager().registerBaseActivity(this);
			callback.onCreate(savedInstanceState);
			// Only a fresh start begins the scenario; on recreation the callback restores the
			// steps from the saved bundle.
			if (savedInstanceState == null)
				MidaLor.getManager().getUiManager().startGorillaGraphScenario();
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			callback.onSaveInstanceState(outState);
		}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			callback.onRestoreInstanceState(savedInstanceState);
		}

		@Override
		public void onBackPressed() {
			// Back goes to the scenario first and reaches the activity only when the callback did
			// not handle it.
			if (!callback.onBackPressed())
				super.onBackPressed();
		}

		@Override
		public void setActivityLifeCicleCallback(IGGActivityLifeCicleCallback callback) {
			this.callback = callback;
		}

		@Override
		public FragmentManager getActivityFragmentManager() {
			return getSupportFragmentManager();
		}

		@Override
		public int getBodyId() {
			return BODY;
		}

		@Override
		public void applySkinningForLayout(View layout) {
		}

		@Override
		public RaveSystemManager getGorilleGraphManager() {
			return MidaLor.getManager();
		}
	}

	/** The texts of the steps on screen, outermost first. */
	static String steps(Activity activity) {
		StringBuilder shown = new StringBuilder();
		// Walks from the content frame through the last child at each level while there are
		// children, recording each level whose first child is a TextView: step 2 holding nested
		// step 10 gives "step 2;step 10;".
		for (View v = content(activity); v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0; v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1)) {
			if (((ViewGroup) v).getChildAt(0) instanceof TextView)
				shown.append(((TextView) ((ViewGroup) v).getChildAt(0)).getText()).append(';');
		}
		return shown.toString();
	}

	@Test
	public void gameScenarioWalksForwardAndBackAndSurvivesARestoredState() throws Exception {
		GameUi ui = new GameUi();
		MidaLor.getManager().setUiManager(ui);
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		idle();
		assertEquals("step 1;", steps(game.get()));

		// Actions are sent directly with the current state, as a game's UI would send them.
		ui.makeAction(ui.getCurrentState(), new RaveUiManager.UiAction(NEXT), null);
		idle();
		assertEquals("step 2;", steps(game.get()));
		ui.makeAction(ui.getCurrentState(), new RaveUiManager.UiAction(DETAILS), null);
		idle();
		assertEquals("step 2;step 10;", steps(game.get()));

		// Back pops the nested step 10 and leaves step 2.
		game.get().onBackPressed();
		idle();
		assertEquals("step 2;", steps(game.get()));

		// The activity is destroyed and made again from its saved state, read back from a parcel
		Bundle saved = new Bundle();
		// The state is saved before stop and destroy, as happens when the system recreates an
		// activity.
		game.pause().saveInstanceState(saved).stop().destroy();
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		// Writing and then reading the bundle through a parcel makes any value that cannot be
		// parcelled fail here; the test's class loader lets the bundle's classes be read back.
		parcel.setDataPosition(0);
		saved = parcel.readBundle(getClass().getClassLoader());
		// setup(saved) passes the bundle to onCreate, so the scenario is restored instead of
		// restarted.
		GameActivity again = Robolectric.buildActivity(GameActivity.class).setup(saved).get();
		idle();
		assertEquals(2, ui.getCurrentState().getId());
		assertEquals("step 2;", steps(again));
	}
}
