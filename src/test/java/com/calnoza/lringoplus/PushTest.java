package com.calnoza.lringoplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.fragments.ChatFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.TimeZone;

import com.google.firebase.messaging.RemoteMessage;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * push() reads the bob field for the sender, so reassigning it changes who a push comes from.
 */
public class PushTest extends AppTestBase {

	Backend.User ann, bob;
	ActivityController<HomeActivity> home;
	/**
	 * Created by Robolectric's setupService, so its lifecycle has already started.
	 */
	CalnozaGCMService service;

	/**
	 * Every test calls this first; push() and the notification helpers need the users and the
	 * service it sets up.
	 */
	void signedIn() {
		ann = registered("u500001", "ann@example.org", "secret99", "Ann", "Lee");
		bob = registered("u500002", "bob@example.org", "secret99", "Bob", "Ray");
		// The home screen is kept as a controller so tests can hand it new intents.
		home = ChatTest.home(this, ann);
		service = Robolectric.setupService(CalnozaGCMService.class);
	}

	/** Hands the service a data message from Bob to Ann, as Firebase Messaging would. */
	void push(String type, String... keysAndValues) {
		// Every push is from Bob to Ann unless the extra pairs replace those keys.
		Bundle data = new Bundle();
		data.putString("type", type);
		data.putString("fromUserId", bob.id);
		data.putString("fromUserName", bob.fullName());
		data.putString("toUserId", ann.id);
		// Takes the extras as key, value pairs; an odd count throws on the missing value.
		for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
		// Calls the service directly instead of going through Firebase.
		service.onMessageReceived(new RemoteMessage(data));
		// Runs the main-thread work that the handler posted, so checks right after a push see its
		// effects.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	void message(String id, String text) {
		// The message date is now, and the id doubles as the message's id.
		push("Message", "message", text, "lang", "en", "when", Backend.formatDate(new java.util.Date()), "MessageID", id);
		// Returns only once the message is in the store, so the notification checks that follow
		// are not too early.
		waitFor(() -> app.messageStore.messageExists(id));
	}

	ShadowNotificationManager notifications() {
		return shadowOf(app.notificationManager);
	}

	static String text(Notification n) {
		// The notification's body text.
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * Trace of notification ids: Chat 1, Requests 2, FriendAccepted 3, feedcomment 4, VideoCall 7,
	 * and coins 8 under the Chat tag.
	 */
	@Test
	public void dataMessagesStoreOrRefreshWhatTheirTypeSaysAndPostTheirNotifications() throws Exception {
		signedIn();
		// The chat list is opened so that it can show the new last message.
		home.get().openSection("Chats", null);
		ChatTest.shown(home.get(), "Chats");
		message("p1", "Hello there");
		// Each stored message is reported once to the server with its id in "mt".
		waitFor(() -> backend.requests("umds").size() == 1);
		assertEquals("p1", backend.requests("umds").get(0).get("mt"));
		Notification chat = notifications().getNotification("Chat", 1);
		assertEquals("Bob Ray", chat.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello there", text(chat));
		ChatTest.deliver(home);
		android.widget.ListView list = home.get().findViewById(R.id.chat_list);
		assertEquals(java.util.Arrays.asList("Hello there"), ChatTest.column(list, R.id.LastMessage));

		push("Request");
		assertEquals("Friend request from Bob Ray", text(notifications().getNotification("Requests", 2)));
		push("FriendAccepted");
		assertEquals("Bob Ray accepted your friend request", text(notifications().getNotification("FriendAccepted", 3)));
		push("feedcomment", "keyid", "k1", "fsecret", "s1");
		assertEquals("Bob Ray commented on a post", text(notifications().getNotification("feedcomment", 4)));
		push("tokens", "message", "25", "when", "2024-01-01 10:00:00", "MessageID", "p2");
		waitFor(() -> app.messageStore.messageExists("p2"));
		// A tokens push is stored as a message and notified as a coin amount.
		assertEquals("You received 25 coins", text(notifications().getNotification("Chat", 8)));

		// A video call rings until it is rejected; rejecting clears it on the server.
		push("vcallr", "streamid", "st1", "token", "tk1");
		Notification call = notifications().getNotification("VideoCall", 7);
		// Two actions are expected, and action 1 is used below to reject the call.
		assertEquals(2, call.actions.length);
		// Waits for the server to record Bob's call as ringing for Ann.
		waitFor(() -> bob.id.equals(backend.chat.ringing.get(ann.id)));
		// Fires the reject action's PendingIntent, which cancels the notification and clears the
		// ringing on the server.
		call.actions[1].actionIntent.send();
		ChatTest.deliver(home);
		assertNull(notifications().getNotification("VideoCall", 7));
		waitFor(() -> backend.chat.ringing.isEmpty());

		// The server asks how the app is.
		push("Teststate");
		// The Teststate push makes the app report its visibility for Ann.
		waitFor(() -> Boolean.TRUE.equals(backend.chat.visible.get(ann.id)));

		// A new token is registered for the signed-in user.
		service.onNewToken("token-2");
		// A refreshed token is registered on the server for the signed-in user.
		waitFor(() -> "token-2".equals(backend.chat.tokens.get(ann.id)));
	}

	/**
	 * The stored notification settings decide whether a chat message is notified, how its channel
	 * sounds, and whether quiet hours put it in the silent group.
	 */
	@Test
	public void notificationsFollowTheStoredSettings() {
		signedIn();
		// Settings are strings; "false" turns off chat notifications entirely.
		app.putStringSetting("MYPHONENOTIFICATION", "false");
		message("q1", "Are you there?");
		assertNull(notifications().getNotification("Chat", 1));

		// With notifications off on the phone, the home screen asks for the permission.
		notifications().setNotificationsEnabled(false);
		// Notifications are on in the app but off on the phone.
		app.putStringSetting("MYPHONENOTIFICATION", "true");
		message("q0", "Hello?");
		ChatTest.deliver(home);
		// The home screen asks for POST_NOTIFICATIONS after the message.
		assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(home.get()).getLastRequestedPermission().requestedPermissions[0]);
		// Turned back on so that the checks below see notifications.
		notifications().setNotificationsEnabled(true);

		// Sound and vibration are the message channel's, as stored when it is made.
		app.putStringSetting("MYPHONENOTIFICATION", "true");
		app.putStringSetting("MYPHONENOTIFICATIONSOUND", "true");
		app.putStringSetting("MYPHONENOTIFICATIONVIBRATION", "false");
		message("q2", "Hello");
		// Sound and vibration are read from the channel named "CalnozaPlus".
		NotificationChannel channel = app.notificationManager.getNotificationChannel("CalnozaPlus");
		// The sound is the app's raw "customize" resource.
		assertEquals("android.resource://com.calnoza.lringoplus/" + R.raw.customize, String.valueOf(channel.getSound()));
		assertFalse(channel.shouldVibrate());
		// No group means the notification is not silenced.
		assertNull(notifications().getNotification("Chat", 1).getGroup());

		// Quiet hours (midnight to seven, on the phone's clock) silence it when asked for.
		app.putStringSetting("MYPHONENOTIFICATIONNIGHT", "true");
		// Saved so that the finally block can restore it for the other tests.
		TimeZone zone = TimeZone.getDefault();
		try {
			// A zone where the clock now reads 3 o'clock, inside quiet hours.
			TimeZone.setDefault(TimeZone.getTimeZone(hoursFromUtcFor(3)));
			message("q4", "Good night");
			// Inside quiet hours the notification is placed in the silent group.
			assertEquals(NotificationCompat.GROUP_KEY_SILENT, notifications().getNotification("Chat", 1).getGroup());
			// Noon lies outside quiet hours.
			TimeZone.setDefault(TimeZone.getTimeZone(hoursFromUtcFor(12)));
			message("q5", "Good morning");
			assertNull(notifications().getNotification("Chat", 1).getGroup());
		} finally {
			// Restoring the default zone keeps it from leaking into other tests.
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Only one message is stored for a repeated id, a message for another user is ignored, and a
	 * sender who was unknown is stored with name, flag and avatar.
	 */
	@Test
	public void aRepeatedOrMisaddressedPushStoresNothingMoreAndAnUnknownSenderIsStoredWithItsAvatar() {
		signedIn();
		bob.avatar = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
		message("r1", "Hi");
		// Same MessageID as the first push, so it must not be stored again.
		push("Message", "message", "Hi", "lang", "en", "when", "2024-01-01 10:00:00", "MessageID", "r1");
		// A tokens push with that same id is not stored either.
		push("tokens", "message", "5", "when", "2024-01-01 10:00:00", "MessageID", "r1");
		// A message addressed to another user id, u599999.
		Bundle other = new Bundle();
		other.putString("type", "Message");
		other.putString("fromUserId", bob.id);
		other.putString("toUserId", "u599999");
		other.putString("message", "Not for Ann");
		other.putString("MessageID", "r2");
		// Sent without running the looper, since nothing should come of it.
		service.onMessageReceived(new RemoteMessage(other));
		// Only r1 is stored for Bob.
		assertEquals(1, app.messageStore.countMessages(bob.id));
		assertFalse(app.messageStore.messageExists("r2"));

		// The user row fills in asynchronously: column 3 holds the avatar and column 2 holds
		// "true".
		waitFor(() -> {
			Cursor user = app.messageStore.queryUser(bob.id);
			return user.moveToFirst() && bob.avatar.equals(user.getString(3)) && "true".equals(user.getString(2));
		});
		// Column 1 holds the full name.
		assertEquals("Bob Ray", first(app.messageStore.queryUser(bob.id), 1));
	}

	/**
	 * Moves to the first row and reads that column; on an empty cursor getString throws.
	 */
	static String first(Cursor cursor, int column) {
		cursor.moveToFirst();
		return cursor.getString(column);
	}

	/**
	 * The switches for requests, messages, accepted requests and comments each suppress their own
	 * kind of notification.
	 */
	@Test
	public void eachKindOfNotificationHasItsOwnSwitch() {
		signedIn();
		// Requests and messages are switched off.
		app.putStringSetting("MYPHONENOTIFICATIONREQUESTRECEIVED", "false");
		app.putStringSetting("MYPHONENOTIFICATIONMESSAGES", "false");
		push("Request");
		message("s1", "Hi");
		// The app's notify count still reaches 1, though nothing is posted.
		assertEquals(1, app.notifyCount.intValue());
		assertEquals(0, notifications().size());
		app.putStringSetting("MYPHONENOTIFICATIONREQUESTACCEPTED", "false");
		app.putStringSetting("MYPHONENOTIFICATIONCOMMENTS", "false");
		push("FriendAccepted");
		// An ldcomment push falls under the comments switch.
		push("ldcomment", "keyid", "k1", "fsecret", "s1");
		assertEquals(0, notifications().size());
		app.putStringSetting("MYPHONENOTIFICATIONREQUESTRECEIVED", "true");
		push("Request");
		// Turning requests back on posts the next request.
		assertEquals(1, notifications().size());
	}

	/**
	 * What the app hands its home screen after storing a message (openHomeWithExtras). Robolectric
	 * keeps one Intent per PendingIntent, which the next update overwrites, so tests send them.
	 */
	void refresh(String type, String origText, String transText, String when) {
		// Delivered through the controller's newIntent, as when an already running home screen is
		// brought forward.
		home.newIntent(new Intent(app, HomeActivity.class).putExtra("type", type).putExtra("OrigText", origText)
				.putExtra("TransText", transText).putExtra("when", when));
	}

	/**
	 * With Bob's chat open, his messages join it without a notification; a message from Cid is
	 * notified and stays out; a read receipt marks Ann's answer.
	 */
	@Test
	public void messagesForTheOpenChatJoinItWithoutNotifyingOthersStayOutAndItsReadReceiptShows() {
		signedIn();
		// Opens the chat with Bob; the returned fragment is used to read its bubbles.
		ChatFragment chat = ChatTest.chatWith(home.get(), bob);
		message("t1", "Are you there?");
		// The when extra carries the message id.
		refresh("RefreshChat", "Are you there?", "Are you there?", "t1");
		// A coin gift of 7, stored under the id t2.
		push("tokens", "message", "7", "when", Backend.formatDate(new java.util.Date()), "MessageID", "t2");
		waitFor(() -> app.messageStore.messageExists("t2"));
		// The home screen is refreshed with the coin amount.
		refresh("tokensrefresh", "7", "", "");
		assertEquals("Are you there?", ((TextView) ChatTest.bubble(chat, 0).findViewById(R.id.msgSend)).getText().toString());
		// The coins bubble text may have spaces around it, hence trim.
		assertEquals("7", ((TextView) ChatTest.bubble(chat, 1).findViewById(R.id.msgSend)).getText().toString().trim());
		assertNull(notifications().getNotification("Chat", 1));
		// Two umrs requests, one for each message shown in the open chat.
		waitFor(() -> backend.requests("umrs").size() == 2);

		// A message from someone else is notified and stays out of this chat.
		Backend.User bobToo = bob;
		// Reassigns bob so that push() sends from Cid; the real Bob is restored below.
		bob = registered("u500003", "cid@example.org", "secret99", "Cid", "Fox");
		message("t3", "Hi from Cid");
		refresh("RefreshChat", "Hi from Cid", "Hi from Cid", "t3");
		// A message from another sender is notified.
		assertEquals("Hi from Cid", text(notifications().getNotification("Chat", 1)));
		// The open chat still has only Bob's two rows.
		assertEquals(2, ChatTest.rows(ChatTest.conversation(chat)).getCount());

		// Bob reads Ann's answer: its row shows the read mark.
		((EditText) chat.getView().findViewById(R.id.messageEdit)).setText("Yes");
		chat.getView().findViewById(R.id.btnSend).performClick();
		// A status icon of 0 means the answer has no read mark yet.
		waitFor(() -> ChatTest.statusIcon(ChatTest.bubble(chat, 2)) == 0);
		bob = bobToo;
		// The answer's id as the server stored it.
		String answer = backend.chat.messages.get(0).id;
		push("READSTATUS", "MessageID", answer);
		// Refreshed with the reader's id and the message id.
		refresh("RefreshReadStatus", bob.id, answer, "");
		// Now the read mark is shown.
		assertEquals(R.drawable.ic_check_circle_100, ChatTest.statusIcon(ChatTest.bubble(chat, 2)));
	}

	/** The zone in which the clock now shows hour o'clock. */
	static String hoursFromUtcFor(int hour) {
		// The current UTC hour; the offset is measured from it.
		int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
		// Java's % can return a negative value, so 24 is added and % taken again. Example: hour 3
		// at 20 UTC gives (-17 + 24) % 24 = 7.
		int offset = ((hour - utcHour) % 24 + 24) % 24;
		// Offsets above 14 are moved to the negative side. Example: hour 12 at 20 UTC gives 16,
		// which becomes -8.
		if (offset > 14) offset -= 24;
		// %+03d always includes the sign and pads to two digits, giving for example "GMT+07:00" or
		// "GMT-08:00".
		return String.format("GMT%+03d:00", offset);
	}
}
