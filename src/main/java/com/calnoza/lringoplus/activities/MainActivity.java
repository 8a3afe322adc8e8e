/*
 * Runs the sign-in screen. onCreate sets up Google sign-in and Firebase auth and wires the
 * register, login and toggle controls. It then either shows a dialog chosen by the launch extra
 * "type" or sends a device report request through HttpGetTask. A Google sign-in goes from onClick
 * through signInLauncher and authenticateWithGoogle to routeUser, which builds names and an
 * account string for LoaderActivity. A password login goes from doLogin's dialog through
 * submitLogin's checks to LoginTask's form POST, and LoginTask relaunches this activity with a
 * "type" extra so onCreate shows the result dialog. doLogin rebinds the form fields that
 * submitLogin and the callbacks later read.
 */
package com.calnoza.lringoplus.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implements View.OnClickListener for the continue_button wired in onCreate, and ResultCallback
 * for the HttpGetTask request started by fetchServerConfig.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, ResultCallback {
	
	/**
	 * Chooses doLogin's branch: true builds the sign-in dialog and false opens registration. It
	 * starts true; the login button sets it true, while the register button and the toggle link
	 * set it false.
	 */
	private Boolean isSignInMode = Boolean.TRUE;
	
	/**
	 * Title text that the register and login buttons relabel.
	 */
	private TextView statusText;
	/**
	 * errorContainer first points at the screen's message area and is repointed to the sign-in
	 * dialog's container each time doLogin builds that dialog, so submitLogin uses whichever was
	 * set last.
	 */
	private LinearLayout errorContainer, panel;
	/**
	 * Remember-me box of the sign-in dialog, bound only by doLogin in sign-in mode; submitLogin
	 * sends its negation as acs.
	 */
	private CheckBox checkBox;
	/**
	 * One TextView reused for every validation message; submitLogin removes it from the container
	 * before each check so repeated taps don't attach it twice.
	 */
	private TextView errorView;
	/**
	 * Bound to the latest sign-in dialog by doLogin and read by submitLogin.
	 */
	private EditText emailField, passwordField;
	
	/**
	 * Extras of the launching intent. When non-null, their "type" string picks onCreate's dialog
	 * and also stops routeUser from opening LoaderActivity for updateversion, error and
	 * blockeduser.
	 */
	private Bundle launchExtras;
	private FragmentActivity activity;
	/**
	 * Created in onCreate and read by onStart, signOut and authenticateWithGoogle; onStart checks
	 * it for null before use.
	 */
	private FirebaseAuth firebaseAuth;
    /**
     * Supplies the sign-in intent launched in onClick and the Google sign-out used by signOut.
     */
    private GoogleSignInClient googleSignInClient;

    /**
     * Shown by onClick during Google sign-in and dismissed by the launcher result or the Firebase
     * completion. submitLogin replaces it with a new instance, which LoginTask dismisses.
     */
    private ProgressDialog progressDialog;

    /**
     * Reset to null in onClick before each Google sign-in launch.
     */
    private ConnectionResult pendingRequest;
	
	/**
	 * Application object cast in onCreate; this activity reads its server URL, user id, screen
	 * size, account info and update URL, and writes its firebaseAuth and isPremium.
	 */
	Global_objects appState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // appState is set first because the rest of onCreate reads its fields, including
        // fetchServerConfig at the end.
        appState = (Global_objects) getApplication();
        appState.loadSession();
        activity = this;
        setContentView(R.layout.activity_main);
		// The callback is enabled, so back presses on this screen call goHome and send the user to
		// the launcher instead of finishing this activity.
		getOnBackPressedDispatcher().addCallback(this, backCallback);
        
        // dimAmount 0.15 dims what is behind this window by 15%; the dim flag is added and then
        // the edited attributes are written back.
        WindowManager.LayoutParams params = getWindow().getAttributes();
	    params.dimAmount=0.15f;
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    getWindow().setAttributes(params);

	    launchExtras = getIntent().getExtras();

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.web_client_id))
                .requestEmail()
                .build();
        // Requesting the ID token with the web client id is what gives authenticateWithGoogle a
        // token from account.getIdToken() to build a Firebase credential.
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        
        //SETUP FIREBASE
        
        firebaseAuth = FirebaseAuth.getInstance();
        // The same FirebaseAuth instance is also placed on appState.
        appState.firebaseAuth = firebaseAuth;
        // Created once here for the Google flow; its message stays "Signing in..." until
        // submitLogin replaces the dialog.
        progressDialog = new ProgressDialog(this);
    	progressDialog.setMessage("Signing in...");

        // Wire up the Google button
        findViewById(R.id.continue_button).setOnClickListener(this);
        
        //Get GUI references
		panel = (LinearLayout) findViewById(R.id.login_form);
		// optionsForm and loginForm are the two panels the buttons swap between; loginForm and
		// panel both look up R.id.login_form.
		final LinearLayout optionsForm = (LinearLayout) findViewById(R.id.form_options);
		final LinearLayout loginForm = (LinearLayout) findViewById(R.id.login_form);
		// The view with id google acts as a toggle link: it is underlined here, relabelled by the
		// register and login buttons, and brings back the options form when tapped.
		final TextView toggleLink = (TextView) findViewById(R.id.google);
		toggleLink.setPaintFlags(toggleLink.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);

		// Get a reference to the errorContainer
		errorContainer = (LinearLayout) findViewById(R.id.login_container_messages);
		// statusText is the view with id options.
		statusText = (TextView) findViewById(R.id.options);
		

		// Initialize errorView
		errorView = new TextView(this);
		errorView.setTextColor(Color.RED);
		errorView.setGravity(Gravity.CENTER_HORIZONTAL);
		errorView.setPadding(0, 5, 0, 0);

		//Set register button listener
		((Button) findViewById(R.id.register_button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Register mode: with isSignInMode false, the next doLogin opens Register_activity
				// instead of the sign-in dialog.
				isSignInMode=false;
				statusText.setText(R.string.login_title);
				optionsForm.setVisibility(View.GONE);
				loginForm.setVisibility(View.VISIBLE);
				toggleLink.setText(getString(R.string.register_title));
			}
		});

		//Set login button listener
		((Button) findViewById(R.id.login_button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sign-in mode: the next doLogin builds the credential dialog.
				isSignInMode=true;
				statusText.setText(R.string.register_title);
				optionsForm.setVisibility(View.GONE);
				loginForm.setVisibility(View.VISIBLE);
				toggleLink.setText(getString(R.string.login_title));
			}
		});
		
		toggleLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Going back to the options form also leaves register mode set, so doLogin opens
				// registration until the login button is tapped again.
				isSignInMode=false;
				optionsForm.setVisibility(View.VISIBLE);
				loginForm.setVisibility(View.GONE);
			}
		});

		//////////////////////////////////////////
		// Check for server said notifications
		//////////////////////////////////////////
		if (launchExtras != null) {
			// A launch with any extras is treated as a notification and skips fetchServerConfig.
			// Matching ignores case, so "UpdateVersion" also shows the update dialog, and a type
			// outside these four shows nothing.
			if(launchExtras.getString("type").equalsIgnoreCase("updateversion")){
				showUpdateDialog();
			}else if (launchExtras.getString("type").equalsIgnoreCase("error")) {
				showErrorDialog();
			}else if (launchExtras.getString("type").equalsIgnoreCase("blockeduser")) {		
				showBlockedUserDialog();
			}else if (launchExtras.getString("type").equalsIgnoreCase("logout")) {
    			// A logout launch signs out of Firebase and Google and shows no dialog.
    			signOut();
    		}
		} else {
			//////////////////////////////////////////
			// Request a fast track token
			//////////////////////////////////////////
			fetchServerConfig();
		}
	}
	
	/**
	 * Each client is signed out only if it exists. The Google completion listener is empty, so
	 * this returns before the Google sign-out finishes.
	 */
	private void signOut() {
		// Firebase sign out
		if (firebaseAuth != null) {
			firebaseAuth.signOut();
		}
		if (googleSignInClient != null) {
			googleSignInClient.signOut()
					.addOnCompleteListener(this, new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
						}
					});
		}
	}

    /**
     * Constructed enabled, so it takes over back handling for as long as this activity is
     * registered with the dispatcher.
     */
    OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
		public void handleOnBackPressed() {
            goHome();
        }
    };

    // ActivityResultLauncher for Google Sign-In
    ActivityResultLauncher<Intent> signInLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Three outcomes are possible: the result code is not RESULT_OK, the account
                    // task failed, or an account was obtained. The first two dismiss
                    // progressDialog here, and the success path leaves that to
                    // authenticateWithGoogle's completion listener.
                    handleSignInResult(result);
                }

                private void handleSignInResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Task<GoogleSignInAccount> task =
                                GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                        // isSuccessful is checked first, so getResult runs only on a successful
                        // task.
                        if (task.isSuccessful()) {
                            try {
                                GoogleSignInAccount account = task.getResult(ApiException.class);
                                handleGoogleAccount(MainActivity.this, account);
                            } catch (ApiException e) {
                                Log.w("firebaseAuthWithGoogle", "Google sign in failed", e);
                            }
                        } else {
                            Log.w("firebaseAuthWithGoogle", "Google sign in failed", task.getException());
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    } else {
                        Log.w("firebaseAuthWithGoogle", "Google sign in failed" + result.getResultCode());
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
            });

    /**
     * Static bridge that lets the anonymous launcher callback reach the instance method
     * authenticateWithGoogle.
     */
    private static void handleGoogleAccount(MainActivity activity, GoogleSignInAccount account) {
        activity.authenticateWithGoogle(account);
    }

    /**
     * Exchanges the Google ID token for a Firebase credential; the second argument of
     * GoogleAuthProvider.getCredential is the access token, passed as null.
     */
    private void authenticateWithGoogle(GoogleSignInAccount account) {
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        // The listener is bound to this activity, so Firebase drops it when the activity stops
        // instead of calling into a stopped screen.
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this,
                new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {

                        // isPremium is reset to false on every completion, success or failure,
                        // before any routing.
                        appState.isPremium = Boolean.FALSE;
                        if (task.isSuccessful()) {
                            // On success, the signed-in user is read back from firebaseAuth and
                            // handed to routeUser.
                            proceedWithUser(MainActivity.this, getFirebaseAuth(MainActivity.this).getCurrentUser());
                        } else {
                            Log.w("firebaseAuthWithGoogle1", String.valueOf(task.getException()));
                        }
                        // Dismissed on both success and failure, which ends the dialog that
                        // onClick showed.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Static bridge from the Firebase completion listener to routeUser.
     */
    private static void proceedWithUser(MainActivity activity, FirebaseUser user) {
        activity.routeUser(user);
    }

	/**
	 * Static accessor used by the completion listener to reach this activity's firebaseAuth.
	 */
	private static FirebaseAuth getFirebaseAuth(MainActivity activity) {
		return activity.firebaseAuth;
    }

    /**
     * Uses the provider entry at index 1 when it exists and its getEmail() is non-null, and user.getUid()
     * otherwise. A provider list with fewer than two entries throws inside the try and also falls
     * back to user.getUid().
     */
    private String getFallbackName(FirebaseUser user) {
	    List<? extends UserInfo> providers = user.getProviderData();
	    try{
	    	if(providers.get(1) != null){
		    	if(providers.get(1).getEmail() != null)
		    		return providers.get(1).getEmail();
		    	else
		    		return user.getUid();
	    	}else
	    		return user.getUid();
	    }catch(Exception ed){
	    	return user.getUid();
	    }
	}

    /**
     * Does nothing for a null user. Otherwise it builds first name, last name and an account
     * string and opens LoaderActivity, unless the launch extras block it.
     */
    private void routeUser(FirebaseUser user) {
        if (user != null) {
            String firstName = user.getDisplayName();
            String lastName = user.getDisplayName();
            // When getEmail() is null the email slot carries the fallback value from getFallbackName.
            String user_email = (user.getEmail() == null ? getFallbackName(user) : user.getEmail());

	        // The display name is split on single spaces. "First Second Third" gives firstName
	        // First and lastName Second and drops Third, while a one-word name such as "First"
	        // leaves both first and last name as "First".
	        if(user.getDisplayName().split(" ").length > 1) {
                firstName = user.getDisplayName().split(" ")[0];
                lastName = user.getDisplayName().split(" ")[1];
            }

            // With launch extras, LoaderActivity opens only when type is none of updateversion,
            // error and blockeduser. This keeps those dialogs up even when onStart routes a
            // signed-in user; any other type still routes.
            if (launchExtras != null) {
                if (!launchExtras.getString("type").equalsIgnoreCase("updateversion")
                        && !launchExtras.getString("type").equalsIgnoreCase("error")
                        && !launchExtras.getString("type").equalsIgnoreCase("blockeduser")) {
                    // Gender is always passed as "Male" from this path.
                    openLoaderActivity(firstName, lastName, user_email, "Male");
                }
            } else {
                openLoaderActivity(firstName, lastName, user_email, "Male");
            }
        }
    }

	/**
	 * Open the Loading activity
	 *
	 */
	public void openLoaderActivity(String firstName, String lastName, String account, String gender){
		// Searchable is put as the string "false", not as a boolean extra.
		Intent i = new Intent(this, LoaderActivity.class);
		i.putExtra("account", account);
		i.putExtra("FirstName", firstName);
		i.putExtra("LastName", lastName);
		i.putExtra("Gender", gender);
		i.putExtra("Searchable", String.valueOf(false));
		startActivity(i);
	}

	/**
	 * Avoids repeating the maker. Manufacturer "Maker" with model "Maker X1" returns "Maker X1",
	 * and with model "X1" returns "Maker X1". The prefix check is case-sensitive, so "maker" with
	 * "Maker X1" returns "maker Maker X1". Any exception yields an empty string.
	 */
	public String getDeviceName() {
        try{
          String manufacturer = Build.MANUFACTURER;
          String model = Build.MODEL;
          if (model.startsWith(manufacturer)) {
            return model;
          } else {
            return manufacturer + " " + model;
          }
        }catch(Exception ee){
        	return "";
        }
	}
	
	/**
	 * Opens Register_activity with type "guest" and the given email and gender; showGuestDialog
	 * calls it from its two gender images.
	 */
	public void openRegisterAsGuest(String googleEmail, String gender){
		Intent i = new Intent(MainActivity.this, Register_activity.class);
		i.putExtra("email",googleEmail);
		i.putExtra("type","guest");
		i.putExtra("Gender", gender);

		startActivity(i);
	}
	
	/**
	 * Show a Dialog that inform the user that his account is Blocked
	 *
	 */
	public void showBlockedUserDialog(){
		// Shown for a "blockeduser" launch. Its only button, labelled with the cancel string,
		// relaunches MainActivity without extras, so that new instance runs fetchServerConfig
		// again; the button then dismisses the dialog.
		AlertDialog.Builder alertDialogBuilder;
		alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);

		alertDialogBuilder.setTitle("! " + getString(R.string.error) + " !");
		alertDialogBuilder.setMessage(getString(R.string.blockedForMsg));
		alertDialogBuilder.setPositiveButton(
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						Intent i = new Intent(getApplicationContext(), MainActivity.class);
						startActivity(i);
						dialog.dismiss();
					}
				});
		alertDialogBuilder.create().show();
	}
	
	/**
	 * Show a Dialog that inform the user that his account is not activated
	 *
	 */
	public void showNotActivatedDialog(){
		// Shown when LoginTask gets the outcome notactivated. Resend opens InfoActivity with type
		// "Resend", and cancel only dismisses.
		AlertDialog.Builder alertDialogBuilder;	
		alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme2);
		alertDialogBuilder.setTitle(getString(R.string.warning));
		alertDialogBuilder.setMessage(getString(R.string.notActivated));
		alertDialogBuilder.setPositiveButton(
				getString(R.string.Resend),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						Intent i = new Intent(getApplicationContext(), InfoActivity.class);
						i.putExtra("type", "Resend");
						startActivity(i);
						dialog.dismiss();
					}
				});
		alertDialogBuilder.setNegativeButton(
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.dismiss();
					}
				});
		
		alertDialogBuilder.create().show();
	}
	
	/**
	 * Show a Dialog that inform the user that the entered login info is wrong
	 *
	 */
	public void showForgotPasswordDialog(){
		AlertDialog.Builder alertDialogBuilder;
		// LoginTask's fallback for any outcome it does not match. Yes dismisses and then opens
		// InfoActivity with type "ForgotPassword".
		alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);

		alertDialogBuilder.setTitle(getString(R.string.forgot));
		alertDialogBuilder.setMessage(getString(R.string.wrongEntryMsg));
		alertDialogBuilder.setPositiveButton(
				getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.dismiss();
						Intent i = new Intent(getApplicationContext(), InfoActivity.class);
						i.putExtra("type", "ForgotPassword");
						startActivity(i);
					}
				});
		alertDialogBuilder.setNegativeButton(
				getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.dismiss();

					}
				});

		alertDialogBuilder.create().show();
	}
	
	/**
	 * Show a Dialog that inform the user that an update is available
	 *
	 */
	public void showUpdateDialog(){
		AlertDialog.Builder alertDialogBuilder;
		// Shown for an "updateversion" launch.
		alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
		alertDialogBuilder.setTitle(getString(R.string.updataMessage));
		alertDialogBuilder.setMessage(getString(R.string.update_description));
		
		alertDialogBuilder.setPositiveButton(
				getString(R.string.Update),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						// Open the update link
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appState.updateUrl));
				        startActivity(intent);
				        dialog.dismiss();
					}
				});

		Dialog dialog = alertDialogBuilder.create();
		dialog.show();
		// The listener is attached after show, which still covers later cancels from back presses
		// or outside touches; a cancel only dismisses.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();

			}
		});
	}
	
	/**
	 * Show a Dialog that inform the user the error
	 *
	 */
	public void showErrorDialog(){
		AlertDialog.Builder alertDialogBuilder;
		// Shown for an "error" launch. OK relaunches MainActivity without extras, which starts
		// fetchServerConfig again.
		alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
		alertDialogBuilder.setTitle(getString(R.string.error_title));
		alertDialogBuilder.setMessage(getString(R.string.bug_title));

		alertDialogBuilder.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						Intent i = new Intent(getApplicationContext(), MainActivity.class);
						startActivity(i);
						dialog.dismiss();
					}
				});
		alertDialogBuilder.create().show();
	}
	
	@Override
	public void onResult(Object data) {
		// ResultCallback entry point. The data is cast to String and passed to
		// handleServerResponse, whose body is empty.
		handleServerResponse((String) data);
	}
	
	/**
	 * Callback for the fast track request; the response is ignored.
	 *
	 */
	public void handleServerResponse(String result){
	}
	
	/**
	 * Show a Dialog for whether he select a Male or Female guest
	 *
	 */
	public void showGuestDialog(final String guestType){	
		// Plain untitled Dialog with its window set to appState.screenWidth by screenHeight before
		// its content is set.
		final Dialog dialog = new Dialog(this, R.style.MyAlertDialogTheme);
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(appState.screenWidth, appState.screenHeight);
	    dialog.getWindow().setGravity(Gravity.CENTER);

	    dialog.setContentView(R.layout.gender_dialog);

		View male = (ImageView) dialog.findViewById(R.id.male);
		View female = (ImageView) dialog.findViewById(R.id.female);

		// Each gender image is a square of screenWidth/3.7 pixels, truncated to int. A 1080 px
		// wide screen gives 1080/3.7 = 291.89, so each image is 291 px.
		male.getLayoutParams().height = (int) (appState.screenWidth/3.7);
		male.getLayoutParams().width = (int) (appState.screenWidth/3.7);
		female.getLayoutParams().height = (int) (appState.screenWidth/3.7);
		female.getLayoutParams().width = (int) (appState.screenWidth/3.7);

		male.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only guestType "Guest" reacts, in any case. Any other value leaves the dialog
				// open, and a tap does nothing. The email comes from appState.accountInfo.
				if(guestType.equalsIgnoreCase("Guest")){
					openRegisterAsGuest(appState.accountInfo.getEmail(), "Male");
					dialog.dismiss();
				}
			}
		});

		female.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(guestType.equalsIgnoreCase("Guest")){
					openRegisterAsGuest(appState.accountInfo.getEmail(), "Female");
					dialog.dismiss();
				}
			}
		});

		dialog.show();
	 }
	
	public void goHome(){
		// Sends the launcher home intent in a new task, which moves the user out of the app
		// without finishing this activity.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	public void doGuestLogin(View view){
		// Always passes "Guest", so both gender images lead to guest registration.
		showGuestDialog("Guest");
	}
	
	public void doLogin(View view){
		// Register mode opens registration directly. Sign-in mode builds a fresh dialog on each
		// call and rebinds checkBox, emailField, passwordField, errorContainer and errorView to
		// it, so submitLogin always works on the most recently built dialog.
		if(!isSignInMode){
			openRegister();
        }else{
    		final Dialog dialog = new Dialog(this, R.style.MyAlertDialogTheme);
    		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    		dialog.getWindow().setLayout(appState.screenWidth, appState.screenHeight);
    	    dialog.getWindow().setGravity(Gravity.CENTER);

    	    dialog.setContentView(R.layout.signin_dialog);
    	    
    	    checkBox = (CheckBox)dialog.findViewById(R.id.rememberMeCheck);
    	    // Remember-me starts unchecked, so acs is sent as "true" unless the user ticks the
    	    // box.
    	    checkBox.setChecked(false);

    		emailField = (EditText) dialog.findViewById(R.id.usernameField);
    		emailField.setHint(getText(R.string.UserName)+" / "+getText(R.string.mail));
    		passwordField = (EditText)dialog.findViewById(R.id.passwordField);
    		passwordField.setHint(getText(R.string.Password));

    		// errorContainer now refers to the dialog's message area instead of the screen's.
    		errorContainer = (LinearLayout) dialog.findViewById(R.id.login_container_messages);
    		
    		// Initialize errorView
    		errorView = new TextView(this);
    		errorView.setTextColor(Color.RED);
    		errorView.setPadding(0, 5, 5, 15);
    		
    		// The signinBtn button opens registration even in sign-in mode.
    		final Button registerButton = (Button) dialog.findViewById(R.id.signinBtn);
    		registerButton.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				openRegister();
    			}
    		});
    		
    		final Button loginButton = (Button) dialog.findViewById(R.id.login_button);
    		loginButton.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				submitLogin();
    			}
    		});
    		dialog.show();
    	}
    }

	@Override
	public void onResume() {
		super.onResume();
		// Show an error dialog when the availability check fails
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		// Play services are checked on every resume. On failure the code both calls
		// makeGooglePlayServicesAvailable and shows the error dialog for the returned status.
		int status = availability.isGooglePlayServicesAvailable(this);
		if(status != ConnectionResult.SUCCESS){
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
			availability.getErrorDialog(this, status, 69).show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

    @Override
    public void onStart() {
        // onStart runs after onCreate on every start, so a user already signed in to Firebase is
        // routed without tapping anything; routeUser's extras check keeps the error, update and
        // blocked screens.
        super.onStart();
        // Check for logged-in Firebase user on launch
        if (firebaseAuth != null && firebaseAuth.getCurrentUser() != null) {
            routeUser(firebaseAuth.getCurrentUser());
        }
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
	public void onClick(View v) {
        // Handles only the continue_button, and the view argument is not checked. The progress
        // dialog goes up before the launch, so it covers the whole picker round trip.
        progressDialog.show();

        pendingRequest = null;

        signInLauncher.launch(googleSignInClient.getSignInIntent());
    }

	/**
	 * start registration
	 *
	 */
	public void openRegister(){
	    // Opens Register_activity through the application context with no extras.
	    Intent i = new Intent(getApplicationContext(), Register_activity.class);
	    startActivity(i);
	}
	
	/**
	 * Authenticate the credential with the server
	 *
	 */
	public void submitLogin(){
		// Both trimmed fields must be longer than five characters: "user1" (5) fails and "user12"
		// passes. Only the first failing check shows a message, and the username check runs first.
		errorContainer.requestFocus();
		errorContainer.removeViewInLayout(errorView);
		String username = emailField.getText().toString().trim();
		String pw = passwordField.getText().toString().trim();

		// A new progressDialog replaces the Google one for this request; LoginTask's onPostExecute
		// dismisses this instance.
		progressDialog = new ProgressDialog(MainActivity.this);
		progressDialog.setMessage(getString(R.string.please_wait));
		
		if(username.length() <= 5){
			errorView.setText(getString(R.string.wrongEntry));
			errorContainer.addView(errorView,1);
		}else if(pw.length() <= 5){
			errorView.setText(getString(R.string.wrongCredential));
			errorContainer.addView(errorView,2);
		}else{
			progressDialog.show();
			// The four parameters are positional: username, password, acs ("true" when remember-me
			// is unchecked) and the URL serverUrl + "/la". doInBackground reads them by index 0 to
			// 3.
			new LoginTask().execute(new String[] {
					username,
					pw,
					String.valueOf(!checkBox.isChecked()),
					appState.serverUrl + "/la"
			});
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	//Login
	//////////////////////////////////////////////////////////////////////
	private class LoginTask extends AsyncTask<String, Void, String>
	{
		
		//Posts the login credentials to the application server
	    @Override
	    protected String doInBackground(String... loginData) {
	    	List<NameValuePair> nameValuePairs;
	    	String result="",url="";	    	
	    	url = loginData[3];
	    	nameValuePairs = new ArrayList<NameValuePair>(2);
	        // Username and password pass through Uri.encode, and then UrlEncodedFormEntity applies
	        // form encoding as well; acs gets only the form encoding.
	        nameValuePairs.add(new BasicNameValuePair("username", Uri.encode(loginData[0])));
	      	nameValuePairs.add(new BasicNameValuePair("Password", Uri.encode(loginData[1])));
	      	nameValuePairs.add(new BasicNameValuePair("acs", loginData[2]));

	        //Http 
	        DefaultHttpClient httpclient = new DefaultHttpClient();
	        
	        HttpPost httppost = new HttpPost(url);
            try {
          	  	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            } catch (UnsupportedEncodingException e1) {
          	  e1.printStackTrace();
            }
            
            HttpParams httpParams = new BasicHttpParams();
            // Connect and read timeouts are each 60000 ms, which is 60 s.
            HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
            HttpConnectionParams.setSoTimeout(httpParams, 60000);
            httppost.setParams(httpParams);
	        
            try {
                //Get response
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                InputStream httpis = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(httpis));
	            String line = null;
	            // Lines are joined without separators, so a body of the two lines "a" and "b"
	            // returns "ab".
	            while ((line = reader.readLine()) != null) {
	            	result += line;
	            }
	            
            } catch (Exception e) {
            	// On any failure the request is aborted, and whatever was read so far, possibly an
            	// empty string, is returned.
            	e.printStackTrace();
            	if(httppost != null)
					httppost.abort();
            } finally {
            	// A new client is built for every request, so its connection manager is shut down
            	// in finally on every path.
            	httpclient.getConnectionManager().shutdown();
            }
	        return result;
	    }

	    //Parse response from server and display proper notification
		@Override
		protected void onPostExecute(final String result) {
			// Dismisses the progressDialog created by submitLogin.
			progressDialog.dismiss();

			// appState.applyLoginResponse turns the raw body into an outcome that is compared
			// below without regard to case. error, update and blocked relaunch MainActivity with
			// the matching type extra, so that onCreate shows the dialog.
			String outcome = appState.applyLoginResponse(result);
			if(outcome.equalsIgnoreCase("error")){
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("type", "error");
				startActivity(i);
			}else if(outcome.equalsIgnoreCase("update")){
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("type", "updateversion");
				startActivity(i);
			}else if(outcome.equalsIgnoreCase("blocked")){
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("type", "blockeduser");
				startActivity(i);
			}else if(outcome.equalsIgnoreCase("success")){
				// On success, MYPHONENOTIFICATION is stored as "true" and HomeActivity opens with
				// type "Find Friends".
				appState.putStringSetting("MYPHONENOTIFICATION", "true");
	            Intent i = new Intent(getApplicationContext(), HomeActivity.class);
	            i.putExtra("type", "Find Friends");
	            startActivity(i);
			}else if(outcome.equalsIgnoreCase("notactivated")){
				showNotActivatedDialog();
			}else{
				// Any outcome not matched above, including an empty one, shows the forgot-password
				// dialog.
				showForgotPasswordDialog();				
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	//Get fast track information
	//////////////////////////////////////////////////////////////////////
	public void fetchServerConfig(){
		// This activity is passed to HttpGetTask as its ResultCallback, along with two header
		// strings. The query carries appState.userId and the device name, both Uri-encoded, the
		// constant 139 as apv, SDK_INT as av, the screen size, the Play services status code as gp
		// and the first supported ABI as ab.
		HttpGetTask task = new HttpGetTask(this, "X-Calnoza", "X-Calnoza");
	    task.execute(new String[]{
	      this.appState.serverUrl + "/ft?type=m&ur=" + Uri.encode(this.appState.userId) + "&apv=" + String.valueOf(139) + "&av=" + String.valueOf(Build.VERSION.SDK_INT) + "&dn=" + Uri.encode(getDeviceName()) + "&sw=" + String.valueOf(this.appState.screenWidth) + "&sh=" + String.valueOf(this.appState.screenHeight) + "&gp=" + 
	      String.valueOf(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)) + "&ab=" + Build.SUPPORTED_ABIS[0]
	    });
	}

}
