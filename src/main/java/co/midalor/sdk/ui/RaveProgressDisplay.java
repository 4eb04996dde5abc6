package co.midalor.sdk.ui;

/**
 * Shows the progress of a long operation; the game may install its own through MidaLor.setProgressDisplay.
 */
public interface RaveProgressDisplay
{
	/**
	 * Called when the user cancels the shown progress
	 */
	interface CancelHandler
	{
		void onCancel();
	}

	void show(CharSequence title, CancelHandler cancelHandler);

	void setMessage(CharSequence message);

	void dismiss();
}
