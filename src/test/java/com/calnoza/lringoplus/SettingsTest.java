/*
 * Tests the settings screen reached from the home side menu. settings() registers and signs in
 * Ann, opens PreferenceWithHeaders and can open one header, and screen() returns the preference
 * fragment currently in content_frame. Each test then checks stored values through app.getSetting,
 * and the server's side through backend requests and Ann's user record. KEYS and SETTINGS are
 * parallel arrays: the preference KEYS[i] stores its value under SETTINGS[i].
 */
package com.calnoza.lringoplus;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.activities.LoaderActivity;
import com.calnoza.lringoplus.activities.MainActivity;
import com.calnoza.lringoplus.activities.PreferenceWithHeaders;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

	/**
	 * Ten keys in the same order as SETTINGS; stored(i) gives each index its starting value.
	 */
	static final String[] KEYS = { "Phone_Notification", "Email_Notification", "Phone_Notification_Night",
			"Notification_Sound", "Notification_Vibration", "Notification_Messages", "Notification_FriendRequestReceived",
			"Notification_FriendRequestAccepted", "Notification_New_post_by_Friend", "Notification_Comment_on_post" };
	static final String[] SETTINGS = { "MYPHONENOTIFICATION", "MYEMAILNOTIFICATION", "MYPHONENOTIFICATIONNIGHT",
			"MYPHONENOTIFICATIONSOUND", "MYPHONENOTIFICATIONVIBRATION", "MYPHONENOTIFICATIONMESSAGES",
			"MYPHONENOTIFICATIONREQUESTRECEIVED", "MYPHONENOTIFICATIONREQUESTACCEPTED", "MYPHONENOTIFICATIONNEWPOST",
			"MYPHONENOTIFICATIONCOMMENTS" };

	/**
	 * Set by settings(); the tests read the fields the backend changes on it.
	 */
	Backend.User ann;

	/** Signs in, opens Settings from the side menu, and then the header with key header, if any. */
	private PreferenceWithHeaders settings(String header) {
		ann = registered("u300001", "ann@example.org", "secret99", "Ann", "Lee");
		HomeActivity home = signedInHome(ann);
		((ListView) home.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		PreferenceWithHeaders prefs = follow(home, PreferenceWithHeaders.class);
		if (header != null) {
			// A header click replaces the fragment, and idling the main looper lets that happen
			// before screen() is called again.
			screen(prefs).findPreference(header).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		return prefs;
	}

	private static PreferenceFragmentCompat screen(PreferenceWithHeaders prefs) {
		// The lookup is repeated each time because a header click replaces the fragment in
		// content_frame.
		return (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Waits for a dialog that shows text, and returns it. */
	private static AlertDialog dialogShowing(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Only the latest dialog is checked, and it must be showing with the text among
				// the texts found under its decor view.
				return d instanceof AlertDialog && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
			}
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The stored value of box i: both phone and e-mail on, the rest alternating. */
	private static boolean stored(int i) {
		// Indexes 0 and 1 give true, then even gives true and odd false; e.g. Notification_Sound
		// at 3 starts false.
		return i < 2 || i % 2 == 0;
	}

	@Test
	public void notificationBoxesShowAndStoreTheSettings() {
		PreferenceWithHeaders prefs = settings(null);
		// The values are stored before the notifications header opens, so the boxes are built from
		// them.
		for (int i = 0; i < KEYS.length; i++) app.putStringSetting(SETTINGS[i], String.valueOf(stored(i)));
		screen(prefs).findPreference("header_notifications").performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		PreferenceFragmentCompat notifications = screen(prefs);
		// Boxes are clicked from last to first, so Phone_Notification at index 0 is turned off
		// only after every box after it was clicked.
		for (int i = KEYS.length - 1; i >= 0; i--) {
			CheckBoxPreference box = notifications.findPreference(KEYS[i]);
			assertEquals(KEYS[i], stored(i), box.isChecked());
			box.performClick();
			// Each click stores the flipped value at once, as the string "true" or "false".
			assertEquals(KEYS[i], String.valueOf(!stored(i)), app.getSetting(SETTINGS[i]));
		}
		// Phone notifications off turn their options off.
		assertFalse(notifications.findPreference("Notification_Sound").isEnabled());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The clicks lead to exactly one "uNSet" request, whose enOps is "false"; Ann's
				// emailNotify ends false because the e-mail box was flipped from true.
				return backend.requests("uNSet").size() == 1;
			}
		});
		assertEquals("false", backend.requests("uNSet").get(0).get("enOps"));
		assertFalse(ann.emailNotify);
	}

	@Test
	public void passwordChangeChecksItsEntriesAndChangesThePassword() throws Exception {
		PreferenceWithHeaders prefs = settings("header_password");
		EditText password = prefs.findViewById(R.id.et_lr_new_password);
		EditText repeat = prefs.findViewById(R.id.et_lr_repeat_new_password);
		LinearLayout form = prefs.findViewById(R.id.linearLayout123);
		// "short" has five letters, so the notSixLetter message appears as child 2 of the form
		// layout.
		password.setText("short");
		prefs.findViewById(R.id.btnpasswordsubmit).performClick();
		assertEquals(prefs.getString(R.string.notSixLetter), ((TextView) form.getChildAt(2)).getText().toString());

		password.setText("secret77");
		// With a repeat that differs, the setpasswordissue alert shows and the server keeps
		// "secret99".
		repeat.setText("secret78");
		prefs.findViewById(R.id.btnpasswordsubmit).performClick();
		dialogShowing(prefs.getString(R.string.setpasswordissue)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("secret99", ann.password);

		repeat.setText("secret77");
		// A server out of reach is said to be so.
		String server = app.serverUrl;
		// Port 0 binds a free port, which is freed again when the try block closes the socket, so
		// the URL points at a port with nothing listening and the request gives the bug_title
		// alert.
		try (ServerSocket closed = new ServerSocket(0)) {
			app.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/calnoza";
		}
		prefs.findViewById(R.id.btnpasswordsubmit).performClick();
		dialogShowing(prefs.getString(R.string.bug_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The real server is restored before the submission that is expected to succeed.
		app.serverUrl = server;
		prefs.findViewById(R.id.btnpasswordsubmit).performClick();
		dialogShowing(prefs.getString(R.string.passwordChanged));
		assertEquals("secret77", ann.password);
	}

	@Test
	public void hidingAndDeactivatingTheAccountReachTheServer() {
		PreferenceWithHeaders prefs = settings("header_account");
		// The chkInVisible click makes Ann unsearchable on the server and stores IAMVISIBLE as
		// "false".
		screen(prefs).findPreference("chkInVisible").performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ann.searchable;
			}
		});
		assertEquals("false", app.getSetting("IAMVISIBLE"));

		// A user row is put in the local message store so the test can see deactivation empty it.
		app.messageStore.insertUser("u300002", "Bob", "false", "nothing", "false");
		screen(prefs).findPreference("btnDeactivate").performClick();
		dialogShowing(prefs.getString(R.string.deactivate_alert)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deactivating starts MainActivity with type "logout" and sends an "acbd" request whose
		// UserName is Ann's id.
		Intent main = nextStarted(prefs);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("logout", main.getStringExtra("type"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ann.deactivated;
			}
		});
		assertEquals("u300001", backend.requests("acbd").get(0).get("UserName"));
		assertEquals(0, app.messageStore.queryUser("u300002").getCount());
	}

	@Test
	public void logOutEndsTheSessionAndTheNextStartShowsSignIn() {
		PreferenceWithHeaders prefs = settings(null);
		prefs.findViewById(R.id.btnPrefsLogout).performClick();
		dialogShowing(prefs.getString(R.string.logout_prefs_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Logging out starts a screen with type "logout"; the server drops the session, the "lgo"
		// request carries Ann's id, and USERID is cleared.
		assertEquals("logout", nextStarted(prefs).getStringExtra("type"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return backend.sessions.isEmpty();
			}
		});
		assertEquals("u300001", backend.requests("lgo").get(0).get("UserName"));
		assertEquals("", app.getSetting("USERID"));
		// With no stored user, a new launch of LoaderActivity goes to MainActivity.
		follow(launch(LoaderActivity.class, new Intent()), MainActivity.class);
	}
}
