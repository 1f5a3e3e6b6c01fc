package com.belsarix.documentsorganizerbybarcode.billing;

import android.annotation.SuppressLint;
import android.app.Activity;

/**
 * MenuInvalidator11 class derived from MenuInvalidator.
 * Used for API >= 11 platforms.
 * 
 */
@SuppressLint("NewApi")
public class MenuInvalidator11 extends MenuInvalidator {
	/**
     * Invalidates the items menu
     * performing the Activity method:
     * invalidateOptionsMenu()
     */
	@Override
	public void invalidateMenu(final Activity a) {
		// Errors from the platform call are swallowed, so invalidating the menu never throws to
		// the caller.
		try {
			a.invalidateOptionsMenu();
		} catch(Throwable t) {
		}
	}
}
