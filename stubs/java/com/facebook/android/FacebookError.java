// Stand-in for the Facebook Android SDK's FacebookError: an error reported by the Graph, with
// its type (e.g. "OAuthException").
package com.facebook.android;

public class FacebookError extends Throwable {

	private static final long serialVersionUID = 1L;

	private String errorType;

	public FacebookError(String message, String type) {
		super(message);
		errorType = type;
	}

	public String getErrorType() {
		return errorType;
	}
}
