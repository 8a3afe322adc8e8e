package com.calnoza.lringoplus.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;

/**
 * Sends the account request and opens the next screen according to the server's answer.
 */
public class LoaderActivity extends AppCompatActivity implements ResultCallback {

	// application object.
	Global_objects app;

	private String account;
	private String firstName;
	private String lastName;
	private String gender;
	private String searchable;


	// called with the server's answer to the account request
	@Override
	public void onResult(Object result) {

		// An instance destroyed meanwhile (recreated, for one) leaves the answer to its successor.
		if (isDestroyed())
			return;
		handleResult((String)result);
	}

	OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			// onCreate sets app before it adds this callback; loaded here should it not have.
			if (app == null) {
				app = (Global_objects)getApplication();
				app.loadSession();
			}

			Intent intent = new Intent(app.getApplicationContext(),
					MainActivity.class);
			intent.putExtra("type", "logout");

			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Recreated (on rotation, say) it sends the request again, as its first instance's answer
		// is dropped.
		setContentView(R.layout.activity_loader);

		app = (Global_objects)getApplication();
		app.loadSession();

		getOnBackPressedDispatcher().addCallback(this, backCallback);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			// With no extras and no stored user id, go to the main screen. Otherwise the request
			// is sent with a null account.
			if (app.userId == null)
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
			else sendAccountRequest(null);
		}
		else {

			account = extras.getString("account");
			firstName = extras.getString("FirstName");
			lastName = extras.getString("LastName");
			gender = extras.getString("Gender");
			searchable = extras.getString("Searchable");
			sendAccountRequest(account);
		}
	}

	@Override
	protected void onRestart(){

		super.onRestart();
		// If an account came from the extras and the server did not sign it in, returning to this
		// screen opens registration again with the same details.
		if (account != null) {

			Intent intent = new Intent(getApplicationContext(), Register_activity.class);
			intent.putExtra("type", "newuser");
			intent.putExtra("email",account);
			intent.putExtra("FirstName", firstName);
			intent.putExtra("LastName", lastName);
			intent.putExtra("Gender", gender);
			startActivity(intent);
		}
	}

	// Account request for server
	public void sendAccountRequest(String account) {

		String userId = app.userId;
		// The fallback name's length also sets the nonce prefix length below.
		if (userId == null) userId = "Calnoza";

		String sessionId = app.sessionId;

		// account request url
		String serverUrl = app.serverUrl+"/ac?CookieUser="+Uri.encode(userId)+"&sck="+sessionId+"&acs=" + Uri.encode(searchable) + "&android_user="+Uri.encode(account)+"&fn="+Uri.encode(firstName)+"&ln="+Uri.encode(lastName);
		String nonce = app.utils.randomUuid();
		// The header name uses the first userId.length()-1 nonce characters; "Calnoza" (6) gives 5.
		// The nonce must be at least that long.
		new HttpGetTask(this, "X-Calnoza-"+nonce.substring(0, userId.length()-1),app.utils.interleave(userId, nonce)).execute(serverUrl);
	}

	// Opens the next screen according to the server's answer
	public void handleResult(String result) {

		// Any answer other than these four logs out to the main screen.
		String response = app.applyLoginResponse(result);

		if (response.equalsIgnoreCase("error")) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.putExtra("type", "error");
			startActivity(intent);
		}
		else if (response.equalsIgnoreCase("update")) {
			Intent intent = new Intent (getApplicationContext(), MainActivity.class);
			intent.putExtra("type", "updateversion");
			startActivity(intent);
		}
		else if (response.equalsIgnoreCase("success")) {
			app.putStringSetting("MYPHONENOTIFICATION", "true");
			app.getMessages();
			// Signed in: coming back here opens no registration.
			account = null;
			Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
			intent.putExtra("type", "Find Friends");
			startActivity(intent);
		}
		else if (response.equalsIgnoreCase("newuser")) {
			// New users start out searchable.
			app.searchable = true;
			Intent intent = new Intent(getApplicationContext(), Register_activity.class);
			intent.putExtra("type", "newuser");
			intent.putExtra("email",account);
			intent.putExtra("FirstName", firstName);
			intent.putExtra("LastName", lastName);
			intent.putExtra("Gender", gender);
			startActivity(intent);
		}
		else {
			Intent intent = new Intent (app.getApplicationContext(), MainActivity.class);
			intent.putExtra("type", "logout");
			startActivity(intent);
		}
	}
}
