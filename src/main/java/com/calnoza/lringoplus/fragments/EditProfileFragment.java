/*
 * Shows a profile edit form that loads the user's profile from the server, lets the user change it
 * and sends the changes back. onCreateView builds the form and starts ProfileFetchTask, whose
 * reply is parsed as XML by applyProfile to fill the boxes, the avatar, the gender spinner and the
 * birth date. saveProfile reads the boxes, runs validateInputs, and starts ProfileSaveTask only if
 * a value differs from the loaded one; on a non-empty reply, onSaveFinished copies the values into
 * the application's Global_objects and its settings. The host activity must implement
 * ProfileActionListener, which onAttach checks. The date dialog and this fragment share the static
 * rootView and selectedYear/Month/Day.
 */
package com.calnoza.lringoplus.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;

public class EditProfileFragment extends Fragment {

    /** Callbacks the host activity must implement. */
    public interface ProfileActionListener {
        /**
         * The fragment passes the screen name "EditProfile", a string-array resource of choices,
         * the id of the EditText the choice belongs to and a search title; setFieldText takes the
         * same kind of id.
         */
        void onFieldClicked(String screen, int layout, int fieldId, String title);
        void onNextClicked();
        void onBackClicked();
        void onDismissRequested();
        void onFinishRequested(String screen);
        /**
         * Used only for the next and back button images, with globals.primaryColor as the color.
         */
        BitmapDrawable loadIcon(int resource, int color);
        void trackEvent(String category, String action, String label);
    }

    /**
     * Reads and writes the static selectedYear/Month/Day and writes into the static rootView, so
     * it works on whichever form was inflated last. The shared month is one-based (1-12), while
     * the dialog's month is zero-based.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Start from the stored birth date; DatePickerDialog months are zero-based
            int year = selectedYear;
            int month = selectedMonth - 1;
            int day = selectedDay;

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            selectedYear = year;
            // Example: picking 5 March 1990 gives month 2 from the dialog, which is stored as 3,
            // and the box shows "3-5-1990". That is the month-day-year order saveProfile splits on
            // '-'. No zero padding is added.
            selectedMonth = month + 1;
            selectedDay = day;
            EditText birth = (EditText) rootView.findViewById(R.id.input_dob);
            birth.setText(String.valueOf(month + 1) + "-" + String.valueOf(day) + "-" + String.valueOf(year));
        }
    }

    /**
     * Raw AsyncTask: doInBackground runs downloadText off the main thread, and onPostExecute hands
     * the string to applyProfile on the main thread.
     */
    private class ProfileFetchTask extends AsyncTask {
        /**
         * Sends a GET to urls[0] with the Apache HttpClient and joins the body's lines with no
         * separator. The status code is not checked, so an error page's body is returned like any
         * other. Any exception is printed, and whatever was read by then is returned, "" if
         * nothing was read; callers treat "" as failure.
         */
        protected String downloadText(String... urls) {
            String s = "";

            String url = urls[0];
            org.apache.http.client.methods.HttpGet httpGet = new org.apache.http.client.methods.HttpGet(
                    url);
            org.apache.http.client.HttpClient hc = new org.apache.http.impl.client.DefaultHttpClient();
            try {
                org.apache.http.HttpResponse r = hc.execute(httpGet);
                java.io.BufferedReader br = new java.io.BufferedReader(
                        new java.io.InputStreamReader(r.getEntity()
                                .getContent()));
                String line;

                while ((line = br.readLine()) != null) {
                    s += line;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return s;
        }

        protected void applyProfile(String result) {
            // getActivity() is null once the fragment is detached; the reply is then dropped and
            // no view is touched.
            if (getActivity() != null) {

                // An empty reply means the request failed: that is said, and the form stays
                // unfilled.
                if (result.isEmpty()) {
                    progressBar.setVisibility(View.GONE);
                    showToast(getString(R.string.bug_title));
                    return;
                }

                // The whole reply is URL-decoded, then every remaining '&' and '%' is removed
                // before parsing, so those characters never reach the XML parser.
                org.w3c.dom.Element e = globals.utils.parseXml(Uri.decode(result)
                        .replace("&", "").replace("%", ""));

                // Read here only to choose the placeholder avatar; it is read again at the spinner
                // step.
                gender = globals.utils.getTagText(e, "Gender");

                // An ImageFlag of "true" (any case, surrounding spaces ignored) means the reply
                // carries a Base64 avatar in the avatar tag.
                if (globals.utils.getTagText(e, "ImageFlag").trim()
                        .equalsIgnoreCase("true")) {
                    String img = globals.utils.getTagText(e, "avatar");

                    byte[] avatarBytes = android.util.Base64.decode(img,
                            android.util.Base64.DEFAULT);

                    android.graphics.Bitmap bmp = android.graphics.BitmapFactory
                            .decodeByteArray(avatarBytes, 0, avatarBytes.length);

                    showAvatar(bmp);

                    // Visible here and in onAvatarPicked; without a server avatar, the save button
                    // keeps the visibility the layout gives it.
                    saveButton.setVisibility(View.VISIBLE);

                } else {
                    avatarView.setVisibility(View.VISIBLE);

                    // Any gender other than "male" (any case), including an empty one, gets the
                    // female placeholder image.
                    android.graphics.Bitmap bmp = globals.utils
                            .toCircle(android.graphics.BitmapFactory
                                    .decodeResource(getActivity().getResources(),
                                            gender.equalsIgnoreCase("male") ? R.drawable.avatar_male
                                                    : R.drawable.avatar_female));
                    avatarView.setImageBitmap(bmp);
                }

                if (globals.utils.getTagText(e, "AccountType").equalsIgnoreCase(
                        "openid")) {

                } else {

                }

                EditText firstNameInput = (EditText) rootView
                        .findViewById(R.id.input_first_name);
                // Disabled while it is filled, then enabled only when the loaded first name is
                // "guest".
                firstNameInput.setEnabled(false);

                firstName = Uri
                        .decode(globals.utils.getTagText(e, "FirstName"));

                // "..." is shown as an empty box, but firstName keeps "...", so saveProfile
                // compares the box against "...".
                if (firstName.equalsIgnoreCase("..."))
                    firstNameInput.setText("");
                else
                    firstNameInput.setText(firstName);

                firstNameInput.setEnabled(firstName.equalsIgnoreCase("guest"));

                EditText lastNameInput = (EditText) rootView
                        .findViewById(R.id.input_last_name);
                lastNameInput.setEnabled(false);

                // The last name box follows the first name too: both boxes are editable only for a
                // "guest" first name.
                lastNameInput.setEnabled(firstName.equalsIgnoreCase("guest"));

                lastName = Uri.decode(globals.utils.getTagText(e, "LastName"));

                if (lastName.equalsIgnoreCase("..."))
                    lastNameInput.setText("");
                else
                    lastNameInput.setText(lastName);

                EditText email = (EditText) rootView
                        .findViewById(R.id.input_email);
                // Unlike the names, the email is shown without a second Uri.decode.
                emailId = globals.utils.getTagText(e, "EmailId");
                email.setText(emailId);

                language = globals.utils.getTagText(e, "Language");
                languageInput.setText(language);

                country = globals.utils.getTagText(e, "Country");

                // "SELECT" means no country is stored, so the country picker opens through the
                // listener at once and countryInput keeps its layout text.
                if (country.equalsIgnoreCase("SELECT")) {

                    listener.onFieldClicked(
                            "EditProfile",
                            R.array.countries,
                            R.id.country_input_box,
                            getText(R.string.search_country)
                                    .toString());
                } else
                    countryInput.setText(country);

                ArrayAdapter<String> spinnerAdapter = (ArrayAdapter<String>) genderSpinner
                        .getAdapter();
                int spinnerPosition;
                gender = globals.utils.getTagText(e, "Gender");
                // Any gender other than "male" maps to the female label, so a stored "SELECT" also
                // selects the female entry; the gender field itself stays "SELECT".
                String genderLabel = (gender.equalsIgnoreCase("male") ? hostActivity
                        .getString(R.string.male)
                        : hostActivity.getString(R.string.female));

                // set the default according to value
                spinnerPosition = spinnerAdapter.getPosition(genderLabel);
                genderSpinner.setSelection(spinnerPosition);

                EditText dobText = (EditText) rootView.findViewById(R.id.input_dob);

                // A Year of "YEAR" marks no stored birth date, the same placeholder saveProfile
                // sends; the box and birthDate then both hold "00-00-0000".
                if (globals.utils.getTagText(e, "Year").trim()
                        .equalsIgnoreCase("YEAR")) {
                    dobText.setText("00-00-0000");
                    birthDate = "00-00-0000";
                } else {

                    // Any non-numeric Year, Month or Date falls back to "00-00-0000". The static
                    // fields may by then be partly overwritten: a bad Date leaves the new year and
                    // month in place.
                    try {
                        selectedYear = Integer.parseInt(globals.utils.getTagText(e,
                                "Year"));
                        selectedMonth = Integer.parseInt(globals.utils.getTagText(
                                e, "Month"));
                        selectedDay = Integer.parseInt(globals.utils.getTagText(e,
                                "Date"));

                        // Built from the raw tag text rather than the parsed numbers, so
                        // "03-05-1990" stays as it is. A date picked in the dialog is written as
                        // "3-5-1990", which saveProfile's string compare sees as a change.
                        birthDate = globals.utils.getTagText(e, "Month") + "-"
                                + globals.utils.getTagText(e, "Date") + "-"
                                + globals.utils.getTagText(e, "Year");

                        dobText.setText(birthDate);

                    } catch (Exception x) {
                        dobText.setText("00-00-0000");
                        birthDate = "00-00-0000";
                    }
                }

                // Set again on each load; a tap on the birth date box opens the date dialog.
                dobText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showDatePickerDialog(v);
                    }
                });

                // Puts the first problem with the loaded values into errorContainer; the boolean
                // result is not used here, so the form is shown either way.
                validateInputs(language, firstName, lastName, country, gender);

                // The form is revealed only after every box is filled; profileLoaded unlocks the
                // menu save.
                progressBar.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                errorContainer.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                profileLoaded = true;
            }

        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Object result) {
            applyProfile((String) result);
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            // execute was given a String[], which Java passes through unchanged as the Object[]
            // varargs array, so this cast succeeds. Passing separate Object arguments to execute
            // would make it throw ClassCastException.
            return downloadText((String[]) urls);
        }

    }

    /**
     * The response body is only checked for being empty, which is a failed request: the success
     * toast and the global updates happen whatever else the server returned.
     */
    private class ProfileSaveTask extends AsyncTask {
        /**
         * The same GET-and-join as ProfileFetchTask.downloadText: "" on an exception before any
         * line is read.
         */
        protected String downloadText(String... urls) {
            String s = "";

            String url = urls[0];
            org.apache.http.client.methods.HttpGet httpGet = new org.apache.http.client.methods.HttpGet(
                    url);
            org.apache.http.client.HttpClient hc = new org.apache.http.impl.client.DefaultHttpClient();
            try {
                org.apache.http.HttpResponse r = hc.execute(httpGet);
                java.io.BufferedReader br = new java.io.BufferedReader(
                        new java.io.InputStreamReader(r.getEntity()
                                .getContent()));
                String line;

                while ((line = br.readLine()) != null) {
                    s += line;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return s;
        }

        /**
         * This clears the progress indicator that saveProfile turned on, then stores the new
         * values in globals and in settings. An empty reply means the request failed: that is
         * said, and nothing is stored.
         */
        protected void onSaveFinished(String result) {
            // The screen may have been left while the request ran; the values are stored anyway.
            if (getActivity() != null) {
                // This is the only setLoading(false) call, ending the indicator that saveProfile
                // or onAvatarPicked turned on.
                setLoading(false);
                showToast(result.isEmpty() ? getString(R.string.bug_title) : getString(R.string.profile_updated) + "..");
            }
            if (result.isEmpty()) {
                // The form no longer matches what the server holds, so the next save sends it.
                birthDate = "";
                return;
            }
            // languageCode is derived from the new language before it is stored. translateTypeHint
            // runs last, after every global below has been updated.
            globals.putStringSetting("MYLANGUAGE", language);
            globals.language = language;
            globals.languageCode = globals.languageCodeFor(language);
            globals.country = country;
            globals.putStringSetting("MYCOUNTRY", globals.country);
            globals.putStringSetting("MYLANGUAGECODE", globals.languageCode);
            // Example: "Ana" and "Lee" give the userName "Ana Lee", which is also stored under
            // MYNAME.
            globals.userName = firstName + " " + lastName;
            globals.putStringSetting("MYNAME", globals.userName);
            globals.translateTypeHint();

        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(Object result) {
            onSaveFinished((String) result);
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            // Same pass-through String[] cast as in ProfileFetchTask.
            return downloadText((String[]) urls);
        }

    }

    byte[] imageBytes = null;
    byte[] thumbBytes = null;
    /**
     * Static so the static DatePickerFragment can reach the birth date box. Each onCreateView
     * reassigns it, so it points at the most recently inflated form.
     */
    static View rootView;
    /**
     * Holds the last avatar as received; the view shows its toCircle version.
     */
    private Bitmap avatarBitmap;
    private Button saveButton;
    private ImageButton closeButton;
    private ImageView avatarView;
    /**
     * validateInputs inserts errorText at child indexes 2 to 12. addView throws if the index is
     * larger than the current child count, so the layout must hold enough children.
     */
    private LinearLayout errorContainer;
    private ProgressBar progressBar;
    private RelativeLayout contentLayout;
    private EditText languageInput;
    private EditText countryInput;
    private TextView infoText;
    /**
     * One TextView, created in code, that is moved to the position of whichever field failed last.
     */
    private TextView errorText;

    private ProfileActionListener listener;
    /**
     * No-op implementation used before onAttach and after onDetach, so callbacks need no null
     * check; its loadIcon returns null.
     */
    private static ProfileActionListener emptyListener = new ProfileActionListener() {
        @Override
        public void onFieldClicked(String screen, int layout, int fieldId, String title) { }
        @Override
        public void onNextClicked() { }
        @Override
        public void onBackClicked() { }
        @Override
        public void onDismissRequested() { }
        @Override
        public void onFinishRequested(String screen) { }
        @Override
        public BitmapDrawable loadIcon(int resource, int color) { return null; }
        @Override
        public void trackEvent(String category, String action, String label) { }
    };

    /**
     * Set at the end of applyProfile and read by the menu save.
     */
    private Boolean profileLoaded = false;
    /**
     * Replaced in onCreate by the "updatePic" argument.
     */
    private String updatePicFlag = "false";

    Global_objects globals;

    /**
     * These are null until applyProfile fills them. saveProfile then replaces them with the
     * submitted values, and a failed save sets birthDate to "".
     */
    private String birthDate, country, firstName, lastName, gender, language, emailId;
    /**
     * Shared by every instance and by the date dialog, with a one-based month. Before any profile
     * loads, the dialog opens on 1 January 1980.
     */
    public static int selectedYear = 1980;
    public static int selectedMonth = 1;
    public static int selectedDay = 1;
    /**
     * Set by onAvatarPicked and never reset in this class.
     */
    private Boolean uploading = false;

    Spinner genderSpinner;
    private FragmentActivity hostActivity;

    public EditProfileFragment() {
        // Starts with the no-op listener until onAttach supplies the host.
        listener = emptyListener;
    }

    /**
     * Bitmaps of any size go through the same toCircle call.
     */
    private void showAvatar(Bitmap bmp) {
        avatarView.setVisibility(View.VISIBLE);
        // Keeps the bitmap as received; only the displayed image goes through toCircle.
        avatarBitmap = bmp;
        if ((bmp.getHeight() > 120) && (bmp.getWidth() > 120))
            avatarView.setImageBitmap(globals.utils.toCircle(bmp));
        else
            avatarView.setImageBitmap(globals.utils.toCircle(bmp));
    }

    /**
     * Returns true when there is an error, not when the input is valid. The checks run in a fixed
     * order and stop at the first failure. Names are measured with spaces removed: "A B" counts 2
     * and fails, "Abe" passes. "samplechat" in any case is rejected. Gender, language and country
     * fail on "SELECT" in any case. The index used per field is 2 for first name, 4 for last name,
     * 8 gender, 10 language and 12 country.
     */
    public Boolean validateInputs(String language, String firstName,
            String lastName, String country, String gender) {

        if (firstName.replace(" ", "").length() <= 2) {
            errorText.setText(getString(R.string.reg_fname_error));
            // A View may have only one parent, and addView throws for a child that already has
            // one, so errorText is detached first.
            if (errorText.getParent() != null)
                ((ViewGroup) errorText.getParent()).removeView(errorText);
            errorContainer.addView(errorText, 2);
            return true;
        } else if (firstName.replace(" ", "").equalsIgnoreCase("samplechat")) {
            errorText.setText(getString(R.string.efname_l_error));
            if (errorText.getParent() != null)
                ((ViewGroup) errorText.getParent()).removeView(errorText);
            errorContainer.addView(errorText, 2);
            return true;
        } else if (lastName.replace(" ", "").length() <= 2) {
            errorText.setText(getString(R.string.reg_lname_error));
            if (errorText.getParent() != null)
                ((ViewGroup) errorText.getParent()).removeView(errorText);
            errorContainer.addView(errorText, 4);
            return true;
        } else if (lastName.replace(" ", "").equalsIgnoreCase("samplechat")) {
            errorText.setText(getString(R.string.efname_l_error));
            if (errorText.getParent() != null)
                ((ViewGroup) errorText.getParent()).removeView(errorText);
            errorContainer.addView(errorText, 4);
            return true;
        } else if (gender.equalsIgnoreCase("SELECT")) {
            errorText.setText(getString(R.string.reg_gender_error));
            if (errorText.getParent() != null)
                ((ViewGroup) errorText.getParent()).removeView(errorText);
            errorContainer.addView(errorText, 8);
            return true;
        } else if (language.equalsIgnoreCase("SELECT")) {
            errorText.setText(getString(R.string.reg_language_no_selected));
            if (errorText.getParent() != null)
                ((ViewGroup) errorText.getParent()).removeView(errorText);
            errorContainer.addView(errorText, 10);
            return true;
        } else if (country.equalsIgnoreCase("SELECT")) {
            errorText.setText(getString(R.string.reg_country_error));
            if (errorText.getParent() != null)
                ((ViewGroup) errorText.getParent()).removeView(errorText);
            errorContainer.addView(errorText, 12);
            return true;
        }
        return false;
    }

    /**
     * Shows an avatar handed in from outside and turns on the activity's progress indicator. That
     * indicator is turned off only in ProfileSaveTask.onSaveFinished. globals.chatFlag is also set
     * here.
     */
    public void onAvatarPicked(Bitmap bmp) {
        uploading = true;
        globals.chatFlag = true;
        saveButton.setVisibility(View.VISIBLE);
        avatarView.setVisibility(View.VISIBLE);
        avatarBitmap = bmp;

        avatarView.setImageBitmap(globals.utils.toCircle(bmp));
        setLoading(true);
    }

    /**
     * Shows the form's progress bar, which applyProfile hides. The user id, user name and session
     * id are URL-encoded into the query.
     */
    public void fetchProfile() {
        progressBar.setVisibility(View.VISIBLE);
        (new ProfileFetchTask())
                .execute(new String[]{globals.serverUrl
                        + "/FetchprofileAndroidAccount?&UserName="
                        + Uri.encode(globals.userId) + "&CurrentUser="
                        + Uri.encode(globals.userName) + "&sck="
                        + Uri.encode(globals.sessionId)});
    }

    /**
     * Sends a request only when some box differs from the loaded or last saved values. An
     * unchanged form just shows the success toast, and a form that fails validation sends nothing.
     */
    public void saveProfile() {
        listener.onDismissRequested();
        errorText.setText("");
        // Any previous error is cleared first; validateInputs adds errorText back if a field still
        // fails.
        errorContainer.removeView(errorText);

        final EditText firstNameInput = (EditText) rootView
                .findViewById(R.id.input_first_name);
        final EditText lastNameInput = (EditText) rootView
                .findViewById(R.id.input_last_name);

        final EditText dob = (EditText) rootView.findViewById(R.id.input_dob);
        final EditText email = (EditText) rootView
                .findViewById(R.id.input_email);

        final String firstNameBox = firstNameInput.getText().toString().trim();
        final String lastNameBox = lastNameInput.getText().toString().trim();
        final String emailBox = email.getText().toString().trim();
        final String languageBox = languageInput.getText()
                .toString().trim();
        final String countryBox = countryInput.getText().toString().trim();
        // Spinner position 0 is "SELECT", 1 is "Male", and any other position is "Female".
        final String genderBox = (genderSpinner
                .getSelectedItemPosition() == 0 ? "SELECT"
                : (genderSpinner.getSelectedItemPosition() == 1 ? "Male"
                        : "Female"));
        final String dobBox = dob.getText().toString().trim();
        Boolean hasError = validateInputs(languageBox, firstNameBox, lastNameBox,
                countryBox, genderBox);
        if (!hasError) {

            // The compare ignores case, so changing "ana" to "Ana" counts as unchanged and sends
            // nothing.
            if (firstName.equalsIgnoreCase(firstNameBox)
                    && lastName.equalsIgnoreCase(lastNameBox)
                    && emailId.equalsIgnoreCase(emailBox)
                    && language.equalsIgnoreCase(languageBox)
                    && country.equalsIgnoreCase(countryBox)
                    && gender.equalsIgnoreCase(genderBox)
                    && birthDate.equalsIgnoreCase(dobBox)) {
                if (!birthDate.equalsIgnoreCase("00-00-0000")) {
                    String[] da = dobBox.split("-");
                    String day = da[1];
                    String year = da[2];
                    String month = da[0];
                }
                showToast(getString(R.string.profile_updated) + "..");
            } else {

                // The fields take the submitted values before the reply arrives, so a later save
                // compares against these values.
                firstName = firstNameBox;
                lastName = lastNameBox;
                emailId = emailBox;
                language = languageBox;
                country = countryBox;
                gender = genderBox;
                String month, day, year;

                // A birth date left at "00-00-0000" sends the MONTH, DATE and YEAR placeholders.
                if (dobBox.equalsIgnoreCase("00-00-0000")) {
                    month = "MONTH";
                    year = "YEAR";
                    day = "DATE";
                } else {
                    // Stored as month-day-year
                    String[] da = dobBox.split("-");
                    // "3-5-1990" gives month 3, day 5 and year 1990. Only applyProfile and the
                    // date dialog fill this box in that form; text with fewer than two '-' would
                    // make these index reads throw.
                    day = da[1];
                    year = da[2];
                    month = da[0];
                }
                birthDate = dobBox;

                (new ProfileSaveTask())
                        .execute(new String[]{globals.serverUrl
                                + "/up?UserName="
                                + globals.userId
                                + "&FirstName="
                                + Uri.encode(firstNameBox)
                                + "&LastName="
                                + Uri.encode(lastNameBox)
                                + "&Gender="
                                + genderBox
                                + "&Email="
                                + Uri.encode(emailBox)
                                + "&Language="
                                + Uri.encode(languageBox)
                                + "&Country="
                                + Uri.encode(countryBox)
                                + "&Date="
                                + day
                                + "&Month="
                                + month
                                + "&Year="
                                + year
                                + "&sck="
                                + globals.sessionId});
                // Turns on the activity's indeterminate progress indicator, which onSaveFinished
                // turns off.
                setLoading(true);

            }

        }

        if (uploading) {
        }
    }

    /**
     * Writes text into an EditText under rootView by id, for example the country or language box
     * named in onFieldClicked. The id must name an EditText in this layout.
     */
    public void setFieldText(int id, String text) {
        EditText field = (EditText) rootView.findViewById(id);
        field.setText(text);
    }

    public void updateInfoText() {
        // Shows globals.premiumCoins as plain text, as onCreateView does at start.
        infoText.setText((globals.premiumCoins) + "");

    }

    public void setLoading(Boolean value) {
        // This is the activity window's indeterminate progress indicator, not the form's
        // progressBar; getActivity() must not be null.
        getActivity().setProgressBarIndeterminateVisibility(value);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must implement ProfileActionListener, or attaching throws.
        if (!(activity instanceof ProfileActionListener)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        this.listener = (ProfileActionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object must be a Global_objects; loadSession runs before onCreateView
        // reads any globals field.
        globals = (Global_objects) getActivity().getApplication();

        globals.loadSession();

        // Kept so applyProfile can look up the gender labels.
        hostActivity = getActivity();

        // The fragment must be created with an argument bundle. If the "updatePic" key is missing,
        // updatePicFlag becomes null, and the compare in onCreateView then throws.
        updatePicFlag = getArguments().getString("updatePic");

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the menu it is given, so this fragment adds no items of its own.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated with no parent, so the root's layout_ attributes are not applied from a
        // container. The result goes into the static rootView.
        rootView = inflater.inflate(R.layout.fragment_edit_profile, null);

        countryInput = (EditText) rootView
                .findViewById(R.id.country_input_box);
        languageInput = (EditText) rootView
                .findViewById(R.id.language_input_box);
        genderSpinner = (Spinner) rootView.findViewById(R.id.select_gender);

        countryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFieldClicked(
                        "EditProfile",
                        R.array.countries,
                        R.id.country_input_box,
                        getText(R.string.search_country)
                                .toString());
            }
        });
        languageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFieldClicked(
                        "EditProfile",
                        R.array.languages,
                        R.id.language_input_box,
                        getText(R.string.search_language)
                                .toString());
            }
        });

        // Gaining focus opens the same picker as a click, so reaching the box by keyboard focus
        // also opens it.
        countryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    listener.onFieldClicked(
                            "EditProfile",
                            R.array.countries,
                            R.id.country_input_box,
                            getText(R.string.search_country)
                                    .toString());
                }
            }
        });

        languageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    listener.onFieldClicked(
                            "EditProfile",
                            R.array.languages,
                            R.id.language_input_box,
                            getText(R.string.search_language)
                                    .toString());
                }
            }
        });

        infoText = (TextView) rootView.findViewById(R.id.info_text);
        infoText.setText((globals.premiumCoins) + "");

        contentLayout = (RelativeLayout) rootView
                .findViewById(R.id.account_form_content_layout);

        errorContainer = (LinearLayout) rootView
                .findViewById(R.id.login_errors_container_layout);

        progressBar = (ProgressBar) rootView
                .findViewById(R.id.account_form_progressBar);

        // Built in code rather than taken from the layout; it joins errorContainer only through
        // validateInputs.
        errorText = new TextView(getActivity());
        errorText.setTextColor(android.graphics.Color.RED);
        errorText.setPadding(0, 5, 5, 15);

        avatarView = (ImageView) rootView.findViewById(R.id.avatar_view);

        Display display = getActivity().getWindowManager()
                .getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Hidden until applyProfile or onAvatarPicked shows an image.
        avatarView.setVisibility(View.GONE);

        closeButton = (ImageButton) rootView
                .findViewById(R.id.close_small_edit_profile);
        saveButton = (Button) rootView.findViewById(R.id.save_small_edit_profile);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFinishRequested("EditProfile");
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        ImageButton nextBtn = (ImageButton) rootView.findViewById(R.id.next_btn);
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.back_btn);
        nextBtn.setImageDrawable(listener.loadIcon(R.drawable.ic_arrow_forward, globals.primaryColor));
        backButton.setImageDrawable(listener.loadIcon(R.drawable.ic_arrow_back, globals.primaryColor));
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNextClicked();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackClicked();
            }
        });
        // The fetch starts here, but onPostExecute runs on the main thread, so applyProfile can
        // only run after this method has returned rootView.
        fetchProfile();

        if (updatePicFlag.equalsIgnoreCase("true")) {

            listener.trackEvent(
                    "Upload Image",
                    "Normal",
                    "EditProfilerrqqss<>ssqqrrImage");

        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later callbacks reach the no-op listener instead of the detached activity.
        this.listener = emptyListener;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_save_edit_profile:
            // saveProfile compares against firstName, lastName, emailId, language, country, gender
            // and birthDate, which stay null until applyProfile sets them, so the menu save waits
            // for profileLoaded.
            if (profileLoaded) {
                saveProfile();
            }
            return true;
        }
        return false;
    }

    /**
     * Each call shows a new DatePickerFragment with the tag "datePicker", seeded from the static
     * selected date.
     */
    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show((getActivity()).getSupportFragmentManager(), "datePicker");
    }

    public void showToast(final String toast) {
        // Uses the application context, but getActivity() must still be non-null; the async
        // callers check for that before calling.
        Toast.makeText(getActivity().getApplicationContext(), toast,
                Toast.LENGTH_SHORT).show();
    }

}
