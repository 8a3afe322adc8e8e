package com.calnoza.lringoplus;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.activities.LoaderActivity;
import com.calnoza.lringoplus.activities.MainActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

	@Test
	public void coldStartOpensSignInScreenWhichSendsFastTrack() {
		LoaderActivity loader = launch(LoaderActivity.class, new Intent());
		MainActivity main = follow(loader, MainActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return backend.requests("ft").size() == 1;
			}
		});
		// Reads the form fields of the single recorded "ft" request by name.
		assertEquals("m", backend.requests("ft").get(0).get("type"));
		assertEquals("139", backend.requests("ft").get(0).get("apv"));
		assertTrue(main.findViewById(R.id.continue_button).isShown());
	}

	/** Signs in through the sign-in dialog with user and password. */
	static Dialog signInDialog(MainActivity main, String user, String password) {
		main.findViewById(R.id.login_button).performClick();
		main.doLogin(null);
		Dialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.usernameField)).setText(user);
		((EditText) dialog.findViewById(R.id.passwordField)).setText(password);
		// Submits with the dialog's own login button, not the main screen's button clicked above.
		dialog.findViewById(R.id.login_button).performClick();
		return dialog;
	}

	@Test
	public void passwordSignInReachesHomeWithFindFriendsAndStoresSession() {
		// Seeds account u100001, reachable by its e-mail, which the "la" endpoint looks up before
		// comparing the password.
		registered("u100001", "ann@example.org", "secret99", "Ann", "Lee");
		MainActivity main = launch(MainActivity.class, new Intent());
		signInDialog(main, "ann@example.org", "secret99");
		Intent home = nextStarted(main);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("Find Friends", home.getStringExtra("type"));
		assertEquals("u100001", app.getSetting("USERID"));
		// The session id the app stored must be one the backend issued to this same user.
		assertEquals(backend.sessions.get(app.getSetting("SESSIONID")), "u100001");
	}
}
