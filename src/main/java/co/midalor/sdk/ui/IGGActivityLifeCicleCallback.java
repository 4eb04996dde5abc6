package co.midalor.sdk.ui;

import android.os.Bundle;

import co.midalor.sdk.system.RaveUiManager;

/**
 * Lifecycle and back events an IGGActivity passes on.
 */
public interface IGGActivityLifeCicleCallback {

    void makeAction(RaveUiManager.ScenarioState state, RaveUiManager.UiAction action, Bundle params);

    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    /**
     * @return true when the back press was handled
     */
    boolean onBackPressed();
}
