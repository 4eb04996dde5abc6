package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.login.FacebookPluginFeatures;
import co.midalor.sdk.login.GplusPluginFeatures;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.ui.RaveSceneListener;

/**
 * Base of the pack's scenes: a scene built from the scene file and CSS the subclass names, shown
 * over the current activity, with the pack's dialogs. A tap named "close" closes it as canceled.
 * <p>
 * Building the view loads the scene file, applies the CSS, calls onSetupContentView and then
 * onSceneViewCreated, all before the scene starts; this happens again whenever the view is rebuilt.
 */
public abstract class ModalWindowScene extends RaveSceneContext {

    private RaveSceneListener sceneListener;

    public ModalWindowScene(Activity activity) {
        super(activity);
        addOnTapListener("close", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    protected abstract String getXmlResourceFileName();

    protected abstract String getCSSResourceFileName();

    @Override
    public ViewGroup createDefaultRootView() {
        ViewGroup root = super.createDefaultRootView();
        loadSceneXML(getXmlResourceFileName(), root);
        applyCSS(getCSSResourceFileName(), root);
        onSetupContentView(root);
        onSceneViewCreated(root);
        return root;
    }

    /**
     * Adds views of the subclass's own to the built scene.
     */
    protected void onSetupContentView(ViewGroup parent) {
    }

    /**
     * Called each time the scene's view has been built, before the scene starts.
     */
    public void onSceneViewCreated(ViewGroup layout) {
    }

    @Override
    public void setListener(RaveSceneListener listener) {
        super.setListener(listener);
        sceneListener = listener;
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * Closes the scene; a scene listener hears that it was canceled. Scenes without one report
     * when they are destroyed.
     */
    private void close() {
        if (sceneListener != null) {
            callbackSceneComplete(true);
        }
        finish();
    }

    /**
     * Gives a button with a background image a darker pressed and a faded disabled state.
     */
    protected void generateDefaultImageStates(Button button) {
        Drawable image = button.getBackground();
        if (image == null || image.getConstantState() == null) {
            return;
        }
        Drawable pressed = image.getConstantState().newDrawable().mutate();
        pressed.setColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP);
        Drawable disabled = image.getConstantState().newDrawable().mutate();
        disabled.setAlpha(0x80);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed }, pressed);
        states.addState(new int[] { -android.R.attr.state_enabled }, disabled);
        states.addState(new int[0], image);
        button.setBackgroundDrawable(states);
    }

    /**
     * Shows the messages, one per line, in an error dialog.
     */
    protected void showErrorAlertDialog(CharSequence... messages) {
        showErrorAlertDialog(null, messages);
    }

    protected void showErrorAlertDialog(BigFishDialogScene.DismissHandler handler, CharSequence... messages) {
        BigFishDialogScene.show(getContext(), getLocalizedString("Error"), TextUtils.join("\n", messages),
                getLocalizedString("OK"), null, handler);
    }

    protected void showMessageAlertDialog(String message) {
        showMessageAlertDialog(null, message);
    }

    protected void showMessageAlertDialog(BigFishDialogScene.DismissHandler handler, String message) {
        BigFishDialogScene.show(getContext(), null, message, getLocalizedString("OK"), null, handler);
    }

    protected void showOkCancelDialog(BigFishDialogScene.DismissHandler handler, String okText, String cancelText, String message) {
        BigFishDialogScene.show(getContext(), null, message, getLocalizedString(okText), getLocalizedString(cancelText), handler);
    }

    protected void showNoConnectionDialog() {
        showErrorAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
    }

    /**
     * Shows the dialog for a Facebook or Google+ setup error of the provider, if it has one.
     *
     * @return true when a dialog was shown
     */
    protected boolean handleSocialProviderConfigError(LoginProvider provider, BigFishDialogScene.DismissHandler handler) {
        String message = null;
        if (provider instanceof GplusPluginFeatures && ((GplusPluginFeatures) provider).hasUnregisteredKeyHashError()) {
            message = "This app is signed with a key that is not registered to a Google+ Application. Please follow instructions for registering the SHA1 for Google+ and try again.";
        } else if (provider instanceof GplusPluginFeatures && ((GplusPluginFeatures) provider).hasPlayServicesError()) {
            message = "Google Play services are unavailable or out of date. Please install or update and try again.";
        } else if (provider instanceof FacebookPluginFeatures && ((FacebookPluginFeatures) provider).hasUnregisteredKeyHashError()) {
            message = "This app is signed with a key that is not registered to a Facebook Application. Please follow instructions for registering a key hash for Facebook and try again.";
        }
        if (message == null) {
            return false;
        }
        showErrorAlertDialog(handler, message);
        return true;
    }
}
