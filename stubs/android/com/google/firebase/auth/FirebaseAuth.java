/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served, and
 * Firebase's sign-in service is not here). It keeps the signed-in user in memory for the
 * process and signs in with a Google ID token: the token is a JWT whose payload names the
 * account (sub, email, name).
 */
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

public class FirebaseAuth {

	private static final FirebaseAuth INSTANCE = new FirebaseAuth();

	private FirebaseUser currentUser;

	public static FirebaseAuth getInstance() {
		return INSTANCE;
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}

	public Task<AuthResult> signInWithCredential(AuthCredential credential) {
		try {
			String[] parts = credential.getIdToken().split("\\.");
			JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
			final FirebaseUser user = new FirebaseUser(claims.getString("sub"), claims.optString("email", null),
					claims.optString("name", null));
			currentUser = user;
			return Tasks.forResult(new AuthResult() {
				@Override
				public FirebaseUser getUser() {
					return user;
				}
			});
		} catch (Exception e) {
			return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed", e));
		}
	}

	public void signOut() {
		currentUser = null;
	}
}
