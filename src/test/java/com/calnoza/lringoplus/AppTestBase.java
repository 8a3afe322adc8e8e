package com.calnoza.lringoplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.activities.LoaderActivity;

import org.robolectric.RuntimeEnvironment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Backend;
import standin.StandIns;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-ins, started once on a free loopback port.
 * Each test starts with an empty backend and no stored session.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static StandIns standIns;
	protected Backend backend;
	protected Global_objects app;

	static {
		// The build reserves the port and points the app's serverUrl setting at it.
		try {
			standIns = new StandIns(Integer.getInteger("standin.port", 0));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Before
	public void freshBackend() {
		backend = standIns.newBackend();
		app = (Global_objects) RuntimeEnvironment.getApplication();
	}

	@AfterClass
	public static void clearBackend() {
		standIns.newBackend();
	}

	/** Runs the main looper until condition holds, for up to 10 seconds. */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) return;
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		fail("condition not met in time");
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** Waits for the activity to start another, and returns that intent. */
	protected static Intent nextStarted(final Activity from) {
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = shadowOf(from).getNextStartedActivity();
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Waits for from to start an activity of type, launches it with its intent and returns it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = nextStarted(from);
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + type.getSimpleName() + " but " + intent.getComponent().getClassName() + " was started");
		}
		return launch(type, intent);
	}

	/** The newest dialog shown, once one is showing. */
	protected static android.app.Dialog latestDialog() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Every text shown under root, for checks on what a screen shows. */
	protected static List<String> texts(View root) {
		List<String> found = new ArrayList<String>();
		collect(root, found);
		return found;
	}

	private static void collect(View v, List<String> found) {
		if (v instanceof TextView && v.isShown()) found.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
		}
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected Backend.User registered(String id, String email, String password, String first, String last) {
		return backend.addUser(id, email, password, first, last);
	}

	/**
	 * Starts the app from its launcher with user's stored session, which signs in through /ac
	 * and opens the home screen.
	 */
	protected HomeActivity signedInHome(Backend.User user) {
		storeSession(user);
		LoaderActivity loader = launch(LoaderActivity.class, new Intent());
		return follow(loader, HomeActivity.class);
	}

	/** Stores a signed-in session for user, as a previous sign-in leaves it. */
	protected void storeSession(Backend.User user) {
		String session = backend.newSession(user);
		app.putStringSetting("USERID", user.id);
		app.putStringSetting("SESSIONID", session);
		assertNotNull(app.getSetting("USERID"));
	}
}
