/*
 * Tests the home screen's Alerts and Requests sections against the inherited backend. Each test
 * registers users, seeds likes, comments and friend requests straight into the backend's
 * collections, and opens HomeActivity signed in as me. It then opens a section from the menu and
 * checks the rows of the list's wrapped adapter. Friend requests are keyed by
 * "senderId|receiverId". The home field has to be set before open is called, since open works
 * through home's fragment manager.
 */
package com.calnoza.lringoplus;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.activities.LoaderActivity;
import com.calnoza.lringoplus.fragments.AlertFeedFragment;
import com.calnoza.lringoplus.fragments.NotificationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.Backend;
import standin.FeedEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alerts and the friend requests from the home screen. */
public class RequestsTest extends AppTestBase {

	/**
	 * Set by each test before open runs.
	 */
	private HomeActivity home;
	private Backend.User me;

	/**
	 * Every helper user gets an id-based e-mail, the password "secret99" and the last name "Lee",
	 * so shown names read like "Zoe6 Lee".
	 */
	private Backend.User user(String id, String first) {
		return registered(id, id + "@example.org", "secret99", first, "Lee");
	}

	/** Opens a section from the menu and returns its list once loaded. */
	private PullToRefreshListView open(int menuItem, String tag, int listId) {
		// The first wait needs both the fragment and its view, because a fragment can be found by
		// tag before its view exists.
		shadowOf(home).clickMenuItem(menuItem);
		waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& home.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		PullToRefreshListView list = home.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(listId);
		// open returns only once the list has at least one data row.
		waitFor(() -> rows(list).getCount() > 0);
		return list;
	}

	private static ListAdapter rows(PullToRefreshListView list) {
		// PullToRefreshListView wraps its adapter in a HeaderViewListAdapter, so the wrapped
		// adapter counts data rows only, without header rows.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void alertsListLikesCommentsFriendsPostsAndRequestsPageByPageAndKeepReadMarks() {
		me = user("u100001", "Ann");
		FeedEndpoints.Post mine = backend.feed.post(backend, me.id, "Text", "my post");
		// Each of six users likes and comments on Ann's post, with the comment 500,000 ms after
		// the like; e.g. Zoe6's like is at 6,000,000 ms and her comment at 6,500,000 ms, so higher
		// numbers are newer.
		for (int i = 1; i <= 6; i++) {
			Backend.User u = user("u20000" + i, "Zoe" + i);
			mine.likes.put(u.id, new Date(1000000L * i));
			backend.feed.comment(mine, u.id, "hi " + i).time = new Date(1000000L * i + 500000);
		}
		Backend.User bob = user("u300001", "Bob");
		// The key Bob's id then Ann's id makes this a request from Bob to Ann.
		backend.friendRequests.put(bob.id + "|" + me.id, "Hello");
		home = signedInHome(me);
		PullToRefreshListView list = open(R.id.menu_alerts, "Alerts", R.id.listView1);
		AlertFeedFragment.AlertAdapter alerts = (AlertFeedFragment.AlertAdapter) rows(list);
		// There are 13 alerts in all, one request plus six comments plus six likes, and the first
		// page shows 10 of them after two "ga" requests.
		waitFor(() -> backend.requests("ga").size() == 2 && alerts.getCount() == 10);
		// The request comes first, then the alerts newest first: Zoe6's comment at 6.5M ms is
		// ahead of her like at 6.0M ms.
		assertEquals(Arrays.asList("FRIENDREQUEST", "COMMENTEDPOST", "LIKEDPOST"), Arrays.asList(alerts.getType(0), alerts.getType(1), alerts.getType(2)));
		assertTrue(alerts.getItem(0).message.contains("Bob Lee"));
		assertEquals("Zoe6 Lee", alerts.getItem(1).name);

		// The end of the list asks for the rest, from where the shown ones end.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// Selecting row 10 after a touch scroll reaches the list's end, and idleFor runs
		// main-looper tasks posted within the next 100 ms so the paging request starts.
		list.setSelection(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(() -> alerts.getCount() == 13);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 13; i++) names.add(alerts.getItem(i).name + " " + alerts.getType(i));
		// Rows 11 and 12 hold the oldest alerts: Zoe1's comment at 1.5M ms, then her like at 1.0M
		// ms.
		assertEquals(Arrays.asList("Zoe1 Lee COMMENTEDPOST", "Zoe1 Lee LIKEDPOST"), names.subList(11, 13));
		// The third "ga" request starts at "10", the number of rows already shown.
		assertEquals("10", backend.requests("ga").get(2).get("start"));

		// Opening a like marks it read on the server.
		list.performItemClick(null, 3, 3);
		waitFor(() -> backend.feed.readAlerts.contains(me.id + "|like" + mine.id + "-u200006"));
	}

	@Test
	public void alertsGoneWhenTheScreenComesBackLeaveItsListEmpty() {
		me = user("u100001", "Ann");
		backend.friendRequests.put(user("u300001", "Bob").id + "|" + me.id, "Hello");
		storeSession(me);
		// HomeActivity is built from the intent LoaderActivity started and kept under a
		// controller, so the test can pause and resume it.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, nextStarted(launch(LoaderActivity.class, new Intent()))).setup();
		home = controller.get();
		PullToRefreshListView list = open(R.id.menu_alerts, "Alerts", R.id.listView1);
		// The request is removed on the server only, so the rows left on screen are stale until
		// another "ga" fetch.
		backend.friendRequests.clear();
		int asked = backend.requests("ga").size();
		controller.pause().resume();
		// Resuming must bring both a new "ga" request and an empty list.
		waitFor(() -> backend.requests("ga").size() > asked && rows(list).getCount() == 0);
		// The ListView's own count matches its adapter's count after the list shrank to no data
		// rows.
		assertEquals(list.getAdapter().getCount(), list.getCount());
	}

	@Test
	public void requestsAreAcceptedOrRejectedAndBlockedOnTheServerAndLeadToFindFriends() {
		me = user("u100001", "Ann");
		Backend.User bob = user("u100002", "Bob"), cid = user("u100003", "Cid");
		backend.friendRequests.put(bob.id + "|" + me.id, "Hi, I am Bob");
		backend.friendRequests.put(cid.id + "|" + me.id, "Hi, I am Cid");
		home = signedInHome(me);
		PullToRefreshListView list = open(R.id.menu_requests, "Requests", R.id.riListView);
		waitFor(() -> rows(list).getCount() == 2);
		// The order of the two requests isn't fixed, so row 0's title decides which index is
		// Bob's.
		int bob0 = ((TextView) rows(list).getView(0, null, list).findViewById(R.id.nButTitle)).getText().toString().equals("Bob Lee") ? 0 : 1;
		View bobsRow = rows(list).getView(bob0, null, list);
		assertEquals("Bob Lee", ((TextView) bobsRow.findViewById(R.id.nButTitle)).getText().toString());
		assertEquals("Hi, I am Bob", ((TextView) bobsRow.findViewById(R.id.nTxtStatus)).getText().toString());

		bobsRow.findViewById(R.id.acceptbtn).performClick();
		// Accepting makes Bob and Ann friends on the server and removes his row, leaving only
		// Cid's.
		waitFor(() -> backend.areFriends(bob.id, me.id) && rows(list).getCount() == 1);
		rows(list).getView(0, null, list).findViewById(R.id.rejectbutton).performClick();
		AlertDialog reject = (AlertDialog) latestDialog();
		// The first choice in the reject dialog, confirmed with the positive button, leads to the
		// checks below: no request left, no friendship, and Cid blocked by Ann.
		reject.getListView().performItemClick(null, 0, 0);
		reject.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		View empty = ((NotificationFragment) home.getSupportFragmentManager().findFragmentByTag("Requests")).getView().findViewById(R.id.riEmptyNotificationLayout);
		waitFor(() -> empty.getVisibility() == View.VISIBLE && rows(list).getCount() == 0);
		assertTrue(backend.friendRequests.isEmpty());
		assertFalse(backend.areFriends(cid.id, me.id));
		assertTrue(backend.isBlocked(me.id, cid.id));

		shadowOf(home).clickMenuItem(R.id.menu_find_friends);
		waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("Find Friends") != null
				&& home.getSupportFragmentManager().findFragmentByTag("Find Friends").isVisible());
	}

	@Test
	public void anAnswerSentAsTheUserGoesBackIsStillSentAndConfirmed() {
		me = user("u100001", "Ann");
		Backend.User bob = user("u100002", "Bob");
		backend.friendRequests.put(bob.id + "|" + me.id, "Hi, I am Bob");
		home = signedInHome(me);
		PullToRefreshListView list = open(R.id.menu_requests, "Requests", R.id.riListView);
		rows(list).getView(0, null, list).findViewById(R.id.acceptbtn).performClick();
		// Back is pressed right after accepting, before the answer's reply has come.
		home.getOnBackPressedDispatcher().onBackPressed();
		// The toast text is the req_sent string followed by "..".
		waitFor(() -> home.getString(R.string.req_sent).concat("..").equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(backend.areFriends(bob.id, me.id));
		// The test ends only after a second "getAndroidNotification" request.
		waitFor(() -> backend.requests("getAndroidNotification").size() == 2);
	}

	@Test
	public void aRequestsMessageInAnotherLanguageShowsItsTranslation() {
		me = user("u100001", "Ann");
		// Ann reads Spanish while the request is marked "en", so the row offers a translation,
		// shown in nTxtTransStatus once it arrives.
		me.language = "Spanish";
		String request = user("u100002", "Bob").id + "|" + me.id;
		backend.friendRequests.put(request, "Hello my friend");
		backend.requestLanguages.put(request, "en");
		home = signedInHome(me);
		PullToRefreshListView list = open(R.id.menu_requests, "Requests", R.id.riListView);
		rows(list).getView(0, null, list).findViewById(R.id.translatebtn).performClick();
		waitFor(() -> rows(list).getView(0, null, list).findViewById(R.id.nTxtTransStatus).getVisibility() == View.VISIBLE);
		assertEquals("Hola mi amigo", ((TextView) rows(list).getView(0, null, list).findViewById(R.id.nTxtTransStatus)).getText().toString());
	}

	@Test
	public void aRequestAlertLoadsTheRequestsOnScreenAgain() {
		me = user("u100001", "Ann");
		Backend.User bob = user("u100002", "Bob");
		backend.friendRequests.put(bob.id + "|" + me.id, "Hi, I am Bob");
		home = signedInHome(me);
		PullToRefreshListView list = open(R.id.menu_requests, "Requests", R.id.riListView);
		backend.friendRequests.put(user("u100003", "Cid").id + "|" + me.id, "Hi, I am Cid");
		// Opening the "RequestAlert" section loads the requests again, so Cid's request, added
		// after the list was open, appears as a second row.
		home.openSection("RequestAlert", null);
		waitFor(() -> rows(list).getCount() == 2);
	}

	@Test
	public void pullingTheRequestsDownLoadsThemAgainAndTheListKeepsToItsRowsMeanwhile() throws Exception {
		me = user("u100001", "Ann");
		backend.friendRequests.put(user("u100002", "Bob").id + "|" + me.id, "Hi, I am Bob");
		home = signedInHome(me);
		PullToRefreshListView list = open(R.id.menu_requests, "Requests", R.id.riListView);
		backend.friendRequests.put(user("u100003", "Cid").id + "|" + me.id, "Hi, I am Cid");
		int asked = backend.requests("getAndroidNotification").size();
		// resetHeader starts the pull refresh; the load runs on another thread, so the loop polls
		// real time for up to 10 seconds instead of running the looper.
		list.resetHeader();
		// The pull asks from its own thread, while the screen goes on drawing the list.
		for (long end = System.currentTimeMillis() + 10000; backend.requests("getAndroidNotification").size() == asked
				&& System.currentTimeMillis() < end; ) Thread.sleep(10);
		// While the reload is under way, the ListView's count still matches its adapter's.
		assertEquals(list.getAdapter().getCount(), list.getCount());
		waitFor(() -> rows(list).getCount() == 2);
	}
}
