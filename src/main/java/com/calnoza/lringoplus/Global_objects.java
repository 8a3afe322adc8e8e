/*
 * Holds the shared session state of a chat client that translates messages: login data,
 * preferences, colours and counters live in public fields that other code reads and writes
 * directly. applyLoginResponse fills these from the server's login XML and saves them in the
 * "MySessionFile" preferences, and loadSession reads them back later. ServerRequestTask sends GET
 * requests built on serverUrl and, for message polls, stores new messages in messageStore and
 * requests thumbnails for unknown senders. Text in a language other than the user's goes through
 * TranslateTask, which stores the translated or original text, asks HomeActivity through
 * openHomeWithExtras to refresh while the app is visible, and may post a notification.
 * showMessageNotification and showVideoCallNotification build the channels and notifications whose
 * taps open HomeActivity.
 */
package com.calnoza.lringoplus;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.calnoza.lringoplus.activities.HomeActivity;

import base.BaseApplication;
import imaging.BlurRenderer;
import adapters.MessageDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The AsyncTask results that change these fields are applied in onPostExecute, on the main thread,
 * and no field here is synchronized.
 */
public class Global_objects extends BaseApplication implements ResultCallback {

	/**
	 * Created in onCreate; loadSession, applyLoginResponse, translateTypeHint and both response
	 * handlers dereference it, so none of them may run before onCreate has reached that step.
	 */
	public AppUtils utils;
	public FirebaseAuth firebaseAuth;
	public AccountInfo accountInfo = new AccountInfo();
	/**
	 * Receives each task that uploadMedia starts.
	 */
	private List tasks = new ArrayList();

	private String appVersionName;
	private int appVersionCode;
	private String facebookAppId = "YOUR_FACEBOOK_PLACEMENT_ID";
	String gcmSenderId = "YOUR_GCM_SENDER_ID";
	public NotificationManager notificationManager;

	public String gcmToken;
	/**
	 * Starts as the application itself; loadSession switches it to getBaseContext() and
	 * applyLoginResponse to getApplicationContext(). Every settings method opens "MySessionFile"
	 * through it, and that name gives the same file whichever of these it holds.
	 */
	public Context context = this;
	public int counter=0;
	public WebView webView=null;

	public int primaryColor;
    public int secondaryColor;
    public int accentColor;
    public int screenWidth;
    public int screenHeight;
    public View currentView;
    public int themeColor;
    public int activeThemeColor;
    public int themeColorDark;
	public int dividerColor;
	/**
	 * Set to 7 in onCreate; isVideoCallNotificationActive and isVideoCallNotificationFrom test the
	 * literal 7 rather than this field.
	 */
	public int videoNotifyId;
	public String pendingText;
	public int pollCount=0;
	/**
	 * Sent as ptk by getMessages, replaced from a poll's premiumCoins tag and saved as
	 * MYPREMIUMCOINS, from which loadSession restores it.
	 */
	public int premiumCoins=0;
	public String draftText="";
	public String draftMessage="";
	public MessageDatabase messageStore;

	public String userId=null;
    /**
     * Base of every ServerRequestTask URL built here; paths such as /gom and /getThumb are
     * appended to it directly.
     */
    public String serverUrl="https://chat.example";
    public String sessionId=null;
    public Boolean chatBackgroundFlag=false;
    public Location location=null;
	public String userName="sample name";
	public String imageFlag="false";
	public String affIdValue="";
	public String profilePicFlag=null;
	public String tab1Index="1";
	public String tab2Index="1";
	public String tab3Index="1";
	public String tab4Index="1";
	/**
	 * Milliseconds by which server time leads the device's UTC clock, set at login; getMessages
	 * and isRegisteredLongAgo pass it to utils.
	 */
	public Long serverTimeOffset=0L;
	public String aiWelcomeText="Chat with me until you find a friend here. You can ask me anything.";
	public String themeName="dark";
    public Boolean chatFlag=false;
    public String lastAlertTime="";
    /**
     * language is the name from login and languageCode its code from languageCodeFor;
     * handleIncomingMessage and translateTypeHint call equalsIgnoreCase on languageCode and throw
     * NullPointerException while it is null.
     */
    public String language=null,languageCode,country=null,gender=null,statusMsg=null;
    public String latitude="0.0",longitude="0.0";
    public Bitmap avatarBitmap;
    public boolean isConnected=false;
	public String channelId=null;
	public String hasRated="false";
	public String hasInvited="false";
	/**
	 * Compared with "Chat" + sender id to tell whether a message's chat is on screen; while the
	 * app is visible and it matches, no message notification is posted for that sender.
	 */
	public String currentChatName="nothing";
	public String avatarBase64=null;
    public String loginType="calnoza";
	public String gcmKey=null,updateUrl=null;
    public Boolean isPremium=true,hasProfilePic=false;
    public FragmentManager fragmentManager=null;
    public SharedPreferences preferences=null;
    /**
     * notifyCount holds the last poll's NotifyCount; unreadCount is refreshed by hasNewItems.
     */
    public Integer notifyCount = 0,unreadCount=0;
    public Boolean isMuted=false,isAppVisible=false,isPaused=false;
    public Bitmap placeholderBitmap;
    public Boolean phoneNotifications=true,emailNotifications=true,searchable=true,soundEnabled=true,nightQuiet=false,vibrationEnabled=true;
	public Boolean messageNotifications=true,requestReceivedNotif=true,requestAcceptedNotif=true,newPostNotif=true,commentsNotif=true;
	public String turnHost=null,turnUser=null,turnPass=null;
	public int earningRate=0;
	public String paypalAccount=null;
	public int chatCountForAd=10,playCountForAd=10;
	public String showChatAd,showPlayAd,showProfileAd;
	public String registeredTime;
	public int chatCount=0,playCount=0;
	public String typeHint="Type in your Language";

	public Bitmap defaultAvatar=null;
	/**
	 * Set to the sender id of the latest notification posted with id 1.
	 */
	public String lastNotifyText="-------";
	public int pendingRequests=0;

	public int notifyRetries;

	public boolean fromPush =false;
	public String pendingAction="";
	public String pendingActionUserId="";

	public String userSearch="ALLUSERS";
	public String youtubeKey=null;
    public String picturesPath;

	public String lastMessageId="0";

	public Boolean newItems=false;

	public int pollInterval=1;


	/**
	 * Registered in onCreate with LocalBroadcastManager for the action "tokenReceiver"; a
	 * broadcast with a "token" extra is forwarded to registerToken, one without it is ignored.
	 */
	BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String extra = intent.getStringExtra("token");
			if (extra != null) {
				registerToken(extra);
			}
		}
	};

	/**
	 * Builds a label whose full length carries the colour resource resIdColor; used for the answer
	 * and reject actions of the call notification.
	 */
	private Spannable coloredText(int resIdText, int resIdColor){
		SpannableString buttonLabel = new SpannableString(getText(resIdText));
		buttonLabel.setSpan(new  ForegroundColorSpan(getColor(resIdColor)), 0, buttonLabel.length(), 0);
		return buttonLabel;
	}


	/**
	 * The reply is handled by handleResponse, whose getthumb branch stores the avatar when the
	 * reply's requestId is getthumb.
	 */
	private void fetchThumbnail(String userName){
		AsyncTask task = new ServerRequestTask();
        String[] params = {
				serverUrl+"/getThumb?UserName="+userName
		};
		task.execute(params);
	}

    /**
     * Runs one GET on a background thread and hands the body to handleResponse on the main thread;
     * every server call in this class uses it except uploadMedia and the translations.
     */
    private class ServerRequestTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchUrl((String[]) objects);
        }


        /**
         * Reads only params[0]. Lines are joined with no separator, so a body of "<a>" and "<b>"
         * on two lines arrives as "<a><b>"; any exception replaces the whole result with "error",
         * which handleResponse turns into a toast.
         */
        protected String fetchUrl(String... params) {
            String data = "";
            String stringUrl = params[0];
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(stringUrl);
            try {
                HttpResponse response = client.execute(request);
                InputStream in = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader
                        (new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    data += line;
                }
            } catch (Exception e) {
                e.printStackTrace();
                data = "error";
            }

            return data;
        }

        @Override
        protected void onPostExecute(Object data) {
            handleResponse((String) data);
        }

        protected void handleResponse(String data){

            if (data.equalsIgnoreCase("error")){
                showErrorToast();
                return;
            }
            try {

                // Decodes the percent-encoding, then removes every & and %, since a bare & is not
                // allowed in XML text; a literal ampersand in any field is lost.
                data = Uri.decode(data);
                data = data.replace("&", "");
                data = data.replace("%", "");
                Element xmlElement = utils.parseXml(data);
                String requestId=utils.getTagText(xmlElement, "requestId");

	            // Only OfflineMessage replies reach the message handling below; a getthumb reply
	            // updates the stored avatar when ImageFlag is true, and every other requestId ends
	            // here.
	            if (!requestId.equalsIgnoreCase("OfflineMessage")) {

		            if (requestId.equalsIgnoreCase("getthumb")){
			            String imageFlag = utils.getTagText(xmlElement, "ImageFlag");
			            if (imageFlag.equalsIgnoreCase("true")) {
				            String avatar = utils.getTagText(xmlElement, "avatar");
				            String userId = utils.getTagText(xmlElement, "UserId");

				            // Writes the avatar for the UserId given in the reply, not for the
				            // name that was sent in the request.
				            messageStore.updateUser(userId, imageFlag, avatar , "false");
			            }
			            return;
		            }else {
			            return;
		            }
	            }

                // A missing or non-numeric NotifyCount counts as 0.
                Integer notifyCount = 0;
                try{
                    notifyCount = Integer.parseInt(utils.getTagText(xmlElement, "NotifyCount"));
                }catch(Exception ie){
                    notifyCount = 0;
                }

	            //premiumCoins
	            try {
		            // The EarnMoneyAlert is opened only when this parse succeeds; a missing
		            // premiumCoins tag skips both the save and the alert.
		            premiumCoins = Integer.parseInt(utils.getTagText(xmlElement, "premiumCoins"));
		            putIntSetting("MYPREMIUMCOINS", premiumCoins);

		            openHomeWithExtras("","","EarnMoneyAlert","");
	            }catch (Exception e){}

	            // The local variable shadows the field, hence the qualified name.
	            Global_objects.this.notifyCount =  notifyCount;

	            if (notifyCount > 0) {
		            openHomeWithExtras("","","RequestAlert","");
	            }

	            NodeList messageNodes = xmlElement.getElementsByTagName("Messages");
	            int totalCount = messageNodes.getLength();

	            if (Integer.valueOf(totalCount).equals(0)){
		            return;
	            }

                // Walks the Messages nodes from last to first: with three nodes, index 2 is stored
                // first and index 0 last.
                for (int i = totalCount - 1; i >= 0; i--) {
                    Element node = (Element) messageNodes.item(i);
	                String from = Uri.decode(utils.getTagText(node , "From").trim());
	                String name = Uri.decode(utils.getTagText(node , "Name").trim());
	                String message = Uri.decode(utils.getTagText(node , "Message").trim());
	                String languageCode = Uri.decode(utils.getTagText(node , "LanguageCode").trim());
	                String type = Uri.decode(utils.getTagText(node , "type").trim());
	                String date = Uri.decode(utils.getTagText(node , "when").trim());
	                String isImage = Uri.decode(utils.getTagText(node , "isImage").trim());
	                String isVideo = Uri.decode(utils.getTagText(node , "isVideo").trim());
                    String imageId = Uri.decode(utils.getTagText(node , "ImageId").trim());
	                String videoId = Uri.decode(utils.getTagText(node , "VideoId").trim());
                    String msgId = Uri.decode(utils.getTagText(node , "MsgId").trim());
                    String msgSecret = Uri.decode(utils.getTagText(node , "MsgSecret").trim());

	                // Each message is stored once per MsgId, so ids already in messageStore add
	                // nothing on a later poll; the insert methods test the id again.
	                if (!messageStore.messageExists(msgId)) {

	                    // Video is checked before image, so a node with both flags true is stored
	                    // as video. Media and coin messages skip translation; plain text goes to
	                    // handleIncomingMessage.
	                    if (isVideo.equalsIgnoreCase("true")) {
		                    addChatMessage(from, name, "", getString(R.string.video), languageCode, "received", "", "false", "true", "false", msgSecret, imageId, "", utils.normalizeDate(date), msgId, "true", videoId, "true");
	                    } else if (isImage.equalsIgnoreCase("true")) {
		                    addChatMessage(from, name, "", getString(R.string.photo), languageCode, "received", "", "false", "true", "false", msgSecret, imageId, "", utils.normalizeDate(date), msgId, "false", "", "true");
	                    } else if (type.equalsIgnoreCase("tokens")) {
		                    addCoinsMessage(from, name, "received", "coins", "tokens", "false", "false", "false", "received", "", "", msgId, "false", utils.normalizeDate(date), "false", " " + message + "  ", "true");
                        } else {
		                    handleIncomingMessage(message, languageCode, from, name, "chat", date, msgId);
	                    }
	                }

	                // Runs for every node, stored or not, so a sender missing from the user table
	                // is inserted with placeholder values and a thumbnail request is sent.
	                if (messageStore.isNewUser(from)){
		                messageStore.insertUser(from, name, "false", "nothing", "false");
		                fetchThumbnail(from);
	                }

                }

            } catch (Exception e) {
                // Any parse or store failure ends the loop, so nodes with lower indexes than the
                // failing one are not processed.
                showErrorToast();
            }
        }

    }


	/**
	 * For "en" sets typeHint directly; otherwise sends "Type in <Language>" for translation, and
	 * TranslateTask's TypeHint branch stores the translation, or this English text when nothing
	 * comes back translated. Needs language and languageCode set.
	 */
	public void translateTypeHint(){

		if (languageCode.equalsIgnoreCase("en")) {
			typeHint = "Type in English";

			return;
		}

		String hint = "Type in " + utils.capitalize(language);
		AsyncTask task = new TranslateTask();
		// Laid out as fetchTranslation reads it: sender, name, text, source language, type, URL,
		// date, id. The last two mean nothing for a hint but must be non-empty, because split
		// drops trailing empty fields and applyTranslation reads fields[7].
		String[] params = {
				"", "", hint, "en", "TypeHint",
				"https://www.googleapis.com/language/translate/v2?key=YOUR_GOOGLE_API_KEY&source=en&target=" + languageCode + "&q=" + Uri.encode(hint),
				"123",
				"123"
		};
		task.execute(params);
	}



	/**
	 * Sends the session and whether the app is visible; the reply goes through handleResponse like
	 * any other.
	 */
	public void testConnection(String from) {

		AsyncTask task = new ServerRequestTask();
		String[] params = {serverUrl+ "/TestConnection?UserName=" + userId + "&sck="+sessionId+"&from="+from+"&state="+isAppVisible
		};

		task.execute(params);
	}




	/**
	 * Removes only the notification with tag "Chat" and id 1, the pair used for message
	 * notifications.
	 */
	public void cancelChatNotification(){
		if (notificationManager != null) {
				notificationManager.cancel("Chat", 1);
		}
	}


	/**
	 * R.array.languages holds the names and R.array.language_codes the code at the same index.
	 * The match ignores case, and no match gives "en".
	 */
	public String languageCodeFor(String language){

		Resources res = getResources();
		String[] languages = res.getStringArray(R.array.languages);
		String[] codes = res.getStringArray(R.array.language_codes);

		String code = "en";

		for (int i = 0; i < languages.length; ++i) {
			if (languages[i].equalsIgnoreCase(language)) {
				code = codes[i];
				break;
			}
		}

		return code;
	}


	/**
	 * Polls for messages: ftk is always 0, ptk reports the current premiumCoins and mt is
	 * utils.formatOffsetTime(serverTimeOffset), URL-encoded. handleResponse processes the reply.
	 */
	public void getMessages(){


		AsyncTask task = new ServerRequestTask();
		String[] params = {
				serverUrl+"/gom?ftk=0&ptk="+premiumCoins+"&username="+userId+"&sck="+sessionId+"&mt="+Uri.encode(utils.formatOffsetTime(serverTimeOffset))
		};
		task.execute(params);
	}


	/**
	 * Initialises shared state in order: version info, colours and screen size, the stored theme
	 * colour, the message database, utils, then the token receiver, notification manager and
	 * pictures folder. themeColorDark needs utils, so utils must be created first. An exception at
	 * any step is swallowed and skips every later step.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs and tests point the app at a stand-in server through this setting.
		serverUrl = System.getProperty("calnoza.serverUrl", serverUrl);

		try {

			// Loads the AsyncTask class on the main thread
			Class.forName("android.os.AsyncTask");

			appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			primaryColor = this.getResources().getColor(R.color.primary);
			secondaryColor = this.getResources().getColor(R.color.dark);
			accentColor = this.getResources().getColor(R.color.accent);
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			screenHeight = displayMetrics.heightPixels;
			screenWidth = displayMetrics.widthPixels;

			SharedPreferences prefs = context.getSharedPreferences("MySessionFile", Context.MODE_PRIVATE);
			themeColor = prefs.getInt("MYTHEMECOLOR", this.getResources().getColor(R.color.primary70));
			// activeThemeColor starts equal to themeColor; loadSession resets both from the same
			// setting.
			activeThemeColor=themeColor;

			messageStore = new MessageDatabase(getApplicationContext());
			messageStore.open();


			BlurRenderer.init(getApplicationContext());


			utils = new AppUtils();

			videoNotifyId = 7;

			// Derived from themeColor, so loadSession recomputes it after reloading the colour.
			themeColorDark = utils.blendColors(themeColor, getResources().getColor(R.color.dark), 0.3F);
			dividerColor = this.getResources().getColor(R.color.divider);



			LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver,
					new IntentFilter("tokenReceiver"));


			notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			registerLifecycleCallbacks();

			// getExternalFilesDir can return null when shared storage is unavailable; the
			// NullPointerException then lands in the catch below and picturesPath stays null.
			File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

			if (!file.exists()) {
				file.mkdirs();
			}

			picturesPath=file.getAbsolutePath();

		} catch (Exception e) {

		}
	}


	private void registerLifecycleCallbacks() {
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated ( Activity activity, Bundle savedInstanceState ) { }
			@Override
			public void onActivityStarted ( Activity activity ) { }
			@Override
			public void onActivityResumed ( Activity activity ) { }
			@Override
			public void onActivityPaused ( Activity activity ) { }
			@Override
			public void onActivityStopped ( Activity activity ) { }
			@Override
			public void onActivitySaveInstanceState ( Activity activity, Bundle outState ) { }
			@Override
			public void onActivityDestroyed ( Activity activity ) { }
		});
	}

	/**
	 * commit() writes synchronously and blocks the caller until the file is written; its success
	 * flag is not checked.
	 */
	public void putStringSetting(String setting, String parameter){

		SharedPreferences prefs = context.getSharedPreferences("MySessionFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(setting, parameter);
		editor.commit();
	}

	/**
	 * The Integer is unboxed, so a null parameter throws NullPointerException.
	 */
	public void putIntSetting(String setting, Integer parameter){

		SharedPreferences prefs = context.getSharedPreferences("MySessionFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(setting, parameter);
		editor.commit();
	}



/**
 * Reloads the session fields from "MySessionFile", overwriting the in-memory values;
 * showMessageNotification calls it first so the notification switches are current. Needs utils
 * from onCreate. Missing keys get the defaults here, which differ from some field initialisers:
 * latitude and longitude become null, not "0.0", and vibrationEnabled becomes false.
 */
public void loadSession() {

	context = getBaseContext();
	SharedPreferences prefs = context.getSharedPreferences("MySessionFile", Context.MODE_PRIVATE);
	activeThemeColor = prefs.getInt("MYTHEMECOLOR", this.getResources().getColor(R.color.primary70));
	themeColor=activeThemeColor;
	dividerColor = this.getResources().getColor(R.color.divider);

	themeColorDark = utils.blendColors(themeColor, getResources().getColor(R.color.dark), 0.3F);


	userId = prefs.getString("USERID", null);
	sessionId = prefs.getString("SESSIONID", null);
	userName = prefs.getString("MYNAME", "sample name");
	imageFlag = prefs.getString("MYIMAGEFLAG", "false");
	profilePicFlag = prefs.getString("MYPROFILEPICFLAG", "false");

	language = prefs.getString("MYLANGUAGE", null);
	country = prefs.getString("MYCOUNTRY", null);
	latitude = prefs.getString("MYLAT", null);
	longitude = prefs.getString("MYLON", null);
	gender = prefs.getString("MYGENDER", null);
	statusMsg = prefs.getString("MYSTATUSMSG", null);
	languageCode = prefs.getString("MYLANGUAGECODE", null);
	avatarBase64 = prefs.getString("MYBITMAPSTRING", null);

	//notifications
	phoneNotifications = Boolean.valueOf(prefs.getString("MYPHONENOTIFICATION", "true"));
	// Switches are stored as strings; Boolean.valueOf gives true only for "true" in any case, so
	// any other stored value reads as false.
	emailNotifications = Boolean.valueOf(prefs.getString("MYEMAILNOTIFICATION", "true"));
	nightQuiet = Boolean.valueOf(prefs.getString("MYPHONENOTIFICATIONNIGHT", "false"));
	soundEnabled = Boolean.valueOf(prefs.getString("MYPHONENOTIFICATIONSOUND", "true"));
	vibrationEnabled = Boolean.valueOf(prefs.getString("MYPHONENOTIFICATIONVIBRATION", "false"));
	messageNotifications = Boolean.valueOf(prefs.getString("MYPHONENOTIFICATIONMESSAGES", "true"));
	requestReceivedNotif = Boolean.valueOf(prefs.getString("MYPHONENOTIFICATIONREQUESTRECEIVED", "true"));
	requestAcceptedNotif = Boolean.valueOf(prefs.getString("MYPHONENOTIFICATIONREQUESTACCEPTED", "true"));
	newPostNotif = Boolean.valueOf(prefs.getString("MYPHONENOTIFICATIONNEWPOST", "true"));
	commentsNotif = Boolean.valueOf(prefs.getString("MYPHONENOTIFICATIONCOMMENTS", "true"));

	searchable = Boolean.valueOf(prefs.getString("IAMVISIBLE", "true"));
	chatBackgroundFlag = Boolean.valueOf(prefs.getString("MYCHATBGFLAG", "false"));

	channelId = prefs.getString("MYCHANNELID", "");
	hasRated = prefs.getString("HASRATED", "false");
	hasInvited = prefs.getString("HASINVITED", "false");
	lastAlertTime = prefs.getString("LASTALERTOPENEDTIME", "");
	affIdValue = prefs.getString("MYAFFID", "");
	userSearch = prefs.getString("USERSEARCH", "ALLUSERS");

	//premiumCoins
	premiumCoins = prefs.getInt("MYPREMIUMCOINS", 0);

	// turnHost defaults to null, while the user and password default to empty strings.
	turnHost =prefs.getString("CTURNHOST", null);
	turnUser =prefs.getString("CTURNUSER", "");
	turnPass =prefs.getString("CTURNPASS", "");
	earningRate =prefs.getInt("EARNINGRATE", 5);
	playCountForAd =prefs.getInt("PLAYCOUNTCONFIG", 10);
	paypalAccount =prefs.getString("PAYPALACCOUNT", "");

	registeredTime =prefs.getString("REGISTEREDTIME", "");

	chatCount =prefs.getInt("CHATCOUNT",0);
	playCount =prefs.getInt("PLAYCOUNT",0);
	showChatAd =prefs.getString("SHOWCHATAD", "false");
	showPlayAd =prefs.getString("SHOWPLAYAD", "false");
	showProfileAd =prefs.getString("SHOWPROFILEAD", "false");

	aiWelcomeText =prefs.getString("AIWELCOMETEXT", "Chat with me until you find a friend here. You can ask me anything.");

}

/**
 * Returns "" when the key is absent; reading a key written by putIntSetting throws
 * ClassCastException.
 */
public String getSetting(String setting){
	SharedPreferences prefs = context.getSharedPreferences("MySessionFile", Context.MODE_PRIVATE);
	return prefs.getString(setting, "");
}

	/**
	 * Keeps the token even without a logged-in user; the server registration runs only when both
	 * token and userId are non-null, so a token that arrives before login is not sent by this
	 * call.
	 */
	public void registerToken(String token) {
		gcmToken = token;

		if ((token!=null)&&(userId!=null)){

			AsyncTask task = new ServerRequestTask();
			String[] params = {
					serverUrl+"/gcmRegister?username="+userId+"&sck="+sessionId+"&rgid="+token+"&rgtp="+"reg"
			};
			task.execute(params);
		}
	}



	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	/**
	 * Does nothing while isAppVisible is false. Otherwise it starts HomeActivity at once through a
	 * PendingIntent whose extras carry the request: type names it (such as RefreshChat or
	 * RequestAlert) and the other three carry its data. Request code 0 with FLAG_UPDATE_CURRENT
	 * means each call rewrites the extras of the same PendingIntent before sending it.
	 */
	public void openHomeWithExtras(String origText, String transText, String type, String when) {
		if (isAppVisible) {
			Intent homeIntent = new Intent(this, HomeActivity.class);
			homeIntent.putExtra("type", type);
			homeIntent.putExtra("OrigText", origText);
			homeIntent.putExtra("TransText", transText);
			homeIntent.putExtra("when", when);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			int flag=0;
			// Above Android 11 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
			// added there.
			if (Build.VERSION.SDK_INT>Build.VERSION_CODES.R) {
				flag=PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
			}else{
				flag=PendingIntent.FLAG_UPDATE_CURRENT;
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, homeIntent, flag);
			try {
				pendingIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores an incoming text, translating it first when its language differs from the user's.
	 * chatDate is normalised here, and the translation path carries that normalised date into
	 * TranslateTask.
	 */
	public void handleIncomingMessage(String message, String textLanguageCode, String from, String userName, String chat_type, String chatDate, String currentId) {

			String date = utils.normalizeDate(chatDate);

		// Already stored ids stop here, so a repeated delivery neither translates nor notifies.
		if (messageStore.messageExists(currentId)){
			return;
		}

			// Same language: stored as is, with original and shown text equal, and HomeActivity is
			// asked to refresh the open chat and the chat list.
			if (languageCode.equalsIgnoreCase(textLanguageCode)) {
				addChatMessage(from, userName, message, message, languageCode, "received", "", "false", "false", "", "", "", "", date, currentId, "false", "","true");
				openHomeWithExtras(message,message,"RefreshChat",currentId);
				openHomeWithExtras("","","RefreshChats","");

				// Notifies when the app is hidden or a different chat is open, phone and message
				// notifications are both on, and the sender is not "CalnozaAI".
				if ((!isAppVisible || !currentChatName.equalsIgnoreCase("Chat" + from)) && (phoneNotifications && messageNotifications) && !from.equalsIgnoreCase("CalnozaAI")) {
					showMessageNotification(1, "Chat", message, languageCode, userName, from, userId);
				}

			} else {

				AsyncTask task = new TranslateTask();
				// For chatSend the text is the user's own and goes from languageCode into English;
				// any other type goes from textLanguageCode into languageCode, so an incoming "es"
				// message for a "de" user uses source=es&target=de.
				String[] params = {
						from, userName, message, chat_type.equalsIgnoreCase("chatSend") ? languageCode : textLanguageCode,  chat_type,
						"https://www.googleapis.com/language/translate/v2?key=YOUR_GOOGLE_API_KEY&source=" + (chat_type.equalsIgnoreCase("chatSend") ? languageCode : textLanguageCode) + "&target="
								+ (chat_type.equalsIgnoreCase("chatSend") ? "en": languageCode) + "&q="
								+ Uri.encode(message),
						date,
						currentId
				};
				task.execute(params);

			}
	}

	/**
	 * Stores a coin transfer once per currentId, URL-decoding message and fileName and tagging the
	 * row with the user's language.
	 */
	public void addCoinsMessage(String from, String name, String toFrom, String message, String fileName, String hasFile, String isLocation, String isImage, String status, String duration, String localFileName, String currentId, String messageSecret, String date, String isVideo,String fileId,String moneyStatus){
		if (!messageStore.messageExists(currentId)) {
			messageStore.insertMessage(from, name, Uri.decode(message), Uri.decode(fileName), language, toFrom, "", hasFile, "false", "", "", "", "", currentId, messageSecret, date, "false", fileId, moneyStatus);
		}
	}


	/**
	 * Inserts a chat row unless currentId is already stored, which keeps polls, translations and
	 * repeated deliveries from duplicating a message; unread is stored as given, "true" for
	 * received text and "false" for sent.
	 */
	public void addChatMessage(String from,String name,String originalText,String message,String textLanguageCode,String sentReceived,String typedLanguageCode,String hasFile,String isImage, String isLocation, String messageSecret ,String fileId, String duration, String messageDate, String currentId, String isVideo, String videoId, String unread){
		if (!messageStore.messageExists(currentId)) {
			messageStore.insertMessage(from, name, originalText, message, textLanguageCode, sentReceived, "", hasFile,isImage,isLocation,messageSecret, fileId, duration, currentId, "false", messageDate, isVideo, videoId, unread);
		}
	}



	/**
	 * Starts an HttpGetTask for the /umds request with a fresh UUID as sec and keeps the task in
	 * tasks. The second argument is "X-Calnoza-" plus the first userId.length() - 1 characters of
	 * the UUID: for userId "u42", its first two. userId must be non-null and at most one character
	 * longer than the UUID string, or substring throws.
	 */
	public void uploadMedia(String to,String mediaType){
		String randomId=utils.randomUuid();
		AsyncTask task = new HttpGetTask(this,"X-Calnoza-" + randomId.substring(0, userId.length() - 1), utils.interleave(userId, randomId));
        String[] params = {
				serverUrl+"/umds?uri="+userId+"&fri="+Uri.encode(to)+"&mt="+
						Uri.encode(mediaType)+"&sec="+randomId
		};
		task.execute(params);
		tasks.add(task);
	}


	/**
	 * Removes every key from the settings file, theme colour and pop-up deadlines included, but
	 * leaves the in-memory fields as they are until loadSession or a new login replaces them.
	 */
	public void clearSession(){


		SharedPreferences prefs = context.getSharedPreferences("MySessionFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();

	}

	/**
	 * A result that is not a String throws ClassCastException here.
	 */
	@Override
	public void onResult(Object stringObj) {
		onStringResult((String) stringObj);
	}

	public void onStringResult(String stringObj){

	}



	/**
	 * Posts a chat notification whose tap opens HomeActivity with type, fromUserId and
	 * fromUserName. The CalnozaPlus channel is recreated on each call, but Android keeps the sound
	 * and vibration of a channel that already exists, so the channel settings below count only the
	 * first time, while the builder's silent flag and defaults apply on every call.
	 */
	public void showMessageNotification(int id,String tag,String message,String language,String userName,String from,String macadd){

		loadSession();

		notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// With notifications blocked, HomeActivity is asked to request the permission when the app
		// is visible; the notification is still built and posted.
		if (!notificationManager.areNotificationsEnabled()) {
			Global_objects.this.openHomeWithExtras("","","notifypermission","");
		}

		String CHANNEL_ID = "CalnozaPlus";
		int importance = isAppVisible ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_HIGH;

		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
		Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.customize);

		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
				.build();

		// no sound during quiet hours
		if ( soundEnabled && ( !nightQuiet || !utils.isQuietHours() ) ) {
			notificationChannel.setSound( alarmSound, audioAttributes );
		}
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannel.setImportance(importance);
		notificationChannel.enableLights(true);
		if ( vibrationEnabled && ( !nightQuiet || !utils.isQuietHours() ) ) {
			notificationChannel.enableVibration(true);
		}
		notificationManager.createNotificationChannel(notificationChannel);



		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
		notificationBuilder.setSmallIcon(R.drawable.ic_icon_availability);
		notificationBuilder.setContentTitle(userName);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		notificationBuilder.setCategory(Notification.CATEGORY_CALL);
		notificationBuilder.setContentText(message);

		// Quiet hours silence the notification only while nightQuiet is on; otherwise sound and
		// vibration follow their switches, and with both off no defaults are set.
		if ( nightQuiet && utils.isQuietHours() ) {
			notificationBuilder.setSilent(true);
		} else {
			if ( soundEnabled && vibrationEnabled ) {
				notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			} else if ( soundEnabled ) {
				notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
			} else if ( vibrationEnabled ) {
				notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			}
		}

		Intent notificationIntent = new Intent(this, HomeActivity.class);
		if (tag.equalsIgnoreCase("FeedComment")){
			// For FeedComment, "from" carries name and id joined by the separator. For example,
			// "N<<<<<xxxxx>>>>>u42" gives userName "N" and from "u42". Without the separator, parts[1]
			// throws.
			String[] parts=from.split("<<<<<xxxxx>>>>>");
			from=parts[1];
			userName=parts[0];
		}
        notificationIntent.putExtra("type", tag);
		notificationIntent.putExtra("fromUserId", from);
		notificationIntent.putExtra("fromUserName",userName);

		// A unique action makes each Intent distinct for PendingIntent matching, so a new
		// notification does not take over the PendingIntent, and with it the extras, of an earlier
		// one.
		notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int flag=0;
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.R) {
			flag=PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		}else{
			flag=PendingIntent.FLAG_UPDATE_CURRENT;
		}

		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, flag);
		notificationBuilder.setContentIntent(intent);

		// lastNotifyText takes the sender id after the FeedComment split above.
		if (id == 1) {
			lastNotifyText=from;
		}

		Notification notification = notificationBuilder.build();

		// Tag and id together identify the notification, so a later call with the same pair
		// replaces it; cancelChatNotification removes ("Chat", 1).
		notificationManager.notify(tag, id, notification);

	}

	/**
	 * Clears every notification of this app, tells the server to clear the incoming-call record
	 * for macadd, then posts an ongoing full-screen call notification with answer and reject
	 * actions on the CalnozaPlusVideo channel. Its title is userName, which
	 * isVideoCallNotificationFrom compares later.
	 */
	public void showVideoCallNotification(int id,String tag,String message,String macadd,String userName,String from,String more){

		cancelAllNotifications();

		clearIncomingVideoCall(macadd);


        notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (!notificationManager.areNotificationsEnabled()) {
			Global_objects.this.openHomeWithExtras("","","notifypermission","");
		}

		String CHANNEL_ID = "CalnozaPlusVideo";
		int importance = NotificationManager.IMPORTANCE_HIGH;

		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);

		Uri myNotificationUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.callmeback);

		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
				.build();

		notificationChannel.setSound( myNotificationUri, audioAttributes );

		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannel.enableLights(true);
		notificationChannel.setImportance(importance);

		// Vibration follows vibrationEnabled alone; this channel always gets the ringtone sound,
		// with no quiet-hours check.
		if (vibrationEnabled){
			notificationChannel.enableVibration(true);
		}

		notificationManager.createNotificationChannel(notificationChannel);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
		notificationBuilder.setChannelId("CalnozaPlusVideo");

		Intent acceptIntent = new Intent(this, HomeActivity.class);
        acceptIntent.putExtra("type", tag);
		acceptIntent.putExtra("fromUserId", from);
		acceptIntent.putExtra("fromUserName",userName);
		acceptIntent.putExtra("action","accept");

		Intent cancelIntent = new Intent(this, HomeActivity.class);
        cancelIntent.putExtra("type", tag);
		cancelIntent.putExtra("fromUserId", from);
		cancelIntent.putExtra("fromUserName",userName);
		cancelIntent.putExtra("action","cancel");

		Intent contentIntent = new Intent(this, HomeActivity.class);
        contentIntent.putExtra("type", tag);
		contentIntent.putExtra("fromUserId", from);
		contentIntent.putExtra("fromUserName",userName);
		contentIntent.putExtra("action","content");

		int flag=0;
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.R) {
			flag=PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		}else{
			flag=PendingIntent.FLAG_UPDATE_CURRENT;
		}

		// Distinct request codes keep the three PendingIntents apart: the intents differ only in
		// extras, which PendingIntent matching ignores, so with a single code FLAG_UPDATE_CURRENT
		// would give all three the last extras.
		PendingIntent intentAccept = PendingIntent.getActivity(this, 2075, acceptIntent, flag);
		PendingIntent intentCancel = PendingIntent.getActivity(this, 2076, cancelIntent, flag);
		PendingIntent intentContent = PendingIntent.getActivity(this, 2077, contentIntent, flag);


		// answer and reject labels use their own colours
		notificationBuilder.setContentText(message)
				.setContentTitle(userName)
				.setSmallIcon(R.drawable.ic_icon_availability)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setCategory(Notification.CATEGORY_CALL)
				.addAction(R.drawable.ic_callnow,coloredText(R.string.answer, R.color.call_answer),intentAccept)
				.addAction(R.drawable.ic_callnow,coloredText(R.string.reject, R.color.call_reject),intentCancel)
				.setOngoing(true)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setFullScreenIntent(intentContent,true);

		Notification notification = notificationBuilder.build();
		// FLAG_INSISTENT repeats the sound until the notification is cancelled or the notification
		// shade is opened.
		notification.flags = Notification.FLAG_INSISTENT;

		notificationManager.notify(tag,id,notification);

	}

	/**
	 * Parses the login reply and returns one status: "error", "update", "incorrect",
	 * "notactivated", "newuser", "blocked" or "success". The checks run in that order, so a reply
	 * with an outdated version reports "update" whatever LoginSuccess says. Only "success" fills
	 * the session fields, saves them and starts translateTypeHint; any exception gives "error",
	 * but fields assigned before it keep their new values.
	 */
	public String applyLoginResponse(String data){
		try {
			Element xmlElement = utils.parseXml(data);

			//return error
			if (utils.getTagText(xmlElement, "AppVersion")
					.trim()
					.length()==0){
				return "error";
			}

			//return need update
			if (!utils.getTagText(xmlElement, "AppVersionCode")
					.contains(String.valueOf(appVersionCode))){
				// The version test is a substring match on AppVersionCode: with code 12, a tag of
				// "11,12" passes, while "13" sets updateUrl and returns "update".
				updateUrl =utils.getTagText(xmlElement, "UpdateURL");
				return "update";
			}

			//return incorrect password
			if (utils.getTagText(xmlElement, "LoginSuccess")
					.equals("No")){
				return "incorrect";
			}

			//return need activation
			if (utils.getTagText(xmlElement, "LoginSuccess")
					.equals("NotActivated")){
				return "notactivated";
			}

			//return new user
			if (utils.getTagText(xmlElement, "LoginSuccess")
					.equals("newuser")){
				return "newuser";
			}

			//return blocked user
			if (utils.getTagText(xmlElement, "LoginSuccess")
					.equals("blocked")){
				return "blocked";
			}

			//if success ->  process data
			updateUrl = "market://details?id=com.calnoza.lringoplus";

			youtubeKey = utils.getTagText(xmlElement, "youtube_key");
			turnHost = utils.getTagText(xmlElement, "cturn_host");
			turnUser = utils.getTagText(xmlElement, "cturn_user");
			turnPass = utils.getTagText(xmlElement, "cturn_password");

			//ads
			showChatAd = utils.getTagText(xmlElement, "show_chat_ad");
			showPlayAd = utils.getTagText(xmlElement, "show_play_ad");
			showProfileAd = utils.getTagText(xmlElement, "show_profile_ad");
			try {
				// Missing or non-numeric values fall back to 10 for both ad counts and 5 for
				// earningRate.
				chatCountForAd = Integer.parseInt(utils.getTagText(xmlElement, "chat_count_for_ad"));
			} catch (Exception e) {
				chatCountForAd = 10;
			}
			try {
				playCountForAd = Integer.parseInt(utils.getTagText(xmlElement, "play_count_for_ad"));
			} catch (Exception e) {
				playCountForAd = 10;
			}
			try {
				earningRate = Integer.parseInt(utils.getTagText(xmlElement, "earning_rate"));
			} catch (Exception e) {
				earningRate = 5;
			}

			aiWelcomeText = utils.getTagText(xmlElement, "ai_welcome_txt");

			userId = utils.getTagText(xmlElement, "username");
			sessionId = utils.getTagText(xmlElement, "SessionId");
			userName = utils.getTagText(xmlElement, "FirstName")+ " "+ utils.getTagText(xmlElement, "LastName");
			imageFlag = utils.getTagText(xmlElement, "ImageFlag");
			profilePicFlag = utils.getTagText(xmlElement, "Profilepic");
			language = utils.getTagText(xmlElement, "Language");
			country = utils.getTagText(xmlElement, "Country");
			statusMsg = utils.getTagText(xmlElement, "StatusMsg");
			gender = utils.getTagText(xmlElement, "Gender");
			latitude = utils.getTagText(xmlElement, "lat");
			longitude = utils.getTagText(xmlElement, "lon");
			// The code comes from the language name through languageCodeFor, not from the reply;
			// an unknown name gives "en".
			languageCode = languageCodeFor(language);
			gcmKey = utils.getTagText(xmlElement, "gcm");

			paypalAccount = utils.getTagText(xmlElement, "PaypalId");

			loginType= utils.getTagText(xmlElement, "logintype");

			notifyCount=0;

			// Server time minus device UTC in milliseconds: ServerTime 12:00:05 against a device
			// clock at 12:00:00 gives 5000.
			serverTimeOffset = utils.parseDate(utils.getTagText(xmlElement, "ServerTime")).getTime() - utils.utcNow().getTime();
			registeredTime = utils.normalizeDate(utils.getTagText(xmlElement, "when"));

			defaultAvatar = BitmapFactory.decodeResource(this.getResources(), R.drawable.profilepic);
			hasProfilePic = true;

			// avatarBase64 is replaced only when ImageFlag is true; otherwise the value already in
			// memory is saved below.
			if (imageFlag.equalsIgnoreCase("true")) {
				avatarBase64 = utils.getTagText(xmlElement, "avatar");
            }

            affIdValue = utils.getTagText(xmlElement, "amzf");

			context = getApplicationContext();
			SharedPreferences prefs = context.getSharedPreferences("MySessionFile", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("USERID", userId);
			editor.putString("SESSIONID", sessionId);
			editor.putString("MYNAME", userName);
			editor.putString("MYIMAGEFLAG", imageFlag);
			editor.putString("MYPROFILEPICFLAG", profilePicFlag);
			editor.putString("MYLANGUAGE", language);
			editor.putString("MYCOUNTRY", country);
			editor.putString("MYSTATUSMSG", statusMsg);
			editor.putString("MYGENDER", gender);
			editor.putString("MYLAT", latitude);
			editor.putString("MYLON", longitude);
			editor.putString("MYLANGUAGECODE", languageCode);
			editor.putString("MYBITMAPSTRING", avatarBase64);
			// These two go straight from the reply into the file without updating
			// emailNotifications or searchable; loadSession picks them up.
			editor.putString("MYEMAILNOTIFICATION", utils.getTagText(xmlElement, "EmailNotify"));
			editor.putString("IAMVISIBLE", utils.getTagText(xmlElement, "Searchable"));
            editor.putString("MYAFFID", affIdValue);

			editor.putString("CTURNHOST", turnHost);
			editor.putString("CTURNUSER", turnUser);
			editor.putString("CTURNPASS", turnPass);

			editor.putInt("EARNINGRATE", earningRate);
			editor.putString("PAYPALACCOUNT", paypalAccount);

			editor.putString("REGISTEREDTIME", registeredTime);

			editor.putInt("CHATCOUNTCONFIG", chatCountForAd);
			editor.putInt("PLAYCOUNTCONFIG", playCountForAd);
			editor.putString("AIWELCOMETEXT", aiWelcomeText);

			editor.putString("SHOWCHATAD", showChatAd);
			editor.putString("SHOWPLAYAD", showPlayAd);
			editor.putString("SHOWPROFILEAD", showProfileAd);

			editor.commit();

			// Runs after languageCode has been set and saved, which translateTypeHint needs.
			translateTypeHint();

			return "success";
        } catch (Exception ef) {
            return "error";
        }

	}


	/**
	 * Asks the server, via /ivclr, to clear the incoming-call state for macadd; the reply goes
	 * through handleResponse.
	 */
	public void clearIncomingVideoCall(String macadd){
		AsyncTask task = new ServerRequestTask();
		String[] params = {
				serverUrl+"/ivclr?u="+userId+"&s="+sessionId+"&c="+macadd
		};

		task.execute(params);

	}

    public boolean isVideoCallNotificationActive(){
	    // Looks for the call notification by id 7 and tag VideoCall among this app's active
	    // notifications.
	    for (StatusBarNotification notif : notificationManager.getActiveNotifications()) {
	        if (notif.getId() == 7 && notif.getTag().equalsIgnoreCase("VideoCall"))
	            return true;
	    }
	    return false;
	}

	/**
	 * Like clearIncomingVideoCall but on the /vclr path.
	 */
	public void clearVideoCall(String macadd){
		AsyncTask task = new ServerRequestTask();
		String[] params = {
				serverUrl+"/vclr?u="+userId+"&s="+sessionId+"&c="+macadd
		};

		task.execute(params);

	}

    public boolean isVideoCallNotificationFrom(String from){
	    for (StatusBarNotification notif : notificationManager.getActiveNotifications()) {
	        if (notif.getId() == 7 && notif.getTag().equalsIgnoreCase("VideoCall")){
				// Decides on the first VideoCall notification found: true if its title equals from
				// ignoring case, false otherwise, without looking at any others.
				if (from.equalsIgnoreCase(notif.getNotification().extras.getString("android.title"))){
					return true;
				}else{
					return false;
				}
			}
	    }
	    return false;
	}


	/**
	 * Removes every notification this app has posted, ongoing call notifications included.
	 */
	public void cancelAllNotifications(){
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
	}

	/**
	 * This shares the "CalnozaPlus" id with showMessageNotification. Whichever call creates it
	 * first fixes its sound.
	 */
	public void createNotificationChannel() {
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
				.build();

		Boolean isForeground=isAppVisible;
		int importance = isForeground? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel channel = new NotificationChannel("CalnozaPlus", "CalnozaPlus", importance);
		channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.customize), audioAttributes);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		channel.setImportance(importance);
		channel.enableLights(true);
		// Vibration is enabled only when vibrationEnabled is set; quiet hours play no part in this
		// channel.
		if (vibrationEnabled){
			channel.enableVibration(true);
		}

		notificationManager.createNotificationChannel(channel);
	}

	/**
	 * The stored value is a deadline in epoch milliseconds. The first call finds none, sets it
	 * 14400000 ms (four hours) ahead and returns false; later calls return true once the clock
	 * passes it, and it stays due until setInvitePopUpDelay moves it.
	 */
	public boolean isInviteFriendsPopUpDue() {
		long initTime = context.getSharedPreferences("MySessionFile", Context.MODE_PRIVATE).getLong("INVITE_FRIENDS_POP_UP_WAITING_TIME", -1);
		if (initTime == -1) {
			setInvitePopUpDelay(14400000L);
			return false;
		} else {
			return System.currentTimeMillis() > initTime;
		}
	}

	/**
	 * Stores now + delay under its own key; a null delay throws on unboxing.
	 */
	public void setEarnPopUpDelay(Long delay) {
		SharedPreferences pref = context.getSharedPreferences("MySessionFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("POP_UP_EARN_WAITING_TIME", System.currentTimeMillis() + delay);
		editor.commit();
	}

	/**
	 * True once utils.minutesBetween reports more than 30 for registeredTime; exactly 30 is not
	 * enough.
	 */
	public boolean isRegisteredLongAgo() {
		long registeredTimeLong = utils.minutesBetween(registeredTime, serverTimeOffset);
		return registeredTimeLong > 30;
	}

	public void setInvitePopUpDelay(Long delay) {
		SharedPreferences pref = context.getSharedPreferences("MySessionFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("INVITE_FRIENDS_POP_UP_WAITING_TIME", System.currentTimeMillis() + delay);
		editor.commit();
	}

	public void setPopUpDelay(Long delay) {
		SharedPreferences pref = context.getSharedPreferences("MySessionFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("POP_UP_WAITING_TIME", System.currentTimeMillis() + delay);
		editor.commit();
	}

	/**
	 * Refreshes unreadCount from messageStore as a side effect; any non-zero count gives true.
	 */
	public Boolean hasNewItems() {
		Integer countItems = messageStore.countUnread();
		unreadCount = countItems;

			return countItems.intValue() != 0;
	}

	/**
	 * Same first-call rule as isInviteFriendsPopUpDue, on its own key POP_UP_WAITING_TIME.
	 */
	public boolean isPopUpDue() {
		long initTime = context.getSharedPreferences("MySessionFile", Context.MODE_PRIVATE).getLong("POP_UP_WAITING_TIME", -1);
		if (initTime == -1) {
			setPopUpDelay(14400000L);
			return false;
		} else {
			return System.currentTimeMillis() > initTime;
		}
	}

	/**
	 * Exceptions from Toast are swallowed, so on a thread without a Looper the toast just does not
	 * appear.
	 */
	public void showErrorToast(){
		try {
			Toast.makeText(this, "Error occured", Toast.LENGTH_SHORT).show();
		}catch(Exception e){
		}
	}


	/**
	 * Sends one translation request and, on the main thread, stores or shows the result. The
	 * request fields travel through the background step and back as one string, because
	 * onPostExecute receives a single value.
	 */
	private class TranslateTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] objects) {
			return fetchTranslation((String[]) objects);
		}

		@Override
		protected void onPostExecute( Object data )
		{
			applyTranslation((String) data);
		}

		protected String fetchTranslation(String... params){

			String data = "";
			String from=params[0];
			String name=params[1];
			String message=params[2];
			String textLanguageCode=params[3];
			String messageType=params[4];
			// Swaps the built-in service address for translateUrl(), so the calnoza.translateUrl
			// property redirects every request while source, target and q stay as built.
			String stringUrl = params[5].replace(TRANSLATE_URL, translateUrl());
			String messageDate=params[6];
			String messageId = params[7];


			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(stringUrl);

			try {

				HttpResponse response = client.execute(request);
				InputStream in = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader
						(new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					data += line;
				}

			} catch (Exception e) {

				// On failure, data keeps whatever was read so far, possibly nothing.
				// applyTranslation then finds no data object in it and keeps the text untranslated.
				e.printStackTrace();

			}


			// the request fields travel with the response so that onPostExecute can split them again
			return data+"rrqqss<>ssqqrr"+from+"rrqqss<>ssqqrr"+name+"rrqqss<>ssqqrr"+message+"rrqqss<>ssqqrr"+textLanguageCode+"rrqqss<>ssqqrr"+messageType+"rrqqss<>ssqqrr"+messageDate+"rrqqss<>ssqqrr"+messageId;

		}

		protected void applyTranslation(String data){
			// Splits back into eight fields. No field may contain the separator, and because split
			// drops trailing empty strings, an empty messageId leaves fields[7] out of range.
			String[] fields=data.split("rrqqss<>ssqqrr");
			String responseBody=fields[0];
			String from=fields[1];
			String name=fields[2];
			String message=fields[3];
			String textLanguageCode=fields[4];
			String messageType=fields[5];
			String date=fields[6];
			String messageId=fields[7];
			try {
				// A body that does not start with "{" is parsed as "{}" instead of throwing
				// JSONException.
				JSONObject obj = new JSONObject(responseBody.trim().startsWith("{") ? responseBody : "{}");

				JSONObject dataObject = obj.optJSONObject("data");
				if (dataObject != null) {
					JSONArray translations = dataObject.getJSONArray("translations");
					// Only the first translation is used; an empty translations array throws
					// JSONException, caught below, and nothing is stored.
					JSONObject result = translations.getJSONObject(0);
					String translatedText = result.getString("translatedText");
					// Html.fromHtml turns HTML entities in the service's reply back into
					// characters, for example &#39; into an apostrophe.
					String HTMLString = Html.fromHtml(translatedText).toString();

					if (messageType.equalsIgnoreCase("TypeHint")) {

						typeHint= HTMLString;


					}else if (messageType.equalsIgnoreCase("chatSend")) {

						// A sent message keeps the user's text as original and the English
						// translation as shown text, unread "false"; SendAiChat hands the
						// translation and message id to HomeActivity.
						addChatMessage(from, name, message, HTMLString, textLanguageCode, "sent", "", "false", "false", "", "", "", "", date, messageId, "false", "","false");

						if (isAppVisible){
							openHomeWithExtras(message,HTMLString,"RefreshChat",date);
							openHomeWithExtras(HTMLString,messageId,"SendAiChat","");
							openHomeWithExtras("","","RefreshChats","");

						}
					} else {
						// A received message keeps the original and its translation into the
						// user's language, marked unread.
						addChatMessage(from, name, message, HTMLString, textLanguageCode, "received", "", "false", "false", "", "", "", "", date, messageId, "false", "","true");

						if (isAppVisible) {

							openHomeWithExtras(message,HTMLString,"RefreshChat",date);
							openHomeWithExtras("","","RefreshChats","");
							// While visible, a notification is posted only when another chat is
							// open and both switches are on; while hidden, the switches alone
							// decide.
							if ((!isAppVisible || !currentChatName.equalsIgnoreCase("Chat" + from))) {
								if ((!isAppVisible || !currentChatName.equalsIgnoreCase("Chat" + from)) && (phoneNotifications && messageNotifications)) {
									showMessageNotification(1, "Chat", HTMLString, textLanguageCode, name, from, userId);

								}
							}

						} else {
							if (phoneNotifications && messageNotifications) {
								showMessageNotification(1, "Chat", HTMLString, textLanguageCode, name, from, userId);
							}
						}

					}


				} else {
					// With no data object, the original text is stored and shown in place of a
					// translation in every branch.
					if (messageType.equalsIgnoreCase("TypeHint")) {

						typeHint= message;


					}else if (messageType.equalsIgnoreCase("chatSend")) {

						addChatMessage(from, name, message, message, textLanguageCode, "sent", "", "false", "false", "", "", "", "", date, messageId, "false", "","false");

						if (isAppVisible){
							openHomeWithExtras(message,message,"RefreshChat",date);
							openHomeWithExtras(message,messageId,"SendAiChat","");
							openHomeWithExtras("","","RefreshChats","");
						}

					} else {

						addChatMessage(from, name, message, message, textLanguageCode, "received", "", "false", "false", "", "", "", "", date, messageId, "false", "","true");

						// Unlike the translated branch, a visible app gets only the refreshes
						// here, with no notification.
						if (isAppVisible) {
							openHomeWithExtras(message,message,"RefreshChat",date);
							openHomeWithExtras("","","RefreshChats","");
						} else {
							if (phoneNotifications && messageNotifications) {
								showMessageNotification(1, "Chat", message, textLanguageCode, name, from, userId);
							}
						}

					}
				}

			} catch (JSONException e) {
				// A JSONException leaves the message unstored; other runtime exceptions are not
				// caught here.
				e.printStackTrace();
			}
		}

	}

	/** The Google account last signed in on this device; its e-mail is null while there is none. */
	public class AccountInfo {
		public String getEmail() {
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(Global_objects.this);
			return account == null ? null : account.getEmail();
		}
	}

	// the lucky draw's sales (the post's percentage) and the default draw's photo
	public int luckyDrawSold = 0, luckyDrawTotal = 0;
	public String draftFile = "";
	// the translation service's address; the setting calnoza.translateUrl points it elsewhere
	static final String TRANSLATE_URL = "https://www.googleapis.com/language/translate/v2";
	// the address as the setting gives it, for the translations that HomeActivity asks
	public static String translateUrl() {
		// When the property is unset this returns the constant itself, so the replace in
		// fetchTranslation leaves the URL unchanged.
		return System.getProperty("calnoza.translateUrl", TRANSLATE_URL);
	}
}
