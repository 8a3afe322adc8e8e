/*
 * Stand-in for the sign-in screen of Google's sign-in fallback module (see ModuleDescriptor):
 * Google's account chooser, a host that is not here. It answers the sign-in intent
 * (com.google.android.gms.auth.APPAUTH_SIGN_IN, sent by the served SignInHubActivity) with the
 * first Google account on the device (AccountManager, type com.google; its user data
 * "displayName" gives the name), as the signed-in account the served client reads back. The
 * account carries an ID token: an unsigned JWT whose payload names the account (sub, email,
 * name), which the Firebase Auth stand-in reads. With no Google account the sign-in is cancelled.
 */
package com.google.android.gms.auth.api.fallback;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.json.JSONObject;

import java.util.ArrayList;

public class SignInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AccountManager accounts = AccountManager.get(this);
		Account[] google = accounts.getAccountsByType("com.google");
		if (google.length == 0) {
			// 13: the user left the chooser, which the client reports as a cancelled sign-in.
			setResult(RESULT_CANCELED, new Intent().putExtra("errorCode", 13));
		} else {
			String email = google[0].name;
			String name = accounts.getUserData(google[0], "displayName");
			String id = Long.toString(email.toLowerCase().hashCode() & 0xffffffffL);
			setResult(RESULT_OK, new Intent().putExtra("signInAccount", signInAccount(id, email, name)));
		}
		finish();
	}

	/** The account as the module hands it over: the parcels the client's classes read. */
	private static Parcelable signInAccount(String id, String email, String name) {
		Parcel account = Parcel.obtain();
		int header = SafeParcelWriter.beginObjectHeader(account);
		SafeParcelWriter.writeInt(account, 1, 3);
		SafeParcelWriter.writeString(account, 2, id, false);
		SafeParcelWriter.writeString(account, 3, idToken(id, email, name), false);
		SafeParcelWriter.writeString(account, 4, email, false);
		SafeParcelWriter.writeString(account, 5, name, false);
		SafeParcelWriter.writeLong(account, 8, System.currentTimeMillis() / 1000 + 3600);
		SafeParcelWriter.writeString(account, 9, id, false);
		SafeParcelWriter.writeTypedList(account, 10, new ArrayList<Scope>(), false);
		SafeParcelWriter.finishObjectHeader(account, header);
		account.setDataPosition(0);
		GoogleSignInAccount googleAccount = GoogleSignInAccount.CREATOR.createFromParcel(account);
		account.recycle();

		Parcel signIn = Parcel.obtain();
		header = SafeParcelWriter.beginObjectHeader(signIn);
		SafeParcelWriter.writeString(signIn, 4, email, false);
		SafeParcelWriter.writeParcelable(signIn, 7, googleAccount, 0, false);
		SafeParcelWriter.writeString(signIn, 8, id, false);
		SafeParcelWriter.finishObjectHeader(signIn, header);
		signIn.setDataPosition(0);
		SignInAccount result = SignInAccount.CREATOR.createFromParcel(signIn);
		signIn.recycle();
		return result;
	}

	private static String idToken(String id, String email, String name) {
		try {
			JSONObject claims = new JSONObject().put("sub", id).put("email", email).put("name", name);
			return encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String part) throws Exception {
		return Base64.encodeToString(part.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
