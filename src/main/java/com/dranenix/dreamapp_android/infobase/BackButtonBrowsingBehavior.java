package com.dranenix.dreamapp_android.infobase;

/**
 * What the back button does while the web view can go back; named by the string
 * backButtonBrowsingBehavior.
 */
public enum BackButtonBrowsingBehavior {
	rollback
}
