/*
 * Stand-in for Firebase Authentication's signed-in user (see FirebaseAuth): the account's id,
 * e-mail and display name, with the Google provider's entry after Firebase's own.
 */
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser implements UserInfo {

	private final String uid, email, displayName;

	FirebaseUser(String uid, String email, String displayName) {
		this.uid = uid;
		this.email = email;
		this.displayName = displayName;
	}

	public String getUid() {
		return uid;
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public List<? extends UserInfo> getProviderData() {
		List<UserInfo> providers = new ArrayList<UserInfo>();
		providers.add(this);
		providers.add(new FirebaseUser(uid, email, displayName));
		return providers;
	}
}
