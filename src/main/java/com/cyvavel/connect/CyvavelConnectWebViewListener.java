/*
 * one callback, invoked by CyvavelConnectWebView when an opened sheet ends.
 */
package com.cyvavel.connect;

public interface CyvavelConnectWebViewListener
{
	/**
	 * the sheet has been dismissed, or {@code open} was given no activity or url.
	 *
	 * <p>not called if a subsequent open has superseded this one.
	 */
	void onClosed();
}
