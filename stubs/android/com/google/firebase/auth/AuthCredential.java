/*
 * Stand-in for Firebase Authentication's credential (see FirebaseAuth): a Google ID token.
 */
package com.google.firebase.auth;

public class AuthCredential {

	private final String idToken;

	AuthCredential(String idToken) {
		this.idToken = idToken;
	}

	String getIdToken() {
		return idToken;
	}
}
