/*
 * Runs the sign-up screen. onCreate wires up the form and pre-fills the country from telephony or
 * the locale. It then branches on the launching intent's "type" extra (new user, guest, or no
 * extras) into the avatar chooser, the country picker or a tracking GET. The country and language
 * pickers open a SearchFragment dialog, and onSearchItemSelected writes the choice into the
 * EditText whose id was passed in. validateAndRegister checks the fields in a fixed order and
 * shows one shared error label beside the failing field; when all checks pass, it hands eleven
 * strings to RegisterTask, which posts a multipart form off the main thread and turns the XML
 * reply into navigation or an inline error.
 */
package com.calnoza.lringoplus.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;
import com.calnoza.lringoplus.fragments.SearchFragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Element;

/**
 * Serves as the search dialog's listener and as a ResultCallback; both paths end by writing into
 * the form or by re-running validation.
 */
public class Register_activity extends FragmentActivity implements SearchFragment.SearchItemListener, ResultCallback {

    /**
     * Application object cast from getApplication(). It supplies the session, serverUrl, screen
     * size, and the utils used to generate tokens and parse XML.
     */
    Global_objects globalState;


    EditText firstNameField;
    EditText lastNameField;
    private EditText emailField;
    private EditText usernameField;
    private EditText passwordField;
    private EditText languageField;
    private EditText countryField;
    private CheckBox termsCheckBox;
    private Button registerButton;
    /**
     * Error label created in code rather than in the layout. It is moved by removing it from
     * formLayout and adding it back, so at most one message shows at a time.
     */
    TextView errorView;
    RadioGroup genderGroup;
    RadioButton maleButton;
    RadioButton femaleButton;


    /**
     * Parent whose child indices (2, 4, 6, 8, 10, 12, 16) place errorView next to the field in
     * error, so those numbers depend on the layout's child order.
     */
    LinearLayout formLayout;

    private ProgressBar progressBar;
    /**
     * A transaction is begun per use and set back to null afterwards, so a committed transaction
     * is not reused.
     */
    private FragmentTransaction ft = null;
    private FragmentManager fm = null;
    byte[] avatarThumbBytes = null;
    byte[] dataBytes = null;

    private ScrollView scrollView;

    /**
     * Set only when the intent type is "guest". It lets validation skip the country check and is
     * sent to the server as isGuestUser.
     */
    private Boolean isGuest = false;
    /**
     * Sent to the server as isValidUser. After a successful reply it decides between opening
     * LoaderActivity and showing the success dialog, and it relaxes the email check.
     */
    private Boolean isValidUser = true;

    /**
     * Reads the CDMA home operator property by reflection on the SystemProperties class and maps
     * its first three digits, the mobile country code, to an uppercase ISO country code. For
     * example, "310120" gives 310, which returns "US". Unknown codes, reflection failures and a
     * null property fall through to null. A short or non-numeric value throws an exception that is
     * not caught here; it reaches the catch around getCountryCode in onCreate.
     */
    private static String getCountryFromOperator() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            // The Class object is passed as the receiver, which works because the target of a
            // static method invocation is ignored.
            Object operatorNumericObj = get.invoke(systemProperties, "ro.cdma.home.operator.numeric");
            String operatorNumeric = (String) operatorNumericObj;

            int mcc = Integer.parseInt(operatorNumeric.substring(0, 3));
            switch (mcc) {
                case 204:
                    return "NL";

                case 232:
                    return "AT";

                case 247:
                    return "LV";

                case 255:
                    return "UA";

                case 262:
                    return "DE";

                case 283:
                    return "AM";

                case 310:
                case 311:
                case 312:
                case 316:
                    return "US";

                case 330:
                    return "PR";

                case 414:
                    return "MM";

                case 434:
                    return "UZ";

                case 450:
                    return "KR";

                case 455:
                    return "MO";

                case 460:
                    return "CN";

                case 619:
                    return "SL";

                case 634:
                    return "SD";

            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | NullPointerException ignored) {

        }
        return null;
    }

    /**
     * Tries, in order, the SIM's country, then the CDMA operator lookup or the network country,
     * then the first locale's display country. Each step is accepted only if it has exactly two
     * characters, and the result is lowercased. "SELECT" is the sentinel that onCreate and
     * validation treat as no country chosen.
     */
    private static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String location = tm.getSimCountryIso();
            if (location != null && location.length() == 2)
                return location.toLowerCase();
            // For CDMA phones the country comes from the operator property instead of the network
            // ISO.
            location = (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) ? getCountryFromOperator() : tm.getNetworkCountryIso();

            if (location != null && location.length() == 2)
                return location.toLowerCase();
        }

        // getDisplayCountry returns a country name, not a code, so this step yields a result only
        // when that name is exactly two characters long.
        String location = context.getResources().getConfiguration().getLocales().get(0).getDisplayCountry();
        if (location != null && location.length() == 2)
            return location.toLowerCase();

        return "SELECT";
    }

    /**
     * Casts the delivered object to String and re-runs validation and registration through
     * onUserSelected; a non-String value would throw ClassCastException.
     */
    @Override
    public void onResult(Object object) {
        onUserSelected((String) object);
    }

    /**
     * Shows SearchFragment as a dialog tagged "Search List", first removing any earlier dialog
     * with that tag in the same transaction so only one picker is open. The bundle carries the
     * caller label, the string-array resource to list, the id of the target EditText and a title.
     * onSearchItemSelected takes that same view id to know which field to fill. The dialog is not
     * shown once the activity is destroyed.
     */
    public void showSearchList(String from, int arrayId, int viewId, String FilterText) {
        ft = null;
        if (fm != null)
            fm = getSupportFragmentManager();

        ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("Search List");
        if (prev != null) {
            ft.remove(prev);
        }

        SearchFragment searchFragment = new SearchFragment();

        Bundle args = new Bundle();
        args.putString("from", from);
        args.putInt("arrayId", arrayId);
        args.putInt("viewId", viewId);
        args.putString("FilterText", FilterText);
        searchFragment.setArguments(args);
        if (!isDestroyed())
            searchFragment.show(ft, "Search List");
        // show(ft, tag) commits the transaction itself, so the reference is only cleared here.
        ft = null;
    }

    /**
     * Closes the picker fragment found by the given tag, then writes the chosen text into the
     * EditText with viewId. For example, R.id.countryField receives a country name, which
     * validateAndRegister later reads back.
     */
    @Override
    public void onSearchItemSelected(String from, String tag, int viewId, String selected) {

        if (fm != null)
            fm = getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag(tag);
        if (prev != null) {
            ft = fm.beginTransaction();
            ft.remove(prev);
            ft.commit();
            ft = null;
        }
        EditText et = findViewById(viewId);
        et.setText(selected);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before any picker can open, because showSearchList and onSearchItemSelected
        // reassign fm only when it is already non-null.
        fm = getSupportFragmentManager();

        setContentView(R.layout.register_layout);

        // Back navigation goes through backPressCallback, which opens MainActivity as a logout.
        getOnBackPressedDispatcher().addCallback(this, backPressCallback);

        Bundle extras = getIntent().getExtras();
        globalState = (Global_objects) getApplication();
        // The session is loaded before any field is filled, since the generated tokens and screen
        // sizes come from globalState.
        globalState.loadSession();
        isValidUser = true;

        // setPadding takes raw pixels, not density-independent units.
        errorView = new TextView(this);
        errorView.setTextColor(Color.RED);
        errorView.setPadding(0, 5, 5, 15);

        formLayout = findViewById(R.id.Register);
        firstNameField = findViewById(R.id.firstNameField);
        lastNameField = findViewById(R.id.lastNameField);
        emailField = findViewById(R.id.emailField);
        usernameField = findViewById(R.id.usernameField);
        passwordField = findViewById(R.id.passwordField);
        progressBar = findViewById(R.id.progressBar1);

        InputFilter alphaNumberic = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int n = start; n < end; n++) {

                    if (!Character.isLetter(source.charAt(n)) || !Character.isDigit(source.charAt(n))) {
                        return "";
                    }
                }
                return null;
            }
        };

        InputFilter alphaNumbericWithSpecialSymbol = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int n = start; n < end; n++) {

                    if (!Character.isLetterOrDigit(source.charAt(n))) {
                        return "";
                    }
                }
                return null;
            }
        };

        // Rejects the whole inserted chunk if any character is a space: returning "" drops the
        // input and null keeps it. For example, pasting "ab cd" inserts nothing.
        InputFilter filterNoSpace = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int n = start; n < end; n++) {

                    if (Character.isSpaceChar(source.charAt(n))) {
                        return "";
                    }
                }
                return null;
            }
        };

        // The username is a generated token and cannot be edited. Validation still requires it to
        // have at least six non-space characters.
        usernameField.setText(globalState.utils.generateToken());
        usernameField.setEnabled(false);
        passwordField.setFilters(new InputFilter[]{filterNoSpace});
        countryField = findViewById(R.id.countryField);
        registerButton = findViewById(R.id.registerButton);
        languageField = findViewById(R.id.languageField);
        // "SELECT" marks an unset country until getCountryCode or the picker supplies one.
        countryField.setText("SELECT");


        // Each picker passes the id of the field to fill, so one selection callback serves both
        // the country and language lists.
        countryField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showSearchList("Search User", R.array.countries,
                        R.id.countryField, getText(R.string.country).toString());

            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                validateAndRegister();
            }
        });

        languageField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showSearchList("Search User", R.array.languages,
                        R.id.languageField, getText(R.string.language).toString());
            }
        });

        scrollView = findViewById(R.id.csv1);
        genderGroup = findViewById(R.id.radioGender);
        maleButton = findViewById(R.id.male_btn);
        femaleButton = findViewById(R.id.female_btn);

        termsCheckBox = findViewById(R.id.termsCheckBox);
        // The terms box starts ticked, so the terms check in validateAndRegister fails only if the
        // user unticks it.
        termsCheckBox.setChecked(true);

        TextView tc = findViewById(R.id.termsandConditionsTV);
        // LinkMovementMethod makes the anchor in the HTML text clickable.
        tc.setMovementMethod(LinkMovementMethod.getInstance());

        String text = "<a href='http://www.terms-site.example/terms.html' target='_blank'>Terms and conditions</a>";
        tc.setText(Html.fromHtml("Accept " + text));

        emailField = findViewById(R.id.emailField);

        languageField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_24px, 0);
        // Language starts as the app's own language_code string; the picker replaces it with an
        // entry from the list.
        languageField.setText(getString(R.string.language_code).trim());
        countryField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_24px, 0);
        // Any exception during the lookup falls back to "SELECT" instead of aborting onCreate.
        try {
            String countryCode = getCountryCode(this);

            if (countryCode.equalsIgnoreCase("SELECT")) {
                countryField.setText("SELECT");
            } else {
                // The two-letter code becomes the region of a Locale and is rendered in English.
                // For example, "us" becomes "United States", which is what the field shows and
                // what is later sent as Country.
                Locale locale = new Locale("English", countryCode.toUpperCase());

                String countryName = locale.getDisplayCountry(new Locale("EN"));
                countryField.setText(countryName);
            }

        } catch (Exception excep) {
            countryField.setText("SELECT");
        }

        if (extras != null) {
            // A new user arrives with a locked email. If no country was detected, the country
            // picker opens; otherwise the avatar chooser opens so a gender is picked.
            if (extras.getString("type").equalsIgnoreCase("newuser")) {

                emailField.setText(extras.getString("email"));
                emailField.setEnabled(false);

                // A missing name becomes an empty string, and '?' characters are removed from a
                // supplied one.
                firstNameField.setText(extras.getString("FirstName") == null ? "" : extras.getString("FirstName").replace("?", ""));
                lastNameField.setText(extras.getString("LastName") == null ? "" : extras.getString("LastName").replace("?", ""));

                String gender = extras.getString("Gender");
                isValidUser = true;
                if (countryField.getText().toString().equalsIgnoreCase("SELECT")) {
                    // After 1000 ms the picker is opened through a simulated click on the country
                    // field.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            countryField.performClick();
                        }
                    }, 1000);
                } else {
                    showAvatarChooser();
                }

            } else if (extras.getString("type").equalsIgnoreCase("guest")) {

                // Guests take their gender from the extra, and a missing value, "" or "male" all
                // mean male. They get the fixed first name "Guest" and a generated last name and
                // password, so only the country may still need input.
                isGuest = true;
                String gender = extras.getString("Gender");

                if (gender == null)
                    maleButton.setChecked(true);
                else if (gender.equalsIgnoreCase("") || gender.equalsIgnoreCase("male"))
                    maleButton.setChecked(true);
                else
                    femaleButton.setChecked(true);

                emailField.setText(extras.getString("email"));
                emailField.setEnabled(false);

                firstNameField.setText("Guest");

                // Keeps the token from its sixth character onward.
                lastNameField.setText(globalState.utils.generateToken().substring(5));
                passwordField.setText(globalState.utils.generateToken());

                if (countryField.getText().toString().equalsIgnoreCase("SELECT")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            countryField.performClick();
                        }
                    }, 1000);
                } else {
                    // With a country known, the guest skips the avatar chooser and only the
                    // tracking request is sent.
                    sendTrackingRequest();
                }
            }

        } else {
            // Without extras no email is prefilled, and the user starts by choosing an avatar.
            showAvatarChooser();
        }

        // Scrolls back to the top after one second, once the delayed view changes above have had
        // time to run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        }, 1000);

    }

    /**
     * Created enabled and registered in onCreate, so it handles back presses. It reloads
     * globalState if missing, then opens MainActivity with type "logout".
     */
    OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (globalState == null) {

                globalState = (Global_objects) getApplication();
                globalState.loadSession();
            }

            Intent logout_intent = new Intent(globalState.getApplicationContext(), MainActivity.class);


            logout_intent.putExtra("type", "logout");


            startActivity(logout_intent);

        }
    };


    @Override
    protected void onDestroy() {
        // The progress bar is hidden before the activity goes away.
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The soft-left key clears the current error message, and Enter is consumed so it gets no
        // default handling. Other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT) {
            formLayout.removeViewInLayout(errorView);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //Get Device Name for Tracking
    public String getDeviceName() {

        // Avoids repeating the maker's name. With manufacturer "Maker", model "Maker X1" gives
        // "Maker X1", and model "X1" gives "Maker X1". The comparison is case-sensitive, and any
        // exception leaves an empty string.
        String deviceName = "";
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                deviceName = model;
            } else {
                deviceName = manufacturer + " " + model;

            }
        } catch (Exception exp) {
        }
        return deviceName;
    }

    /**
     * Same navigation as the back callback: it reloads the session if needed and opens
     * MainActivity with type "logout". The success dialog's OK button calls it.
     */
    public void goToLogout() {

        if (globalState == null) {

            globalState = (Global_objects) getApplication();
            globalState.loadSession();
        }

        Intent logout_intent = new Intent(globalState.getApplicationContext(), MainActivity.class);

        logout_intent.putExtra("type", "logout");


        startActivity(logout_intent);

    }

    public boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * The selected name is ignored; the selection only triggers a full validation pass.
     */
    public void onUserSelected(String name) {
        validateAndRegister();
    }

    /**
     * Reads every field and stops at the first failing check, in the order language, first name,
     * last name, email, username, password, country, terms. The failing check's message is placed
     * at that field's index. Only when all checks pass does it fill in blank values and start
     * RegisterTask. If no gender is chosen, no error is shown; the avatar chooser reopens instead.
     */
    public void validateAndRegister() {
        formLayout.requestFocus();
        // errorView is detached before it can be added again, since addView throws
        // IllegalStateException for a view that already has a parent.
        formLayout.removeViewInLayout(errorView);


        String FirstName;
        String LastName;
        String EmailId;
        String username;
        String Password;
        String Language;
        String Gender;
        String Country;


        firstNameField = findViewById(R.id.firstNameField);
        lastNameField = findViewById(R.id.lastNameField);
        FirstName = firstNameField.getText().toString().trim();
        LastName = lastNameField.getText().toString().trim();
        // Removes all spaces from the email, not just those at the ends.
        EmailId = emailField.getText().toString().trim().replace(" ", "");
        username = usernameField.getText().toString().trim();
        Password = passwordField.getText().toString().trim();
        Language = languageField.getText().toString().trim();
        if (maleButton.isChecked())
            Gender = "Male";
        else if (femaleButton.isChecked())
            Gender = "Female";
        else {

            showAvatarChooser();
            return;
        }
        Country = countryField.getText().toString().trim();


        if (Language.equalsIgnoreCase("SELECT")) {
            errorView.setText(getString(R.string.reg_language_no_selected));
            formLayout.addView(errorView, 2);
        } else if (FirstName.replace(" ", "").length() <= 2) {
            errorView.setText(getString(R.string.reg_fname_error));
            formLayout.addView(errorView, 4);
        } else if (FirstName.replace(" ", "").equalsIgnoreCase("calnoza")) {
            errorView.setText(getString(R.string.efname_l_error));
            formLayout.addView(errorView, 4);
        } else if (LastName.replace(" ", "").length() <= 2) {
            errorView.setText(getString(R.string.reg_lname_error));
            formLayout.addView(errorView, 6);
        } else if (LastName.replace(" ", "").equalsIgnoreCase("calnoza")) {
            errorView.setText(getString(R.string.efname_l_error));
            formLayout.addView(errorView, 6);
        } else if (!isValidEmail(EmailId) && !isValidUser) {
            errorView.setText(getString(R.string.reg_email_error));
            formLayout.addView(errorView, 8);
        } else if (username.replace(" ", "").length() < 6) {
            errorView.setText(getString(R.string.reg_email_error1));
            formLayout.addView(errorView, 10);
        } else if (username.replace(" ", "").equalsIgnoreCase("calnoza")) {
            errorView.setText(getString(R.string.efname_l_error));
            formLayout.addView(errorView, 10);

        } else if (Password.length() != 0 && Password.replace(" ", "").length() < 6) {
            passwordField.requestFocus();
            errorView.setText(getString(R.string.reg_password_error));
            formLayout.addView(errorView, 12);

        } else if (Country.equalsIgnoreCase("SELECT") && !isGuest) {

            scrollView.fullScroll(View.FOCUS_DOWN);
            errorView.setText(getString(R.string.reg_country_error));
            formLayout.addView(errorView, 16);

        } else if (!termsCheckBox.isChecked()) {

            scrollView.fullScroll(View.FOCUS_DOWN);
            errorView.setText(getString(R.string.reg_tc_terms_error));
            formLayout.addView(errorView, 16);

        } else {
            // The progress bar stays visible until handleRegisterResult hides it.
            progressBar.setVisibility(View.VISIBLE);

            // A blank email or password is replaced with a generated token and written back to its
            // field, so the loader intent later reads the same email that was sent.
            if (emailField.getText().toString().trim().replace(" ", "").isEmpty()) {

                EmailId = globalState.utils.generateToken();
                emailField.setText(EmailId);
            }

            if (Password.trim().replace(" ", "").isEmpty()) {
                Password = globalState.utils.generateToken();
                passwordField.setText(Password);
            }

            RegisterTask rtask = new RegisterTask(); //Connecting to Register task to perform register async exec
            // The argument order must match the indexes read in postRegistration: 0 (first name)
            // through 7 (country), then isValidUser, isGuest, and the /Register URL at index 10.
            rtask.execute(new String[]{FirstName, LastName, EmailId, username, Password, Language, Gender, Country, String.valueOf(isValidUser), String.valueOf(isGuest), globalState.serverUrl + "/Register"});


        }

    }

    /**
     * Builds a GET URL to the server's /ft path and hands it to HttpGetTask together with this
     * activity. The URL carries the current form values, device name, SDK level, screen size and
     * the fixed 139 as apv. Text fields and the device name are percent-encoded with Uri.encode,
     * while the resource language code is appended as is.
     */
    public void sendTrackingRequest() {
        String url;
        HttpGetTask gettask = new HttpGetTask(this, "X-Calnoza", "X-Calnoza");

        int vn = 139;
        url = globalState.serverUrl + "/ft?type=r&ur=" + Uri.encode(usernameField.getText().toString()) + "&apv=" + String.valueOf(vn) + "&av=" + String.valueOf(Build.VERSION.SDK_INT) + "&dn=" + Uri.encode(getDeviceName()) + "&sw=" + String.valueOf(globalState.screenWidth) + "&sh=" + String.valueOf(globalState.screenHeight) + "&lang=" + getString(R.string.language_code).trim() + "&fn=" + Uri.encode(firstNameField.getText().toString()) + "&ln=" + Uri.encode(lastNameField.getText().toString()) + "&em=" + Uri.encode(emailField.getText().toString()) + "&cu=" + Uri.encode(countryField.getText().toString());
        gettask.execute(new String[]{url});
    }

    /**
     * Shown after a successful reply when isValidUser is false. Its OK button dismisses the dialog
     * and navigates through goToLogout.
     */
    public void showRegisteredDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertdialogTheme);

        builder.setTitle(getString(R.string.label_registration));
        builder.setMessage(getString(R.string.reg_success));
        builder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                goToLogout();

            }
        });
        builder.create().show();


    }

    /**
     * Screen-sized dialog with male and female images. Tapping one checks the matching radio
     * button, sends the tracking request and closes the dialog; this is how gender gets set before
     * validation.
     */
    public void showAvatarChooser() {
        final Dialog dialog = new Dialog(this, R.style.MyAlertdialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(globalState.screenWidth, globalState.screenHeight);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setContentView(R.layout.gender_layout_minimal);
        ImageView maleImage = dialog.findViewById(R.id.male_avatar);
        ImageView femaleImage = dialog.findViewById(R.id.female_avatar);

        // Each image becomes a square of screenWidth / 3.7 truncated to int; for example, a width
        // of 1080 gives 291 pixels.
        maleImage.getLayoutParams().height = (int) (globalState.screenWidth / 3.7);
        maleImage.getLayoutParams().width = (int) (globalState.screenWidth / 3.7);
        femaleImage.getLayoutParams().height = (int) (globalState.screenWidth / 3.7);
        femaleImage.getLayoutParams().width = (int) (globalState.screenWidth / 3.7);

        maleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                maleButton.setChecked(true);
                sendTrackingRequest();
                dialog.dismiss();
            }
        });

        femaleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                femaleButton.setChecked(true);
                sendTrackingRequest();
                dialog.dismiss();
            }
        });

        dialog.show();

    }


    /**
     * Raw AsyncTask: doInBackground runs postRegistration off the main thread, and onPostExecute
     * handles the reply on the main thread.
     */
    private class RegisterTask extends AsyncTask {

        @SuppressWarnings("deprecation")
        protected String postRegistration(String... args) {
            String FirstName = "";
            String LastName = "";
            String validUser = "";
            String isGuest = "";
            String serverPath = "";
            String EmailId = "";
            String username = "";
            String Password = "";
            String Language = "";
            String Gender = "";
            String Country = "";
            String result = "";

            FirstName = args[0];
            LastName = args[1];
            EmailId = args[2];
            username = args[3];
            Password = args[4];
            Language = args[5];
            Gender = args[6];
            Country = args[7];
            validUser = args[8];
            isGuest = args[9];
            serverPath = args[10];


            org.apache.http.entity.mime.MultipartEntity multipartEntity = new org.apache.http.entity.mime.MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            try {

                multipartEntity.addPart("FirstName", new StringBody(Uri.encode(FirstName)));
                multipartEntity.addPart("LastName", new StringBody(Uri.encode(LastName)));
                multipartEntity.addPart("EmailId", new StringBody(EmailId, Charset.forName("UTF-8")));
                multipartEntity.addPart("username", new StringBody(Uri.encode(username)));
                multipartEntity.addPart("Password", new StringBody(Uri.encode(Password)));
                multipartEntity.addPart("Language", new StringBody(Uri.encode(Language)));
                multipartEntity.addPart("Gender", new StringBody(Gender));
                multipartEntity.addPart("Country", new StringBody(Uri.encode(Country)));
                multipartEntity.addPart("isValidUser", new StringBody(Uri.encode(validUser)));
                multipartEntity.addPart("isGuestUser", new StringBody(Uri.encode(isGuest)));

            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();

            }

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(serverPath);
            postRequest.setHeader(HTTP.USER_AGENT, "calnoza_android");
            try {

                postRequest.setEntity(multipartEntity);


                InputStream in = httpClient.execute(postRequest).getEntity().getContent();
                BufferedReader r = new BufferedReader(new InputStreamReader(in));

                String currentLine = "";
                // readLine strips line endings, so the lines "<a>" and "</a>" are joined into
                // "<a></a>".
                while ((currentLine = r.readLine()) != null) {
                    result += currentLine;
                }

            } catch (Exception e) {
                e.printStackTrace();

            }

            return result;
        }

        /**
         * Returns early if the activity was destroyed while the request ran. Otherwise it hides
         * the progress bar, clears any old error and reads the Registersuccess tag. "Yes"
         * proceeds, while "email", "firstName", "lastName", "user", "useridillegal" and
         * "invalidemail" each put a message beside the matching field. Any other value leaves the
         * form without a message.
         */
        protected void handleRegisterResult(String result) {

            if (isDestroyed())
                return;

            progressBar.setVisibility(View.GONE);


            Element ele = globalState.utils.parseXml(result);

            try {
                formLayout.removeViewInLayout(errorView);
            } catch (Exception e) {
            }

            if (globalState.utils.getTagText(ele, "Registersuccess").equalsIgnoreCase("Yes")) {

                if (isValidUser) {
                    Intent loader_intent = new Intent(getApplicationContext(),
                            LoaderActivity.class);

                    // The loader receives the email as sent, with spaces removed, so a generated
                    // token is passed when the field was blank.
                    loader_intent.putExtra("account", emailField.getText().toString().trim().replace(" ", ""));

                    startActivity(loader_intent);
                } else {
                    showRegisteredDialog();
                }
            } else if (globalState.utils.getTagText(ele, "Registersuccess").equalsIgnoreCase("email")) {

                errorView.setText(getString(R.string.reg_email_error_duplicate));
                formLayout.addView(errorView, 8);
            } else if (globalState.utils.getTagText(ele, "Registersuccess").equalsIgnoreCase("firstName")) {

                errorView.setText(getString(R.string.efname_l_error));
                formLayout.addView(errorView, 4);
            } else if (globalState.utils.getTagText(ele, "Registersuccess").equalsIgnoreCase("lastName")) {

                errorView.setText(getString(R.string.efname_l_error));
                formLayout.addView(errorView, 6);
            } else if (globalState.utils.getTagText(ele, "Registersuccess").equalsIgnoreCase("user")) {

                errorView.setText(getString(R.string.reg_user_error));
                formLayout.addView(errorView, 10);

            } else if (globalState.utils.getTagText(ele, "Registersuccess").equalsIgnoreCase("useridillegal")) {

                errorView.setText(getString(R.string.efname_l_error));
                formLayout.addView(errorView, 10);

            } else if (globalState.utils.getTagText(ele, "Registersuccess").equalsIgnoreCase("invalidemail")) {

                errorView.setText(getString(R.string.invalid_email));
                formLayout.addView(errorView, 8);
            }


        }

        /**
         * The caller passes a String[] to execute, which Java treats as the varargs array itself,
         * so this cast to String[] succeeds.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            return postRegistration((String[]) args);
        }

        /**
         * Receives the String that postRegistration returned.
         */
        @Override
        protected void onPostExecute(Object result) {
            handleRegisterResult((String) result);
        }

    }


}
