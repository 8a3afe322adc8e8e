/*
 * Starts the app from LoaderActivity under Robolectric and follows it screen by screen, printing
 * the visible text of each. The loop idles the main looper and builds whatever activity the
 * current screen last started, with that intent. It stops once no new screen has appeared within
 * the time allowed.
 */
package com.calnoza.lringoplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnoza.lringoplus.activities.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric from its launcher against the server that calnoza.serverUrl
 * names, follows the screens it opens and prints what each shows. Not part of the test run:
 * the README's start command names it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		System.out.println("serverUrl: " + System.getProperty("calnoza.serverUrl"));
		Activity screen = Robolectric.buildActivity(LoaderActivity.class, new Intent()).setup().get();
		print(screen);
		// The first screen gets 15 seconds; each new screen resets the deadline to 5 seconds from
		// then, and the 20 ms sleep between polls leaves time for background work.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			// Intents with no component, such as an implicit share intent, are skipped.
			if (next != null && next.getComponent() != null) {
				// The class is loaded by the component's name; asSubclass throws
				// ClassCastException if it is not an Activity.
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				print(screen);
				end = System.currentTimeMillis() + 5000;
			}
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView(), "  ");
	}

	private static void print(View v, String indent) {
		// A view that is not shown is skipped together with everything inside it.
		if (!v.isShown()) return;
		// Buttons and EditTexts are TextViews too, so their text prints; the indent never grows,
		// so the output is a flat list.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
		}
	}
}
