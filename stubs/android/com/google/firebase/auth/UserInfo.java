/*
 * Stand-in for Firebase Authentication's account details of a provider (see FirebaseAuth).
 */
package com.google.firebase.auth;

public interface UserInfo {

	String getUid();

	String getEmail();

	String getDisplayName();
}
