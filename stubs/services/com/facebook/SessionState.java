/*
 * Stand-in for the Facebook SDK 3 session states (the sign-in service is not rebuilt here).
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
