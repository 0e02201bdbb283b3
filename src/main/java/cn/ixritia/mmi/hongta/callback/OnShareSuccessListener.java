/*
 * Callback fired when a share has succeeded.
 */
package cn.ixritia.mmi.hongta.callback;

public interface OnShareSuccessListener {
	public void onShareSuccess();
}
