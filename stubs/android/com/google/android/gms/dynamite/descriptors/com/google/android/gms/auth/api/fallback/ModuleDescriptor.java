/*
 * Stand-in for the descriptor of Google's sign-in fallback module, which an app bundles to sign
 * in to Google where Play services can't be used. The served sign-in client looks for this
 * class to learn that the module is here and then sends its sign-in intent to the module's
 * screen, whose stand-in is com.google.android.gms.auth.api.fallback.SignInActivity.
 */
package com.google.android.gms.dynamite.descriptors.com.google.android.gms.auth.api.fallback;

public class ModuleDescriptor {

	public static final String MODULE_ID = "com.google.android.gms.auth.api.fallback";
	public static final int MODULE_VERSION = 1;
}
