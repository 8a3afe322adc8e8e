/*
 * Robolectric tests for the profile editor that opens from the side menu's header: loading a user
 * into the form, rejecting an empty first name, picking the language, gender and birth date,
 * saving, and reporting a server that cannot be reached. openEditor polls until the first-name
 * field is shown holding the expected name, which is how each step knows a load has finished. Each
 * save is checked on both sides, in the app's userName and in the Backend user record, and
 * reopening the editor confirms that the values come back from the server.
 */
package com.calnoza.lringoplus;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.calnoza.lringoplus.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditProfileTest extends AppTestBase {

	/** Opens the profile editor from the side menu's header and waits for the profile. */
	private static void openEditor(final HomeActivity home, final String firstName) {
		home.findViewById(R.id.layout_avatarhost).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				EditText first = home.findViewById(R.id.input_first_name);
				// Checking for the name, not only visibility, keeps the wait going while the form
				// still holds older values.
				return first != null && first.isShown() && first.getText().toString().equals(firstName);
			}
		});
	}

	private static String text(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void aSavedChangeShowsOnTheNextLoadAndAnEmptyNameShowsItsError() {
		final Backend.User guest = registered("u400001", "guest1@example.org", "secret99", "guest", "Visitor");
		guest.country = "Germany";
		// The test expects a birth year that is not a number to show as 00-00-0000.
		guest.birthYear = "YEAR";
		final HomeActivity home = signedInHome(guest);
		openEditor(home, "guest");
		assertEquals("00-00-0000", text(home, R.id.input_dob));

		((EditText) home.findViewById(R.id.input_first_name)).setText("");
		home.findViewById(R.id.save_small_edit_profile).performClick();
		LinearLayout form = home.findViewById(R.id.login_errors_container_layout);
		// The first-name error is expected in the third child of the error container.
		assertEquals(home.getString(R.string.reg_fname_error), ((TextView) form.getChildAt(2)).getText().toString());

		((EditText) home.findViewById(R.id.input_first_name)).setText("Gina");
		// The language picker
		home.findViewById(R.id.language_input_box).performClick();
		// Idles the looper so the picker fragment is added before it is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DialogFragment picker = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Search List");
		ListView list = picker.getView().findViewById(R.id.listViewSearch);
		int spanish = 0;
		while (!list.getAdapter().getItem(spanish).toString().equals("Spanish")) spanish++;
		list.performItemClick(null, spanish, spanish);
		assertEquals("Spanish", text(home, R.id.language_input_box));
		((Spinner) home.findViewById(R.id.select_gender)).setSelection(2);
		// The birth date picker
		home.findViewById(R.id.input_dob).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		// DatePicker months start at zero, so 2 is March; the field shows month-day-year without
		// padding, as "3-7-1985".
		date.updateDate(1985, 2, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("3-7-1985", text(home, R.id.input_dob));

		home.findViewById(R.id.save_small_edit_profile).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// userName joins the first and last names with a space.
				return "Gina Visitor".equals(app.userName);
			}
		});
		assertEquals("Spanish", guest.language);

		openEditor(home, "Gina");
		assertEquals("Spanish", text(home, R.id.language_input_box));
		assertEquals("Germany", text(home, R.id.country_input_box));
		assertEquals("3-7-1985", text(home, R.id.input_dob));
		assertEquals(2, ((Spinner) home.findViewById(R.id.select_gender)).getSelectedItemPosition());
		// The side menu shows the new name.
		shadowOf(home).clickMenuItem(android.R.id.home);
		HomeTest.settle((DrawerLayout) home.findViewById(R.id.home_drawer));
		assertEquals("Gina Visitor", text(home, R.id.text_menu_name));

		// A change of the e-mail address alone is sent too.
		openEditor(home, "Gina");
		((EditText) home.findViewById(R.id.input_email)).setText("gina@example.org");
		// Only the email differs from the saved profile here, and the save must still reach
		// Backend.
		home.findViewById(R.id.save_small_edit_profile).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "gina@example.org".equals(guest.email);
			}
		});
		// The screen is closed while a save runs; the save still lands.
		openEditor(home, "Gina");
		((EditText) home.findViewById(R.id.input_last_name)).setText("Garcia");
		home.findViewById(R.id.save_small_edit_profile).performClick();
		home.findViewById(R.id.close_small_edit_profile).performClick();
		// Runs the close at once, so the editor is gone while its save is still in flight.
		home.getSupportFragmentManager().executePendingTransactions();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Gina Garcia".equals(app.userName);
			}
		});
		assertEquals("Garcia", guest.lastName);
	}

	private static void waitForToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Compares only the latest toast, the same way CoinsTest does.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void aServerOutOfReachIsSaidOnLoadingAndOnSavingAndTheNextSaveSends() {
		final Backend.User guest = registered("u400002", "guest2@example.org", "secret99", "guest", "Visitor");
		guest.country = "Germany";
		final HomeActivity home = signedInHome(guest);
		String server = app.serverUrl;
		// Port 1 on the loopback address refuses connections, so loading the profile fails, and
		// neither the form nor the progress bar may stay shown.
		app.serverUrl = "http://127.0.0.1:1/calnoza";
		home.findViewById(R.id.layout_avatarhost).performClick();
		waitForToast(home.getString(R.string.bug_title));
		assertTrue(!home.findViewById(R.id.account_form_content_layout).isShown());
		assertTrue(!home.findViewById(R.id.account_form_progressBar).isShown());

		app.serverUrl = server;
		openEditor(home, "guest");
		((EditText) home.findViewById(R.id.input_first_name)).setText("Gina");
		app.serverUrl = "http://127.0.0.1:1/calnoza";
		// Clears earlier toasts so the toast left from the failed load cannot satisfy the wait for
		// the failed save.
		ShadowToast.reset();
		home.findViewById(R.id.save_small_edit_profile).performClick();
		waitForToast(home.getString(R.string.bug_title));
		// A failed save leaves the shown name unchanged.
		assertEquals("guest Visitor", app.userName);

		app.serverUrl = server;
		// The form still holds "Gina", so pressing save again sends it once the server can be
		// reached.
		home.findViewById(R.id.save_small_edit_profile).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Gina".equals(guest.firstName) && "Gina Visitor".equals(app.userName);
			}
		});
	}
}
