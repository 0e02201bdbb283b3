/*
 * Callbacks for the three outcomes of a login attempt.
 */
package cn.ixritia.mmi.hongta.callback;

public interface OnLoginListener {
	public void onSuccess();
	public void onFailure();
	public void onInputError();
}
