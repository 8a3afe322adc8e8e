package com.calnoza.lringoplus;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.fragments.ProfileDialog;
import com.calnoza.lringoplus.fragments.ProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import standin.Backend;
import standin.FeedEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bob is seeded with an avatar, a status and a country, so his profile header has content to show.
 */
public class ProfileTest extends AppTestBase {

	Backend.User ann, bob;
	HomeActivity home;

	/**
	 * Runs before each test and registers the two users that every test uses.
	 */
	@Before
	public void users() {
		ann = registered("u100001", "ann@example.org", "secret99", "Ann", "Lee");
		bob = registered("u100002", "bob@example.org", "secret99", "Bob", "Ray");
		// The avatar is stored as Base64 text of a PNG, the form that details() passes on.
		bob.avatar = Base64.getEncoder().encodeToString(png(Color.BLUE));
		bob.status = "Hello there";
		bob.country = "Spain";
	}

	/**
	 * Encodes a 40 by 30 one-colour bitmap as PNG bytes; quality 100 is ignored for PNG, which is
	 * lossless.
	 */
	static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The details a Find Friends row gives for u. */
	static ArrayList<String> details(Backend.User u) {
		// Builds the 14-value list in the fixed order that showProfile takes.
		ArrayList<String> d = new ArrayList<String>();
		// The fifth value is "true" only when the avatar string is not empty.
		String[] values = {u.id, u.fullName(), u.language, "true", String.valueOf(u.avatar.length() > 0), u.avatar,
				u.birthYear, u.gender, u.country, "0", "0", u.status, "", ""};
		for (String v : values) d.add(v);
		return d;
	}

	/**
	 * Adds a text post for the owner, visible to everyone or only to friends.
	 */
	FeedEndpoints.Post post(Backend.User owner, String text, boolean isPublic) {
		FeedEndpoints.Post p = backend.feed.post(backend, owner.id, "Text", text);
		p.visibility = isPublic ? "public" : "friends";
		return p;
	}

	/**
	 * Opens a profile pop-up with open and returns its profile page. The server's answers wait
	 * until the pop-up has laid out its pages, as a screen draws them long before a network
	 * answers (the friend check fills the page only once it is there).
	 */
	static ProfileFragment openProfile(final HomeActivity home, Runnable open) {
		// Synchronized because the executor may be called from other threads while the poll below
		// is running.
		final List<Runnable> held = Collections.synchronizedList(new ArrayList<Runnable>());
		// Every AsyncTask started while the pop-up is opening is captured here instead of being
		// run.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		// The override must already be in place, or the first server calls would run before the
		// pages exist.
		open.run();
		final ProfileFragment[] page = new ProfileFragment[1];
		// The page is the child fragment tagged "0" inside the fragment tagged "Profile"; the poll
		// ends once it has a view.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Fragment dialog = home.getSupportFragmentManager().findFragmentByTag("Profile");
				page[0] = dialog == null ? null : (ProfileFragment) dialog.getChildFragmentManager().findFragmentByTag("0");
				return page[0] != null && page[0].getView() != null;
			}
		});
		// Restores the normal executor first, so that tasks started later run at once.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Releases the held tasks in the order they were started.
		for (Runnable task : held) AsyncTask.SERIAL_EXECUTOR.execute(task);
		return page[0];
	}

	/** The profile of u, as tapping u in the Find Friends list opens it. */
	ProfileFragment profile(final Backend.User u) {
		// Opens the profile with tab 0 selected.
		return openProfile(home, new Runnable() {
			public void run() {
				home.showProfile(details(u), 0, "Profile");
			}
		});
	}

	/**
	 * Returns null once the pop-up has been dismissed, which the confirm test relies on.
	 */
	ProfileDialog dialog() {
		return (ProfileDialog) home.getSupportFragmentManager().findFragmentByTag("Profile");
	}

	/** The profile's post list behind its headers. */
	static ArrayAdapter feed(ProfileFragment page) {
		// The list has header views, so its adapter is a HeaderViewListAdapter around the post
		// adapter.
		ListView list = (ListView) page.getView().findViewById(R.id.listView);
		return (ArrayAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Throws if the view with that id is missing or is not a TextView.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Polls until the view becomes visible; used because the buttons appear only after the
	 * server's answers arrive.
	 */
	static void waitShown(final View view) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		});
	}

	/** Chooses item index of the pop-up menu just shown. */
	static void pick(int index) {
		// Calls the latest popup menu's click listener directly, because Robolectric does not open
		// the menu for a tap.
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(index));
	}

	/**
	 * Clicks the positive button of the latest dialog, which is assumed to be an AppCompat
	 * AlertDialog.
	 */
	static void confirm() {
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Six public posts appear newest first; the friends-only post is hidden from Ann.
	 */
	@Test
	public void tappingAUserShowsTheirDetailsPictureAndPublicPostsPageByPage() {
		for (int i = 1; i <= 6; i++) post(bob, "Day " + i, true);
		post(bob, "Only for friends", false);
		home = signedInHome(ann);
		final ProfileFragment page = profile(bob);
		final ArrayAdapter posts = feed(page);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return posts.getCount() == 6
						&& ((ImageView) page.getView().findViewById(R.id.avatar_view)).getDrawable() != null;
			}
		});
		// Row 0 holds "Day 6" and row 5 holds "Day 1", so the newest post is on top.
		assertEquals("Day 6", text(posts.getView(0, null, null), R.id.title_view2));
		assertEquals("Day 1", text(posts.getView(5, null, null), R.id.title_view2));
		// The second feed request starts at offset 5, so the six posts arrive over two pages.
		assertEquals("5", backend.requests("gnfs").get(1).get("start"));
		assertTrue(texts(dialog().getView()).contains("Bob Ray"));
		String header = text(page.getView(), R.id.title_view);
		// The header starts with the id in upper case and contains the country.
		assertTrue(header, header.startsWith("U100002") && header.contains("Spain"));
		assertEquals("Hello there", text(page.getView(), R.id.status_message));
		// The friend check is sent with the viewer's id, u100001.
		assertEquals("u100001", backend.requests("isFriend").get(0).get("UserName"));
	}

	/**
	 * A deactivated account's profile shows "---" as the name, an empty header, and sends no feed
	 * request.
	 */
	@Test
	public void aDeactivatedAccountShowsNoNameNoDetailsAndNoPosts() {
		bob.deactivated = true;
		post(bob, "Lisbon at dawn", true);
		home = signedInHome(ann);
		final ProfileFragment page = openProfile(home, new Runnable() {
			public void run() {
				// Opened by id through openProfile and not from a details list, so the profile is
				// fetched from the server.
				home.openProfile(bob.id, "Bob Ray", "false", "", "false", null, 0, "Profile");
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waiting also for the single FetchprofileAndroid request makes sure the check
				// below runs after the fetch.
				return text(dialog().getView(), R.id.txtprofileName).equals("---")
						&& backend.requests("FetchprofileAndroid").size() == 1;
			}
		});
		// An empty title means no details were filled in.
		assertEquals("", text(page.getView(), R.id.title_view));
		assertTrue(backend.requests("gnfs").isEmpty());
	}

	/**
	 * Ann sends a request with a message and then cancels it; when Bob's request is pending
	 * instead, Confirm accepts it and closes the pop-up.
	 */
	@Test
	public void aRequestWithAMessageCanBeCancelledAndAReceivedOneConfirmed() {
		home = signedInHome(ann);
		final ProfileFragment page = profile(bob);
		// The action layout is shown when there is no friendship and no pending request.
		waitShown(page.actionLayout);
		page.messageInput.setText("Hi Bob");
		page.sendButton.performClick();
		waitShown(page.requestButton);
		// Requests are keyed sender|receiver, and the value is the message.
		assertEquals("Hi Bob", backend.friendRequests.get("u100001|u100002"));
		assertEquals("Friend request sent", page.requestButton.getText().toString());

		// Menu item 0 of the sent-request button cancels the request.
		page.requestButton.performClick();
		pick(0);
		waitShown(page.actionLayout);
		assertTrue(backend.friendRequests.isEmpty());

		// A request from Bob to Ann, keyed with Bob's id first.
		backend.friendRequests.put("u100002|u100001", "Hello Ann");
		final ProfileFragment received = profile(bob);
		waitShown(received.requestButton);
		assertEquals("Confirm", received.requestButton.getText().toString());
		received.requestButton.performClick();
		// Accepting the request dismisses the pop-up.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialog() == null;
			}
		});
	}

	/**
	 * As friends, Ann unfriends Bob, blocks him through the profile's action menu, then unblocks
	 * him, and the action layout comes back.
	 */
	@Test
	public void friendsCanUnfriendAndAnIgnoredUserCanBeUnblocked() {
		backend.friendships.add(Backend.pair(ann.id, bob.id));
		// One photo of Bob makes the photos tab badge show "1".
		backend.photosOf(bob.id).add(new Backend.Photo());
		home = signedInHome(ann);
		final ProfileFragment page = profile(bob);
		waitShown(page.friendsButton);
		View photosTab = ((ViewGroup) dialog().getView().findViewById(android.R.id.tabs)).getChildAt(2);
		assertEquals("1", text(photosTab, R.id.tab_badge));
		// Menu item 0 of the friends button unfriends.
		page.friendsButton.performClick();
		pick(0);
		waitShown(page.actionLayout);
		assertTrue(backend.friendships.isEmpty());

		// Menu item 0 of the profile action button, once confirmed, blocks Bob.
		dialog().getView().findViewById(R.id.btnProfileAction).performClick();
		pick(0);
		confirm();
		// A block shows the unblock button.
		waitShown(page.unblockButton);
		assertTrue(backend.isBlocked(ann.id, bob.id));

		// Unblocking also needs confirming.
		page.unblockButton.performClick();
		confirm();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page.unblockButton.getVisibility() == View.GONE;
			}
		});
		assertTrue(backend.blocks.isEmpty());
		assertEquals(View.VISIBLE, page.actionLayout.getVisibility());
	}

	/**
	 * When both a friendship and a block exist, only the unblock option shows; on her own profile
	 * Ann can edit and sends no friend check.
	 */
	@Test
	public void aBlockOutranksFriendshipAndOnesOwnProfileOffersEditing() {
		backend.friendships.add(Backend.pair(ann.id, bob.id));
		// A block is keyed blocker|blocked.
		backend.blocks.add(ann.id + "|" + bob.id);
		home = signedInHome(ann);
		ProfileFragment page = profile(bob);
		waitShown(page.unblockButton);
		assertEquals(View.GONE, page.friendsButton.getVisibility());
		assertEquals(View.GONE, page.actionLayout.getVisibility());

		// Opens Ann's own profile in the same home screen.
		page = profile(ann);
		assertEquals(View.VISIBLE, page.editProfileButton.getVisibility());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// One feed request for each of the two profiles opened.
				return backend.requests("gnfs").size() == 2;
			}
		});
		// Only Bob's profile sent a friend check.
		assertEquals(1, backend.requests("isFriend").size());
	}

	/**
	 * A post liked by one other user shows "1"; Ann's like raises it to "2", and menu item 0
	 * reports the post and shows a thank-you toast.
	 */
	@Test
	public void likingAndReportingAPostChangeItsCountsAndRow() {
		final FeedEndpoints.Post p = post(bob, "Lisbon at dawn", true);
		// Seeds a like from another user, so the count starts at 1.
		p.likes.put("u100009", new java.util.Date());
		home = signedInHome(ann);
		final ArrayAdapter posts = feed(profile(bob));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return posts.getCount() == 1;
			}
		});
		final View row = posts.getView(0, null, null);
		assertEquals("1", text(row, R.id.likes_button));
		row.findViewById(R.id.like_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Rebinds the same row as convertView, so the new count is read from the view the
				// user sees.
				return text(posts.getView(0, row, null), R.id.likes_button).equals("2");
			}
		});
		assertTrue(p.likes.containsKey(ann.id));

		// Opens the row's menu; item 0 reports.
		row.findViewById(R.id.menu_button).performClick();
		pick(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return p.reports.contains(ann.id);
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Thank you: the post has been reported.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void aStatusAndAPostInAnotherLanguageShowTheirTranslations() {
		ann.language = "Spanish";
		bob.status = "Good night";
		post(bob, "Love and coffee", true);
		home = signedInHome(ann);
		final ProfileFragment page = profile(bob);
		final ArrayAdapter posts = feed(page);
		// The status translate button shows only after the status has loaded.
		waitFor(() -> posts.getCount() == 1 && page.statusButton.getVisibility() == View.VISIBLE);
		page.statusButton.performClick();
		final View row = posts.getView(0, null, null);
		// In the post row, this button requests the post's translation.
		row.findViewById(R.id.feed_add_friend_button).performClick();
		waitFor(() -> text(page.getView(), R.id.status_msg_lbl).equals("Bueno noche")
				&& text(posts.getView(0, row, null), R.id.status_message2).equals("Amor y café"));
	}
}
