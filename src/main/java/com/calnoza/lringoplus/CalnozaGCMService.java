/*
 * Receives Firebase Cloud Messaging pushes and token refreshes, and turns them into stored chat
 * entries, screen refreshes and notifications. onMessageReceived binds the Global_objects
 * application and its message store to fields. It drops any push whose toUserId is not the
 * signed-in user, then branches on the decoded type field. Branches combine three effects: writing
 * to the store, calling openHomeWithExtras when the app is visible, and showing a notification
 * gated by the user's settings. handleImageMessage, handleVideoMessage and fetchThumbnail read the
 * globals and chatRepository fields, so they work only after onMessageReceived has set them.
 */
package com.calnoza.lringoplus;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import adapters.MessageDatabase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Element;

public class CalnozaGCMService extends FirebaseMessagingService {
    private static final Object serviceClass;
    private AppUtils xmlParser;
    private MessageDatabase chatRepository;
    /**
     * Set from getApplication at the start of each onMessageReceived call; the media helpers and
     * fetchThumbnail depend on that having happened first.
     */
    private Global_objects globals;

    static {
        serviceClass = CalnozaGCMService.class;
    }

    /**
     * Stores an incoming video as a received chat entry, then either refreshes the visible app or
     * notifies. It differs from handleImageMessage only in the label string and in the sixteenth
     * and seventeenth addChatMessage arguments: "true" instead of "false", and mediaIdentifier,
     * which onMessageReceived fills from VideoId. When the app is visible it sends
     * RefreshChatImage with the secret, attachment and message IDs, then RefreshChats, and returns
     * without notifying. Otherwise a notification needs both phoneNotifications and
     * messageNotifications on.
     */
    public void handleVideoMessage(String message, 
        String languageCode, 
        String userIdentifier, 
        String userName, 
        String messageType, 
        String videoSecret, 
        String attachmentId, 
        String timestamp, 
        String messageIdentifier, 
        String mediaIdentifier) {

        // Passed as the seventh addChatMessage argument, so video entries are stored with an empty
        // date string.
        String currentDate = "";
        this.globals.addChatMessage(userIdentifier, userName, message, getString(R.string.mediaVideo), globals.languageCode, "received", currentDate, "false", "true", "false", videoSecret, attachmentId, message, timestamp, messageIdentifier, "true", mediaIdentifier, "true");
        
        if (this.globals.isAppVisible.booleanValue()) {
            this.globals.openHomeWithExtras(videoSecret, attachmentId, "RefreshChatImage", messageIdentifier);
            this.globals.openHomeWithExtras("", "", "RefreshChats", "");
            return;
        }

        if (this.globals.phoneNotifications.booleanValue() && this.globals.messageNotifications.booleanValue()) {
            this.globals.showMessageNotification(1, "Chat", getString(R.string.mediaVideo), this.globals.languageCode, userName, userIdentifier, this.globals.userId);
        }
    }

    /**
     * Publishes a new registration token in four places: a local broadcast with action
     * tokenReceiver and extra token, the gcmToken field, the registration_id string setting, and
     * registerToken. It reads the application through getApplication, not the globals field,
     * because onNewToken can run in an instance where onMessageReceived never set that field.
     */
    public void storeToken(String token) {
        Intent intent = new Intent("tokenReceiver");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtra("token", token));
        Global_objects globalsApp = (Global_objects) getApplication();
        globalsApp.gcmToken = token;
        globalsApp.putStringSetting("registration_id", token);
        globalsApp.registerToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Bound on every push; loadSession runs before userId is read below, so the address check
        // sees whatever session state it loads.
        this.globals = (Global_objects) getApplication();
        this.globals.loadSession();
        this.chatRepository = this.globals.messageStore;
        Map<String, String> data = remoteMessage.getData();
        
        // These fields are URL-decoded; the media secrets, IDs, stream and feed keys read later
        // are passed on raw.
        String messageType = Uri.decode(data.get("type"));
        String messageFromUserId = Uri.decode(data.get("fromUserId"));
        String messageFromUserName = Uri.decode(data.get("fromUserName"));
        String messageToUserId = Uri.decode(data.get("toUserId"));
        String userId = this.globals.userId;

        // Pushes for another user, or arriving with no signed-in userId, are ignored. The
        // comparison ignores case.
        if (userId != null && userId.equalsIgnoreCase(messageToUserId)) {
            // checkstream only asks a visible Home screen to check; in the background nothing is
            // stored or shown.
            if (messageType.equalsIgnoreCase("checkstream")) {
                if (this.globals.isAppVisible.booleanValue()) {
                    this.globals.openHomeWithExtras("", "", "checkstream", "");
                    return;
                }
                return;
            }
            // notifyCount grows whether or not the app is visible, and the in-app alert and the
            // notification are independent, so both can fire.
            if (messageType.equalsIgnoreCase("Request")) {
                this.globals.notifyCount = Integer.valueOf(this.globals.notifyCount.intValue() + 1);
                if (this.globals.isAppVisible.booleanValue()) {
                    this.globals.openHomeWithExtras("", "", "RequestAlert", "");
                }
                if (this.globals.phoneNotifications.booleanValue() && this.globals.requestReceivedNotif.booleanValue()) {
                    this.globals.showMessageNotification(2, "Requests", getString(R.string.UnjumpIn) + " " + messageFromUserName, this.globals.languageCode, "Friend Request", messageFromUserId, this.globals.userId);
                    return;
                }
                return;
            }
            // Stored only if the MessageID is not already in the store, so a push delivered twice
            // yields one entry. uploadMedia runs before handleIncomingMessage, and a missing
            // MessageID is stored as xxx.
            if (messageType.equalsIgnoreCase("Message")) {
                String messageContent = Uri.decode(data.get("message"));
                String languageCode = Uri.decode(data.get("lang"));
                String messageTimestamp = Uri.decode(data.get("when"));
                String messageIdentifier = Uri.decode(data.get("MessageID"));
                
                if (!this.globals.messageStore.messageExists(messageIdentifier)) {
                    this.globals.uploadMedia(messageFromUserId, messageIdentifier);
                    this.globals.handleIncomingMessage(messageContent, languageCode, messageFromUserId, messageFromUserName, "chat", messageTimestamp, messageIdentifier == null ? "xxx" : messageIdentifier);

                    // A first message from an unknown sender adds a user row with placeholder
                    // values and starts a thumbnail fetch that can later fill in the avatar.
                    if (this.chatRepository.isNewUser(messageFromUserId)) {
                        this.chatRepository.insertUser(messageFromUserId, messageFromUserName, "false", "nothing", "false");
                        fetchThumbnail(messageFromUserId);
                        return;
                    }
                    return;
                }
                return;
            }
            // FriendAccepted only notifies, gated on phoneNotifications and requestAcceptedNotif;
            // nothing is stored or refreshed.
            if (messageType.equalsIgnoreCase("FriendAccepted")) {
                this.globals.isAppVisible.booleanValue();
                if (this.globals.phoneNotifications.booleanValue() && this.globals.requestAcceptedNotif.booleanValue()) {
                    this.globals.showMessageNotification(3, "FriendAccepted", messageFromUserName + " " + getString(R.string.UnacceptedFriend), this.globals.languageCode, messageFromUserName, messageFromUserId, this.globals.userId);
                    return;
                }
                return;
            }
            // LuckyDrawWin can both sync a visible screen and notify; the ludoWon text is
            // formatted with the fromUserId value.
            if (messageType.equalsIgnoreCase("LuckyDrawWin")) {
                if (this.globals.isAppVisible.booleanValue()) {
                    this.globals.openHomeWithExtras("", "", "EarnMoneySync", "");
                }
                if (this.globals.phoneNotifications.booleanValue()) {
                    this.globals.showMessageNotification(8, "EarnMoney", String.format(getString(R.string.ludoWon), messageFromUserId), this.globals.languageCode, "Calnoza", messageFromUserId, this.globals.userId);
                    return;
                }
                return;
            }
            // Unlike LuckyDrawWin, CoinsPurchase notifies only when the app is not visible,
            // because the visible branch returns first.
            if (messageType.equalsIgnoreCase("CoinsPurchase")) {
                if (this.globals.isAppVisible.booleanValue()) {
                    this.globals.openHomeWithExtras("", "", "EarnMoney", "");
                    return;
                } else if (this.globals.phoneNotifications.booleanValue()) {
                    this.globals.showMessageNotification(8, "EarnMoney", String.format(getString(R.string.ludoTokensAdded), messageFromUserId), this.globals.languageCode, "Calnoza", messageFromUserId, this.globals.userId);
                    return;
                } else { return; }
            }
            // A coin transfer becomes a chat-style entry through addCoinsMessage, with the same
            // MessageID duplicate check as text. The stored amount gets one leading and two
            // trailing spaces, so 50 becomes " 50  ", while the refresh and notification use the
            // bare amount.
            if (messageType.equalsIgnoreCase("tokens")) {
                String messageTokens = Uri.decode(data.get("message"));
                String messageTimestamp = Uri.decode(data.get("when"));
                // Only this branch normalizes the when timestamp; the text and media branches
                // store it as received.
                String normalizedDate = this.globals.utils.normalizeDate(messageTimestamp);
                String messageIdentifier = Uri.decode(data.get("MessageID"));
                
                if (!this.globals.messageStore.messageExists(messageIdentifier)) {
                    this.globals.uploadMedia(messageFromUserId, messageIdentifier);
                    this.globals.addCoinsMessage(messageFromUserId, messageFromUserName, "received", "coins", "tokens", "false", "false", "false", "received", "", "", messageIdentifier, "false", normalizedDate, "false", " " + messageTokens + "  ", "true");

                    // This new-sender check does not return, so the refresh and notification below
                    // still run for a first transfer.
                    if (this.chatRepository.isNewUser(messageFromUserId)) {
                        this.chatRepository.insertUser(messageFromUserId, messageFromUserName, "false", "nothing", "false");
                        fetchThumbnail(messageFromUserId);
                    }
                    if (this.globals.isAppVisible.booleanValue()) {
                        this.globals.openHomeWithExtras(messageTokens, "", "tokensrefresh", "");
                        this.globals.openHomeWithExtras("", "", "RefreshChats", "");
                    }
                    if (this.globals.phoneNotifications.booleanValue()) {
                        this.globals.showMessageNotification(8, "Chat", String.format(getString(R.string.coinsReceived), messageTokens), this.globals.languageCode, messageFromUserName, messageFromUserId, this.globals.userId);
                        return;
                    }
                    return;
                }
                return;
            }
            // A read receipt updates records keyed by the sender ID and by MessageID, then tells a
            // visible Home screen which message to redraw.
            if (messageType.equalsIgnoreCase("READSTATUS")) {
                this.chatRepository.markChatNotReadByFriend(messageFromUserId);
                this.chatRepository.markMessageReadByFriend(Uri.decode(data.get("MessageID")));
                if (this.globals.isAppVisible.booleanValue()) {
                    this.globals.openHomeWithExtras(messageFromUserId, Uri.decode(data.get("MessageID")), "RefreshReadStatus", "");
                    return;
                }
                return;
            }
            if (messageType.equalsIgnoreCase("Teststate")) {
                this.globals.testConnection("Android");
                return;
            }
            // Image pushes reuse the text branch's duplicate and new-sender handling, with empty
            // message text and the raw ImageSecret and ImageId.
            if (messageType.equalsIgnoreCase("image")) {
                String messageTimestamp = Uri.decode(data.get("when"));
                String messageIdentifier = Uri.decode(data.get("MessageID"));
                
                if (!this.globals.messageStore.messageExists(messageIdentifier)) {
                    handleImageMessage("", Uri.decode(data.get("lang")), messageFromUserId, messageFromUserName, "image", data.get("ImageSecret"), data.get("ImageId"), messageTimestamp, messageIdentifier);

                    if (this.chatRepository.isNewUser(messageFromUserId)) {
                        this.chatRepository.insertUser(messageFromUserId, messageFromUserName, "false", "nothing", "false");
                        fetchThumbnail(messageFromUserId);
                        return;
                    }
                    return;
                }
                return;
            }
            // Video pushes take the ImageSecret and ImageId fields as the video's secret and
            // attachment and add VideoId as the media identifier.
            if (messageType.equalsIgnoreCase("video")) {
                String messageTimestamp = Uri.decode(data.get("when"));
                String messageIdentifier = Uri.decode(data.get("MessageID"));
                
                if (!this.globals.messageStore.messageExists(messageIdentifier)) {
                    handleVideoMessage("", Uri.decode(data.get("lang")), messageFromUserId, messageFromUserName, "image", data.get("ImageSecret"), data.get("ImageId"), messageTimestamp, messageIdentifier, data.get("VideoId"));

                    if (this.chatRepository.isNewUser(messageFromUserId)) {
                        this.chatRepository.insertUser(messageFromUserId, messageFromUserName, "false", "nothing", "false");
                        fetchThumbnail(messageFromUserId);
                        return;
                    }
                    return;
                }
                return;
            }
            // Every type except feedcomment and ldcomment enters this block, where each recognized
            // type returns and anything unmatched is dropped at its end; only the two comment
            // types reach the code after it.
            if (!messageType.equalsIgnoreCase("feedcomment") && !messageType.equalsIgnoreCase("ldcomment")) {
                if (messageType.equalsIgnoreCase("newpost")) {
                    if (this.globals.isAppVisible.booleanValue()) {
                        this.globals.openHomeWithExtras("", "", "setNotifyAlert", "");
                    }
                    // New-post and new-stream notifications depend only on newPostNotif, not on
                    // phoneNotifications.
                    if (this.globals.newPostNotif.booleanValue()) {
                        this.globals.showMessageNotification(5, "FeedComment", messageFromUserName + " " + getString(R.string.levelUnpostedPost), this.globals.languageCode, messageFromUserName, data.get("keyid") + "<<<<<xxxxx>>>>>" + data.get("fsecret"), this.globals.userId);
                        return;
                    }
                    return;
                }
                if (messageType.equalsIgnoreCase("newstream")) {
                    if (this.globals.isAppVisible.booleanValue()) {
                        this.globals.openHomeWithExtras("", "", "setStreamsAlert", "");
                    }
                    if (this.globals.newPostNotif.booleanValue()) {
                        // The stream argument joins seven values with a fixed separator: streamid,
                        // token, sender name, literal false, literal null, streamid again and
                        // StreamType. vcallr builds the same first six without StreamType, so
                        // field order matters wherever these strings are split.
                        this.globals.showMessageNotification(6, "NewStream", messageFromUserName + " " + getString(R.string.levelUnstreamedStream), this.globals.languageCode, messageFromUserName, data.get("streamid") + "rrqqss<>ssqqrr" + data.get("token") + "rrqqss<>ssqqrr" + messageFromUserName + "rrqqss<>ssqqrr" + "false" + "rrqqss<>ssqqrr" + "null" + "rrqqss<>ssqqrr" + data.get("streamid") + "rrqqss<>ssqqrr" + data.get("StreamType"), this.globals.userId);
                        return;
                    }
                    return;
                }
                if (messageType.equalsIgnoreCase("vcallr")) {
                    if (this.globals.isAppVisible.booleanValue()) {
                        this.globals.openHomeWithExtras(messageFromUserId, data.get("streamid"), "isVideoCalling", "");
                    }
                    // A call notifies only when isPaused is false, no video call notification is
                    // showing and phoneNotifications is on, so a second call push adds nothing
                    // while one is shown.
                    if (!this.globals.isPaused.booleanValue() && !this.globals.isVideoCallNotificationActive() && this.globals.phoneNotifications.booleanValue()) {
                        this.globals.showVideoCallNotification(7, "VideoCall", getString(R.string.unvideoCalling), messageFromUserId, messageFromUserName, data.get("streamid") + "rrqqss<>ssqqrr" + data.get("token") + "rrqqss<>ssqqrr" + messageFromUserName + "rrqqss<>ssqqrr" + "false" + "rrqqss<>ssqqrr" + "null" + "rrqqss<>ssqqrr" + data.get("streamid"), this.globals.userId);
                        return;
                    }
                    return;
                }
                // vcallc and vcallic are handled the same: if the showing call notification came
                // from this sender's name, every notification is cancelled, and a visible app gets
                // CancelVideoCall with both user IDs.
                if (messageType.equalsIgnoreCase("vcallc")) {
                    if (this.globals.isVideoCallNotificationFrom(messageFromUserName)) {
                        this.globals.cancelAllNotifications();
                    }
                    if (this.globals.isAppVisible.booleanValue()) {
                        this.globals.openHomeWithExtras(messageFromUserId, messageToUserId, "CancelVideoCall", "");
                        return;
                    }
                    return;
                }
                if (messageType.equalsIgnoreCase("vcallic")) {
                    if (this.globals.isVideoCallNotificationFrom(messageFromUserName)) {
                        this.globals.cancelAllNotifications();
                    }
                    if (this.globals.isAppVisible.booleanValue()) {
                        this.globals.openHomeWithExtras(messageFromUserId, messageToUserId, "CancelVideoCall", "");
                        return;
                    }
                    return;
                }
                // ivcallr has an effect only while the app is visible.
                if (messageType.equalsIgnoreCase("ivcallr") && this.globals.isAppVisible.booleanValue()) {
                    this.globals.openHomeWithExtras(messageFromUserId, messageToUserId, "informVideoCallReceived", "");
                    return;
                }
                return;
            }
            
            // Comment pushes notify when commentsNotif is on, passing the raw type string where
            // other branches pass a fixed label such as Chat.
            if (this.globals.isAppVisible.booleanValue()) {
                this.globals.openHomeWithExtras("", "", "setNotifyAlert", "");
            }
            if (this.globals.commentsNotif.booleanValue()) {
                this.globals.showMessageNotification(4, messageType, messageFromUserName + " " + getString(R.string.unpostedPost), this.globals.languageCode, messageFromUserName, data.get("keyid") + "<<<<<xxxxx>>>>>" + data.get("fsecret"), this.globals.userId);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        storeToken(token);
    }

    /**
     * Stores an incoming image as a received chat entry labelled with mediaImage, then refreshes
     * the visible chat or, in the background, notifies when phoneNotifications and
     * messageNotifications are both on.
     */
    public void handleImageMessage(String message, String languageCode, String userIdentifier, String userName, String mediaType, String imageSecret, String imageId, String timestamp, String messageIdentifier) {
        this.globals.addChatMessage(userIdentifier, userName, message, getString(R.string.mediaImage), globals.languageCode, "received", "", "false", "true", "false", imageSecret, imageId, message, timestamp, messageIdentifier, "false", "", "true");
        if (this.globals.isAppVisible.booleanValue()) {
            this.globals.openHomeWithExtras(imageSecret, imageId, "RefreshChatImage", messageIdentifier);
            this.globals.openHomeWithExtras("", "", "RefreshChats", "");
            return;
        }
        if (this.globals.phoneNotifications.booleanValue() && this.globals.messageNotifications.booleanValue()) {
            this.globals.showMessageNotification(1, "Chat", getString(R.string.mediaImage), this.globals.languageCode, userName, userIdentifier, this.globals.userId);
        }
    }

    /**
     * The ID passed in is sent as the UserName query value, next to the current user's ID.
     */
    private void fetchThumbnail(String userName) {
        new ThumbnailFetchTask().execute(this.globals.serverUrl + "/getThumb?UserName=" + userName + "&CurrentUser=" + this.globals.userId);
    }

    /**
     * Downloads the getThumb reply off the main thread; onPostExecute runs on the main thread,
     * where chatRepository is updated.
     */
    private class ThumbnailFetchTask extends AsyncTask<String, Void, String> {
        private ThumbnailFetchTask() {
        }

        @Override
        protected String doInBackground(String... urls) {
            // Lines are joined without separators, so a body of a then b arrives as ab. On an
            // exception, whatever was read so far is returned, which is empty when nothing was
            // read.
            String responseText = "";
            String url = urls[0];
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                InputStream inputStream = httpResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        return responseText;
                    }
                    responseText = responseText + line;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseText;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only a reply whose requestId is getthumb and whose ImageFlag is true updates a user
            // row, using the avatar text and the UserId from the reply.
            CalnozaGCMService.this.xmlParser = new AppUtils();
            Element rootElement = CalnozaGCMService.this.xmlParser.parseXml(result);
            if (CalnozaGCMService.this.xmlParser.getTagText(rootElement, "requestId").equalsIgnoreCase("getthumb")) {
                String imageFlag = CalnozaGCMService.this.xmlParser.getTagText(rootElement, "ImageFlag");
                if (imageFlag.equalsIgnoreCase("true")) {
                    String thumbnailUrl = CalnozaGCMService.this.xmlParser.getTagText(rootElement, "avatar");
                    CalnozaGCMService.this.chatRepository.updateUser(CalnozaGCMService.this.xmlParser.getTagText(rootElement, "UserId"), "true", thumbnailUrl, "false");
                }
            }
        }
    }
}
