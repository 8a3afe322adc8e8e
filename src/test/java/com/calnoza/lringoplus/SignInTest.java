/*
 * Tests the ways into the app from MainActivity. They cover the sign-in dialog (opened through
 * StartTest.signInDialog) and the alerts for a wrong password, an unactivated account or a blocked
 * user. They also cover InfoActivity's reset and resend forms, stored sessions resumed by
 * LoaderActivity, and Google sign-in through the device's account chooser. The static helpers
 * alertSaying, googleAccountOnDevice and googleSignIn are package-visible, and RegisterTest uses
 * the Google ones.
 */
package com.calnoza.lringoplus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.activities.InfoActivity;
import com.calnoza.lringoplus.activities.LoaderActivity;
import com.calnoza.lringoplus.activities.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

	@After
	public void signOutOfFirebase() {
		// Firebase sign-in state outlives a single test, so it is cleared after each one.
		FirebaseAuth.getInstance().signOut();
	}

	/** Waits for an alert showing message, and returns it. */
	static AlertDialog alertSaying(int message) {
		// The message resource is resolved once, and its text is compared exactly with each shown
		// AlertDialog's android.R.id.message.
		final String text = context().getString(message);
		final AlertDialog[] found = new AlertDialog[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					if (d instanceof AlertDialog && d.isShowing()
							&& text.equals(String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText()))) {
						// A later showing match overwrites an earlier one, so the last one found
						// is returned.
						found[0] = (AlertDialog) d;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Enters account in InfoActivity's form, sends it and returns the answer's alert. */
	private static AlertDialog ask(InfoActivity info, String account, int answer) {
		((EditText) info.findViewById(R.id.emailInput)).setText(account);
		// The same resetPassword button sends both the "ForgotPassword" and the "Resend" forms.
		info.findViewById(R.id.resetPassword).performClick();
		return alertSaying(answer);
	}

	@Test
	public void shortEntriesShowWrongEntryTextInTheDialog() {
		MainActivity main = launch(MainActivity.class, new Intent());
		Dialog dialog = StartTest.signInDialog(main, "ann", "secret99");
		// "ann" is refused in the dialog with the wrongEntry text.
		assertTrue(texts(dialog.findViewById(R.id.login_container_messages)).contains(main.getString(R.string.wrongEntry)));
		((EditText) dialog.findViewById(R.id.usernameField)).setText("ann@example.org");
		((EditText) dialog.findViewById(R.id.passwordField)).setText("abc");
		dialog.findViewById(R.id.login_button).performClick();
		// A valid e-mail with the three-letter password "abc" shows wrongCredential as the third
		// text.
		assertEquals(main.getString(R.string.wrongCredential), texts(dialog.findViewById(R.id.login_container_messages)).get(2));
		// No "la" request was sent, so both refusals were made before reaching the server.
		assertTrue(backend.requests("la").isEmpty());
	}

	@Test
	public void wrongPasswordOffersPasswordResetAnsweredFromTheUsers() throws Exception {
		registered("u100001", "ann@example.org", "secret99", "Ann", "Lee");
		MainActivity main = launch(MainActivity.class, new Intent());
		StartTest.signInDialog(main, "ann@example.org", "wrong99");
		alertSaying(R.string.wrongEntryMsg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		InfoActivity info = follow(main, InfoActivity.class);
		assertEquals("ForgotPassword", info.getIntent().getStringExtra("type"));
		// A server out of reach is said to be so.
		String server = app.serverUrl;
		// A free port is bound and released again, leaving a URL where nothing listens, so the
		// first ask shows the bug_title alert.
		try (ServerSocket closed = new ServerSocket(0)) {
			app.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/calnoza";
		}
		ask(info, "ann@example.org", R.string.bug_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.serverUrl = server;
		ask(info, "nobody@example.org", R.string.forgotPasswordError).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ask(info, "ann@example.org", R.string.forgotPasswordResponse2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The unreachable attempt never reached the server, so "rp" index 0 is the unknown address
		// and index 1 is Ann's.
		assertEquals("ann@example.org", backend.requests("rp").get(1).get("EmailId"));
		// Confirming the answer starts a screen with type "logout".
		assertEquals("logout", nextStarted(info).getStringExtra("type"));
	}

	@Test
	public void notActivatedUserIsOfferedAnActivationResendAnsweredFromTheUsers() {
		registered("u100001", "ann@example.org", "secret99", "Ann", "Lee");
		registered("u100002", "bob@example.org", "secret99", "Bob", "Ray").activated = false;
		MainActivity main = launch(MainActivity.class, new Intent());
		StartTest.signInDialog(main, "bob@example.org", "secret99");
		alertSaying(R.string.notActivated).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		InfoActivity info = follow(main, InfoActivity.class);
		assertEquals("Resend", info.getIntent().getStringExtra("type"));
		// Resend takes a user id: u100001 is already activated and gets registerErrorCreateAcct,
		// while u100002 gets the resend confirmation.
		ask(info, "u100001", R.string.registerErrorCreateAcct).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ask(info, "u100002", R.string.resendActivationResponse2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("logout", nextStarted(info).getStringExtra("type"));
	}

	@Test
	public void blockedUserGetsTheBlockedDialog() {
		registered("u100001", "ann@example.org", "secret99", "Ann", "Lee").blocked = true;
		MainActivity main = launch(MainActivity.class, new Intent());
		StartTest.signInDialog(main, "ann@example.org", "secret99");
		// A blocked user's sign-in starts another MainActivity with type "blockeduser", which
		// shows the blockedForMsg alert.
		MainActivity notice = follow(main, MainActivity.class);
		assertEquals("blockeduser", notice.getIntent().getStringExtra("type"));
		alertSaying(R.string.blockedForMsg);
	}

	@Test
	public void storedSessionSignsInThroughAccountRequestAndAStaleOneLogsOut() {
		Backend.User ann = registered("u100001", "ann@example.org", "secret99", "Ann", "Lee");
		HomeActivity home = signedInHome(ann);
		assertEquals("Find Friends", home.getIntent().getStringExtra("type"));
		// Resuming the stored session sends an "ac" request whose CookieUser is the user id and
		// whose sck is the stored SESSIONID.
		assertEquals("u100001", backend.requests("ac").get(0).get("CookieUser"));
		assertEquals(app.getSetting("SESSIONID"), backend.requests("ac").get(0).get("sck"));
		backend.sessions.clear();
		// Once the server's sessions are cleared, the stored session is refused and the loader
		// starts MainActivity with type "logout".
		MainActivity main = follow(launch(LoaderActivity.class, new Intent()), MainActivity.class);
		assertEquals("logout", main.getIntent().getStringExtra("type"));
	}

	@Test
	public void launcherTurnedWhileItWaitsAsksAgainAndOpensHome() {
		storeSession(registered("u100001", "ann@example.org", "secret99", "Ann", "Lee"));
		// recreate() turns the loader while it waits for its first reply; afterwards the content
		// root holds a single child.
		ActivityController<LoaderActivity> loader = Robolectric.buildActivity(LoaderActivity.class, new Intent()).setup().recreate();
		assertEquals(1, ((ViewGroup) loader.get().findViewById(android.R.id.content)).getChildCount());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The recreated loader sends a second "ac" request and then goes on to
				// HomeActivity.
				return backend.requests("ac").size() == 2;
			}
		});
		follow(loader.get(), HomeActivity.class);
	}

	/** Puts a Google account on the device, as its account chooser lists them. */
	static void googleAccountOnDevice(String email, String name) {
		Bundle data = new Bundle();
		data.putString("displayName", name);
		// The account gets the type "com.google", no password, and its display name under
		// "displayName".
		AccountManager.get(context()).addAccountExplicitly(new Account(email, "com.google"), null, data);
	}

	/** Signs in with Google from the sign-in screen, each screen answering the one that asked. */
	static void googleSignIn(MainActivity main) {
		// The continue button starts the account chooser for a result, and answer plays it out.
		main.findViewById(R.id.continue_button).performClick();
		answer(main);
	}

	/** Runs the screen that from started for a result, and hands that result back to from. */
	private static void answer(Activity from) {
		// answer resolves the started intent to its activity class through the package manager and
		// launches that class with a copy of the intent.
		Intent request = nextStarted(from);
		String name = from.getPackageManager().resolveActivity(request, 0).activityInfo.name;
		final Activity started;
		try {
			started = launch(Class.forName(name).asSubclass(Activity.class), new Intent(request));
		} catch (ClassNotFoundException e) {
			// A class that can't be loaded fails the test as an AssertionError.
			throw new AssertionError(e);
		}
		// If the started screen itself starts another one, that one is answered first, so chains
		// of screens that ask for results resolve from the innermost outward.
		if (shadowOf(started).peekNextStartedActivity() != null) answer(started);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return started.isFinishing();
			}
		});
		// Once the started screen is finishing, its result code and data are delivered to from as
		// the result of request.
		shadowOf(from).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	@Test
	public void googleSignInOfAKnownAccountReachesHome() {
		// The "&" in the e-mail shows the address arriving unchanged in the "account" extra, the
		// "ac" request's android_user and accountInfo.
		registered("u100001", "ann&lee@example.org", "secret99", "Ann", "Lee");
		googleAccountOnDevice("ann&lee@example.org", "Ann Lee");
		MainActivity main = launch(MainActivity.class, new Intent());
		googleSignIn(main);
		// The loader is built through a controller so that it can later be paused, stopped and
		// restarted.
		ActivityController<LoaderActivity> loading = Robolectric.buildActivity(LoaderActivity.class, nextStarted(main)).setup();
		LoaderActivity loader = loading.get();
		assertEquals("ann&lee@example.org", loader.getIntent().getStringExtra("account"));
		assertEquals("Lee", loader.getIntent().getStringExtra("LastName"));
		Intent home = nextStarted(loader);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// The "fn" of the "ac" request is "Ann", the first part of the display name "Ann Lee".
		assertEquals("Ann", backend.requests("ac").get(0).get("fn"));
		assertEquals("ann&lee@example.org", backend.requests("ac").get(0).get("android_user"));
		assertEquals("u100001", app.getSetting("USERID"));
		assertEquals("ann&lee@example.org", app.accountInfo.getEmail());
		// Back from home, the signed-in account is offered no registration.
		loading.pause().stop().restart();
		assertNull(shadowOf(loader).getNextStartedActivity());
	}
}
