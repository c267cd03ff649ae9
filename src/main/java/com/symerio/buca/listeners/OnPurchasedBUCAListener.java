/*
 * Callback pair: onPuchasedBUCA on success, onFailed otherwise, each taking one string.
 */
package com.symerio.buca.listeners;

public interface OnPurchasedBUCAListener {
	void onPuchasedBUCA(String in);
	void onFailed(String in);
}
