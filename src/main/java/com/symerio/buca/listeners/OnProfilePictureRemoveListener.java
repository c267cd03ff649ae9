/*
 * Callback pair for removing a profile picture, each outcome carrying a message.
 */
package com.symerio.buca.listeners;

public interface OnProfilePictureRemoveListener {
	void onSuccess(String message);
	void onFailed(String message);
}
