/*
 * Drives the signed-in app under Robolectric against the test backend. The first test stores a
 * session and lets LoaderActivity hand over to HomeActivity with a "type" extra. It then sends a
 * second intent to the running home screen and pauses it to check the app-wide visibility flags.
 * The second test opens the side drawer, edits the status through its dialog (valid, too short and
 * server unreachable), and walks the drawer list and header to the screens they open. settle plays
 * out the drawer's animation between those checks.
 */
package com.calnoza.lringoplus;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.activities.LoaderActivity;
import com.calnoza.lringoplus.activities.PreferenceWithHeaders;
import com.calnoza.lringoplus.fragments.EditProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

	@Test
	public void signInOpensHomeWithFindFriendsAndAnotherTypeOpensItsSection() {
		Backend.User ann = registered("u200001", "ann@example.org", "secret99", "Ann", "Lee");
		storeSession(ann);
		// With a stored session the loader goes on to the home screen, and the intent it starts
		// carries the section to show as the "type" extra.
		Intent started = nextStarted(launch(LoaderActivity.class, new Intent()));
		assertEquals("Find Friends", started.getStringExtra("type"));
		// setup() runs create, start and resume, so the resumed screen has marked the app visible
		// by the next check.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, started).setup();
		assertTrue(app.isAppVisible);
		// newIntent reaches the same running activity; a "type" of Setting makes it start the
		// preferences screen.
		controller.newIntent(new Intent().putExtra("type", "Setting"));
		assertEquals(PreferenceWithHeaders.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		controller.pause();
		assertFalse(app.isAppVisible);
		assertTrue(app.isPaused);
	}

	@Test
	public void sideMenuShowsTheUserAndReachesItsScreens() {
		Backend.User ann = registered("u200002", "ann@example.org", "secret99", "Ann", "Lee");
		ann.status = "Hello there";
		final HomeActivity home = signedInHome(ann);
		final DrawerLayout drawer = home.findViewById(R.id.home_drawer);
		// Clicking the toolbar's home item opens the drawer only through an animation, which
		// settle has to run before the drawer reports itself open.
		shadowOf(home).clickMenuItem(android.R.id.home);
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		assertTrue(texts(drawer).contains("Ann Lee"));
		final Button status = home.findViewById(R.id.button_menu_status);
		assertEquals("Hello there", status.getText().toString());
		assertNotNull(((ImageView) home.findViewById(R.id.img_menu_avatar)).getDrawable());

		// Status: two letters turn red and stay; a longer one goes to the server.
		status.performClick();
		AlertDialog dialog = (AlertDialog) latestDialog();
		// AlertDialog places a custom view inside the container with id custom; the status
		// EditText is that container's first child.
		EditText input = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
		input.setText("ok");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Color.RED, input.getCurrentTextColor());
		assertTrue(dialog.isShowing());
		input.setText("Feeling fine");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The condition holds once the status button shows the new text; only then is the
		// backend's copy of the user checked.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return status.getText().toString().equals("Feeling fine");
			}
		});
		assertEquals("Feeling fine", backend.user("u200002").status);
		// With the server out of reach, the failure is said and the progress bar goes.
		String server = app.serverUrl;
		// The URL is swapped only around the click that sends the status and restored straight
		// after, so later steps in this test reach the backend again.
		app.serverUrl = "http://127.0.0.1:1/calnoza";
		status.performClick();
		dialog = (AlertDialog) latestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Out and about");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.serverUrl = server;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The failure toast shows the bug_title string, and its appearance marks that the
				// failed request has been handled.
				return home.getString(R.string.bug_title).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(View.GONE, home.findViewById(R.id.progress_menu_status).getVisibility());
		assertEquals("Feeling fine", status.getText().toString());

		// The drawer list is addressed by position, each position also passed as the id: 0 opens
		// Settings, 4 Invite Friends and 5 About.
		ListView list = home.findViewById(android.R.id.list);
		// Settings
		list.performItemClick(null, 0, 0);
		assertEquals(PreferenceWithHeaders.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		settle(drawer);
		// Choosing an item also closes the drawer, and that close animation again needs settle.
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		// Invite Friends
		list.performItemClick(null, 4, 4);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		// Inviting goes through the system chooser, which wraps a plain-text share intent under
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// About
		list.performItemClick(null, 5, 5);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The condition holds once the fragment manager has added the dialog fragment
				// tagged About.
				return home.getSupportFragmentManager().findFragmentByTag("About") != null;
			}
		});
		DialogFragment about = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("About");
		assertTrue(texts(about.getView()).contains("Version 6.9.7"));
		about.dismiss();
		// The header: the profile editor
		home.findViewById(R.id.layout_avatarhost).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return home.getSupportFragmentManager().findFragmentByTag("EditProfile") instanceof EditProfileFragment;
			}
		});
	}

	/** Runs the drawer's animation, which Robolectric does not draw, to its end. */
	static void settle(DrawerLayout drawer) {
		// 100 frames of 16 ms advance the main looper by 1.6 s in all; after each one
		// computeScroll moves the drawer a step, as a drawn frame would, so it ends fully open or
		// fully closed.
		for (int i = 0; i < 100; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}
}
