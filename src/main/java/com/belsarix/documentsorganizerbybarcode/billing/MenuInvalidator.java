package com.belsarix.documentsorganizerbybarcode.billing;

import android.app.Activity;
import android.os.Build;

/**
 * MenuInvalidator class.
 * 
 */
public class MenuInvalidator {
	/**
	 * MenuInvalidator instance.
	 */
    protected static MenuInvalidator _invalidator = null;
    
    /**
     * Creates the instance if needed and returns it.
     * @return
     * 	The menu invalidator.
     */
    public static MenuInvalidator getMenuInvalidator() {
		// The instance is built on the first call and reused on every later call.
		if (_invalidator != null)
			return _invalidator;
 		try {
            // From API 11 the subclass calls invalidateOptionsMenu; on older platforms the base
            // class does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            	_invalidator = new MenuInvalidator11();
            else
            	_invalidator = new MenuInvalidator();
    	} catch (Throwable t) {
        	// Any failure while building the subclass falls back to the no-op base, so callers
        	// always get a non-null invalidator.
        	_invalidator = new MenuInvalidator();
    	}
    	
    	return _invalidator;
    }
    
    
    /**
     * Invalidates the menu.
     * It is performed depending on the
     * device's version.
     * @param a
     * 		The activity.
     */
    public void invalidateMenu(final Activity a) {
	}
}
