/*
 * Checked exception marking an upload attempted without a valid session.
 */
package com.dalmevik.framework.android.facebook;

public class FacebookSessionInvalidException extends Exception {

	//
	// CONSTANTS
	//
	
	private static final long serialVersionUID = 3981274426707563077L;

}
