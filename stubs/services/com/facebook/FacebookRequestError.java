/*
 * Stand-in for the Facebook SDK 3 graph request error.
 */
package com.facebook;

public class FacebookRequestError {
	final String errorMessage;

	public FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + errorMessage;
	}
}
