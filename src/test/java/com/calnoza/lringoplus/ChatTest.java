/*
 * Robolectric tests of the chat screens, run against the in-process backend. Each test registers
 * people, puts messages on the server, signs a user in through the launcher, and then drives the
 * chat list, conversations, friend search, uploads, coin gifts and translations. The helpers read
 * what a ListView shows by unwrapping its header adapter and binding each row afresh, and they
 * find views by type within a view tree. signedInAgain plays a second phone on the same device by
 * swapping the message and user tables with per-user copies before a new sign-in. Checks that
 * depend on server replies wait on the main looper through waitFor.
 */
package com.calnoza.lringoplus;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.activities.LoaderActivity;
import com.calnoza.lringoplus.activities.PlayCalnozaVideo;
import com.calnoza.lringoplus.fragments.ChatFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Backend;
import standin.ChatEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestBase {

	/**
	 * Signs user in from the launcher, waits for the messages the server held for them (/gom),
	 * and returns the home screen's controller, through which the app's own intents reach it.
	 */
	static ActivityController<HomeActivity> home(AppTestBase test, Backend.User user) {
		// The session is stored first, so that the loader signs in with it.
		test.storeSession(user);
		// Only the intent that the loader starts is kept. HomeActivity is built from it through a
		// controller, so that callers can later pass it new intents with deliver.
		Intent started = nextStarted(launch(LoaderActivity.class, new Intent()));
		// Waits until /gom has been asked at least once and no message held for user is still
		// undelivered.
		waitFor(() -> test.backend.requests("gom").size() > 0 && undelivered(test.backend, user).isEmpty());
		return Robolectric.buildActivity(HomeActivity.class, started).setup();
	}

	/**
	 * An empty result means that the app has fetched every message held for user.
	 */
	static List<ChatEndpoints.Message> undelivered(Backend backend, Backend.User user) {
		List<ChatEndpoints.Message> found = new ArrayList<ChatEndpoints.Message>();
		for (ChatEndpoints.Message m : backend.chat.messages) if (m.to.equals(user.id) && !m.delivered) found.add(m);
		return found;
	}

	/** Hands the intents that the app sent its home screen (refreshes, notifications) to it, as Android would. */
	static void deliver(ActivityController<HomeActivity> home) {
		Intent intent;
		// Drains every intent the home screen started. Only those aimed at HomeActivity reach
		// newIntent, and the rest are dropped.
		while ((intent = shadowOf(home.get()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && HomeActivity.class.getName().equals(intent.getComponent().getClassName())) home.newIntent(intent);
		}
		// Idling runs whatever onNewIntent posted to the main thread.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** A message the server holds for its receiver, sent minutesAgo. */
	static ChatEndpoints.Message waiting(Backend backend, String id, Backend.User from, Backend.User to, String text, int minutesAgo) {
		ChatEndpoints.Message m = new ChatEndpoints.Message();
		m.id = id;
		m.from = from.id;
		m.to = to.id;
		m.text = text;
		// 60000L makes the product a long. For example, 30 minutes gives now minus 1,800,000 ms.
		m.when = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
		// The message goes straight into the backend's list, so the app sees it only when it next
		// asks for held messages.
		backend.chat.messages.add(m);
		return m;
	}

	static Fragment shown(final HomeActivity home, final String tag) {
		// Waits until the fragment is added under tag and also has a view, because the callers
		// read its views at once.
		waitFor(() -> {
			Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getView() != null;
		});
		return home.getSupportFragmentManager().findFragmentByTag(tag);
	}

	static BaseAdapter rows(ListView list) {
		// The lists carry a header, so their adapter is a HeaderViewListAdapter and the rows come
		// from the adapter it wraps. Click positions are therefore one more than row positions.
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The text that view id shows in each row of list. */
	static List<String> column(ListView list, int id) {
		List<String> found = new ArrayList<String>();
		// With no adapter, or nothing wrapped, the result is empty instead of an exception.
		if (list.getAdapter() == null || rows(list) == null) return found;
		for (int i = 0; i < rows(list).getCount(); i++) {
			// Each row is bound anew with no recycled view, so rows that are off screen are read
			// too.
			found.add(((TextView) rows(list).getView(i, null, list).findViewById(id)).getText().toString());
		}
		return found;
	}

	/**
	 * All three share one password. people() must run before a test uses them.
	 */
	Backend.User ann, bob, cid;

	void people() {
		ann = registered("u400001", "ann@example.org", "secret99", "Ann", "Lee");
		bob = registered("u400002", "bob@example.org", "secret99", "Bob", "Ray");
		cid = registered("u400003", "cid@example.org", "secret99", "Cid", "Fox");
	}

	@Test
	public void menuOpensTheChatListWithStoredChatsNewestFirstOpensThemDeletesOneOrAllAfterAskingAndStartsNewChats() {
		people();
		// Two senders. Bob's newest message, from 10 minutes ago, puts his chat above Cid's, from
		// 20, and gives his row its last text.
		waiting(backend, "m1", bob, ann, "Hi Ann", 30);
		waiting(backend, "m2", cid, ann, "Are you there?", 20);
		waiting(backend, "m3", bob, ann, "See you tomorrow", 10);
		HomeActivity home = home(this, ann).get();
		shadowOf(home).clickMenuItem(R.id.menu_chats);
		final ListView list = shown(home, "Chats").getView().findViewById(R.id.chat_list);
		assertEquals(Arrays.asList("Bob Ray", "Cid Fox"), column(list, R.id.contactName));
		assertEquals(Arrays.asList("See you tomorrow", "Are you there?"), column(list, R.id.LastMessage));
		// Bob's row still holds unread messages, and its balloon is white.
		View unread = rows(list).getView(0, null, list).findViewById(R.id.chatBalloon);
		assertEquals(home.getColor(R.color.white), ((ColorDrawable) unread.getBackground()).getColor());

		// The row's context item deletes that chat.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Child 0 is the header, so child 1 is Bob's row. Picking the first menu item deletes his
		// chat together with its stored messages.
		list.showContextMenuForChild(list.getChildAt(1));
		((android.app.AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
		waitFor(() -> column(list, R.id.contactName).equals(Arrays.asList("Cid Fox")));
		assertFalse(app.messageStore.messageExists("m3"));

		// Tapping a chat opens it, and back in the list it is read.
		list.performItemClick(null, 1, 0);
		// Position 1 is now Cid's row, the only one left after the header. The chat opens with his
		// id as its Value argument.
		ChatFragment chat = (ChatFragment) shown(home, "Chat");
		assertEquals(cid.id, chat.getArguments().getString("Value"));
		assertEquals("Are you there?", ((TextView) bubble(chat, 0).findViewById(R.id.msgSend)).getText().toString());
		// Back in the list, the view is fetched again because the fragment may have built a new
		// one.
		home.getSupportFragmentManager().popBackStackImmediate();
		ListView again = shown(home, "Chats").getView().findViewById(R.id.chat_list);
		View read = rows(again).getView(0, null, again).findViewById(R.id.chatBalloon);
		// Once opened, the row's balloon takes chatColor.
		assertEquals(home.getColor(R.color.chatColor), ((ColorDrawable) read.getBackground()).getColor());

		// Clearing all asks first: No keeps the chats, Yes clears them.
		shadowOf(home).clickMenuItem(R.id.chat_clear_all);
		AlertDialog ask = (AlertDialog) latestDialog();
		// No must leave the one remaining chat in place.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(1, column(again, R.id.contactName).size());
		shadowOf(home).clickMenuItem(R.id.chat_clear_all);
		((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Yes empties the list, and the empty view shows.
		waitFor(() -> column(again, R.id.contactName).isEmpty());
		assertTrue(home.findViewById(R.id.chat_list_empty).isShown());

		// Its new-chat button opens the friends list.
		home.findViewById(R.id.chat_list_new).performClick();
		// The check is that the friend search fragment shows.
		shown(home, "FriendSearch");
	}

	@Test
	public void aPictureStoredWithoutItsTimeIsListedWithTheOtherChatsAndOpens() {
		people();
		waiting(backend, "m1", bob, ann, "Hi Ann", 30);
		HomeActivity home = home(this, ann).get();
		// A picture from Cid whose push came without its time.
		Bundle data = new Bundle();
		data.putString("type", "image");
		data.putString("fromUserId", cid.id);
		data.putString("fromUserName", cid.fullName());
		data.putString("toUserId", ann.id);
		data.putString("MessageID", "p1");
		data.putString("ImageSecret", "s1");
		data.putString("ImageId", "i1");
		// The push goes straight to the messaging service as a RemoteMessage, and its bundle sets
		// no time key.
		Robolectric.setupService(CalnozaGCMService.class).onMessageReceived(new RemoteMessage(data));
		home.openSection("Chats", null);
		ListView list = shown(home, "Chats").getView().findViewById(R.id.chat_list);
		// The picture's chat is listed after Bob's.
		assertEquals(Arrays.asList("Bob Ray", "Cid Fox"), column(list, R.id.contactName));
		assertTrue(app.messageStore.messageExists("m1") && app.messageStore.messageExists("p1"));
		// Adding 1 skips the header.
		list.performItemClick(null, rowOf(list, "Cid Fox") + 1, 0);
		// The picture is the conversation's only row.
		assertEquals(1, rows(conversation((ChatFragment) shown(home, "Chat"))).getCount());
	}

	@Test
	public void storeMadeByAnEarlierVersionThatHadTheSentColumnOpensWithItsChats() {
		// A stored user gives the reopened store something to read.
		app.messageStore.insertUser("u400002", "Bob Ray", "false", "nothing", "false");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("CALNOZA_DB").getPath(), null, 0);
		// The database's user version is set to 10 before the store opens it again.
		db.setVersion(10);
		db.close();
		app.messageStore.open();
		// The user is still found after the reopen.
		assertEquals("Bob Ray", PushTest.first(app.messageStore.queryUser("u400002"), 1));
	}

	@Test
	public void friendListComesInPagesFiltersByTypedTextAndOpensTheChat() {
		people();
		backend.friendships.add(Backend.pair(ann.id, bob.id));
		// Seventeen more friends, u410010 to u410026, bring the total with Bob to eighteen.
		for (int i = 10; i < 27; i++) backend.friendships.add(Backend.pair(ann.id, registered("u4100" + i, null, "x", "Fay" + i, "Lu").id));
		HomeActivity home = home(this, ann).get();
		home.openSection("Chats", null);
		shown(home, "Chats").getView().findViewById(R.id.chat_list_new).performClick();
		final ListView list = shown(home, "FriendSearch").getView().findViewById(R.id.friend_list);
		// The first page holds fifteen rows.
		waitFor(() -> rows(list).getCount() == 15);
		assertEquals("Bob Ray", column(list, R.id.title).get(0));

		// Scrolling to the end loads the next page.
		((LoadMoreListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// After the touch-scroll state is reported, selecting position 15 brings the end into
		// view, and the remaining three friends load.
		list.setSelection(15);
		waitFor(() -> rows(list).getCount() == 18);

		// The action bar's search field filters by the typed text.
		SearchView search = find(home.getWindow().getDecorView(), SearchView.class);
		// false only sets the text and does not submit it.
		search.setQuery("bob", false);
		// The list is told at once that the shown rows went.
		assertEquals(list.getAdapter().getCount(), list.getCount());
		// The filter leaves Bob alone.
		waitFor(() -> column(list, R.id.title).equals(Arrays.asList("Bob Ray")));

		// Tapping a friend opens the chat with them.
		list.performItemClick(null, 1, 0);
		// Position 1 is Bob's row, after the header.
		assertEquals(bob.id, shown(home, "Chat").getArguments().getString("Value"));
	}

	@Test
	public void aFriendListPulledDownOnceTheFriendsAreGoneIsEmpty() {
		people();
		backend.friendships.add(Backend.pair(ann.id, bob.id));
		HomeActivity home = home(this, ann).get();
		// Opens the friend search directly, without going through the chat list.
		home.onNewChatClick();
		View root = shown(home, "FriendSearch").getView();
		final PullToRefreshListView2 list = root.findViewById(R.id.friend_list);
		waitFor(() -> rows(list).getCount() == 1);
		backend.friendships.clear();
		// With the friendships gone on the server, resetting the header asks for the list again.
		list.resetHeader();
		waitFor(() -> rows(list).getCount() == 0 && root.findViewById(R.id.friend_empty).isShown());
		// The ListView's count matches its adapter's, so it was told that the rows went.
		assertEquals(list.getAdapter().getCount(), list.getCount());
	}

	@Test
	public void withoutFriendsTheFriendListOffersToInviteAndAFailedRequestTellsTheUser() {
		people();
		HomeActivity home = home(this, ann).get();
		home.onNewChatClick();
		View root = shown(home, "FriendSearch").getView();
		// With no friends, the empty view and its invite button show.
		waitFor(() -> root.findViewById(R.id.friend_empty).isShown());
		root.findViewById(R.id.friend_invite).performClick();
		// Invite starts a chooser. The text of its wrapped share intent holds the app's store id.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("id=com.calnoza.lringoplus"));

		// The server answers "error" once the account is deactivated.
		ann.deactivated = true;
		// Any typed query makes the list ask the server again, and it answers "error".
		find(home.getWindow().getDecorView(), SearchView.class).setQuery("x", false);
		AlertDialog error = (AlertDialog) latestDialog();
		assertTrue(texts(error.getWindow().getDecorView()).contains(home.getString(R.string.friends_error)));
	}

	/** Opens the chat with user, as a chat notification does. */
	static ChatFragment chatWith(HomeActivity home, Backend.User user) {
		Bundle extras = new Bundle();
		extras.putString("fromUserId", user.id);
		extras.putString("fromUserName", user.fullName());
		// The extras use the same keys a chat notification carries.
		home.openSection("Chat", extras);
		return (ChatFragment) shown(home, "Chat");
	}

	static ListView conversation(ChatFragment chat) {
		return chat.getView().findViewById(R.id.messageList);
	}

	/** Row i of the conversation, the oldest first. */
	static View bubble(ChatFragment chat, int i) {
		return rows(conversation(chat)).getView(i, null, conversation(chat));
	}

	static int statusIcon(View bubble) {
		ImageView icon = bubble.findViewById(R.id.msgReadStatus);
		// 0 means the icon is hidden. Otherwise this is the resource id that Robolectric recorded
		// for the drawable.
		return icon.getVisibility() != View.VISIBLE ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/** The position of the chat with name in the chat list. */
	static int rowOf(ListView list, String name) {
		// -1 when no row has that name. Callers add 1 for the header before they click.
		return column(list, R.id.contactName).indexOf(name);
	}

	/**
	 * Signs user in on their own phone: the chats stored so far are put away as the previous
	 * user's (who signed in on the phone), and user's come back.
	 */
	HomeActivity signedInAgain(Backend.User user) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context().getDatabasePath("CALNOZA_DB").getPath(), null, 0);
		for (String table : new String[] { "Messages", "Users" }) {
			// Each table name joins a base name and a user id, such as Messagesu400001 for Ann.
			// WHERE 0 copies the columns and no rows.
			for (String owner : new String[] { app.userId, user.id }) {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + table + owner + " AS SELECT * FROM " + table + " WHERE 0");
			}
			// The current user's rows are moved into their copy, then user's saved rows move back
			// into the live tables, which leaves user's copy empty for the next swap.
			db.execSQL("INSERT INTO " + table + app.userId + " SELECT * FROM " + table);
			db.execSQL("DELETE FROM " + table);
			db.execSQL("INSERT INTO " + table + " SELECT * FROM " + table + user.id);
			db.execSQL("DELETE FROM " + table + user.id);
		}
		db.close();
		while (shadowOf(app).getNextStartedActivity() != null) ;
		// After the drain just above, only the loader's intent can be found next. The session is
		// stored before the loader runs.
		storeSession(user);
		return launch(HomeActivity.class, nextStarted(launch(LoaderActivity.class, new Intent())));
	}

	@Test
	public void textShowsPendingThenSentReachesTheFriendAndTheirReadingComesBackAsTheReadMark() {
		people();
		HomeActivity home = home(this, ann).get();
		ChatFragment chat = chatWith(home, bob);
		((EditText) chat.getView().findViewById(R.id.messageEdit)).setText("Hello Bob");
		chat.getView().findViewById(R.id.btnSend).performClick();
		// Ann's own text shows in msgRec, and right after sending, the status icon is the
		// unchecked ring.
		assertEquals("Hello Bob", ((TextView) bubble(chat, 0).findViewById(R.id.msgRec)).getText().toString());
		assertEquals(R.drawable.ic_round_radio_button_unchecked_24, statusIcon(bubble(chat, 0)));
		// The icon is hidden once the send has finished.
		waitFor(() -> statusIcon(bubble(chat, 0)) == 0);
		ChatEndpoints.Message sent = backend.chat.messages.get(0);
		assertEquals(Arrays.asList(ann.id, bob.id, "Hello Bob", "en"), Arrays.asList(sent.from, sent.to, sent.text, sent.language));

		// Bob, on his phone, finds it in his chat list and reads it.
		HomeActivity bobs = signedInAgain(bob);
		// Bob's app fetches the message into the tables that were just swapped in for him.
		waitFor(() -> app.messageStore.messageExists(sent.id));
		bobs.openSection("Chats", null);
		ListView list = shown(bobs, "Chats").getView().findViewById(R.id.chat_list);
		assertEquals("Hello Bob", column(list, R.id.LastMessage).get(rowOf(list, "Ann Lee")));
		list.performItemClick(null, rowOf(list, "Ann Lee") + 1, 0);
		ChatFragment bobsChat = (ChatFragment) shown(bobs, "Chat");
		assertEquals("Hello Bob", ((TextView) bubble(bobsChat, 0).findViewById(R.id.msgSend)).getText().toString());
		// Opening the chat makes the server record the message as read.
		waitFor(() -> sent.read);

		// Back on Ann's phone the read mark shows in the chat and in the chat list.
		HomeActivity annsAgain = signedInAgain(ann);
		ChatFragment again = chatWith(annsAgain, bob);
		// Ann's app picks up the read state, and the check-circle icon shows.
		waitFor(() -> statusIcon(bubble(again, 0)) == R.drawable.ic_check_circle_100);
		annsAgain.openSection("Chats", null);
		ListView annsList = shown(annsAgain, "Chats").getView().findViewById(R.id.chat_list);
		assertTrue(rows(annsList).getView(rowOf(annsList, "Bob Ray"), null, annsList).findViewById(R.id.readByFriend).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aLongChatOpensOnItsNewestSixteenAndScrollingUpShowsEveryOlderMessage() {
		people();
		List<String> texts = new ArrayList<String>();
		for (int i = 1; i <= 20; i++) {
			// Message i was sent 60 - i minutes ago, so Message 20 is the newest.
			waiting(backend, "m" + i, bob, ann, "Message " + i, 60 - i);
			texts.add("Message " + i);
		}
		HomeActivity home = home(this, ann).get();
		ListView messages = conversation(chatWith(home, bob));
		// At first only Message 5 to Message 20 are shown, the sixteen newest.
		assertEquals(texts.subList(4, 20), column(messages, R.id.msgSend));
		messages.setSelection(0);
		// Selecting row 0 scrolls to the top. 100 ms of looper time lets the older messages be
		// asked for.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		waitFor(() -> rows(messages).getCount() >= 19);
		// All twenty are then shown, oldest first.
		assertEquals(texts, column(messages, R.id.msgSend));
	}

	static Bitmap shown(ImageView view) {
		// null when no drawable is set. Any other drawable must be a BitmapDrawable, or the cast
		// throws.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void pictureAndVideoGoAsMessagesTheFriendSeesTheirThumbnailsAndPlaysTheVideo() throws Exception {
		people();
		// The name holds a space, which the path given below carries as %20.
		File clip = File.createTempFile("VID_1 a", ".mp4");
		// These bytes must reach the server unchanged, as the byte comparisons check.
		Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		HomeActivity home = home(this, ann).get();
		ChatFragment chat = chatWith(home, bob);
		// What the image editor and the video picker hand back to the chat.
		Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		home.uploadImage("Chat", "Image", red);
		waitFor(() -> rows(conversation(chat)).getCount() == 1);
		// The picker's path, spaces as %20: the file is uploaded and the message names its id.
		home.onUpload("Chat", "paint", clip.getPath().replaceAll(" ", "%20"), Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
		waitFor(() -> rows(conversation(chat)).getCount() == 2);
		// The backend holds the picture first and the video second, in the order they were sent.
		ChatEndpoints.Message picture = backend.chat.messages.get(0), video = backend.chat.messages.get(1);
		assertTrue(picture.image && !picture.video && picture.thumb.length > 0);
		assertTrue(video.video && Arrays.equals(Files.readAllBytes(clip.toPath()), backend.videos.get(video.videoId)));

		HomeActivity bobs = signedInAgain(bob);
		waitFor(() -> app.messageStore.messageExists(video.id));
		ChatFragment bobsChat = chatWith(bobs, ann);
		// The red picture's thumbnail replaces the grey placeholder wherever its row is bound.
		waitFor(() -> {
			Bitmap shown = shown((ImageView) bubble(bobsChat, 0).findViewById(R.id.sebdImage));
			// A pixel at (50,50) that is strongly red with little green tells the red thumbnail
			// apart from the grey placeholder.
			return shown != null && Color.red(shown.getPixel(50, 50)) > 200 && Color.green(shown.getPixel(50, 50)) < 60;
		});
		// The first gci request asked for the picture's image id.
		assertTrue(backend.requests("gci").get(0).get("KeyID").equals(picture.imageId));
		bubble(bobsChat, 1).findViewById(R.id.leftImgbtn).performClick();
		PlayCalnozaVideo player = follow(bobs, PlayCalnozaVideo.class);
		String path = app.serverUrl + "/gnv/" + video.videoId;
		// The player streams from serverUrl + /gnv/ + the video id.
		assertEquals(path, shadowOf((VideoView) player.findViewById(R.id.videoview)).getVideoURIString());
		assertTrue(Arrays.equals(Files.readAllBytes(clip.toPath()), new URL(path).openStream().readAllBytes()));
	}

	/** The thumbnails' memory cache, filled by the chat's loader threads at once, keeps to its size. */
	@Test
	public void thumbnailsLoadedAtOnceKeepTheMemoryCacheToItsSize() throws Exception {
		final BitmapCache cache = new BitmapCache();
		final Bitmap thumb = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// Room for exactly 100 ten-by-ten thumbnails, measured by the cache's own sizeOf.
		cache.setMaxSize(100 * cache.sizeOf(thumb));
		Thread[] loaders = new Thread[5];
		for (int t = 0; t < loaders.length; t++) {
			final int loader = t;
			// Five threads each put 4000 distinct keys of the same bitmap, 20,000 puts in all.
			loaders[t] = new Thread(() -> {
				for (int i = 0; i < 4000; i++) cache.put(loader + "/" + i, thumb);
			});
			loaders[t].start();
		}
		for (Thread loader : loaders) loader.join();
		int kept = 0;
		for (int t = 0; t < loaders.length; t++) for (int i = 0; i < 4000; i++) if (cache.get(t + "/" + i) != null) kept++;
		// Exactly 100 entries must be left after the threads' concurrent puts.
		assertEquals(100, kept);
	}

	@Test
	public void coinsLeaveTheSendersBalanceForTheFriendsAndAnAmountAboveTheBalanceIsRefused() {
		people();
		ann.coins = 100;
		HomeActivity home = home(this, ann).get();
		waitFor(() -> app.premiumCoins == 100);
		ChatFragment chat = chatWith(home, bob);
		// This button opens the coin dialog, which has its own button with the same id.
		chat.getView().findViewById(R.id.closeCoinsCountBtn).performClick();
		android.app.Dialog dialog = latestDialog();
		EditText amount = dialog.findViewById(R.id.edCoinsAmount);
		amount.setText("150");
		dialog.findViewById(R.id.closeCoinsCountBtn).performClick();
		// 150 is above the balance of 100, so the dialog stays open.
		assertTrue(dialog.isShowing());
		amount.setText("30");
		dialog.findViewById(R.id.closeCoinsCountBtn).performClick();
		assertFalse(dialog.isShowing());
		// 30 is within the balance. The dialog closes, and the amount shows as Ann's bubble.
		assertEquals("30", ((TextView) bubble(chat, 0).findViewById(R.id.msgRec)).getText().toString().trim());
		waitFor(() -> app.premiumCoins == 70);
		// 100 - 30 leaves Ann 70, and Bob receives 30.
		assertEquals(Arrays.asList(70, 30), Arrays.asList(ann.coins, bob.coins));

		HomeActivity bobs = signedInAgain(bob);
		waitFor(() -> app.premiumCoins == 30);
		bobs.openSection("Chats", null);
		ListView list = shown(bobs, "Chats").getView().findViewById(R.id.chat_list);
		// Bob's chat list shows the coins_received text in place of a message.
		assertEquals(Arrays.asList(bobs.getString(R.string.coins_received)), column(list, R.id.LastMessage));
		ChatFragment bobsChat = chatWith(bobs, ann);
		assertEquals("30", ((TextView) bubble(bobsChat, 0).findViewById(R.id.msgSend)).getText().toString().trim());
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type) {
		// Depth-first, root included. The first match in child order wins.
		if (type.isInstance(root)) return (T) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		// null when no view in the tree has the type.
		return null;
	}

	@Test
	public void messageInAnotherLanguageIsStoredTranslatedInEachOfTheAppsLanguagesAndAFailedTranslationKeepsItUntranslated() {
		people();
		ann.language = "Spanish";
		// m2 is tagged with language xx, and its text is expected to stay as sent.
		waiting(backend, "m2", cid, ann, "Hello", 20).language = "xx";
		waiting(backend, "m1", bob, ann, "Hello friend", 10);
		HomeActivity home = home(this, ann).get();
		// The messages are handled oldest first, one translation after the other.
		waitFor(() -> app.messageStore.messageExists("m1"));
		// m2, which is older, is already stored by then.
		assertTrue(app.messageStore.messageExists("m2"));
		assertEquals("Escribe en Español", app.typeHint);
		home.openSection("Chats", null);
		ListView list = shown(home, "Chats").getView().findViewById(R.id.chat_list);
		// Newest first: Bob's message is translated into Spanish, and Cid's failed one is kept as
		// "Hello".
		assertEquals(Arrays.asList("Hola amigo", "Hello"), column(list, R.id.LastMessage));
		// The notification with tag "Chat" and id 1 shows the translated text.
		assertEquals("Hola amigo", shadowOf(app.notificationManager).getNotification("Chat", 1).extras.getString("android.text"));

		// Polish, which the glossary has no words for, keeps the words, and its hint is set.
		Backend.User dee = registered("u400004", "dee@example.org", "secret99", "Dee", "Nowak");
		dee.language = "Polish";
		waiting(backend, "m3", cid, dee, "Good morning", 5);
		// This sign-in swaps no tables, so Ann's stored chats are still there when Dee's message
		// arrives.
		HomeActivity polish = home(this, dee).get();
		waitFor(() -> app.messageStore.messageExists("m3"));
		assertEquals("Type in Polish", app.typeHint);
		polish.openSection("Chats", null);
		ListView chats = shown(polish, "Chats").getView().findViewById(R.id.chat_list);
		// Cid's row now ends with the untranslated Polish-user message, and Bob's chat from before
		// is still listed.
		assertEquals(Arrays.asList("Good morning", "Hola amigo"), column(chats, R.id.LastMessage));
	}
}
