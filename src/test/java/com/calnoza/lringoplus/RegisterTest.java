/*
 * Drives the registration screen end to end under Robolectric. Each test reaches Register_activity
 * from MainActivity, through the register button, guest sign-in or Google sign-in. It fills the
 * form and follows each started activity through LoaderActivity to HomeActivity. It then checks
 * the user recorded in the inherited backend and the settings stored in app. The helpers pick and
 * error poll with waitFor, since the picker dialog and the red error labels appear only after
 * later main-thread work.
 */
package com.calnoza.lringoplus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.activities.LoaderActivity;
import com.calnoza.lringoplus.activities.MainActivity;
import com.calnoza.lringoplus.activities.Register_activity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.Callable;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTestBase {

	/**
	 * Firebase sign-in state outlives a single test, so signing out afterwards keeps one test's
	 * Google sign-in from carrying into the next.
	 */
	@After
	public void signOutOfFirebase() {
		FirebaseAuth.getInstance().signOut();
	}

	/** The device's SIM names its country, which the form then fills in. */
	private static void simCountry(String iso) {
		// Sets the SIM country ISO on the Robolectric shadow of the telephony service; the guest
		// and Google tests call it before launching, and with "de" the country sent and stored
		// becomes "Germany".
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
	}

	/**
	 * Tests that open the form this way next find a gender chooser as the latest dialog, and
	 * clicking one of its avatars sends the form on.
	 */
	private static Register_activity openForm() {
		// The main screen is launched with an empty Intent.
		MainActivity main = launch(MainActivity.class, new Intent());
		// The register button is clicked first, and then doLogin(null) is called directly.
		main.findViewById(R.id.register_button).performClick();
		main.doLogin(null);
		// follow resolves the Register_activity that MainActivity started and returns it once
		// running.
		return follow(main, Register_activity.class);
	}

	/**
	 * setText replaces the field's whole content, so calling this again for the same field
	 * overwrites the earlier text.
	 */
	private static void type(Register_activity form, int field, String text) {
		((EditText) form.findViewById(field)).setText(text);
	}

	/** Chooses item in the list picker that the field opens. */
	private static void pick(final Register_activity form, int field, String item) {
		// The click opens a DialogFragment tagged "Search List"; the wait needs both the fragment
		// and its view, because the fragment can be found before its view exists and the list
		// lookup below would then fail.
		form.findViewById(field).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				DialogFragment picker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("Search List");
				return picker != null && picker.getView() != null;
			}
		});
		DialogFragment picker = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("Search List");
		ListView list = picker.getView().findViewById(R.id.listViewSearch);
		// Clicks every adapter row whose item equals the wanted text; if none matches, no row is
		// clicked and nothing here closes the picker.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
		}
		// Waits until the picker fragment is removed, so the chosen value is in the field before
		// the caller reads it or submits.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.getSupportFragmentManager().findFragmentByTag("Search List") == null;
			}
		});
	}

	/** Waits for the form to show message in red, and returns where it stands. */
	private static int error(final Register_activity form, int message) {
		// The message resource is resolved to its text once and compared exactly against each
		// label.
		final String text = form.getString(message);
		final ViewGroup layout = form.findViewById(R.id.Register);
		// One-element array so the anonymous Callable can write the found index; a later matching
		// child overwrites an earlier one, so the last match wins.
		final int[] at = {-1};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < layout.getChildCount(); i++) {
					View v = layout.getChildAt(i);
					// EditText is excluded because it is itself a TextView; a label counts only
					// when its colour is exactly Color.RED and its text equals the message.
					if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getCurrentTextColor() == Color.RED
							&& text.equals(((TextView) v).getText().toString())) at[0] = i;
				}
				return at[0] >= 0;
			}
		});
		// The result is the label's child position inside the R.id.Register layout, e.g. 4 for the
		// first-name error and 12 for the password error in the test below.
		return at[0];
	}

	@Test
	public void registrationCreatesTheUserWhoIsSignedInThroughAccountRequest() {
		Register_activity form = openForm();
		// The gender chooser opens first; the reply to its /ft validates the still empty form.
		latestDialog().findViewById(R.id.female_avatar).performClick();
		// Waiting for this error first ensures the form's validation reply arrived before any
		// field is typed.
		error(form, R.string.reg_fname_error);
		type(form, R.id.firstNameField, "Ann");
		type(form, R.id.lastNameField, "Lee");
		type(form, R.id.emailField, "ann@example.org");
		type(form, R.id.passwordField, "secret99");
		pick(form, R.id.languageField, "English");
		pick(form, R.id.countryField, "Germany");
		form.findViewById(R.id.registerButton).performClick();
		// Submitting starts LoaderActivity with the typed e-mail as its "account" extra, and the
		// loader goes on to HomeActivity.
		LoaderActivity loader = follow(form, LoaderActivity.class);
		assertEquals("ann@example.org", loader.getIntent().getStringExtra("account"));
		follow(loader, HomeActivity.class);
		Backend.User ann = backend.findByAccount("ann@example.org");
		assertEquals("Ann Lee", ann.fullName());
		assertEquals("secret99", ann.password);
		// One joined string checks gender, language and country in a single assertion; "Female"
		// comes from the female avatar click.
		assertEquals("Female English Germany", ann.gender + " " + ann.language + " " + ann.country);
		// A form registration is stored unactivated, while the guest test below expects an
		// activated user.
		assertFalse(ann.activated);
		assertEquals(ann.id, app.getSetting("USERID"));
		// The "English" language pick becomes the language code "en".
		assertEquals("en", app.languageCode);
	}

	@Test
	public void formMistakesShowTheirErrorInRedBesideTheField() {
		// Ann is registered beforehand so that submitting her e-mail later fails as a duplicate.
		registered("u100001", "ann@example.org", "secret99", "Ann", "Lee");
		Register_activity form = openForm();
		latestDialog().findViewById(R.id.male_avatar).performClick();
		// The error labels stand at positions 4, 8, 12 and 16, for first name, e-mail, password
		// and terms, each right after its field in the layout.
		assertEquals(4, error(form, R.string.reg_fname_error));
		type(form, R.id.firstNameField, "Bob");
		type(form, R.id.lastNameField, "Ray");
		type(form, R.id.passwordField, "abc");
		form.findViewById(R.id.registerButton).performClick();
		assertEquals(12, error(form, R.string.reg_password_error));
		type(form, R.id.passwordField, "secret99");
		pick(form, R.id.countryField, "Germany");
		pick(form, R.id.languageField, "German");
		// The language field still holds the language picked after the country pick.
		assertEquals("German", ((EditText) form.findViewById(R.id.languageField)).getText().toString());
		((CheckBox) form.findViewById(R.id.termsCheckBox)).setChecked(false);
		form.findViewById(R.id.registerButton).performClick();
		assertEquals(16, error(form, R.string.reg_tc_terms_error));
		((CheckBox) form.findViewById(R.id.termsCheckBox)).setChecked(true);
		type(form, R.id.emailField, "bob@example");
		form.findViewById(R.id.registerButton).performClick();
		// "bob@example" gives the invalid-e-mail error, and Ann's e-mail gives the duplicate
		// error, both at position 8.
		assertEquals(8, error(form, R.string.invalid_email));
		type(form, R.id.emailField, "ann@example.org");
		form.findViewById(R.id.registerButton).performClick();
		assertEquals(8, error(form, R.string.reg_email_error_duplicate));
		// Only Ann is stored, so none of the refused submissions created a user.
		assertEquals(1, backend.users.size());
	}

	@Test
	public void guestRegistrationIsSubmittedByTheFastTrackReplyAndSignedIn() {
		simCountry("de");
		MainActivity main = launch(MainActivity.class, new Intent());
		// Guest sign-in shows a gender dialog; clicking male leads to Register_activity with type
		// "guest", which needs no typing to go on.
		main.doGuestLogin(null);
		latestDialog().findViewById(R.id.male).performClick();
		Register_activity form = follow(main, Register_activity.class);
		assertEquals("guest", form.getIntent().getStringExtra("type"));
		LoaderActivity loader = follow(form, LoaderActivity.class);
		follow(loader, HomeActivity.class);
		// The second "ft" request, at index 1, carries the country "Germany" taken from the SIM's
		// "de".
		assertEquals("Germany", backend.requests("ft").get(1).get("cu"));
		Backend.User guest = backend.user(app.getSetting("USERID"));
		// A guest is stored activated at once.
		assertTrue(guest.guest && guest.activated);
		assertEquals("Guest Male Germany", guest.firstName + " " + guest.gender + " " + guest.country);
	}

	@Test
	public void newGoogleAccountRegistersWithItsNamesAndIsSignedIn() {
		simCountry("de");
		SignInTest.googleAccountOnDevice("cleo@gmail.com", "Cleo Park");
		MainActivity main = launch(MainActivity.class, new Intent());
		SignInTest.googleSignIn(main);
		LoaderActivity loader = follow(main, LoaderActivity.class);
		// An unknown Google account goes from the loader to the form with type "newuser", the
		// e-mail filled in and locked, and the last name "Park" taken from the display name "Cleo
		// Park".
		Register_activity form = follow(loader, Register_activity.class);
		assertEquals("newuser", form.getIntent().getStringExtra("type"));
		assertEquals("cleo@gmail.com", ((EditText) form.findViewById(R.id.emailField)).getText().toString());
		assertFalse(form.findViewById(R.id.emailField).isEnabled());
		assertEquals("Park", ((EditText) form.findViewById(R.id.lastNameField)).getText().toString());
		latestDialog().findViewById(R.id.female_avatar).performClick();
		// The avatar click submits the form, which then goes through LoaderActivity to
		// HomeActivity.
		follow(follow(form, LoaderActivity.class), HomeActivity.class);
		Backend.User cleo = backend.findByAccount("cleo@gmail.com");
		assertEquals("Cleo Park Female", cleo.fullName() + " " + cleo.gender);
		assertEquals(cleo.id, app.getSetting("USERID"));
	}
}
