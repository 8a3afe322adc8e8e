/*
 * Settings activity that shows a header list of preference fragments and a logout button, and
 * sends the user's account changes to the server. onCreate stores the application object, a
 * progress dialog and an alert builder in static fields, and the static fragments, helpers and
 * AsyncTasks all read them, so the activity must be created before any of them is used.
 * Notification and visibility changes are stored with putStringSetting, loaded back with
 * loadSession, then sent as GET query strings through ServerRequestTask. Logout and deactivation
 * also go through ServerRequestTask. Password changes are form-POSTed through ChangePasswordTask.
 * Each task parses its XML reply with globals.utils, and only the password reply leads to an
 * alert.
 */
package com.calnoza.lringoplus.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;

/**
 * Settings screen with account, notification and password preferences.
 */
public class PreferenceWithHeaders extends AppCompatActivity {
    /**
     * Application-wide state, assigned in onCreate; it is null until the activity has been
     * created, so every static method and nested fragment depends on that having happened.
     */
    private static Global_objects globals;
    /**
     * One builder shared by showAlert and DeactivateAlert; title, message and buttons set by an
     * earlier call stay on it until overwritten, and confirmLogout replaces it with a new
     * instance.
     */
    private static AlertDialog.Builder alertBuilder;
    /**
     * Shown before each request started from this class except logout, and dismissed first thing
     * in each response handler.
     */
    private static ProgressDialog progressDialog;

    /**
     * Shows an alert with a single OK button
     */
    public static void showAlert(String header, String
            message)
    {
        // Relies on alertBuilder and globals having been set by onCreate.
        alertBuilder.setTitle(header);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(globals.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }

        });
        alertBuilder.create().show();
    }
 /**
  * Sends the visibility flag as a query string; globals.searchable is a boolean concatenated as
  * text, so a visible profile sends "&invOps=true".
  */
 static public void sendInvisibilityUpdate(){//call when user changes visibility setting
     progressDialog.show();
     new ServerRequestTask().execute(
             new String[] {
                     globals.serverUrl + "/acinv?" +
                             "UserName=" + globals.userId +
                                "&sck=" + globals.sessionId +
                                 "&invOps=" +  globals.searchable
                     });}
    /**
     * Raw AsyncTask used for every GET request here: the URL is fetched on a background thread and
     * the reply is handed to handleResponse on the UI thread.
     */
    private static class ServerRequestTask extends AsyncTask {

        /**
         * asynchronously fetch xml data from specified url
         */
        @Override
        protected Object doInBackground(Object[] uri) {
            // The cast works because execute is given a String[], and that same array arrives here
            // as the varargs parameter.
            return fetchResponse((String[]) uri);
        }

        /**
         * interpret data fetched from specified url
         */
        @Override
        protected void onPostExecute(Object result) {
            handleResponse((String)result);
        }

        /**
         * Only the first element is used as the URL; lines of the body are appended with no
         * separator, so a reply of "<a>" and "</a>" on two lines becomes "<a></a>".
         */
        protected String fetchResponse(String... uri){
            String response = "";
            String urlString = uri[0];

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(urlString);

            try {
                HttpResponse execute = httpClient.execute(httpGet);
                // read the xml response
                InputStream content = execute.getEntity().getContent();
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(content));
                String s = "";
                while ((s = buffer.readLine()) != null) {
                    response += s;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        protected void handleResponse(String response){
            // Dismissed before parsing so the spinner clears even when the reply cannot be parsed.
            progressDialog.dismiss();
            Element responseOverallElement = globals.utils.parseXml(response);
            // An unparseable or empty reply yields an empty requestId, which matches no branch
            // below.
            String requestId = responseOverallElement == null ? "" : globals.utils.getTagText(responseOverallElement, "requestId");
            // Neither recognised requestId leads to any action, so for these GET requests the
            // dismissed dialog is the only visible result.
            if (requestId.equalsIgnoreCase("updateNotification")) {
                //nothing to do for notification updates
            } else if (requestId.equalsIgnoreCase("logout")) {
            	//we don't care about response
            }
        }

    }
    /**
     * Background POST for the password change; the form is built from the four-element array
     * supplied by changePassword.
     */
    private static class ChangePasswordTask extends AsyncTask {

        /**
         * asynchronously post the form to the specified url
         */
        @Override
        protected Object doInBackground(Object[] uri) {
            return postForm((String[]) uri);
        }

        /**
         * interpret data fetched from specified url
         */
        @Override
        protected void onPostExecute(Object result) {
            handlePasswordResponse((String)result);
        }

        protected String postForm(String... inputData){
            String response = "";
            // Array order is fixed by changePassword: [0] user id, [1] new password, [2] repeated
            // password, [3] endpoint URL.
            String urlString = inputData[3];//Change password action
            String un,zyco,Xzyco;
            un= inputData[0];
            zyco= inputData[1];
            Xzyco= inputData[2];

            // The three values go out under the field names un, zyco and myco, in that order.
            List<NameValuePair> postNameValuePairs = new ArrayList<NameValuePair>(3);

            postNameValuePairs.add(new BasicNameValuePair("un", un));
            postNameValuePairs.add(new BasicNameValuePair("zyco", zyco));
            postNameValuePairs.add(new BasicNameValuePair("myco", Xzyco));

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urlString);

            try {
                // UrlEncodedFormEntity encodes the pairs as application/x-www-form-urlencoded; its
                // constructor can throw an encoding exception, which the catch below also absorbs.
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                        postNameValuePairs);
                httpPost.setEntity(entity);

                // post current user form data and execute
                HttpResponse execute = httpClient.execute(httpPost);

                // read the xml response
                InputStream content = execute.getEntity().getContent();
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(content));
                String s = "";
                while ((s = buffer.readLine()) != null) {
                    response += s;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * Three outcomes: requestId "changepassword" with Status "true" shows the success alert;
         * the same requestId with any other Status shows the issue alert; any other requestId,
         * including the empty one from a failed request, shows the generic error alert.
         */
        protected void handlePasswordResponse(String response){
            progressDialog.dismiss();
            Element responseOverallElement = globals.utils.parseXml(response);
            String requestId = responseOverallElement == null ? "" : globals.utils.getTagText(responseOverallElement, "requestId");

            if( requestId.equalsIgnoreCase("changepassword") )
            {
                String Status = globals.utils.getTagText(responseOverallElement, "Status");
                if( Status.equalsIgnoreCase("true") )
                {
                    showAlert(globals.getString(R.string.passwordChanged),
                            globals.getString(R.string.passwordChangedMessage));
                } else
                {
                    showAlert(globals.getString(R.string.setpasswordissue),
                            globals.getString(R.string.changepassword));
                }
            } else
            {
                showAlert(globals.getString(R.string.error_title),
                        globals.getString(R.string.bug_title));
            }
        }

    }
    /**
     * Both entered values are forwarded unchanged with the current user id; the endpoint is
     * appended as the last element because postForm reads it from index 3.
     */
    public static void changePassword(String newPassword,String repeatPassword){
        progressDialog.show();
        new ChangePasswordTask().execute(
                new String[] {
                        globals.userId,newPassword,repeatPassword,
                        globals.serverUrl + "/zycomyco"});


    }
    /**
     * Reads globals.emailNotifications when building the URL, so the caller reloads the session
     * first so that the stored setting is in place.
     */
    public static void sendNotificationUpdate(){//call when user changes the email notification setting

        progressDialog.show();
        new ServerRequestTask().execute(
                new String[] {
                        globals.serverUrl + "/uNSet?username="+globals.userId+
                                "&sck="+globals.sessionId+
                                "&enOps="+globals.emailNotifications});
    }




    /**
     * Notification settings page. It fills each checkbox from the globals fields and attaches a
     * listener. Each listener stores the new value as a string setting and reloads the session.
     */
    public static class Prefs1Fragment extends PreferenceFragmentCompat {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The session is reloaded so the globals flags reflect stored settings before they are
            // copied into the checkboxes below.
            globals.loadSession();
            // These lookups succeed only because super.onCreate has already run
            // onCreatePreferences and inflated prefs1; moving them above it would return null.
            CheckBoxPreference checknotify = (CheckBoxPreference) getPreferenceManager().findPreference("Phone_Notification");
            CheckBoxPreference checkEmailNotification = (CheckBoxPreference) getPreferenceManager().findPreference("Email_Notification");
            CheckBoxPreference checkNightQuiet = (CheckBoxPreference) getPreferenceManager().findPreference("Phone_Notification_Night");
            CheckBoxPreference checkNotificationSound = (CheckBoxPreference) getPreferenceManager().findPreference("Notification_Sound");
            CheckBoxPreference checkVibration = (CheckBoxPreference) getPreferenceManager().findPreference("Notification_Vibration");
            CheckBoxPreference checkMessages = (CheckBoxPreference) getPreferenceManager().findPreference("Notification_Messages");
            CheckBoxPreference requestReceived = (CheckBoxPreference) getPreferenceManager().findPreference("Notification_FriendRequestReceived");
            CheckBoxPreference requestReceivedAccepted = (CheckBoxPreference) getPreferenceManager().findPreference("Notification_FriendRequestAccepted");
            CheckBoxPreference newPost= (CheckBoxPreference) getPreferenceManager().findPreference("Notification_New_post_by_Friend");
            CheckBoxPreference commentsOnPost = (CheckBoxPreference) getPreferenceManager().findPreference("Notification_Comment_on_post");
            // Turning phone notifications off disables every phone notification option
            final Preference.OnPreferenceChangeListener phoneNotificationsListener =
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // newValue is the Boolean from the checkbox, so the stored string is
                            // "true" or "false".
                            globals.putStringSetting("MYPHONENOTIFICATION", newValue.toString());
                            // Turning phone notifications off disables seven dependent boxes
                            // (sound, vibration, messages, both friend-request options, new posts,
                            // comments); the night-quiet box is not among them and stays enabled.
                            if(newValue.toString().equalsIgnoreCase("false") ){
                                checkNotificationSound.setEnabled(false);
                                checkVibration.setEnabled(false);

                                checkMessages.setEnabled(false);requestReceived.setEnabled(false);
                                requestReceivedAccepted.setEnabled(false);newPost.setEnabled(false);
                                commentsOnPost.setEnabled(false);
                            }else{
                                checkNotificationSound.setEnabled(true);
                                checkVibration.setEnabled(true);

                                checkMessages.setEnabled(true);requestReceived.setEnabled(true);
                                requestReceivedAccepted.setEnabled(true);newPost.setEnabled(true);commentsOnPost.setEnabled(true);
                            }
                            // Returning true lets the preference save and display the new value;
                            // false would reject the click.
                            return true;
                        }};
            final Preference.OnPreferenceChangeListener emailNotificationsListener =
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Store, then reload, then send: sendNotificationUpdate builds its URL
                            // from globals.emailNotifications, so the reload has to come first.
                            globals.putStringSetting("MYEMAILNOTIFICATION", newValue.toString());
                            globals.loadSession();
                            sendNotificationUpdate();
                            return true;
                        }};
            // This and the listeners that follow all use the same pattern: store the value under
            // one setting key, then reload the session so the globals fields match, with no server
            // call.
            final Preference.OnPreferenceChangeListener soundListener =
                  new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            globals.putStringSetting("MYPHONENOTIFICATIONSOUND", newValue.toString());
                            globals.loadSession();
                            return true;
                        }};
            final Preference.OnPreferenceChangeListener silentlistener =
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            globals.putStringSetting("MYPHONENOTIFICATIONNIGHT", newValue.toString());
                            globals.loadSession();
                            return true;
                        }};
            final Preference.OnPreferenceChangeListener vibratelistener =
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            globals.putStringSetting("MYPHONENOTIFICATIONVIBRATION", newValue.toString());
                            globals.loadSession();
                            return true;
                        }};
            final Preference.OnPreferenceChangeListener messagesListener =
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            globals.putStringSetting("MYPHONENOTIFICATIONMESSAGES", newValue.toString());
                            globals.loadSession();
                            return true;
                        }};
            final Preference.OnPreferenceChangeListener requestReceivedlistener =
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            globals.putStringSetting("MYPHONENOTIFICATIONREQUESTRECEIVED", newValue.toString());
                            globals.loadSession();
                            return true;
                        }};
            final Preference.OnPreferenceChangeListener requestReceivedAcceptedlistener =
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            globals.putStringSetting("MYPHONENOTIFICATIONREQUESTACCEPTED", newValue.toString());
                            globals.loadSession();
                            return true;
                        }};
            final Preference.OnPreferenceChangeListener newPostListener=
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            globals.putStringSetting("MYPHONENOTIFICATIONNEWPOST", newValue.toString());
                            globals.loadSession();
                            return true;
                        }};
            final Preference.OnPreferenceChangeListener commentsListener =
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            globals.putStringSetting("MYPHONENOTIFICATIONCOMMENTS", newValue.toString());
                            globals.loadSession();
                            return true;
                        }};
            // Initial states come from globals; setChecked stores the value without invoking the
            // change listeners, so nothing is sent while the screen is being built.
            checknotify.setChecked(globals.phoneNotifications);
            checknotify.setOnPreferenceChangeListener(phoneNotificationsListener);
            checkEmailNotification.setChecked(globals.emailNotifications);
            checkEmailNotification.setOnPreferenceChangeListener(emailNotificationsListener);
            // At creation only sound and vibration follow the phone-notification state; the other
            // dependent boxes keep their default enabled state until the phone box is toggled.
            if(checknotify.isChecked()){
                checkNotificationSound.setEnabled(true);
                checkVibration.setEnabled(true);

            }else{
                checkNotificationSound.setEnabled(false);
                checkVibration.setEnabled(false);

            }

            checkNotificationSound.setChecked(globals.soundEnabled);
            checkNotificationSound.setOnPreferenceChangeListener(soundListener);
            checkVibration.setChecked(globals.vibrationEnabled);
            checkVibration.setOnPreferenceChangeListener(vibratelistener);
            checkNightQuiet.setChecked(globals.nightQuiet);
            checkNightQuiet.setOnPreferenceChangeListener(silentlistener);
            checkMessages.setChecked(globals.messageNotifications);
            checkMessages.setOnPreferenceChangeListener(messagesListener);

            requestReceived.setChecked(globals.requestReceivedNotif);
            requestReceived.setOnPreferenceChangeListener(requestReceivedlistener);
            requestReceivedAccepted.setChecked(globals.requestAcceptedNotif);
            requestReceivedAccepted.setOnPreferenceChangeListener(requestReceivedAcceptedlistener);
            newPost.setChecked(globals.newPostNotif);
            newPost.setOnPreferenceChangeListener(newPostListener);
            commentsOnPost.setChecked(globals.commentsNotif);
            commentsOnPost.setOnPreferenceChangeListener(commentsListener);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Loaded by super.onCreate, which is why onCreate can look the preferences up right
            // after calling it.
            setPreferencesFromResource(R.xml.prefs1,rootKey);
        }
    }
    /**
     * Root list placed into content_frame by the activity's onCreate.
     */
    public static class PrefsHeaderFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
            }
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.prefs_header,rootKey);
        }

    }
    /**
     * Password page. No preferences are inflated; onCreateView returns a custom form instead, and
     * the form validates input and calls changePassword.
     */
    public static class Prefs2Fragment extends PreferenceFragmentCompat {
        private TextView prError;
        private LinearLayout passwordForm;
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        public String getResourceString(int id) {
            return null;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Inflated with a null parent, so any layout params on the layout's root element are
            // not applied.
            View lrInView = inflater.inflate(R.layout.prefs_password, null );
            Button btnSubmit = (Button)lrInView.findViewById(R.id.btnpasswordsubmit);
            final EditText lrNewPassword = (EditText)lrInView.findViewById(R.id.et_lr_new_password);
            final EditText lrRepeatPassword = (EditText)lrInView.findViewById(R.id.et_lr_repeat_new_password);
            passwordForm = (LinearLayout)lrInView.findViewById(R.id.linearLayout123);

            // One error label reused for both messages; it is removed at the start of each click,
            // so it is never added twice.
            prError = new TextView(getActivity());
            prError.setTextColor(Color.RED);
            prError.setPadding(0, 5, 5, 15);

            btnSubmit.setOnClickListener( new View.OnClickListener() {
                public void onClick(View arg0)
                {

                    passwordForm.requestFocus();
                    // removeViewInLayout does nothing if the label is not currently a child, so
                    // the first click is harmless.
                    passwordForm.removeViewInLayout( prError );
                    // Both fields need more than five characters
                    if( lrNewPassword.getText().length() <=5 )
                    {
                        prError.setText( getString( R.string.notSixLetter ));
                        passwordForm.addView( prError, 2 );
                    }
                    else if( lrRepeatPassword.getText().length() <=5 )
                    {
                        prError.setText( getString( R.string.repeatNotSixLetter ));
                        passwordForm.addView( prError, 4 );
                    }
                    else
                    {
                        // Lengths are checked before trimming, so "  abc  " (7 characters) passes
                        // validation but "abc" is what gets sent.
                        changePassword(lrNewPassword.getText().toString().trim(),lrRepeatPassword.getText().toString().trim());
                    }
                }
            });

            return lrInView;
        }
    }
    /**
     * Account page. It holds a deactivate button that asks for confirmation and an invisibility
     * checkbox whose changes are sent to the server.
     */
    public static class accountFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Found after super.onCreate, which has already inflated prefs_account through
            // onCreatePreferences.
            Preference btnDeact = findPreference("btnDeactivate");

            btnDeact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DeactivateAlert(globals.getString(R.string.deactivate), globals.getString(R.string.deactivate_alert));

                    return true;
                }
            });
            CheckBoxPreference hideprofileChecker = (CheckBoxPreference) findPreference("chkInVisible");
            // globals.searchable is read as inflated by onCreate of the activity; the box is shown
            // ticked when the profile is not searchable.
            hideprofileChecker.setChecked(!globals.searchable);
            // The checkbox hides the profile, so the stored visibility is its inverse
            hideprofileChecker.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Example: ticking the box gives newValue true, stores IAMVISIBLE
                            // "false", reloads the session so searchable becomes false, then sends
                            // "&invOps=false".
                            if (newValue != null) {
                                globals.putStringSetting("IAMVISIBLE", newValue.toString().equalsIgnoreCase("true") ? "false" : "true");
                                globals.loadSession();
                                sendInvisibilityUpdate();

                            }
                            return true;
                        }
                    });
        }
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.prefs_account, rootKey);
        }

        /**
         * Confirmation built on the shared static builder. OK deactivates the account, clears the
         * stored messages and users, and opens MainActivity with type "logout". Cancel only
         * dismisses.
         */
        public void DeactivateAlert(String header,
                                  String message)
        {
            alertBuilder.setTitle(header);
            alertBuilder.setMessage(message);

            alertBuilder.setPositiveButton(
                    globals.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int whichButton) {
                            deactivateAccount();
                            globals.messageStore.clearMessages();
                            globals.messageStore.clearUsers();
                            dialog.dismiss();
                            Intent goToMain = new Intent(
                                    globals.getApplicationContext(),
                                    MainActivity.class);
                            goToMain.putExtra("type", "logout");
                            startActivity(goToMain);
                        }
                    });

            alertBuilder.setNegativeButton(
                    globals.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int whichButton) {
                            dialog.dismiss();
                        }
                    });

            alertBuilder.create().show();
        }
    }
    /**
     * The URL is concatenated before userId is set to null, so the request still carries the old
     * id; the string is fixed when execute is called.
     */
    static public void deactivateAccount(){
        progressDialog.show();
        new ServerRequestTask().execute(
                new String[] {
                        globals.serverUrl + "/acbd?UserName="+globals.userId+
                                "&sck="+globals.sessionId});
        globals.userId = null;
    }
    /**
     * A new builder is created here bound to this activity, replacing the shared one for later
     * alerts as well.
     */
    public void confirmLogout(
            String header,
            String message)
    {
        alertBuilder = new AlertDialog.Builder(this,R.style.AlertDialogStyle);
        alertBuilder.setTitle(header);
        alertBuilder.setMessage(message);

        alertBuilder.setPositiveButton(
                globals.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {
                        logout();
                        globals.messageStore.clearMessages();
                        globals.messageStore.clearUsers();
                        dialog.dismiss();
                    }
                });

        alertBuilder.setNegativeButton(
                globals.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {
                        dialog.dismiss();
                    }
                });

        alertBuilder.create().show();
    }
    public void logout(){
        // Premium status is cleared locally before the server is told.
        globals.isPremium = Boolean.FALSE;

        // No progress dialog is shown for logout, and clearSession runs right away without waiting
        // for the reply; the URL is built before the user id is cleared.
        new ServerRequestTask().execute(
                new String[] {
                        globals.serverUrl + "/lgo?UserName="+globals.userId+
                                "&sck="+globals.sessionId});
        clearSession();


    }
    /**
     * Clears the stored session and user id, then opens MainActivity with type "logout", the same
     * extra the deactivate path uses.
     */
    private void clearSession() {
        globals.clearSession();
        globals.userId = null;
        Intent goToMain = new Intent(
                getApplicationContext(),
                MainActivity.class);
        goToMain.putExtra("type", "logout");
        startActivity(goToMain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefs_headers);
        // The static dialog, builder and globals are (re)assigned on every creation, and the
        // fragments and tasks that run later read them from here.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progressDialogMesssage));
        alertBuilder = new AlertDialog.Builder(this,R.style.AlertDialogStyle);
        globals = (Global_objects)getApplication();
        globals.loadSession();

        // The commit is asynchronous, so the header fragment is created after the static fields
        // above are already set.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new PrefsHeaderFragment())
                .commit();
        LinearLayout lrnagParameterLay = new LinearLayout(this);
        LinearLayout.LayoutParams lrNagparam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lrnagParameterLay.setLayoutParams(lrNagparam);
        lrnagParameterLay.setOrientation(LinearLayout.VERTICAL);

        // Logout goes through confirmLogout, so nothing is sent until the user presses OK.
        Button lrnag_logout = (Button) findViewById(R.id.btnPrefsLogout);
        lrnag_logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmLogout(globals.getString(R.string.prompt_exit), globals.getString(R.string.logout_prefs_message));
            }
        });
    }

}
