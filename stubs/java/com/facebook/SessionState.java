// Stand-in for Facebook's login, a sign-in service that can't be had here: the states of a Session.
package com.facebook;

public enum SessionState {
	/**
	 * Facebook's SDK also has OPENING and OPENED_TOKEN_UPDATED; this stub has neither.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
