// Stand-in for the Facebook Android SDK's DialogError: the sign-in dialog could not reach the
// server.
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
