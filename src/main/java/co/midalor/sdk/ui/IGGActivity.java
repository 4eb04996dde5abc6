package co.midalor.sdk.ui;

import android.support.v4.app.FragmentManager;
import android.view.View;

import co.midalor.sdk.system.RaveSystemManager;

/**
 * The activity that hosts a RaveUiManager scenario.
 */
public interface IGGActivity {

    /**
     * Something that handles clicks passed on from the activity.
     */
    interface IClickable {
        void onClick(View view);
    }

    void setActivityLifeCicleCallback(IGGActivityLifeCicleCallback callback);

    FragmentManager getActivityFragmentManager();

    /**
     * @return the id of the container nested fragments are added to
     */
    int getBodyId();

    void applySkinningForLayout(View layout);

    RaveSystemManager getGorilleGraphManager();
}
