package com.calnoza.lringoplus;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.fragments.NewsFeedFragment2;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Backend;
import standin.FeedEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news feed from the home screen: its lists, posting, likes and the row menu, and a post's comments. */
public class FeedTest extends AppTestBase {

	private HomeActivity home;
	private Backend.User me, friend, stranger;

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

		// A new post comes in on a pull.
		post(friend, "Text", "just now");
		list().setSelection(0);
		frames();
		pull(list());
		waitFor(() -> rows().getCount() > 0 && rows().getItem(0).message.equals("just now"));

		// The video tab shows the video posts in the grid.
		feed().getView().findViewById(R.id.video).performClick();
		RecyclerView grid = feed().getView().findViewById(R.id.grid);
		waitFor(() -> grid.getAdapter().getItemCount() == 1);
		assertEquals("gnvfs", backend.received.get(backend.received.size() - 1).endpoint);
	}
}
