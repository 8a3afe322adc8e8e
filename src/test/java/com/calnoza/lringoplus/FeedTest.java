package com.calnoza.lringoplus;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.fragments.NewsFeedFragment;
import com.calnoza.lringoplus.fragments.NewsFeedFragment2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Backend;
import standin.FeedEndpoints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news feed from the home screen: its lists, posting, likes and the row menu, and a post's comments. */
public class FeedTest extends AppTestBase {

	private HomeActivity home;
	private Backend.User me, friend, stranger;

	static {
		// On Android URL.getContent gives an image's stream, which the post dialog reads; the JVM
		// under Robolectric would give an AWT image source instead.
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	private Backend.User user(String id, String first) {
		return registered(id, id + "@example.org", "secret99", first, "Lee");
	}

	/** Me, my friend and a stranger. */
	private void people() {
		me = user("u100001", "Ann");
		friend = user("u100002", "Bob");
		stranger = user("u100003", "Cid");
		backend.friendships.add(Backend.pair(me.id, friend.id));
	}

	private FeedEndpoints.Post post(Backend.User owner, String type, String text) {
		return backend.feed.post(backend, owner.id, type, text);
	}

	/** Signs in as who and opens the news feed from the menu. */
	private NewsFeedFragment2 openFeed(Backend.User who) {
		home = signedInHome(who);
		shadowOf(home).clickMenuItem(R.id.menu_news_feed);
		waitFor(() -> feed() != null && feed().getView() != null && !loading());
		return feed();
	}

	private NewsFeedFragment2 feed() {
		return (NewsFeedFragment2) home.getSupportFragmentManager().findFragmentByTag("News Feed");
	}

	private boolean loading() {
		return feed().getView().findViewById(R.id.feedloader).getVisibility() == View.VISIBLE;
	}

	private PullToRefreshListView list() {
		return feed().getView().findViewById(R.id.newslist);
	}

	private NewsFeedFragment2.FeedAdapter rows() {
		return (NewsFeedFragment2.FeedAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	/** The texts of the feed's rows, in order. */
	private List<String> shown() {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows().getCount(); i++) texts.add(rows().getItem(i).message);
		return texts;
	}

	/** Lets the screen draw its next frames. */
	private static void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** A finger pulling the list down from its top. */
	private void pull(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int i = 1; i <= 8; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50, 10 + 60 * i, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 490, 0));
	}

	@Test
	public void feedListsMyAndFriendsPostsNewestFirstPagesToTheEndRefreshesOnPullAndListsVideos() {
		people();
		post(stranger, "Text", "not a friend");
		post(friend, "Text", "friends only").visibility = "friends";
		for (int i = 1; i <= 10; i++) post(i % 2 == 0 ? me : friend, "Text", "post " + i);
		FeedEndpoints.Post video = post(friend, "Video", "a video");
		video.videoId = "v1";
		video.image = new byte[] { 1 };
		openFeed(me);

		// Two pages of five come in at once; the end of the list asks for the rest.
		waitFor(() -> rows().getCount() == 10);
		assertEquals(Arrays.asList("a video", "post 10", "post 9", "post 8", "post 7", "post 6", "post 5", "post 4", "post 3", "post 2"), shown());
		list().onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list().setSelection(11);
		waitFor(() -> rows().getCount() == 12);
		assertEquals(Arrays.asList("post 1", "friends only"), shown().subList(10, 12));
		int asked = backend.requests("gnfs").size();
		list().setSelection(12);
		frames();
		assertEquals(View.GONE, list().progressBar.getVisibility());
		assertEquals("no page past the end", asked, backend.requests("gnfs").size());

		// A new post comes in on a pull, the finger off the list; the refresh's second page comes in before
		// the video tab is chosen, as a page still on its way would reach the server after the tab's request.
		list().onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		post(friend, "Text", "just now");
		list().setSelection(0);
		frames();
		pull(list());
		waitFor(() -> rows().getCount() == 10 && rows().getItem(0).message.equals("just now"));

		// The video tab shows the video posts in the grid.
		feed().getView().findViewById(R.id.video).performClick();
		RecyclerView grid = feed().getView().findViewById(R.id.grid);
		waitFor(() -> grid.getAdapter().getItemCount() == 1);
		assertEquals("gnvfs", backend.received.get(backend.received.size() - 1).endpoint);
	}

	/** Opens the post dialog from the menu. */
	private View newPost() {
		shadowOf(home).clickMenuItem(R.id.menu_new_post);
		waitFor(() -> dialog("Add New Feed") != null);
		return dialog("Add New Feed").getView();
	}

	private DialogFragment dialog(String tag) {
		DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
		return dialog != null && dialog.getView() != null ? dialog : null;
	}

	/** Posts text from the open post dialog and waits for the feed to show it on top. */
	private FeedEndpoints.Post send(View dialog, String text) {
		int before = backend.posts.size();
		((EditText) dialog.findViewById(R.id.messageInput)).setText(text);
		dialog.findViewById(R.id.postButton).performClick();
		waitFor(() -> backend.posts.size() == before + 1 && dialog("Add New Feed") == null && rows().getCount() > 0 && rows().getItem(0).message.equals(text));
		return backend.posts.get(before);
	}

	private static Bitmap picture() {
		return Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void postDialogPostsTextPicturesVideosAndYouTubeVideosThatShowOnTopAndReachFriends() throws Exception {
		people();
		post(friend, "Text", "older");
		openFeed(me);

		FeedEndpoints.Post text = send(newPost(), "Hello <world> & all");
		assertEquals("Text", text.type);
		assertEquals(me.id, text.owner);

		View dialog = newPost();
		((RadioButton) dialog.findViewById(R.id.visibilityFriends)).setChecked(true);
		home.uploadImage("Add New Feed", "Image", picture());
		FeedEndpoints.Post image = send(dialog, "a picture");
		assertEquals(Arrays.asList("Image", "friends"), Arrays.asList(image.type, image.visibility));
		assertTrue(image.image.length > 0);

		File file = File.createTempFile("clip", ".mp4");
		Files.write(file.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		dialog = newPost();
		home.onUpload("Add New Feed", "paint", file.getPath(), picture());
		FeedEndpoints.Post video = send(dialog, "a video");
		assertEquals("Video", video.type);
		assertArrayEquals(Files.readAllBytes(file.toPath()), backend.videos.get(video.videoId));

		dialog = newPost();
		String thumb = standIns.baseUrl() + "/youtube/vi/duetLive001/mqdefault.png";
		home.onVideoSelected("Add New Feed", "youtube_search", "duetLive001", null, thumb);
		ImageView preview = dialog.findViewById(R.id.imagePreview);
		waitFor(() -> preview.getDrawable() != null);
		FeedEndpoints.Post youtube = send(dialog, "a song");
		assertEquals(Arrays.asList("youtube", "duetLive001", thumb), Arrays.asList(youtube.type, youtube.youtubeId, youtube.youtubeThumb));
		assertEquals(Arrays.asList("a song", "a video", "a picture", "Hello <world> & all", "older"), shown());

		// My friend sees them all on the wall; a stranger sees the public ones among this month's.
		openFeed(friend);
		assertEquals(Arrays.asList("a song", "a video", "a picture", "Hello <world> & all", "older"), shown());
		openFeed(stranger);
		assertEquals(0, rows().getCount());
		feed().getView().findViewById(R.id.trending).performClick();
		waitFor(() -> !loading());
		assertEquals(Arrays.asList("a song", "a video", "Hello <world> & all", "older"), shown());
	}

	/** Row i of the feed as the list shows it. */
	private View row(int i) {
		list().setSelection(i + 1);
		frames();
		return list().getChildAt(i + 1 - list().getFirstVisiblePosition());
	}

	/** Picks item id in the feed row i's menu. */
	private void rowMenu(int i, int id) {
		row(i).findViewById(R.id.share_button).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
	}

	@Test
	public void rowsAreLikedWithTheirLikersShownAndSavedHiddenBlockedOrDeletedThroughTheRowMenu() {
		people();
		Backend.User dan = user("u100004", "Dan");
		FeedEndpoints.Post friends = post(friend, "Text", "by Bob");
		FeedEndpoints.Post mine = post(me, "Text", "by me");
		FeedEndpoints.Post strangers = post(stranger, "Text", "by Cid");
		friends.likes.put(dan.id, new java.util.Date(0));
		openFeed(me);
		feed().getView().findViewById(R.id.trending).performClick();
		waitFor(() -> !loading() && rows().getCount() == 3);
		assertEquals(Arrays.asList("by Bob", "by Cid", "by me"), shown());

		// A like counts once, here and on the server; the count opens who liked it.
		row(0).findViewById(R.id.likeicon_button).performClick();
		waitFor(() -> "2".equals(rows().getItem(0).likeCount));
		assertTrue(friends.likes.containsKey(me.id));
		row(0).findViewById(R.id.count_button).performClick();
		waitFor(() -> dialog("Likes") != null && texts(dialog("Likes").getView()).contains("Dan Lee"));
		List<String> likers = texts(dialog("Likes").getView());
		assertTrue(likers.indexOf("Ann Lee") < likers.indexOf("Dan Lee") && likers.indexOf("Ann Lee") >= 0);
		dialog("Likes").dismiss();

		// Own posts offer delete only, the others save, block and report; a report is told and keeps the row.
		row(2).findViewById(R.id.share_button).performClick();
		assertEquals(1, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
		rowMenu(1, R.id.feed_item_menu_report);
		waitFor(() -> home.getString(R.string.feed_reported).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(strangers.reports.contains(me.id));
		assertEquals(Arrays.asList("by Bob", "by Cid", "by me"), shown());
		rowMenu(1, R.id.feed_item_menu_save);
		waitFor(() -> strangers.hiddenBy.contains(me.id));
		assertEquals(Arrays.asList("by Bob", "by me"), shown());
		rowMenu(0, R.id.action_block);
		waitFor(() -> backend.isBlocked(me.id, friend.id));
		assertEquals(Arrays.asList("by me"), shown());

		// A like the server cannot take (the post is gone there for a moment) says so and closes the wait.
		int at = backend.posts.indexOf(mine);
		backend.posts.remove(mine);
		row(0).findViewById(R.id.likeicon_button).performClick();
		waitFor(() -> "Error occured".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		backend.posts.add(at, mine);
		rowMenu(0, R.id.feed_item_menu_delete);
		((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows().getCount() == 0);
		assertFalse(backend.posts.contains(mine));

		// The server keeps each: a new load shows none of them.
		feed().getView().findViewById(R.id.wall).performClick();
		waitFor(() -> !loading());
		assertEquals(0, rows().getCount());
	}

	private NewsFeedFragment opened() {
		return (NewsFeedFragment) dialog("Post");
	}

	private PullToRefreshListView comments() {
		return opened().getView().findViewById(R.id.list);
	}

	/** The comments the open post shows, top to bottom. */
	private List<String> commentTexts() {
		NewsFeedFragment.CommentAdapter adapter = (NewsFeedFragment.CommentAdapter) ((HeaderViewListAdapter) comments().getAdapter()).getWrappedAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) texts.add(adapter.getItem(i).message);
		return texts;
	}

	private void deleteComment(int i) {
		int before = commentTexts().size();
		comments().setSelection(i + 1);
		frames();
		comments().getChildAt(i + 1 - comments().getFirstVisiblePosition()).findViewById(R.id.btnCLike).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.context_menu_delete));
		waitFor(() -> commentTexts().size() == before - 1);
	}

	@Test
	public void aPostShowsItsCommentsPageByPageTakesNewOnesAndDeletesOwnOnesOneAfterAnother() {
		people();
		FeedEndpoints.Post post = post(friend, "Text", "by Bob");
		List<String> all = new ArrayList<String>();
		for (int i = 1; i <= 12; i++) {
			backend.feed.comment(post, i % 3 == 0 ? me.id : friend.id, "comment " + i);
			all.add("comment " + i);
		}
		openFeed(me);
		row(0).findViewById(R.id.comment_button).performClick();
		waitFor(() -> opened() != null && commentTexts().size() == 10);
		assertEquals(all.subList(2, 12), commentTexts());
		comments().setSelection(0);
		frames();
		pull(comments());
		waitFor(() -> commentTexts().size() == 12);
		assertEquals(all, commentTexts());

		((EditText) opened().getView().findViewById(R.id.etComment)).setText("mine too");
		opened().getView().findViewById(R.id.btnSend).performClick();
		waitFor(() -> commentTexts().size() == 13);
		assertEquals("mine too", commentTexts().get(12));
		assertEquals("13", rows().getItem(0).commentCount);
		assertEquals("mine too", post.comments.get(12).text);

		// Two of mine deleted in turn: each delete names the comment chosen.
		deleteComment(11);
		deleteComment(8);
		all.remove("comment 12");
		all.remove("comment 9");
		all.add("mine too");
		assertEquals(all, commentTexts());
		List<String> kept = new ArrayList<String>();
		for (FeedEndpoints.Comment c : post.comments) kept.add(c.text);
		assertEquals(all, kept);

		// With the server out of reach, a comment and a like each say they failed and close the wait.
		Global_objects app = (Global_objects) home.getApplication();
		app.serverUrl = "http://127.0.0.1:1/calnoza";
		((EditText) opened().getView().findViewById(R.id.etComment)).setText("too late");
		opened().getView().findViewById(R.id.btnSend).performClick();
		waitFor(() -> home.getString(R.string.error_processing).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(all, commentTexts());
		ShadowToast.reset();
		opened().getView().findViewById(R.id.btnLike).performClick();
		waitFor(() -> home.getString(R.string.error_processing).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void postsAndCommentsInAnotherLanguageShowTheirTranslationsAndAFailedOneChangesNothing() {
		people();
		me.language = "Spanish";
		post(friend, "Text", "Hello").lang = "xx";
		backend.feed.comment(post(friend, "Text", "Good morning friend"), friend.id, "Thanks and love");
		openFeed(me);
		// The stand-in knows no "xx": that translation fails first, then the other comes in.
		row(1).findViewById(R.id.delete_button).performClick();
		row(0).findViewById(R.id.delete_button).performClick();
		waitFor(() -> rows().getItem(0).hasLink);
		assertEquals("Bueno mañana amigo", ((TextView) row(0).findViewById(R.id.newsitem_footer)).getText().toString());
		assertEquals(View.GONE, row(1).findViewById(R.id.newsitem_footer).getVisibility());

		// The post opened: its text, then its comment.
		row(0).findViewById(R.id.comment_button).performClick();
		waitFor(() -> opened() != null && commentTexts().size() == 1);
		TextView translated = opened().getView().findViewById(R.id.txtUserComment);
		opened().getView().findViewById(R.id.btnComment).performClick();
		waitFor(() -> translated.getVisibility() == View.VISIBLE);
		assertEquals("Bueno mañana amigo", translated.getText().toString());
		comments().setSelection(1);
		frames();
		comments().getChildAt(1 - comments().getFirstVisiblePosition()).findViewById(R.id.btnMenuUpper).performClick();
		NewsFeedFragment.CommentAdapter adapter = (NewsFeedFragment.CommentAdapter) ((HeaderViewListAdapter) comments().getAdapter()).getWrappedAdapter();
		waitFor(() -> adapter.getItem(0).deleted);
		assertEquals("Gracias y amor", adapter.getItem(0).title);
	}
}
