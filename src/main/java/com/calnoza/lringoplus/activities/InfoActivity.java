/*
 * A screen for two account helpers, chosen by the launching intent's type extra: a password reset
 * by e-mail and a resend of the activation e-mail. Each button builds a GET URL on the app's
 * server address with the trimmed input encoded as a query parameter, shows a progress dialog and
 * runs ServerRequestTask. That task downloads the body off the main thread and parses it as XML on
 * the UI thread. The requestId and EmailStatus tags pick the dialog text, and a "yes" status makes
 * closing the dialog start MainActivity with a logout type.
 */
package com.calnoza.lringoplus.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Element;

public class InfoActivity extends AppCompatActivity {

	// Main screen UI elements
	private TextView errorText;

	/**
	 * Shown before each request and dismissed first thing in showResponse.
	 */
	private ProgressDialog progressDialog;

	private EditText emailInput;

	/**
	 * Holds the input; errorText is inserted into it at index 1 when the e-mail is rejected.
	 */
	private LinearLayout container;

	private Global_objects app;

	// Asks the server to resend the activation e-mail for the entered user name.
	public void requestResend() {

		// Unlike the reset path, this does no format check: an empty trimmed input simply returns,
		// with no error shown.
		String email = emailInput.getText().toString();
		email = email.trim();

		if (email.length() == 0)
			return;

		progressDialog.show();
		// Example: the input " ann " is sent as userName=ann.
		String serverUrl = app.serverUrl + "/ra?userName=" + Uri.encode(email);
		new ServerRequestTask().execute(serverUrl);
	}

	// Sends a password reset request for the entered e-mail address.
	public void requestPasswordReset() {

		// Email verification
		container.requestFocus();
		// Removing the error first keeps it from being added twice, since a view can have only one
		// parent; removing a view that is not a child does nothing.
		container.removeView(errorText);
		String email = emailInput.getText().toString();
		email = email.trim();

		if ((email.length() == 0) || !isValidEmail(email)) {
			errorText.setText(getString(R.string.mainactivityerrorState));
			// Index 1 places the error right after the container's first child.
			container.addView(errorText, 1);
			return;
		} else {
			progressDialog.show();

			String serverUrl = app.serverUrl + "/rp?EmailId="
					+ Uri.encode(email);
			new ServerRequestTask().execute(serverUrl);
		}		
	}

	// Sends the request in the background and shows the server's answer.
	private class ServerRequestTask extends AsyncTask<String, Void, String> {

		protected String fetchResponse(String... urls) {
			// Starts empty, so a failed request returns whatever was read before the failure,
			// possibly nothing.
			String result = "";
			String url = urls[0];
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);

			try {
				HttpResponse response = httpclient.execute(httpget);
				InputStream src = response.getEntity().getContent();
				BufferedReader rd = new BufferedReader(
						new InputStreamReader(src));

				String body = "";
				while ((body = rd.readLine()) != null) {
					// Lines are joined without their line breaks.
					result += body;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void showResponse(String response) {
			progressDialog.dismiss();
			// Runs on the UI thread. An answer that matches no requestId (none, or one cut off by a
			// failure) says that the server could not be reached.
			Element root = app.utils.parseXml(response);

			// do action according to the response type
			String requestId = root == null ? "" : app.utils.getTagText(root, "requestId");
			// Matching ignores case. Example: requestId "ResendActivation" with EmailStatus "yes"
			// shows the resend success text and logs out once the dialog is closed.
			if (requestId.equalsIgnoreCase("resendactivation")) {
				String emailStatus = app.utils.getTagText(root, "EmailStatus");
				if (emailStatus.equalsIgnoreCase("yes")) {
					showResultDialog(getString(R.string.resendActivationTitle),
							"yes",
							getString(R.string.resendActivationResponse2));
				} else {
					showResultDialog(getString(R.string.resendActivationTitle),
							"no", getString(R.string.registerErrorCreateAcct));
				}
			} else if (requestId.equalsIgnoreCase("forgotpassword")) {
				String emailStatus = app.utils.getTagText(root, "EmailStatus");
				if (emailStatus.equalsIgnoreCase("yes")) {
					showResultDialog(getString(R.string.forgotPasswordTitle),
							"yes",
							getString(R.string.forgotPasswordResponse2));
				} else {
					showResultDialog(getString(R.string.forgotPasswordTitle),
							"no", getString(R.string.forgotPasswordError));
				}
			} else {
				// An empty or unknown requestId, including one from an unparsable body, falls
				// through to this generic error dialog.
				showResultDialog(getString(R.string.error_title), "no", getString(R.string.bug_title));
			}
		}

		// show the server's answer
		@Override
		protected void onPostExecute(String response) {
			showResponse(response);
		}

		// fetches the server's answer in the background
		@Override
		protected String doInBackground(String... urls) {
			// Runs on the task's worker thread; its return value is handed to onPostExecute on the
			// UI thread.
			return fetchResponse(urls);
		}	
	}

	// Make sure valid email input from the UI.
	public boolean isValidEmail(CharSequence target) {

		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	// Show results in a dialog; "yes" logs out when it is closed
	public void showResultDialog(String headTitle, final String response,
			String text) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.AdminThemeDialog);
		builder.setTitle(headTitle);
		builder.setMessage(text);
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Only "yes", in any case, logs out; the callers in this class pass either
						// "yes" or "no".
						if (response.equalsIgnoreCase("yes")) {
							logout();
						}
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// obtaining application object.
		app = (Global_objects) getApplication();
		app.loadSession();

		setContentView(R.layout.activity_info);

		// Built in code rather than in the layout, and added to the container only when there is
		// an error to show.
		errorText = new TextView(this);
		errorText.setTextColor(Color.RED);
		errorText.setPadding(0, 5, 5, 15);

		container = (LinearLayout) findViewById(R.id.container);
		Button resetPassword = (Button) findViewById(R.id.resetPassword);
		emailInput = (EditText) findViewById(R.id.emailInput);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));

		final Bundle extras = getIntent().getExtras();

		// The "type" extra selects the password reset or the resend activation form
		if (extras != null) {
			// Matching ignores case; any other type sets up neither form.
			if (extras.getString("type")
					.equalsIgnoreCase("ForgotPassword")) {
				setTitle(getString(R.string.forgotPasswordTitle));
				resetPassword.setVisibility(View.VISIBLE);
				emailInput.setVisibility(View.VISIBLE);
				resetPassword.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestPasswordReset();
					}
				});
			} else if (extras.getString("type").equalsIgnoreCase("Resend")) {
				resetPassword.setVisibility(View.VISIBLE);
				setTitle(getString(R.string.resendActivationTitle));
				// The same button is reused for resending, with its own text and input hint.
				resetPassword.setText(getString(R.string.resendActivationbutton));
				emailInput.setHint(getString(R.string.resendActivationHint));
				emailInput.setVisibility(View.VISIBLE);
				resetPassword.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestResend();
					}
				});
			}
		}
	}

	// Log out execution
	public void logout() {
		// Loads the application object here if onCreate has not set it yet.
		if (app == null) {
			app = (Global_objects) getApplication();
			app.loadSession();
		}

		Intent intent = new Intent(app.getApplicationContext(),
				MainActivity.class);
		// "logout" in the type extra is what this screen passes to MainActivity.
		intent.putExtra("type", "logout");

		startActivity(intent);
	}
}
