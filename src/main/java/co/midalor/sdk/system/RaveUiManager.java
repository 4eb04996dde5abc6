/*
 * Drives a fragment-based UI flow for one registered activity: a subclass maps each ScenarioState
 * to a top-level fragment and optionally to nested fragments, and handles UiActions through
 * makeAction. The caller must first hand over a RaveSystemManager, which supplies the session
 * mediator, and register the activity; then startGorillaGraphScenario or setupState records the
 * state and swaps its fragment into the activity's content view. The current fragment is shared
 * state: nested fragments go into its child FragmentManager, and back presses and clicks are
 * routed to it. The current state is saved to and rebuilt from the activity's instance Bundle.
 */
package co.midalor.sdk.system;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import co.midalor.sdk.ui.IGGActivity;
import co.midalor.sdk.ui.IGGActivityLifeCicleCallback;
import co.midalor.sdk.ui.fragments.AbsGorillaGraphFragment;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.WeakReference;

/**
 * Base UI manager.
 */
public abstract class RaveUiManager implements IGGActivityLifeCicleCallback, IGGActivity.IClickable {

    /**
     * Bundle key under which onSaveInstanceState stores the current state and
     * onRestoreInstanceState reads it back.
     */
    private static final String CURRENT_STATE_PARAMS = "CURRENT_STATE_PARAMS";
    /**
     * Held weakly so the manager does not keep the activity alive; getActivity returns null once
     * the activity has been collected.
     */
    private WeakReference<IGGActivity> mActivityRef;
    /**
     * Set by initState or setCurrentFragment; initNestedState, the back-stack listener,
     * onBackPressed and onClick all act on it.
     */
    private AbsGorillaGraphFragment mCurrentFragment;
    private RaveSessionMediator mMediator;
    protected RaveSystemManager mGorillaGraphManager;
    /**
     * Last state passed to setupState; initState and initNestedState alone do not change it.
     */
    private ScenarioState mCurrentState;

    /**
     * Nested fragments back stack listener.
     */
    protected FragmentManager.OnBackStackChangedListener mNestedBackStackListener = new FragmentManager.OnBackStackChangedListener() {

        // Child back-stack size seen at the previous change, so a drop can be told apart from a
        // push.
        private int previousBSCount;

        @Override
        public void onBackStackChanged() {
            // Reads the current fragment's child manager, so mCurrentFragment must be set whenever
            // this listener fires.
            int backStackCount = mCurrentFragment.getChildFragmentManager().getBackStackEntryCount();
            if (previousBSCount > backStackCount) {
            }
            previousBSCount = backStackCount;
        }
    };

    protected RaveUiManager() {
    }

    /**
     * Returning null means initState commits no transaction but still clears mCurrentFragment.
     */
    protected abstract AbsGorillaGraphFragment getNextFragment(ScenarioState state);

    /**
     * Returning null means initNestedState adds nothing and returns null.
     */
    protected abstract AbsGorillaGraphFragment getNestedFragment(ScenarioState state);

    /**
     * Scenario step: an id chosen by the subclass plus whether its fragment transaction goes on
     * the back stack.
     */
    public static class ScenarioState implements Externalizable {

        private int mId;
        private boolean mIsAddToBackStack;

        /**
         * Externalizable deserialization needs this public no-argument constructor; readExternal
         * fills the fields afterwards.
         */
        public ScenarioState() {
        }

        public ScenarioState(int id, boolean isAddToBackStack) {
            mId = id;
            mIsAddToBackStack = isAddToBackStack;
        }

        public int getId() {
            return mId;
        }

        public boolean isAddToBackStack() {
            return mIsAddToBackStack;
        }

        /**
         * Reads in the same order writeExternal writes, int id then the boolean flag; changing one
         * order alone corrupts saved states.
         */
        @Override
        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            mId = input.readInt();
            mIsAddToBackStack = input.readBoolean();
        }

        @Override
        public void writeExternal(ObjectOutput output) throws IOException {
            output.writeInt(mId);
            output.writeBoolean(mIsAddToBackStack);
        }

    }

    /**
     * User action identified only by an int id and handed to makeAction.
     */
    public static class UiAction implements Externalizable {

        private int mId;

        public UiAction() {
        }

        public UiAction(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        @Override
        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            mId = input.readInt();
        }

        @Override
        public void writeExternal(ObjectOutput output) throws IOException {
            output.writeInt(mId);
        }

    }

    /**
     * Must run before getMediator, setFacebookToken or getDaoSessionByConentType, which all use
     * the cached mediator; mgr must not be null.
     */
    public void setGorillaGraphBasicManager(RaveSystemManager mgr) {
        mGorillaGraphManager = mgr;
        mMediator = mGorillaGraphManager.getMediator();
    }

    /**
     * @return the {@link #mCurrentState} for current UiManager
     */
    public ScenarioState getCurrentState() {
        return mCurrentState;
    }

    public RaveSessionMediator getMediator() {
        return mMediator;
    }

    /**
     * Register activity as the main one for the scenario.
     * 
     * @param activity
     */
    public void registerBaseActivity(IGGActivity activity) {
        // Registering this manager as the lifecycle callback is what routes onSaveInstanceState
        // and onRestoreInstanceState here.
        mActivityRef = new WeakReference<IGGActivity>(activity);
        activity.setActivityLifeCicleCallback(this);
    }

    /**
     * @return the registered base activity
     */
    protected IGGActivity getActivity() {
        return mActivityRef.get();
    }

    /**
     * The state is recorded before the fragment is built, so getCurrentState and
     * onSaveInstanceState see it even when getNextFragment returns null.
     */
    public void setupState(ScenarioState state) {
        mCurrentState = state;
        initState(state);
    }

    public AbsGorillaGraphFragment initState(ScenarioState state) {
        // Needs registerBaseActivity to have been called and the activity to still be reachable.
        FragmentManager fm = getActivity().getActivityFragmentManager();
        mCurrentFragment = getNextFragment(state);
        if (mCurrentFragment != null) {
            // replace removes whatever fragment sits in the content view; every fragment shares
            // one tag, so the tag does not single out a screen.
            FragmentTransaction ft = fm.beginTransaction().replace(android.R.id.content, mCurrentFragment,
                    AbsGorillaGraphFragment.getFragmentTag());
            if (state.isAddToBackStack()) {
                ft.addToBackStack(AbsGorillaGraphFragment.getFragmentTag());
            }
            // commit only schedules the transaction; the fragment is attached later on the main
            // thread, not before this method returns.
            ft.commit();
        }
        return mCurrentFragment;
    }

    public AbsGorillaGraphFragment initNestedState(ScenarioState state) {
        // Nested fragments live in the current fragment's child manager, so initState must have
        // produced a non-null fragment first.
        FragmentManager fm = mCurrentFragment.getChildFragmentManager();
        AbsGorillaGraphFragment nestedFragment = getNestedFragment(state);
        if (nestedFragment != null) {
            // add rather than replace: earlier nested fragments stay in the body container beneath
            // the new one.
            FragmentTransaction ft = fm.beginTransaction()
                    .add(getActivity().getBodyId(), nestedFragment, AbsGorillaGraphFragment.getFragmentTag());
            if (state.isAddToBackStack()) {
                ft.addToBackStack(AbsGorillaGraphFragment.getFragmentTag());
            }
            ft.commit();
        }
        return nestedFragment;
    }

    /**
     * Entry point once the manager and activity are wired: builds the screen for the subclass's
     * initial state and makes that state current.
     */
    public void startGorillaGraphScenario() {
        if (getActivity() == null) {
        }
        setupState(getInitScenarioState());
    };

    public abstract ScenarioState getInitScenarioState();

    /**
     * @param action
     * @param params
     */
    @Override
    public abstract void makeAction(ScenarioState state, UiAction action, Bundle params);

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // ScenarioState is Externalizable and therefore Serializable, so it fits in the Bundle; a
        // null state is stored as null.
        outState.putSerializable(CURRENT_STATE_PARAMS, mCurrentState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The saved state goes back through setupState, so its fragment is created and committed
        // again.
        setupState((ScenarioState) savedInstanceState.getSerializable(CURRENT_STATE_PARAMS));
    }

    public <T> CursorDaoWrapper<T> getDaoSessionByConentType(Class<T> entityClass) {
        // A new wrapper around the DAO from the mediator's session is built on each call.
        return new CursorDaoWrapper<T>(mMediator.getDaoSession().getDao(entityClass));
    }

    @Override
    public boolean onBackPressed() {
        boolean pop = false;
        // Only the nested child stack is popped here, synchronously. False tells the caller to
        // handle back itself, also when no fragment is shown.
        if (mCurrentFragment != null && mCurrentFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            mCurrentFragment.getChildFragmentManager().popBackStackImmediate();
            pop = true;
        }
        return pop;
    }

    /**
     * Set facebook token to network layer.
     * 
     * @param networkToken
     */
    public void setFacebookToken(String networkToken) {
        mMediator.setFacebookToken(networkToken);
    }

    @Override
    public void onClick(View v) {
        if (mCurrentFragment != null) {
            // Clicks are dropped while no fragment is current.
            mCurrentFragment.onClick(v);
        }
    }

    /**
     * @param mCurrentFragment
     */
    public void setCurrentFragment(AbsGorillaGraphFragment mCurrentFragment) {
        // Makes a fragment the target of clicks, back presses and nested states without initState
        // and without changing the current state.
        this.mCurrentFragment = mCurrentFragment;
    }

}
