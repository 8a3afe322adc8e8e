/*
 * Shows one user's profile inside a parent ProfileDialog, with a header of avatar, age, gender,
 * language, country and status above a paged list of that user's feed posts. Profile details come
 * from the fragment arguments or from a RequestTask fetch, and unblock, unfriend, ignore and
 * cancel-request actions also go through RequestTask, whose XML replies processResponse turns into
 * header state. Feed, like, report and add-friend calls go through signed HttpGetTask requests
 * that return through onResult to handleResponse. FeedAdapter renders rows, ImageLoader fetches
 * their images on a thread pool, and the host activity handles navigation through
 * ProfileCallbacks.
 */
package com.calnoza.lringoplus.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calnoza.lringoplus.BitmapCache;
import com.calnoza.lringoplus.FeedItem;
import com.calnoza.lringoplus.FileCache;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.LoadMoreListView;
import com.calnoza.lringoplus.PullToRefreshListView2;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;
import com.calnoza.lringoplus.activities.YouTubePlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import imaging.BlurRenderer;

/**
 * Implements ResultCallback so that every HttpGetTask created here with this as its callback
 * delivers its reply string to onResult, which hands it to handleResponse.
 */
public class ProfileFragment extends Fragment implements ResultCallback {

    /**
     * Do-nothing callbacks held before onAttach and after onDetach, so a click or a request that
     * finishes while no activity is attached calls these empty methods instead of a detached host;
     * isLoggedIn reports false here.
     */
    private static ProfileCallbacks EMPTY_CALLBACKS = new ProfileCallbacks() {

        public void refreshStatus(Boolean positive, String page) {
        }

        public void openLink(String link) {
        }

        public void startLogin(String message) {

        }

        public void translateText(String keyID, String message, String text, String languageCode) {
        }

        public void openFeedItem(FeedItem item, Bitmap bitmap, Boolean highlight) {
        }

        public void openLikes(String keyID, String feedSec) {
        }

        public void openSection(String page, String scope, String param) {
        }

        public void closeOverlays() {
        }

        public void showFullImage(Bitmap bmp, String param, String feedId, Boolean immersive, Boolean hideMenu) {
        }

        public void showGuestPrompt() {
        }

        public void resetRelationship() {
        }

        public boolean isLoggedIn() {
            return false;
        }
    };

    /**
     * Profile values read from the arguments in onCreate and overwritten by a Fetchprofile reply.
     * updateHeader calls equalsIgnoreCase on birthYear, gender, country and imageFlag, so those
     * must be non-null when it runs; "YEAR" and "SELECT" mark a field the user left unset.
     */
    private String imageFlag = null, avatarData = null, loginStatus = null, fullName = null,
            language = null, birthYear = null, gender = null, country = null, statusMessage = null,
            profileUserId = null;

    public Global_objects app;
    public EditText messageInput;
    public ImageButton sendButton, statusButton;
    public LinearLayout actionLayout;
    public RelativeLayout friendLayout;
    /**
     * Compared ignoring case in refreshActionButtons against friend, requestsent, requestreceived
     * and blocked; it starts as an empty string so those comparisons work before anything assigns
     * it.
     */
    public String relationship = "";
    public Button unblockButton, editProfileButton, actionButton, requestButton, coinsButton,
            friendsButton;
    /**
     * photoCount is shown as the badge of parent tab 2 whenever applyActionFlags is called with
     * showPhotoCount true.
     */
    public String photoCount = null, friendsCount = null;
    /**
     * Reset to false at the start of every applyActionFlags call and set to true only in its
     * requestFriend branch; refreshActionButtons offers the login prompt layout only while it is
     * true.
     */
    public boolean inviteEnabled = false;
    private String action = null, appId = "YOUR_FB_PLACEMENT_ID";
    private FragmentActivity hostActivity;
    /**
     * attached is cleared in onDestroy so late RequestTask replies are dropped. headerReady and
     * actionsReady are set by updateHeader and applyActionFlags; whichever runs second makes the
     * options row visible.
     */
    private Boolean attached = true, headerReady = false, actionsReady = false;
    private ProfileCallbacks callbacks = EMPTY_CALLBACKS;
    private PullToRefreshListView2 feedList;
    private RelativeLayout optionsLayout;
    /**
     * feedOffset counts posts received so far and is sent as the start of the next page; feedCount
     * holds the total the server reported in its last feed reply.
     */
    private int feedOffset = 0, feedCount = 0;
    private FeedAdapter feedAdapter;
    private View rootView, headerView;
    private ImageView avatarView, blurredView;
    private TextView statusText, statusMessageView;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    /**
     * pendingTasks holds HttpGetTask objects and pendingRequests the HttpGet objects made by
     * RequestTask; onDestroy passes both lists to app.utils to cancel and abort whatever is still
     * running.
     */
    private List pendingTasks = new ArrayList(), pendingRequests = new ArrayList();
    private BitmapCache imageCache;
    private FileCache fileCache;
    private String hasDetails = "";
    /**
     * Once showFallbackLayout has run this stays true, so later refreshActionButtons calls keep
     * showing the plain message row instead of the login prompt.
     */
    private boolean fallbackShown = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof ProfileCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        } else {
            callbacks = (ProfileCallbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is reached through the parent fragment's activity, and
        // loadSession runs first so that userId and the other session values used below are
        // already loaded.
        app = (Global_objects) getParentFragment().getActivity().getApplication();
        app.loadSession();
        profileUserId = getArguments().getString("userid");
        fullName = getArguments().getString("FullName");
        language = getArguments().getString("Language");
        loginStatus = getArguments().getString("LoginStatus");
        imageFlag = getArguments().getString("ImageFlag");
        avatarData = getArguments().getString("bmpAvatar");
        birthYear = getArguments().getString("DOBYear");
        // A missing Gender argument gives null; "male" in any case becomes the localized male
        // label, and any other value, including "SELECT", becomes the localized female label.
        gender = getArguments().getString("Gender") == null ? null : getArguments().getString("Gender").equalsIgnoreCase("male") ? getActivity().getString(R.string.translation_for_male) : getActivity().getString(R.string.translation_for_female);
        country = getArguments().getString("Country");
        photoCount = getArguments().getString("PhotoCount");
        friendsCount = getArguments().getString("FriendsCount");
        // The status message arrives escaped and is unescaped once here, so updateHeader and the
        // translate call both use the readable text.
        statusMessage = app.utils.unescapeSpecialChars(getArguments().getString("StatusMsg"));
        hasDetails = getArguments().getString("hasDetails");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One progress dialog, owned by the parent fragment's activity, is reused by every action
        // request; each reply handler dismisses it.
        progressDialog = new ProgressDialog(getParentFragment().getActivity());
        rootView = inflater.inflate(R.layout.profilefragment_layout, null);
        feedList = (PullToRefreshListView2) rootView.findViewById(R.id.listView);
        feedList.setVisibility(View.VISIBLE);
        headerView = inflater.inflate(R.layout.profileheader_layout, null);
        hostActivity = getActivity();
        feedAdapter = new FeedAdapter(getActivity(), R.layout.newsfeedcell_layout2);
        feedList.setAdapter(feedAdapter);
        // The header layout is added as a list header, so the avatar and action buttons scroll
        // together with the feed rows below them.
        feedList.addHeaderView(headerView, null, true);

        // When the list reaches its end, the next page of posts is appended; reset is false so the
        // current offset and rows are kept.
        feedList.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadNewsFeed(false);
            }
        });


        progressBar = (ProgressBar) headerView.findViewById(R.id.progress_bar);
        optionsLayout = (RelativeLayout) headerView.findViewById(R.id.options_layout);
        actionLayout = (LinearLayout) headerView.findViewById(R.id.action_layout);
        friendLayout = (RelativeLayout) headerView.findViewById(R.id.friend_layout);
        avatarView = (ImageView) headerView.findViewById(R.id.avatar_view);
        blurredView = (ImageView) headerView.findViewById(R.id.avatar_view_backup);
        // Both image views stay hidden until showAvatar or updateHeader picks a real or default
        // avatar, so no empty frame shows while loading.
        blurredView.setVisibility(View.INVISIBLE);
        avatarView.setVisibility(View.INVISIBLE);
        // The avatar is a square half the screen width; for example a 1080-pixel-wide screen gives
        // a 540 by 540 view.
        avatarView.getLayoutParams().height = app.screenWidth / 2;
        avatarView.getLayoutParams().width = app.screenWidth / 2;
        statusText = (TextView) headerView.findViewById(R.id.status_message);
        statusMessageView = (TextView) headerView.findViewById(R.id.status_msg_lbl);
        statusMessageView.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        requestButton = (Button) headerView.findViewById(R.id.request_button);
        sendButton = (ImageButton) headerView.findViewById(R.id.send_button);
        actionButton = (Button) headerView.findViewById(R.id.add_friend_button);
        coinsButton = (Button) headerView.findViewById(R.id.coins_button);
        messageInput = (EditText) headerView.findViewById(R.id.edittext_message);
        messageInput.setHint(app.typeHint);
        friendsButton = (Button) headerView.findViewById(R.id.friend_button);
        editProfileButton = (Button) headerView.findViewById(R.id.edit_profile_button);
        unblockButton = (Button) headerView.findViewById(R.id.unblock_button);
        statusButton = (ImageButton)headerView.findViewById(R.id.status_button);
        
        // On one's own profile only the edit button is wired, and applyActionFlags also starts the
        // feed. For another user nothing in this method loads the feed; it starts with the next
        // applyActionFlags call. A guest prompt appears when the account is old enough but not
        // logged in.
        if (app.userId.equals(profileUserId)) {
            editProfileButton.setVisibility(View.VISIBLE);
            applyActionFlags(false, false, false, true, false, false, false);
        } else if (app.isRegisteredLongAgo() && !callbacks.isLoggedIn()) {
            callbacks.showGuestPrompt();
        }

        // hasDetails must be supplied. "no" means the arguments lack the profile fields, so they
        // are fetched and updateHeader(true) runs when the reply arrives; otherwise the header is
        // drawn at once from the arguments.
        if (hasDetails.equalsIgnoreCase("no")) {
            progressBar.setVisibility(View.VISIBLE);
            requestProfile();
        } else {
            updateHeader(false);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // attached is cleared first so that any RequestTask finishing after this point skips
        // processResponse, and then all tracked network work is stopped.
        attached = false;
        app.utils.abortRequests(pendingRequests);
        app.utils.cancelTasks(pendingTasks);
        // The view references are dropped so the finished fragment no longer holds the header and
        // avatar.
        avatarView = null;
        headerView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Switching back to the empty callbacks means later clicks or replies cannot reach the
        // activity that was detached.
        callbacks = EMPTY_CALLBACKS;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    

    private void requestAddFriend(String message) {
        String sec;
        progressDialog.setMessage(getString(R.string.translation_for_please_wait) + "...");
        progressDialog.show();
        // The request is signed with a random token that also names the header
        sec = app.utils.randomUuid();
        // The header name takes the first userId.length() minus one characters of the token; for a
        // 6-character userId that is 5 characters. An empty userId, or one longer than the token
        // plus one, makes substring throw. The header value mixes userId and token through
        // interleave.
        HttpGetTask task = new HttpGetTask(this, "X-Calnoza-" + sec.substring(0, app.userId.length() - 1), app.utils.interleave(app.userId, sec));
        // The optional message is escaped, then URI-encoded, and sent with the app language code;
        // the reply carries requestId addfriend and is handled in handleResponse.
        task.execute(app.serverUrl + "/af?UN=" + app.userId + "&FN="
                + Uri.encode(profileUserId) + "&CUN=" + Uri.encode(app.userName) +
                "&sec=" + sec + "&wm="
                + Uri.encode(app.utils.escapeSpecialChars(message)) + "&wmlc=" + app.languageCode);
        // Tracking the task lets onDestroy cancel it if the fragment goes away before the reply.
        pendingTasks.add(task);
    }

    private void requestProfile() {
        // The reply carries requestId Fetchprofile and is handled in RequestTask.processResponse,
        // which fills the profile fields and then calls updateHeader(true).
        new RequestTask().execute(app.serverUrl + "/FetchprofileAndroid?UserName=" + profileUserId
                + "&CurrentUser=" + app.userId + "&nW=" + String.valueOf(app.screenWidth)
                + "&nH=" + String.valueOf(app.screenHeight));
    }

    private void requestAvatar() {
        // The screen width is sent for both nW and nH, matching the square avatar view sized in
        // onCreateView; the reply carries requestId getavatar.
        new RequestTask().execute(app.serverUrl + "/getavatarAndroid?CurrentUser=" + app.userId
                        + "&UserName=" + Uri.encode(profileUserId) + "&nW=" + String.valueOf(app.screenWidth)
                        + "&nH=" + String.valueOf(app.screenWidth));
    }

    public void refreshActionButtons(){
        // Runs only for a logged-in viewer who is not already a friend, has no pending request
        // either way, and has not blocked this user; in every other case nothing changes.
        if (callbacks.isLoggedIn() && !(relationship.equalsIgnoreCase("friend") || relationship.equalsIgnoreCase("requestsent") || relationship.equalsIgnoreCase("requestreceived") || relationship.equalsIgnoreCase("blocked"))) {
            // The login prompt layout is shown only while the fallback has not been used, the app
            // is not flagged connected, the profile ad setting is "true", adding friends is
            // enabled, and the viewer has fewer than 100 premium coins; otherwise the plain
            // message row is shown and stays.
            if (!fallbackShown && !app.isConnected && app.showProfileAd.equalsIgnoreCase("true") && inviteEnabled && app.premiumCoins < 100) {
                actionLayout.setVisibility(View.GONE);
                friendLayout.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A logged-in viewer is sent to login with "profile" as the message;
                        // otherwise the prompt is swapped for the message row.
                        if (callbacks.isLoggedIn()) {
                            callbacks.startLogin("profile");
                        } else {
                            actionLayout.setVisibility(View.VISIBLE);
                            friendLayout.setVisibility(View.GONE);
                            actionButton.setVisibility(View.GONE);
                        }
                    }
                });
            }else{
                // showFallbackLayout sets fallbackShown, so every later call skips the login
                // prompt branch.
                showFallbackLayout();
            }
        }
    }

    private void updateHeader(Boolean force) {
        // Builds the title lines. With profileUserId "anna", an age of 30, gender "Female",
        // language "english" and country "Spain" the label is "ANNA", then "30, Female", then
        // "English, Spain", each separated by a space and a newline.
        String label = profileUserId.toUpperCase();
        String lineBreak = " \n";
        // "YEAR" means no birth year was chosen, so only the gender is shown, and only if it is
        // not "SELECT".
        if (birthYear.equalsIgnoreCase("YEAR")) {
            if (!gender.equalsIgnoreCase("SELECT")) {
                label += lineBreak + gender;
            }
        } else {
            // The age is the current calendar year minus the trimmed birth year, without month or
            // day; a non-numeric year makes parseInt throw a NumberFormatException.
            int age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthYear.trim());
            if (gender.equalsIgnoreCase("SELECT")) {
                label += lineBreak + String.valueOf(age);
            } else {
                label += lineBreak + String.valueOf(age) + ", " + gender;
            }
        }
        // The language is always shown, capitalized by app.utils; the country is appended after a
        // comma unless it is "SELECT".
        label += lineBreak + app.utils.capitalize(language);
        if (!country.equalsIgnoreCase("SELECT")) {
            label += ", " + country;
        }
        ((TextView) headerView.findViewById(R.id.title_view)).setText(label);
        // Status text is shown only when it is present, non-empty and not "none"; otherwise the
        // status view stays hidden as set in onCreateView.
        if (statusMessage != null && !statusMessage.isEmpty() && !statusMessage.equalsIgnoreCase("none")) {
            statusText.setText(statusMessage);
            statusText.setVisibility(View.VISIBLE);
            // The translate button appears only when the code for the profile's language differs
            // from the viewer's app language; it asks for a translation under the key "prStatus",
            // which applyStatusUpdate recognizes.
            statusButton.setVisibility(app.languageCodeFor(language).equalsIgnoreCase(app.languageCode) ? View.GONE : View.VISIBLE);
            statusButton.setOnClickListener(app.languageCodeFor(language).equalsIgnoreCase(app.languageCode) ? null : new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    callbacks.translateText("prStatus", "profile", statusMessage, app.languageCodeFor(language));
                }
            });
        }
        // force is true only on the Fetchprofile path, where showAvatar has already drawn the
        // image, so the avatar is requested again only when the header comes from the arguments.
        if (imageFlag.equalsIgnoreCase("true")) {
            if (!force) {
                progressBar.setVisibility(View.VISIBLE);
                requestAvatar();
            }
        } else {
            // Without a profile image the parent dialog shows its plain avatar frame, when
            // visible, and a default male or female drawable is chosen by comparing the gender
            // label with "Male".
            if (getParentFragment().isVisible()){
                ((ProfileDialog) getParentFragment()).showAvatarFrame();
            }
            avatarView.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(),
                    (gender.equalsIgnoreCase("Male") ? R.drawable.avatar_male : R.drawable.avatar_female)));
            progressBar.setVisibility(View.INVISIBLE);
            avatarView.setVisibility(View.VISIBLE);
        }

        // Whichever of updateHeader and applyActionFlags runs second sees the other's flag set and
        // makes the options row visible.
        headerReady = true;
        optionsLayout.setVisibility(actionsReady ? View.VISIBLE : View.GONE);
    }

    private void showAvatar(String data) {
        avatarView.setVisibility(View.VISIBLE);
        // The avatar arrives as Base64 text in the reply and is decoded into a bitmap; the sharp
        // image goes in avatarView and a copy blurred with radius 25 is given to the parent dialog
        // as a backdrop.
        byte[] imageByteArray = Base64.decode(data, Base64.DEFAULT);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
        blurredView.setVisibility(View.VISIBLE);
        avatarView.setImageBitmap(bitmap);
        Bitmap bmp = BlurRenderer.getInstance().blur(bitmap, 25);
        // Tapping the avatar opens the sharp bitmap full screen in immersive mode with an empty
        // parameter and feed id.
        avatarView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callbacks.showFullImage(bitmap, "", "", true, false);
            }
        });
        // The parent is cast to ProfileDialog only while it is visible, so a hidden parent gets no
        // blurred backdrop.
        if (getParentFragment().isVisible()) {
            ((ProfileDialog) getParentFragment()).showAvatar(bmp);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void notifyParentStatus(String message) {
        // Used to show the distance to this user as the parent dialog's headline; nothing happens
        // while the parent is hidden.
        if (getParentFragment().isVisible()) {
            ((ProfileDialog) getParentFragment()).setHeadline(message);
        }
    }

    @Override
    public void onResult(Object result) {
        // Every HttpGetTask reply arrives here as a String, including the literal "error" that
        // handleResponse turns into an error dialog.
        handleResponse((String) result);
    }

    public void showActionDialog(final String action, String title, String message) {
        // The action string decides what OK does; the title and message are only shown to the
        // user.
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentFragment().getActivity(), R.style.AlertDialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.okay_string),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK resets the relationship through the host and then sends the ignore or
                        // unblock request; for "Add as Friend" or any other action it only closes
                        // the dialog.
                        if (!action.equalsIgnoreCase("Add as Friend")) {
                            if (action.equalsIgnoreCase("Ignore User")) {
                                callbacks.resetRelationship();
                                requestIgnoreUser();
                            } else if (action.equalsIgnoreCase("Unblock User")) {
                                callbacks.resetRelationship();
                                requestUnblockUser();
                            }
                        }
                        dialog.dismiss();
                    }
                }
        );
        builder.setNegativeButton(getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        Dialog alert = builder.create();
        alert.show();
        // After show the window's current attributes are copied and only width and height are
        // replaced, so the dialog spans the screen width while keeping its other window settings.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alert.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alert.getWindow().setAttributes(lp);
    }
    
    private void requestUnblockUser(){
        String urlString = "";
        progressDialog.setMessage(getString(R.string.translation_for_please_wait) + "...");
        progressDialog.show();
        // The reply carries requestId unblockUser; processResponse then restores the add-friend
        // state through applyActionFlags.
        urlString = app.serverUrl + "/unblockUser?UserName=" + app.userId
                + "&FriendName=" + Uri.encode(profileUserId) + "&sck=" + app.sessionId;
        new RequestTask().execute(urlString);
    }

    private void requestIgnoreUser() {
        String urlString = "";
        progressDialog.setMessage(getString(R.string.translation_for_please_wait) + "...");
        progressDialog.show();
        // The reply carries requestId IgnoreUser; processResponse hides the tab bar and friend
        // buttons and shows the unblock button.
        urlString = app.serverUrl + "/IgnoreUser?UserName=" + app.userId
                + "&FriendName=" + Uri.encode(profileUserId) + "&sck=" + app.sessionId;
        new RequestTask().execute(urlString);
    }

    private void requestUnfriend() {
        String urlString = "";
        progressDialog.setMessage(getString(R.string.translation_for_please_wait) + "...");
        progressDialog.show();
        // The reply carries requestId unFriendUser and returns the header to the add-friend state.
        urlString = app.serverUrl + "/uf?un=" + app.userId
                + "&fn=" + Uri.encode(profileUserId) + "&sck=" + app.sessionId;
        new RequestTask().execute(urlString);
    }

    private void cancelFriendRequest() {
        String urlString = "";
        progressDialog.setMessage(getString(R.string.translation_for_please_wait) + "...");
        progressDialog.show();
        // The reply carries requestId CancelFriendRequest and, like unfriending, returns the
        // header to the add-friend state.
        urlString = app.serverUrl + "/cfr?un=" + app.userId
                + "&fn=" + Uri.encode(profileUserId) + "&sck=" + app.sessionId;
        new RequestTask().execute(urlString);
    }

    public void reportFeed(int position) {
        String sec;
        progressDialog.setMessage(getString(R.string.translation_for_please_wait) + "...");
        progressDialog.show();
        // Reporting uses the same signed header scheme as requestAddFriend, so the same userId
        // length rule applies; the reply is handled under requestId reportNewsFeed.
        sec = app.utils.randomUuid();
        HttpGetTask task = new HttpGetTask(this, "X-Calnoza-" + sec.substring(0, app.userId.length() - 1), app.utils.interleave(app.userId, sec));
        // position indexes FeedAdapter's own item list, so it must be a row position that was
        // bound in getView, not a list position that counts the header.
        task.execute(app.serverUrl + "/ranf?fsec=" + feedAdapter.getFeedSec(position) +
                "&KeyID=" + feedAdapter.getFeedId(position) + "&fn=" + Uri.encode(app.userName) +
                "&ru=" + Uri.encode(app.userId));
        pendingTasks.add(task);
    }

    public void requestLikeFeed(int position) {
        String sec;
        progressDialog.setMessage(getString(R.string.translation_for_please_wait) + "...");
        progressDialog.show();
        sec = app.utils.randomUuid();
        // The like reply carries requestId LikeNewsFeed and the post ID, which handleResponse uses
        // to mark the matching row as liked.
        HttpGetTask task = new HttpGetTask(this, "X-Calnoza-" + sec.substring(0, app.userId.length() - 1), app.utils.interleave(app.userId, sec));
        task.execute(app.serverUrl + "/lnf?fsec=" + feedAdapter.getFeedSec(position) +
                "&KeyID=" + feedAdapter.getFeedId(position) + "&ru=" + Uri.encode(app.userId));
        pendingTasks.add(task);
    }

    /**
     * Seven flags switch header actions on. Each call first reloads the feed from the start, then
     * wires the listeners for each true flag in order, so a later branch can hide rows that the
     * requestFriend branch showed. Any exception inside is swallowed, and actionsReady is set
     * either way.
     */
    public void applyActionFlags(Boolean requestFriend, Boolean showPhotoCount,
                                 Boolean unblockButton, Boolean editProfileButton,
                                 Boolean cancelFriendRequest, Boolean openRequests, Boolean dropFriend) {
        // Every call, including those made after a relationship change, clears the feed and
        // fetches the first page again.
        loadNewsFeed(true);
        inviteEnabled = false;
        try {
            // requestFriend wires the send button and picks which row to show from the viewer's
            // coins and the ad setting.
            if (requestFriend) {
                inviteEnabled = true;
                sendButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // An empty message field does nothing; otherwise the trimmed text becomes
                        // the message sent with the friend request.
                        if (messageInput.getText().length() != 0) {
                            messageInput.clearFocus();
                            requestAddFriend(messageInput.getText().toString().trim());
                        }
                    }
                });
                // With 100 or more premium coins the message row is shown directly, since a
                // request then costs coins as handled in handleResponse.
                if (app.premiumCoins >= 100){
                    friendLayout.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    actionLayout.setVisibility(View.VISIBLE);
                }else if (app.isRegisteredLongAgo() && !app.isConnected && app.showProfileAd.equalsIgnoreCase("true")) {
                    actionLayout.setVisibility(View.GONE);
                    friendLayout.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (callbacks.isLoggedIn()) {
                                callbacks.startLogin("profile");
                            } else {
                                actionLayout.setVisibility(View.VISIBLE);
                                friendLayout.setVisibility(View.GONE);
                                actionButton.setVisibility(View.GONE);
                            }
                        }
                    });

                    coinsButton.setVisibility(View.VISIBLE);
                    coinsButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            callbacks.closeOverlays();
                            callbacks.openSection("EarnMoney", "Normal", "addcoin");
                        }
                    });
                } else {
                    friendLayout.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    actionLayout.setVisibility(View.VISIBLE);
                }


            }

            // With open requests all three rows are hidden and the request button opens the
            // Requests section, passing userName and userId joined by a fixed separator literal.
            if (openRequests) {
                friendLayout.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                actionLayout.setVisibility(View.GONE);
                requestButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        callbacks.closeOverlays();
                        callbacks.openSection("Requests", "Normal", app.userName + "rrqqss<>ssqqrr" + app.userId);
                    }
                });
            }

            // A sent request hides the rows too; tapping the request button offers a popup whose
            // only item cancels the request.
            if (cancelFriendRequest) {
                friendLayout.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                actionLayout.setVisibility(View.GONE);
                requestButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        showPopupMenu("friend request sent", view);
                    }
                });
            }

            // For a friend, the friends button shows a popup whose only item unfriends this user.
            if (dropFriend) {
                friendLayout.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                actionLayout.setVisibility(View.GONE);
                friendsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        showPopupMenu("friends", view);
                    }
                });
            }

            // The parent is cast to ProfileDialog without a visibility check, so this branch needs
            // that parent type.
            if (showPhotoCount) ((ProfileDialog)getParentFragment()).setTabBadge(2, photoCount);

            // The parameter shadows the field, so this.unblockButton refers to the view; tapping
            // it asks for confirmation before unblocking fullName.
            if (unblockButton) {
                this.unblockButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        showActionDialog("Unblock User", getString(R.string.translation_for_unblock_user),
                                getString(R.string.unblock_confirmation_begin) + " " + fullName + " ?");
                    }
                });
            }

            // For one's own profile the message row is hidden and the edit button opens
            // EditProfile with the same joined userName and userId parameter.
            if (editProfileButton) {
                actionLayout.setVisibility(View.GONE);
                this.editProfileButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        callbacks.closeOverlays();
                        callbacks.openSection("EditProfile", "dummy", app.userName + "rrqqss<>ssqqrr" + app.userId);
                    }
                });
            }
        } catch (Exception exception) {
        }

        // Marks the action buttons as wired and shows the options row only if the header has
        // already been drawn.
        actionsReady = true;
        optionsLayout.setVisibility(headerReady ? View.VISIBLE : View.GONE);
    }

    public void loadNewsFeed(Boolean reset) {
        // A reset empties the adapter's rows and starts the paging offset at zero, so the request
        // below asks for the first page.
        if (reset) {
            feedAdapter.clearItems();
            feedOffset = 0;
        }
        // Without a signed-in userId no request is made and the list stays as it is.
        if (app.userId != null) {
            String sec = app.utils.randomUuid();
            HttpGetTask task = new HttpGetTask(this, "X-Calnoza-" + sec.substring(0, app.userId.length() - 1), app.utils.interleave(app.userId, sec));
            // Pages are five posts long, start at feedOffset, and cover this profile's own public
            // posts; the reply has requestId getnewsfeeds.
            task.execute(app.serverUrl + "/gnfs?Scope=minepublic&fdUserName=" + profileUserId +
                    "&UserName=" + app.userId + "&sec=" + sec + "&start=" + String.valueOf(feedOffset) +
                    "&RecCount=" + "5");
            pendingTasks.add(task);
        }
    }

    public final String getNodeText(Node node) {
        // Returns the value of the first plain text child; a null node, a node without children,
        // or one whose children include no text node all give an empty string.
        if (node != null && node.hasChildNodes()) {
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE)
                    return child.getNodeValue();
            }
        }

        return "";
    }

    public String getChildText(Element ele, String tagName) {
        // Looks up the first descendant with the tag, so a missing tag yields item(0) as null,
        // which getNodeText turns into an empty string.
        return getNodeText(ele.getElementsByTagName(tagName).item(0));
    }

    public void handleResponse(String response) {
        try {
            // The literal reply "error" shows the server error dialog; any exception while
            // handling other replies is swallowed by the catch below.
            if (response.equalsIgnoreCase("error")) {
                showErrorDialog();
            } else {
                Element element = app.utils.parseXml(response);
                String requestType = app.utils.getTagText(element, "requestId");
                // The requestId comes from app.utils.parseXml, while the fields are read from a
                // second DOM built with every ampersand removed and the reply wrapped in one root
                // element, so several top-level elements still parse as one document.
                String transformedResponse = response.replace("&", "");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = dbf.newDocumentBuilder();
                String root = "<root>" + transformedResponse + "</root>";
                InputSource inputSource = new InputSource(new StringReader(root));
                Document doc = docBuilder.parse(inputSource);

                // A sent request shows the request button with the sent text, hides the message
                // row, and shows the parent's actions again.
                if (requestType.equalsIgnoreCase("addfriend")) {
                    progressDialog.dismiss();
                    showToast(getString(R.string.translation_for_friend_request_sent) + " ...");
                    requestButton.setVisibility(View.VISIBLE);
                    requestButton.setText(getString(R.string.translation_for_friend_request_sent));
                    actionLayout.setVisibility(View.GONE);
                    setParentActionVisibility(View.VISIBLE);
                    // When the app is flagged connected, that flag is consumed and no coins are
                    // charged; otherwise 100 coins are taken, never going below zero, saved under
                    // MYPREMIUMCOINS and the status is refreshed.
                    if (app.isConnected) {
                        app.isConnected = false;
                    } else {
                        // For example 250 coins become 150, and 60 coins become 0.
                        app.premiumCoins = app.premiumCoins >= 100 ? app.premiumCoins - 100 : 0;
                        app.putIntSetting("MYPREMIUMCOINS", app.premiumCoins);
                        callbacks.refreshStatus(true, "profile");
                    }
                    // The header switches to the sent-request state, with the photo badge shown
                    // and the cancel popup wired; this also reloads the feed.
                    applyActionFlags(false, true, false, false, true, false, false);
                } else if (requestType.equalsIgnoreCase("getnewsfeeds")) {
                    String newsFeedCount = "";
                    // Count is the total number of posts on the server for this profile; a missing
                    // Count tag throws and the whole reply is skipped by the catch.
                    newsFeedCount = doc.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue();
                    doc.getElementsByTagName("requestType").item(0).getFirstChild().getNodeValue();
                    feedCount = Integer.valueOf(newsFeedCount);
                    // The list keeps the total so it can tell when further pages remain.
                    feedList.previousTotal = feedCount;
                    NodeList nodes = doc.getElementsByTagName("NewsFeed");
                    for (int i = 0, count = nodes.getLength(); i < count; i++) {
                        Element ele = (Element) nodes.item(i);
                        String userName = "", link = null, data = null, feedKeyId = "";
                        // The display name joins the URI-decoded first and last names with a
                        // space.
                        userName = Uri.decode(getChildText(ele, "FirstName").trim()) + " " + Uri.decode(getChildText(ele, "LastName").trim());
                        String userId = getChildText(ele, "UserId").trim();
                        Bitmap imageNotice = null;
                        Boolean imageFlag = false;
                        imageFlag = getChildText(ele, "UserImageFlag").trim().equalsIgnoreCase("true");
                        // Only when the poster has an image is the Base64 avatar decoded and cut
                        // to a circle; otherwise the row's avatar is left null.
                        if (imageFlag) {
                            data = getChildText(ele, "avatar");
                            byte[] imageByteArray = Base64.decode(data, Base64.DEFAULT);
                            imageNotice = app.utils.toCircle(BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length));
                        }
                        // The message is URI-decoded first, then trimmed and unescaped, the
                        // reverse order of how requestAddFriend encodes its message.
                        String message = app.utils.unescapeSpecialChars(Uri.decode(getChildText(ele, "FeedMessage")).trim());
                        String feedSec = getChildText(ele, "FeedSec").trim();
                        String feedLang = getChildText(ele, "FeedLang").trim(), feedId = getChildText(ele, "ID").trim();
                        String commentCount = getChildText(ele, "Comments").trim();
                        String feedWhen = getChildText(ele, "FeedWhen").trim();
                        Boolean hasImage = false;
                        Boolean hasVideo = false;
                        Boolean hasCaption = false;
                        String likeCount = getChildText(ele, "isLikedCount").trim();
                        String videoId = getChildText(ele, "VideoId").trim();
                        String unlikeCount = getChildText(ele, "isUnLikedCount").trim();
                        String userActivated = getChildText(ele, "UserActivated").trim();
                        Boolean isLiked = getChildText(ele, "isLiked").trim().equalsIgnoreCase("true");
                        Boolean isUnLiked = getChildText(ele, "isUnLiked").trim().equalsIgnoreCase("true");
                        String type = getChildText(ele, "FeedType").trim();


                        // The feed type sets the row flags: Video shows an image and play button;
                        // VideoLink adds a caption link; ImageLink shows image and link; Image
                        // shows only the image; Link shows only a caption; youtube shows a
                        // thumbnail and play button; any other type sets none.
                        if (type.equalsIgnoreCase("Video")) {
                            hasImage = true;
                            hasVideo = true;
                        } else if (type.equalsIgnoreCase("VideoLink")) {
                            hasImage = true;
                            hasCaption = true;
                            hasVideo = true;
                            link = app.utils.unescapeSpecialChars(Uri.decode(getChildText(ele, "FeedLink").trim()));
                        } else if (type.equalsIgnoreCase("ImageLink")) {
                            link = app.utils.unescapeSpecialChars(Uri.decode(getChildText(ele, "FeedLink").trim()));
                            hasImage = true;
                            hasCaption = true;
                        } else if (type.equalsIgnoreCase("Image")) {
                            hasImage = true;
                            link = null;
                        } else if (type.equalsIgnoreCase("Link")) {
                            hasCaption = true;
                            // Plain links restore ampersand and angle brackets from the fixed
                            // tokens sent in their place, since the ampersands were removed from
                            // the whole reply before parsing.
                            link = Uri.decode(getChildText(ele, "FeedLink").trim()).replaceAll("xx2277yy", "&").replaceAll("xxlessyy", "<").replaceAll("xxgreatyy", ">");
                        } else if (type.equalsIgnoreCase("youtube")) {
                            hasImage = true;
                            hasVideo = true;
                            // For youtube posts the link field holds the thumbnail URL that
                            // getView loads, and the video id comes from YouTubeVideoId instead of
                            // VideoId.
                            link = app.utils.unescapeSpecialChars(Uri.decode(getChildText(ele, "YouTubeThumb").trim()));
                            videoId = getChildText(ele, "YouTubeVideoId").trim();
                        }

                        // feedKeyId comes from the FeedID tag, separate from feedId taken from ID;
                        // likes, reports, translations and status updates all look rows up by
                        // feedKeyId.
                        feedKeyId = getChildText(ele, "FeedID").trim();
                        feedAdapter.addFeedItem(new FeedItem(type, imageFlag, imageNotice, userId, userName, message, feedWhen, hasImage, null, null, hasCaption, link, feedSec, feedId, commentCount, feedKeyId, feedLang, isLiked, isUnLiked, likeCount, unlikeCount, userActivated, hasVideo, videoId, null, null));
                    }
                    // The offset grows by the number of posts parsed, so the next page starts
                    // right after them.
                    feedOffset = feedOffset + nodes.getLength();
                    feedAdapter.notifyDataSetChanged();
                    feedList.finishLoading();
                    // With only a first page loaded and more posts waiting, a second page is
                    // fetched at once; for a total of 12, the first reply gives an offset of 5, 12
                    // exceeds 5 and 5 is at most 5, so it loads again, but after 10 it waits for
                    // scrolling.
                    if (feedList.previousTotal > feedOffset && feedOffset <= 5) {
                        feedList.loadMore();
                    }
                } else if (requestType.equalsIgnoreCase("reportNewsFeed")) {
                    app.utils.showToast(getActivity().getApplicationContext(), String.valueOf(getText(R.string.feed_report_notice)));
                    progressDialog.dismiss();
                } else if (requestType.equalsIgnoreCase("LikeNewsFeed")) {
                    // The ID in the reply is matched against each row's feedKeyId; the match is
                    // marked liked and its count raised by one.
                    feedAdapter.incrementLikes(feedAdapter.indexOfFeedId(doc.getElementsByTagName("ID").item(0).getFirstChild().getNodeValue()));
                    feedAdapter.notifyDataSetChanged();
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }

    public void showPopupMenu(String type, View v) {
        // Only the two types checked here add an item; any other type shows an empty popup.
        PopupMenu popup = new PopupMenu(getActivity(), v);
        if (type.equalsIgnoreCase("friends")) {
            popup.getMenu().add(0, R.id.item_drop_friend, 0, getString(R.string.translation_for_unfriend));
        } else if (type.equalsIgnoreCase("friend request sent")) {
            popup.getMenu().add(0, R.id.item_cancel_request, 0, getString(R.string.translation_for_cancel_request));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                return handleMenuItem(item);
            }
        });
        popup.show();
    }

    public Boolean handleMenuItem(MenuItem item) {
        // Items this menu did not add return false so the popup can pass them on.
        int itemId = item.getItemId();
        if (itemId == R.id.item_drop_friend) {
            requestUnfriend();
            return true;
        } else if (itemId == R.id.item_cancel_request) {
            cancelFriendRequest();
            return true;
        }
        return false;
    }

    public void onEmptyFeed() {
    }

    public void showErrorDialog() {
        // Uses the fragment's own activity, unlike showToast and the progress dialog, which use
        // the parent fragment's activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        builder.setTitle(getString(R.string.translation_for_error));
        builder.setMessage(getString(R.string.translation_for_servet_error));
        builder.setPositiveButton(getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showToast(String text) {
        // Uses the parent fragment's activity as the toast context.
        Toast.makeText(getParentFragment().getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    public void setParentActionVisibility(int visibility) {
        // Like the other parent helpers, this changes nothing while the parent fragment is hidden.
        if (getParentFragment().isVisible()) {
            ((ProfileDialog) getParentFragment()).setActionVisibility(visibility);
        }
    }

    public void setParentTabBarVisibility(int visibility) {
        if (getParentFragment().isVisible()) {
            ((ProfileDialog) getParentFragment()).setTabBarVisibility(visibility);
        }
    }

    public void showFallbackLayout() {
        // The flag makes the plain message row stick, as described at refreshActionButtons.
        fallbackShown = true;
        actionLayout.setVisibility(View.VISIBLE);
        friendLayout.setVisibility(View.GONE);
    }

    /**
     * Host activity contract: navigation, translation, login and login-state queries all go
     * through these methods, and EMPTY_CALLBACKS implements them as no-ops.
     */
    public interface ProfileCallbacks {
        void openLink(String link);

        void resetRelationship();

        void startLogin(String message);

        void openLikes(String keyID, String feedSec);

        void closeOverlays();

        void openSection(String item, String scope, String param);

        void translateText(String keyID, String message, String text, String languageCode);

        void showFullImage(Bitmap bmp, String param, String feedId, Boolean immersive, Boolean hasFeedAction);

        void showGuestPrompt();
        
        void refreshStatus(Boolean isUserProfile, String page);

        void openFeedItem(FeedItem feedItem, Bitmap feedImage, Boolean lastUpdated);

        boolean isLoggedIn();
    }

    public class ImageLoader {
        /**
         * The constructor assigns the fragment's imageCache and fileCache fields, so each new
         * loader replaces the caches shared by the whole fragment; downloads run on a fixed pool
         * of five threads.
         */
        public ImageLoader(Context context, Bitmap bmp) {
            imageCache = new BitmapCache();
            fileCache = new FileCache(context);
            executor = Executors.newFixedThreadPool(5);
            placeholder = bmp;
        }

        /**
         * URLs whose load has been queued but not yet started downloading; a URL already here is
         * not queued again.
         */
        ArrayList pendingUrls = new ArrayList();

        /**
         * Decodes in two passes: the first reads only dimensions, then the sample size doubles
         * while both halved sides stay at least 70. A 1000 by 800 image halves to 500 by 400, 250
         * by 200 and 125 by 100 before 62 falls below 70, so it decodes at scale 8. A missing file
         * returns null.
         */
        private Bitmap decodeFile(File f) {
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                FileInputStream stream = new FileInputStream(f);
                BitmapFactory.decodeStream(stream, null, o);
                stream.close();
                int REQUIRED_SIZE = 70;
                int scale = 1;
                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                while (true) {
                    if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                        break;
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                stream = new FileInputStream(f);
                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, o2);
                stream.close();
                return bitmap;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        private Bitmap downloadBitmap(String url) {
            // The file cache is checked first; a file that decodes to a bitmap ends the lookup.
            File f = fileCache.fileFor(url);
            Bitmap b = decodeFile(f);
            if (b != null)
                return b;
            // URLs without the fixed literal checked here are fetched as raw image streams; the
            // URL leaves the pending list first so it can be queued again later.
            if (!url.contains("calnoza")) {
                try {
                    removePending(url);
                    return BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    removePending(url);
                    if (ex instanceof OutOfMemoryError)
                        imageCache.clearCache();
                    return null;
                }
            }
            // Other URLs return XML text: the image is used only when requestId is getNewsImage
            // and result is Pass, and it is Base64-decoded from the avatar tag.
            try {
                String response = "";
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                try {
                    InputStream content = client.execute(httpGet).getEntity().getContent();
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                    String s = "";
                    while ((s = buffer.readLine()) != null) {
                        response += s;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Bitmap bitmap = null;
                Element doc = app.utils.parseXml(response);
                removePending(url);
                if (app.utils.getTagText(doc, "requestId").equalsIgnoreCase("getNewsImage")) {
                    if (app.utils.getTagText(doc, "result").equalsIgnoreCase("Pass")) {
                        String data = app.utils.getTagText(doc, "avatar");
                        byte[] imageByteArray = Base64.decode(data, Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
                    }
                }
                return bitmap;
            } catch (Throwable ex) {
                ex.printStackTrace();
                removePending(url);
                if (ex instanceof OutOfMemoryError)
                    imageCache.clearCache();
                return null;
            }
        }

        /**
         * Maps each ImageView to the URL it was last bound to. Weak keys let views that are
         * dropped go away, and the synchronized wrapper is needed because worker threads read it
         * through isStale.
         */
        private Map viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

        ExecutorService executor;

        private class ImageRequest {
            public String url;
            public ImageView imageView;

            public ImageRequest(String url, ImageView view) {
                this.url = url;
                imageView = view;
            }
        }

        /**
         * Created on the thread that builds the loader, the adapter constructor run from
         * onCreateView, so posted runnables update views on that thread.
         */
        Handler mainHandler = new Handler();

        /**
         * URLs are matched ignoring case, so two URLs that differ only in case count as the same
         * pending load.
         */
        private Boolean isPending(String url) {
            Boolean pending = false;
            for (int i = 0; i < pendingUrls.size(); i++) {
                if (((String) pendingUrls.get(i)).equalsIgnoreCase(url)) {
                    pending = true;
                    break;
                }
            }
            return pending;
        }

        private void removePending(String url) {
            for (int i = 0; i < pendingUrls.size(); i++) {
                if (((String) pendingUrls.get(i)).equalsIgnoreCase(url)) {
                    pendingUrls.remove(i);
                    break;
                }
            }
        }

        private Bitmap placeholder;

        private void queueLoad(String url, ImageView imageView) {
            // A second request for a URL already pending is dropped, so only the view from the
            // first request is handed to the worker.
            if (!isPending(url)) {
                pendingUrls.add(url);
                ImageRequest request = new ImageRequest(url, imageView);
                executor.submit(new LoadImageRunnable(request));
            }
        }

        /**
         * The view is bound to the URL before anything else, so any earlier request for this
         * recycled view becomes stale. A cache hit is shown at once; when reversed is true, as for
         * video rows, the tap listener is cleared. A miss shows the placeholder and queues a
         * download.
         */
        public void displayImage(String url, final String feedId, ImageView imageView, final Boolean reversed) {
            viewUrls.put(imageView, url);
            final Bitmap bitmap = imageCache.get(url);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setOnClickListener(reversed ? null : new View.OnClickListener() {
                    public void onClick(View view) {
                        callbacks.showFullImage(bitmap, "", feedId, true, false);
                    }
                });
            } else {
                queueLoad(url, imageView);
                imageView.setImageBitmap(placeholder);
            }
        }

        /**
         * Returns the memory-cache entry or null, without starting any download.
         */
        public Bitmap getCachedBitmap(String url) {
            Bitmap bitmap = imageCache.get(url);
            if (bitmap != null)
                return bitmap;
            return null;
        }


        // True when the view has since been bound to another URL
        boolean isStale(ImageRequest photoToLoad) {
            // A recycled row view bound to a new URL in displayImage makes any older request for
            // it stale.
            String tag = (String) viewUrls.get(photoToLoad.imageView);
            return tag == null || !tag.equals(photoToLoad.url);
        }

        class LoadImageRunnable implements Runnable {
            ImageRequest request;

            LoadImageRunnable(ImageRequest imageRequest) {
                request = imageRequest;
            }

            @Override
            public void run() {
                try {
                    if (isStale(request))
                        return;
                    Bitmap bmp = downloadBitmap(request.url);
                    imageCache.put(request.url, bmp);
                    if (isStale(request))
                        return;
                    ShowImageRunnable bmpDisplayer = new ShowImageRunnable(bmp, request);
                    // Views may only be changed on the thread that owns them, so display is posted
                    // to mainHandler.
                    mainHandler.post(bmpDisplayer);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }

        class ShowImageRunnable implements Runnable {
            Bitmap bitmap;
            ImageRequest request;

            public ShowImageRunnable(Bitmap bitmap, ImageRequest request) {
                this.bitmap = bitmap;
                this.request = request;
            }

            public void run() {
                // Checked a third time on the display thread, since the view could be rebound
                // between posting and running.
                if (isStale(request))
                    return;
                // A failed download leaves the placeholder; a loaded image opens full screen on
                // tap with the menu hidden.
                if (bitmap != null) {
                    request.imageView.setImageBitmap(bitmap);
                    request.imageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            callbacks.showFullImage(bitmap, "", "", true, true);
                        }
                    });
                } else {
                    request.imageView.setImageBitmap(placeholder);
                }
            }
        }
    }

    /**
     * The key "prStatus" is the one updateHeader uses for the profile status: the translation is
     * shown below the status and the translate button hidden. Any other key is a feed row's
     * feedKeyId.
     */
    public void applyStatusUpdate(String feedId, String statusText) {
        if (feedId.equalsIgnoreCase("prStatus")){
            statusMessageView.setVisibility(View.VISIBLE);
            statusMessageView.setText(statusText);
            statusButton.setVisibility(View.GONE);
            return;
        }
        feedAdapter.setStatusForItem(feedId, statusText);
        feedAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps its own items list for counting and binding, builds an ImageLoader with a placeholder
     * the size of a feed image, and wires each row's buttons to the fragment and its callbacks.
     */
    public class FeedAdapter extends ArrayAdapter {
        public FragmentActivity activity;
        public Global_objects app;
        public ImageLoader imageLoader;
        private LayoutInflater inflater = null;
        private String searchText = null;

        private Bitmap placeholderBitmap;
        private List itemsBackup = new ArrayList();
        /**
         * getCount, getItem and every position helper read this list, not the ArrayAdapter's
         * internal one.
         */
        private List items = new ArrayList();

        public FeedAdapter(FragmentActivity act, int textViewResourceId) {
            super(act, textViewResourceId);
            activity = act;
            app = (Global_objects) act.getApplicationContext();
            app.loadSession();
            inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The placeholder is the full screen width and three fifths of it tall, the same
            // height getView gives feed images; 1080 pixels wide gives 1080 by 648.
            placeholderBitmap = app.utils.createPlaceholder(app.screenWidth, app.screenWidth * 3 / 5);
            imageLoader = new ImageLoader(act.getApplicationContext(), placeholderBitmap);
        }

        /**
         * Compares feedKeyId ignoring case and returns -1 when no row matches.
         */
        private int indexOfFeedId(String feedId) {
            for (int i = 0; i < items.size(); i++) {
                if (feedId.equalsIgnoreCase(((FeedItem) items.get(i)).feedKeyId)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void add(Object object){
            addFeedItem((FeedItem)object);
        }

        /**
         * Every row with a matching key gets the translated text, shows it, and has likeDisabled
         * cleared, which the translate button had set while waiting.
         */
        public void setStatusForItem(String key, String statusText) {
            for (int i = 0; i < items.size(); i++) {
                if (key.equalsIgnoreCase(((FeedItem) items.get(i)).feedKeyId)) {
                    ((FeedItem) items.get(i)).statusText = statusText;
                    ((FeedItem) items.get(i)).hasUpdatedStatus = true;
                    ((FeedItem) items.get(i)).likeDisabled = false;
                }
            }
        }
        /**
         * Marks the row liked and adds one to its count; "4" becomes "5", while a count that is
         * not a number is left as it is.
         */
        public void incrementLikes(int position) {
            ((FeedItem) items.get(position)).liked = true;
            try{
                ((FeedItem) items.get(position)).likeCount = String.valueOf(Integer.parseInt(((FeedItem) items.get(position)).likeCount) + 1);
            }catch (Exception exception){}
        }

        /**
         * Adds to the local list and to ArrayAdapter's list; the adapter reports sizes from the
         * local one.
         */
        public void addFeedItem(FeedItem item) {
            items.add(item);
            super.add(item);
        }

        /**
         * getCount and getItem read items, so once it is cleared the adapter reports no rows.
         */
        public void clearItems() {
            items.clear();
        }

        public String getFeedId(int position) {
            return ((FeedItem) items.get(position)).feedKeyId;
        }

        public String getKey(int position) {
            return ((FeedItem) items.get(position)).key;
        }

        public String getCommentCount(int position) {
            return ((FeedItem) items.get(position)).commentCount;
        }

        public String getLikeCount(int position) {
            return ((FeedItem) items.get(position)).likeCount;
        }

        public String getLinkUrl(int position) {
            return ((FeedItem) items.get(position)).link;
        }

        public String getFeedSec(int position) {
            return ((FeedItem) items.get(position)).feedSec;
        }

        public String getFeedType(int position) {
            return ((FeedItem) items.get(position)).feedType;
        }

        public Boolean hasImage(int position) {
            return ((FeedItem) items.get(position)).hasImage;
        }

        public Boolean hasCaption(int position) {
            return ((FeedItem) items.get(position)).hasCaption;
        }

        public Boolean hasMessage(int position) {
            // A message of only whitespace counts as empty, which hides the message and details
            // views in getView.
            return ((FeedItem) items.get(position)).message.trim().length() > 0;
        }

        public Boolean hasUpdatedStatus(int position) {
            return ((FeedItem) items.get(position)).hasUpdatedStatus;
        }

        public Boolean isLikeDisabled(int position) {
            return ((FeedItem) items.get(position)).likeDisabled;
        }

        public Boolean hasVideo(int position) {
            return ((FeedItem) items.get(position)).hasVideo;
        }

        @Override
        public FeedItem getItem(int position) {
            return (FeedItem) items.get(position);
        }

        public String getVideoId(int position) {
            return ((FeedItem) items.get(position)).videoId;
        }

        public Boolean isPublic(int position) {
            // isPublic is compared ignoring case with "true"; any other value hides the poster's
            // name and avatar.
            return ((FeedItem) items.get(position)).isPublic.equalsIgnoreCase("true");
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Rows whose userName is "sponsored" get type 0 and all others type 1; the size check
            // gives 1 for a position past the end instead of throwing.
            return items.size() > position && ((FeedItem) items.get(position)).userName.equals("sponsored") ? 0 : 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final FeedViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.newsfeedcell_layout, null);
                holder = new FeedViewHolder();

                holder.titleView = (TextView) view.findViewById(R.id.feed_title_view);
                holder.rowLayout = (RelativeLayout) view.findViewById(R.id.row_layout);
                holder.contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
                holder.detailsLayout = (LinearLayout) view.findViewById(R.id.details_layout);
                holder.messageView = (TextView) view.findViewById(R.id.title_view2);
                holder.statusView = (TextView)view.findViewById(R.id.status_message2);
                holder.timeView = (TextView) view.findViewById(R.id.time_view);
                holder.avatarView = (ImageView) view.findViewById(R.id.feed_avatar_view);
                holder.feedImageView = (ImageView) view.findViewById(R.id.feed_image_view);
                holder.menuButton = (ImageButton)view.findViewById(R.id.menu_button);
                holder.commentsButton = (Button) view.findViewById(R.id.comments_button);
                holder.linkView = (TextView) view.findViewById(R.id.link_view);
                holder.likeButton = (ImageButton) view.findViewById(R.id.like_button);
                holder.likesButton = (Button) view.findViewById(R.id.likes_button);
                holder.translateButton = (ImageButton) view.findViewById(R.id.feed_add_friend_button);
                holder.playButton = (ImageButton) view.findViewById(R.id.play_button);
                view.setTag(holder);
            } else {
                holder = (FeedViewHolder) view.getTag();
            }
            holder.position = position;
            final FeedItem item = getItem(position);
            // When the poster id equals the fixed account id checked here, the title is dark blue
            // and a fixed bold name; otherwise it is light blue.
            holder.titleView.setTextColor(item.userId.equals("calnoza") ? getResources().getColor(R.color.dark_blue) : getResources().getColor(R.color.pic_blue));
            // A non-public post shows "---" instead of the poster's name.
            holder.titleView.setText(isPublic(position) ? item.userId.equals("calnoza") ? Html.fromHtml("<b>ExampleApp</b>") : Html.fromHtml(item.userName) : "---");
            holder.contentLayout.setVisibility(View.VISIBLE);
                holder.feedId = getFeedId(position);
                holder.messageView.setText(item.message);
                holder.messageView.setVisibility(hasMessage(position) ? View.VISIBLE : View.GONE);
                holder.detailsLayout.setVisibility(hasMessage(position) ? View.VISIBLE : View.GONE);
                holder.statusView.setText(item.statusText);
                holder.statusView.setVisibility(hasUpdatedStatus(position) ? View.VISIBLE : View.GONE);
                // The translate button shows only for a message not already in the viewer's
                // language that has not been translated and has no translation pending; the
                // listener condition is the same, so a hidden button also has no listener.
                holder.translateButton.setVisibility(!hasMessage(position) || getKey(position).equalsIgnoreCase(app.languageCode) || hasUpdatedStatus(position) || isLikeDisabled(position) ? View.GONE : View.VISIBLE);
                holder.translateButton.setOnClickListener(!hasMessage(position) || getKey(position).equalsIgnoreCase(app.languageCode) || hasUpdatedStatus(position) || isLikeDisabled(position) ? null : new View.OnClickListener(){
                    public void onClick(View v) {
                        ((FeedItem) items.get(position)).likeDisabled = true;
                        // The click marks the row as pending so a rebind hides the button, then
                        // asks for a translation from the row's key language, to be delivered
                        // through applyStatusUpdate.
                        callbacks.translateText(((FeedItem) items.get(position)).feedKeyId, "profile", ((FeedItem) items.get(position)).message, ((FeedItem) items.get(position)).key);
                    }
                });
                // Post time is shown relative to now after applying the server time offset.
                holder.timeView.setText(app.utils.getRelativeTime(app.utils.normalizeDate(item.feedWhen), app.serverTimeOffset));
                // A public post with its own avatar shows it, the fixed account gets the app icon
                // on a transparent background, and all others show app.avatarBitmap.
                if (item.hasAvatar && isPublic(position)) {
                    holder.avatarView.setImageBitmap(item.avatar);
                } else if (item.userId.equals("calnoza")){
                    try{
                        holder.avatarView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }catch (Exception exception){}
                    holder.avatarView.setImageDrawable(getResources().getDrawable(R.mipmap.calnoza_icon));
                }else {
                    holder.avatarView.setImageBitmap(app.avatarBitmap);
                }
                holder.menuButton.setVisibility(View.VISIBLE);
                holder.menuButton.setOnClickListener(new FeedMenuListener(position));
                if (hasImage(position)) {
                    holder.feedImageView.getLayoutParams().height = app.screenWidth * 3 / 5;
                    // YouTube rows load their thumbnail link; other image rows load from the gni
                    // endpoint with the screen size. hasVideo is passed as reversed, so a cached
                    // video image gets no full-image tap.
                    imageLoader.displayImage(getFeedType(position).equalsIgnoreCase("youtube") ? getLinkUrl(position) : app.serverUrl + "/gni?fsec=" + getFeedSec(position) + "&KeyID=" + getFeedId(position) + "&nW=" + String.valueOf(app.screenWidth) + "&nH=" + String.valueOf(app.screenHeight), item.feedKeyId, holder.feedImageView, hasVideo(position));
                }
                // Only caption rows get the link text and a tap that opens the link; other rows
                // have the link view hidden below.
                if (hasCaption(position)) {
                    holder.linkView.setText(getLinkUrl(position));
                    holder.linkView.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View view) {
                            callbacks.openLink(((FeedItem) items.get(position)).link);
                        }
                    });
                }
                holder.linkView.setVisibility(hasCaption(position) ? View.VISIBLE : View.GONE);
                holder.feedImageView.setVisibility(hasImage(position) ? View.VISIBLE : View.GONE);
                holder.playButton.setBackgroundResource(getFeedType(position).equalsIgnoreCase("youtube") ? R.color.roundedview_red : R.drawable.rounded_button);
                holder.playButton.setImageDrawable(getResources().getDrawable(getFeedType(position).equalsIgnoreCase("youtube") ? R.drawable.ic_youtube : R.drawable.play_video));
                // Non-video rows get no play listener. YouTube rows open YouTubePlayerActivity
                // with the video id and key; other videos open the Play Video section with the gnv
                // URL.
                holder.playButton.setOnClickListener(!hasVideo(position) ? null : (getFeedType(position).equalsIgnoreCase("youtube") ? new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), YouTubePlayerActivity.class);
                        intent.putExtra("VIDEO_ID", getVideoId(position));
                        intent.putExtra("KEY", app.youtubeKey);
                        startActivity(intent);
                    }
                } : new View.OnClickListener() {
                    public void onClick(View v) {
                        callbacks.openSection("Play Video", "normal", app.serverUrl + "/gnv/" + getVideoId(position));
                    }
                }));
                holder.playButton.setVisibility(hasVideo(position) ? View.VISIBLE : View.GONE);
                holder.commentsButton.setText(getCommentCount(position));
                holder.commentsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Comments open the post with its cached image, found by rebuilding
                        // exactly the gni URL used for loading; a YouTube thumbnail or an uncached
                        // image gives null.
                        callbacks.openFeedItem(getItem(position), imageLoader.getCachedBitmap(app.serverUrl + "/gni?fsec=" + getFeedSec(position) + "&KeyID=" + getFeedId(position) + "&nW=" + String.valueOf(app.screenWidth) + "&nH=" + String.valueOf(app.screenHeight)), false);
                    }
                });
                // A count of "0" shows no text; any other count is underlined.
                holder.likesButton.setText(getLikeCount(position).equalsIgnoreCase("0") ? "" : Html.fromHtml("<u>"+getLikeCount(position)+"</u>"));
                holder.likeButton.setVisibility(View.VISIBLE);
                holder.likeButton.setVisibility(View.VISIBLE);
                holder.likeButton.setImageDrawable(item.liked ? getResources().getDrawable(R.drawable.active_like) : getResources().getDrawable(R.drawable.hollow_like));
                holder.likesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        callbacks.openLikes(( (FeedItem) items.get(position)).feedKeyId, ( (FeedItem) items.get(position)).feedSec);
                    }
                });
            // Tapping sends the like, removes its own listener so a second tap sends nothing, and
            // shows the active icon at once; the count rises when the LikeNewsFeed reply arrives.
            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        requestLikeFeed(position);
                        view.setOnClickListener(null);
                        ((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.active_like));
                    }
                });
            return view;
        }

        /**
         * Cached view references stored as the row's tag so recycled rows skip findViewById.
         */
        class FeedViewHolder {
            RelativeLayout rowLayout;
            LinearLayout contentLayout, detailsLayout;
            TextView titleView, messageView, timeView, linkView, statusView;
            ImageView avatarView, feedImageView;
            ImageButton menuButton, likeButton, translateButton, playButton;
            Button commentsButton, likesButton;
            String feedId;
            int position;
        }

        /**
         * Keeps the adapter position captured when the row was bound, so the report refers to the
         * post shown at bind time.
         */
        class FeedMenuListener implements View.OnClickListener {
            final int position;

            FeedMenuListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // The popup has one item, Report post, which sends reportFeed for this row.
                PopupMenu popup = new PopupMenu(getActivity(), v);
                popup.getMenu().add(0, R.id.item_report_post, 0, getString(R.string.translation_for_report_post));
                popup.setOnMenuItemClickListener(new ReportItemListener());
                popup.show();
            }

            class ReportItemListener implements PopupMenu.OnMenuItemClickListener {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.item_report_post) {
                        reportFeed(position);
                        return true;
                    }
                    return false;
                }
            }
        }
    }

    /**
     * Sends one GET on a background thread and hands the text to processResponse on the main
     * thread. Each request is added to pendingRequests so onDestroy can abort it.
     */
    private class RequestTask extends AsyncTask {
        protected String fetchResponse(String... strings) {
            String response = "";
            String urlString = strings[0];
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(urlString);
            // The HttpGet is recorded before it runs, so an abort from onDestroy can stop a
            // request still in progress.
            pendingRequests.add(httpGet);
            try {
                InputStream content = client.execute(httpGet).getEntity().getContent();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                String s = "";
                // Lines are joined without separators; a failed request returns whatever was read,
                // which may be an empty string.
                while ((s = buffer.readLine()) != null) {
                    response += s;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        protected void processResponse(String response) {
            // Replies that arrive after onDestroy are dropped here, before any view is touched.
            if (attached) {
                // Ampersands are removed before parsing, as in handleResponse.
                response = response.replace("&", "");
                Element doc = app.utils.parseXml(response);
                String requestType = app.utils.getTagText(doc, "requestId");

                if (requestType.equalsIgnoreCase("Fetchprofile")) {
                    // A deactivated or missing account leaves the header as it was; otherwise the
                    // fields are replaced from the reply.
                    if (!app.utils.getTagText(doc, "AccountStatus").equalsIgnoreCase("deactivated") && !app.utils.getTagText(doc, "AccountStatus").equalsIgnoreCase("notexist")) {
                        language = app.utils.getTagText(doc, "Language");
                        loginStatus = app.utils.getTagText(doc, "Loggedin");
                        imageFlag = app.utils.getTagText(doc, "ImageFlag");
                         if (imageFlag.equalsIgnoreCase("true")) {
                             showAvatar(app.utils.getTagText(doc, "avatar"));
                         }
                        statusMessage = app.utils.unescapeSpecialChars(app.utils.getTagText(doc, "StatusMsg"));
                        birthYear = app.utils.getTagText(doc, "Year");
                        gender = app.utils.getTagText(doc, "Gender").equalsIgnoreCase("male") ? getActivity().getString(R.string.translation_for_male) : getActivity().getString(R.string.translation_for_female);
                        country = app.utils.getTagText(doc, "Country");
                        // Distance is shown only when the viewer's latitude is not "0.0" and the
                        // profile's latitude is non-zero; distanceBetween puts metres into
                        // result[0].
                        if (!app.latitude.equalsIgnoreCase("0.0") && Double.valueOf(app.utils.getTagText(doc, "lat")) != 0) {
                            float[] result = new float[5];
                            Location.distanceBetween(Double.valueOf(app.latitude), Double.valueOf(app.longitude), Double.valueOf(app.utils.getTagText(doc, "lat")), Double.valueOf(app.utils.getTagText(doc, "lon")), result);
                            // Metres are rounded to whole kilometres and 0 becomes 10: 400 m
                            // rounds to 0 and shows "10 Kms", while 2600 m shows "3 Kms".
                            int distance = Math.round(result[0] / 1000) == 0 ? 10 : Math.round(result[0] / 1000);
                            notifyParentStatus(String.valueOf(distance) + " Kms");
                        }
                        // force is true so updateHeader does not request the avatar that
                        // showAvatar has already drawn.
                        updateHeader(true);
                    }
                } else if (requestType.equalsIgnoreCase("getavatar")) {
                    if (app.utils.getTagText(doc, "ImageFlag").equalsIgnoreCase("true")) {
                        showAvatar(app.utils.getTagText(doc, "avatar"));
                    } else {
                        avatarView.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutparams.topMargin = 25;
                        layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        avatarView.setLayoutParams(layoutparams);
                        avatarView.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(),
                                (gender.equalsIgnoreCase("Male") ? R.drawable.avatar_male : R.drawable.avatar_female)));
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                } else if (requestType.equalsIgnoreCase("IgnoreUser")) {
                    progressDialog.dismiss();
                    showToast(getString(R.string.translation_for_user_ignored) + " ...");
                    setParentTabBarVisibility(View.GONE);
                    requestButton.setVisibility(View.GONE);
                    friendsButton.setVisibility(View.GONE);
                    setParentActionVisibility(View.GONE);
                    unblockButton.setVisibility(View.VISIBLE);
                    applyActionFlags(false, false, true, false, false, false, false);
                }
                else if (requestType.equalsIgnoreCase("unblockUser")) {
                    progressDialog.dismiss();
                    showToast(getString(R.string.translation_for_unblock_success)+" ...");
                    requestButton.setVisibility(View.GONE);
                    actionLayout.setVisibility(View.VISIBLE);
                    setParentActionVisibility(View.VISIBLE);
                    unblockButton.setVisibility(View.GONE);
                    applyActionFlags(true, true, false, false, false, false, false);
                }
                else if (requestType.equalsIgnoreCase("unFriendUser")) {
                    progressDialog.dismiss();
                    showToast(getString(R.string.translation_for_unfriend_success)+" ...");
                    friendsButton.setVisibility(View.GONE);
                    requestButton.setVisibility(View.GONE);
                    actionLayout.setVisibility(View.VISIBLE);
                    setParentActionVisibility(View.VISIBLE);
                    setParentTabBarVisibility(View.GONE);
                    unblockButton.setVisibility(View.GONE);
                    applyActionFlags(true, true, false, false, false, false, false);
                }
                else if (requestType.equalsIgnoreCase("CancelFriendRequest")) {
                    progressDialog.dismiss();
                    showToast(getString(R.string.cancel_friend_request_success)+" ...");
                    requestButton.setVisibility(View.GONE);
                    actionLayout.setVisibility(View.VISIBLE);
                    setParentActionVisibility(View.VISIBLE);
                    unblockButton.setVisibility(View.GONE);
                    applyActionFlags(true, true, false, false, false, false, false);
                }

            }
        }

        @Override
        protected void onPostExecute(Object result) {
            processResponse((String) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchResponse(String.valueOf(params[0]));
        }
    }
}
