/*
 * Seeds users in the backend, signs in so the home activity's Find Friends fragment does its first
 * load, then drives the grid, tabs, filter and search dialogs, play cards and coins through real
 * views and checks the requests the backend recorded ("sau", "gpu", "af"), the grid's cards and
 * the app's play and coin state. Users must be seeded before findFriends(), because that first
 * load happens at sign-in. The me field is shared: findFriends() builds a default me only when a
 * test has not set one, so tests that need coordinates or coins create me first.
 */
package com.calnoza.lringoplus;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.fragments.UsersFragment;
import com.calnoza.lringoplus.library.PullToRefreshGridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Find Friends from the home screen: the users grid, its tabs and filters, play cards and search. */
public class FindFriendsTest extends AppTestBase {

	/**
	 * Starts null in each test; when a test leaves it unset, findFriends() creates user u100001,
	 * the id the block and friend-request keys in these tests name.
	 */
	private Backend.User me;
	private HomeActivity home;

	/** A user who registered and last used the app minutesAgo. */
	private Backend.User user(String id, String first, String gender, String country, String language, int minutesAgo) {
		Backend.User u = registered(id, id + "@example.org", "secret99", first, "Lee");
		u.gender = gender;
		u.country = country;
		u.language = language;
		// The long literal keeps the product in long arithmetic; for minutesAgo 120 the date is
		// 7,200,000 ms back, and lastOnline takes the same value, so the "all" and "new" orders
		// match unless a test sets lastOnline apart.
		u.registered = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
		u.lastOnline = u.registered;
		return u;
	}

	/** Signs in as me (a man, 2 hours registered) and waits for Find Friends' first load. */
	private View findFriends() {
		// Only when me is still null, so a me prepared by the test keeps its coordinates and
		// coins.
		if (me == null) me = user("u100001", "Ann", "Male", "France", "French", 120);
		home = signedInHome(me);
		// Ready once the fragment tagged "Find Friends" has a view and its loading bar is no
		// longer visible.
		waitFor(() -> users() != null && users().getView() != null && !loading());
		return users().getView();
	}

	private UsersFragment users() {
		return (UsersFragment) home.getSupportFragmentManager().findFragmentByTag("Find Friends");
	}

	private boolean loading() {
		return users().getView().findViewById(R.id.loadingBar).getVisibility() == View.VISIBLE;
	}

	private PullToRefreshGridView grid() {
		return users().getView().findViewById(R.id.gridView);
	}

	/** The names on the grid's cards, in order. */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// The adapter's items are BannerItem objects; the card's name is read from displayName
		// rather than from the drawn view.
		for (int i = 0; i < grid().getAdapter().getCount(); i++) names.add(((BannerItem) grid().getAdapter().getItem(i)).displayName);
		return names;
	}

	/** Taps a tab (or the filter dialog's search) and waits for its list. */
	private List<String> tap(View button) {
		button.performClick();
		// The list is read only after the loading bar is hidden, so it reflects the reply to this
		// tap.
		waitFor(() -> !loading());
		return names();
	}

	/** A finger moving from (x, y) by dx, dy on view, in 50 ms. */
	private static void drag(View view, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) {
			// Each of the four moves covers a quarter of the distance; for y 250 and dy -200 the
			// finger passes 200, 150, 100 and 50, with events 10 ms apart and the lift at 50 ms.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		waitFor(() -> true);
	}

	/** Picks value in the selection list that is showing. */
	private void pick(String value) {
		// The picker is a dialog fragment tagged "Search List"; its list must exist before the
		// value can be found.
		waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("Search List") != null);
		DialogFragment list = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Search List");
		ListView view = list.getDialog().findViewById(R.id.listViewSearch);
		// getPosition finds the row by equality with value, so value must match an entry of the
		// adapter exactly.
		int position = ((ArrayAdapter) view.getAdapter()).getPosition(value);
		view.performItemClick(null, position, position);
		// Waiting for the picker to close makes the next picker or tap start from the filter
		// dialog again.
		waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("Search List") == null);
	}

	private static String avatar() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 7 by 7 PNG, so its width on a card tells it apart from the 96-wide picture a card gets
		// without an avatar.
		Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
	}

	private List<String> starts(int from) {
		List<String> starts = new ArrayList<String>();
		// Collects the "start" offset of each "sau" request from index from onward, which shows
		// how the grid paged, e.g. "0" then "10".
		for (Backend.Request r : backend.requests("sau").subList(from, backend.requests("sau").size())) starts.add(r.get("start"));
		return starts;
	}

	@Test
	public void gridShowsFindableUsersWithTheirDetailsPagesToTheEndAndRefreshesOnPull() {
		// Zoe1 to Zoe12 were active 1 to 12 minutes ago, born in 2000; with Pia at 0 minutes the
		// list holds 13 findable users.
		for (int i = 1; i <= 12; i++) user("u2000" + (10 + i), "Zoe" + i, "Female", "Spain", "Spanish", i).birthYear = "2000";
		user("u300001", "Hidden", "Female", "Spain", "Spanish", 0).searchable = false;
		user("u300002", "Gone", "Female", "Spain", "Spanish", 0).deactivated = true;
		// Barred and Blocker stay findable in their own fields; only the block entries below keep
		// them off my grid.
		user("u300003", "Barred", "Female", "Spain", "Spanish", 0);
		user("u300004", "Blocker", "Female", "Spain", "Spanish", 0);
		// Entries read "blocker|blocked"; one block in each direction, and both users are missing
		// from the grid.
		backend.blocks.add("u100001|u300003");
		backend.blocks.add("u300004|u100001");
		user("u200001", "Pia", "Female", "Italy", "Italian", 0).avatar = avatar();
		View root = findFriends();
		// Requests before this count belong to the sign-in load, so starts(before) sees only this
		// test's paging.
		int before = backend.requests("sau").size();

		assertEquals(Arrays.asList("Pia Lee", "Zoe1 Lee", "Zoe2 Lee", "Zoe3 Lee", "Zoe4 Lee", "Zoe5 Lee", "Zoe6 Lee",
				"Zoe7 Lee", "Zoe8 Lee", "Zoe9 Lee"), tap(root.findViewById(R.id.allUsersButton)));
		View card = grid().getAdapter().getView(1, null, grid());
		// The card shows age as this year minus birthYear, followed by two spaces, gender and
		// language.
		int age = Calendar.getInstance().get(Calendar.YEAR) - 2000;
		assertEquals(Arrays.asList("Zoe1 Lee", age + "  Female, Spanish", "Spain"),
				Arrays.asList(text(card, R.id.nameText), text(card, R.id.sourceText), text(card, R.id.langText)));
		assertEquals(96, ((BitmapDrawable) ((ImageView) card.findViewById(R.id.userphoto)).getDrawable()).getBitmap().getWidth());
		View picCard = grid().getAdapter().getView(0, null, grid());
		assertEquals(7, ((BitmapDrawable) ((ImageView) picCard.findViewById(R.id.userphoto)).getDrawable()).getBitmap().getWidth());

		// Reaching the last card loads the next page, and the end of the list loads nothing more.
		grid().setSelection(9);
		waitFor(() -> grid().getAdapter().getCount() == 13);
		grid().setSelection(12);
		waitFor(() -> true);
		// Selecting the last card after the short second page sent no third request.
		assertEquals(Arrays.asList("0", "10"), starts(before));

		// Pulling up at the end reloads the list from its start.
		user("u200099", "Nell", "Female", "Spain", "Spanish", 0).lastOnline = new Date();
		// An upward drag of 200 at the grid's end triggers a reload whose request starts again at
		// 0.
		drag(grid(), 100, 250, 0, -200);
		waitFor(() -> names().get(0).equals("Nell Lee"));
		assertEquals(Arrays.asList("0", "10", "0"), starts(before).subList(0, 3));
	}

	@Test
	public void tabsListTheirUsersInOrderAndTheFilterPickersNarrowTheList() {
		me = user("u100001", "Ann", "Male", "France", "French", 120);
		// Amy and Cleo sit within a few hundredths of a degree of these coordinates, Bob several
		// degrees away, and Dan has none.
		me.lat = "48.85";
		me.lon = "2.35";
		Backend.User a = user("u200001", "Amy", "Female", "France", "French", 50);
		a.lastOnline = new Date(System.currentTimeMillis() - 60000);
		a.lat = "48.86";
		a.lon = "2.36";
		Backend.User b = user("u200002", "Bob", "Male", "France", "English", 10);
		b.lat = "40.0";
		b.lon = "3.0";
		Backend.User c = user("u200003", "Cleo", "Female", "Spain", "French", 20);
		c.lat = "48.80";
		c.lon = "2.30";
		user("u200004", "Dan", "Male", "Germany", "German", 40).lastOnline = new Date(System.currentTimeMillis() - 120000);
		View root = findFriends();

		// Most recently online first: Amy 1 minute, Dan 2, Bob 10, Cleo 20.
		assertEquals(Arrays.asList("Amy Lee", "Dan Lee", "Bob Lee", "Cleo Lee"), tap(root.findViewById(R.id.allUsersButton)));
		// Newest registration first: Bob 10 minutes, Cleo 20, Dan 40, Amy 50.
		assertEquals(Arrays.asList("Bob Lee", "Cleo Lee", "Dan Lee", "Amy Lee"), tap(root.findViewById(R.id.newButton)));
		assertEquals(Arrays.asList("Amy Lee", "Cleo Lee"), tap(root.findViewById(R.id.femaleButton)));
		assertEquals(Arrays.asList("Dan Lee", "Bob Lee"), tap(root.findViewById(R.id.maleButton)));
		// Only Amy and Cleo are near; Bob is far and Dan has no location.
		assertEquals(Arrays.asList("Amy Lee", "Cleo Lee"), tap(root.findViewById(R.id.nearbyButton)));

		root.findViewById(R.id.filterButton).performClick();
		Dialog filter = latestDialog();
		filter.findViewById(R.id.dropdownCountry).performClick();
		pick("France");
		filter.findViewById(R.id.dropdownLanguage).performClick();
		pick("French");
		assertEquals("France", ((EditText) filter.findViewById(R.id.dropdownCountry)).getText().toString());
		// France and French together leave only Amy, since Bob speaks English and Cleo lives in
		// Spain; the search also closes the dialog.
		assertEquals(Collections.singletonList("Amy Lee"), tap(filter.findViewById(R.id.searchButton)));
		assertFalse(filter.isShowing());

		// A filter that nobody matches shows the empty view over an empty grid.
		root.findViewById(R.id.filterButton).performClick();
		filter = latestDialog();
		((EditText) filter.findViewById(R.id.searchText)).setText("Zed");
		assertEquals(Collections.emptyList(), tap(filter.findViewById(R.id.searchButton)));
		assertTrue(root.findViewById(R.id.emptyListView).isShown());
	}

	@Test
	public void refreshWithNobodyLeftEmptiesTheGrid() {
		Backend.User a = user("u200001", "Amy", "Female", "France", "French", 1);
		View root = findFriends();
		assertEquals(Collections.singletonList("Amy Lee"), tap(root.findViewById(R.id.allUsersButton)));
		// Amy becomes unfindable, so the pull's reload returns nobody and the grid must clear its
		// old card.
		a.searchable = false;
		drag(grid(), 100, 250, 0, -200);
		waitFor(() -> root.findViewById(R.id.emptyListView).isShown());
		assertEquals(0, grid().getAdapter().getCount());
	}

	/** Find Friends in play mode, once the first card shows. */
	private View play() {
		// Six women active 1 to 6 minutes ago and one man; the play list asks for women only, so
		// Max never appears.
		for (int i = 1; i <= 6; i++) user("u20000" + i, "Fay" + i, "Female", "Spain", "Spanish", i);
		user("u300001", "Max", "Male", "Spain", "Spanish", 0);
		View root = findFriends();
		// The play layout may already be showing, and clicking the toggle then would switch it
		// off.
		if (root.findViewById(R.id.playLayout).getVisibility() != View.VISIBLE) root.findViewById(R.id.toggleSwipe).performClick();
		waitFor(() -> shown(root).startsWith("Fay"));
		return root;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String shown(View root) {
		return text(root, R.id.profilename);
	}

	private static void swipe(View root, int dx) {
		drag(root.findViewById(R.id.playLayout), 150, 150, dx, 0);
	}

	@Test
	public void playShowsWomenOneAtATimeAndSwipesSkipOrAskForFriendship() {
		View root = play();
		// Play asks the server for the gender opposite to mine, "Female" for a male me.
		assertEquals("Female", backend.requests("gpu").get(0).get("g"));
		assertTrue(shown(root).startsWith("Fay1 Lee"));
		// A left swipe skips Fay1 without a friend request; the right swipe on Fay2 asks for
		// friendship, keyed "u100001|u200002".
		swipe(root, -200);
		assertTrue(shown(root).startsWith("Fay2 Lee"));
		assertTrue(backend.friendRequests.isEmpty());
		swipe(root, 200);
		waitFor(() -> shown(root).startsWith("Fay3 Lee"));
		assertEquals(Collections.singleton("u100001|u200002"), backend.friendRequests.keySet());
		// After two swipes and three cards shown, the count stands at 3.
		assertEquals(3, app.playCount);
	}

	/** Skips cards until the play count reaches count, or the play limit stops it there. */
	private void skipUntil(View root, int count) {
		// Each poll clicks skip at most once and stops as soon as the count reaches count.
		waitFor(() -> {
			if (app.playCount < count) root.findViewById(R.id.skipButton).performClick();
			return app.playCount >= count;
		});
	}

	@Test
	public void playLimitSpendsHundredCoinsThenBlocksUntilPlayFindsEnoughCoins() {
		// The rule comes with the sign-in reply (show_play_ad, 10 cards) for a user registered
		// 2 hours ago; the server's balance comes with the messages fetched after sign-in (/gom).
		me = user("u100001", "Ann", "Male", "France", "French", 120);
		// 150 coins cover one purchase of 100 at the play limit and leave 50, below the price of
		// another.
		me.coins = 150;
		View root = play();
		waitFor(() -> app.premiumCoins == 150);
		skipUntil(root, 10);
		assertEquals(50, app.premiumCoins);
		assertEquals("50", text(root, R.id.coinCountView));
		// With 50 coins left, this run ends at the limit with the premium panel up and the add
		// button hidden.
		skipUntil(root, 10);
		String last = shown(root);
		assertTrue(root.findViewById(R.id.premiumLayout).isShown());
		assertFalse(root.findViewById(R.id.addButton).isShown());
		swipe(root, 200);
		assertEquals(last, shown(root));
		// The right swipe on the blocked card neither moves on nor sends a friend request.
		assertTrue(backend.requests("af").isEmpty());

		// Play with 50 coins: the panel stays, and so does the stored count.
		root.findViewById(R.id.playButton).performClick();
		assertTrue(root.findViewById(R.id.premiumLayout).isShown());
		assertEquals(10, app.getSharedPreferences("MySessionFile", 0).getInt("PLAYCOUNT", 0));

		// Coins arrive on the server; with 250 Play spends 100 and the cards come back.
		me.coins = 250;
		// Fetching messages is what brings the server's new balance into premiumCoins.
		app.getMessages();
		waitFor(() -> app.premiumCoins == 250);
		root.findViewById(R.id.playButton).performClick();
		assertFalse(root.findViewById(R.id.premiumLayout).isShown());
		// Play spends 100 of the 250, shows 150, stores 150 and resets the stored play count to 0.
		assertEquals("150", text(root, R.id.coinCountView));
		assertEquals(150, app.getSharedPreferences("MySessionFile", 0).getInt("MYPREMIUMCOINS", 0));
		assertEquals(0, app.getSharedPreferences("MySessionFile", 0).getInt("PLAYCOUNT", -1));
		swipe(root, -200);
		assertEquals(1, app.playCount);
		root.findViewById(R.id.addButton).performClick();
		waitFor(() -> backend.requests("af").size() == 1);
	}

	@Test
	public void userSearchShowsTheUsersMatchingItsFieldsInFindFriends() {
		user("u200001", "Berta", "Female", "Germany", "German", 1);
		user("u200002", "Bernd", "Male", "Germany", "German", 2);
		user("u200003", "Berit", "Female", "Austria", "German", 3);
		user("u200004", "Bea", "Female", "Germany", "English", 4);
		user("u200005", "Greta", "Female", "Germany", "German", 5);
		findFriends();
		home.onSearchRequested(); // as the framework calls it for the search key
		waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("Search User") != null);
		Dialog search = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Search User")).getDialog();
		((EditText) search.findViewById(R.id.searchField)).setText("be");
		((Spinner) search.findViewById(R.id.genderSpinner)).setSelection(2);
		// The languageSelect view opens the list holding "Germany" and countrySelect the one
		// holding "German"; the request fields sl and sll carry them.
		search.findViewById(R.id.languageSelect).performClick();
		pick("Germany");
		search.findViewById(R.id.countrySelect).performClick();
		pick("German");
		// Only Berta matches: Bernd is male, Berit lives in Austria, Bea speaks English and Greta
		// lacks "be"; the lowercase "be" still matches "Berta".
		assertEquals(Collections.singletonList("Berta Lee"), tap(search.findViewById(R.id.buttonSearchUsers)));
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("Search User") == null);
		Backend.Request sent = backend.requests("sau").get(backend.requests("sau").size() - 1);
		assertEquals(Arrays.asList("be", "German", "Germany", "Female"), Arrays.asList(sent.get("st"), sent.get("sl"), sent.get("sll"), sent.get("sg")));
	}

	@Test
	public void addButtonSendsAFriendRequestThatTheOtherUserHolds() {
		View root = play();
		root.findViewById(R.id.addButton).performClick();
		waitFor(() -> shown(root).startsWith("Fay2 Lee"));
		assertEquals("Friend request sent ...", ShadowToast.getTextOfLatestToast());
		// A pending request is held under "from|to" with an empty string as its value.
		assertEquals("", backend.friendRequests.get("u100001|u200001"));
	}

	@Test
	public void tappingAUserOpensTheirProfile() {
		user("u200001", "Amy", "Female", "France", "French", 1).status = "Bonjour";
		View root = findFriends();
		assertEquals(Collections.singletonList("Amy Lee"), tap(root.findViewById(R.id.allUsersButton)));
		com.calnoza.lringoplus.fragments.ProfileFragment page = ProfileTest.openProfile(home,
				() -> grid().performItemClick(grid().getChildAt(0), 0, 0));
		waitFor(() -> text(page.getView(), R.id.status_message).equals("Bonjour"));
		// The title starts with the user's id, first letter in upper case.
		assertTrue(text(page.getView(), R.id.title_view).startsWith("U200001"));
	}
}
