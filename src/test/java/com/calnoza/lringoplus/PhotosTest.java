package com.calnoza.lringoplus;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.fragments.PhotoFragment;
import com.calnoza.lringoplus.fragments.PictureGalleryFragment;
import com.calnoza.lringoplus.fragments.ProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import standin.Backend;

import static com.calnoza.lringoplus.ProfileTest.png;
import static com.calnoza.lringoplus.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from the two users and the two pictures that users() creates, so grid counts
 * below are that seed plus whatever the test adds.
 */
public class PhotosTest extends AppTestBase {

	/**
	 * Ann is the signed-in user in every test; Bob is only shown as a friend.
	 */
	Backend.User ann, bob;
	/**
	 * Set by whichever helper or test signs Ann in; the private helpers and bigImage() read it, so
	 * they must run after that point.
	 */
	HomeActivity home;

	/**
	 * Runs before each test, so every test starts with Ann owning exactly two pictures.
	 */
	@Before
	public void users() {
		ann = registered("u100001", "ann@example.org", "secret99", "Ann", "Lee");
		bob = registered("u100002", "bob@example.org", "secret99", "Bob", "Ray");
		// Two pictures plus the add tile give the own gallery three tiles, which is why
		// ownGallery(3) is used below.
		backend.photosOf(ann.id).add(photo(Color.RED));
		backend.photosOf(ann.id).add(photo(Color.GREEN));
	}

	/**
	 * Builds a backend photo whose full image and thumbnail are both a small one-colour PNG, so a
	 * tile and a full view each have something to decode.
	 */
	static Backend.Photo photo(int color) {
		Backend.Photo photo = new Backend.Photo();
		// png comes from ProfileTest and gives a 40 by 30 bitmap in the given colour.
		photo.image = png(color);
		photo.thumb = png(color);
		return photo;
	}

	/** The Photos section of the side menu, for the signed-in user's own gallery. */
	GridView ownGallery(final int tiles) {
		home = signedInHome(ann);
		Bundle extras = new Bundle();
		// The details extra carries Ann's full name and id, joined by the fixed separator string
		// shown.
		extras.putString("details", "Ann Lee" + "rrqqss<>ssqqrr" + ann.id);
		home.openSection("Photos", extras);
		// Forces the section's fragment transaction to finish now, so the lookup by the "Photos"
		// tag on the next line finds the fragment.
		home.getSupportFragmentManager().executePendingTransactions();
		return grid(home.getSupportFragmentManager().findFragmentByTag("Photos"), tiles);
	}

	/**
	 * Polls until the fragment has a view and the grid both reports and has laid out exactly tiles
	 * items; checking the child count too means getChildAt works for the callers.
	 */
	static GridView grid(final Fragment gallery, final int tiles) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getView is checked first because grid(gallery) would throw on a fragment that
				// has no view yet.
				return gallery.getView() != null && grid(gallery).getCount() == tiles && grid(gallery).getChildCount() == tiles;
			}
		});
		return grid(gallery);
	}

	/**
	 * Assumes the fragment's view exists; callers reach it only after that has been checked or
	 * waited for.
	 */
	static GridView grid(Fragment gallery) {
		return (GridView) gallery.getView().findViewById(R.id.picturegrid);
	}

	/** Opens the picture editor from the add tile and picks a picture in it. */
	private void pickFromAddTile(GridView grid) throws Exception {
		// Position 0 is the add tile while the gallery is not full.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Lets the editor dialog come up before a picture is handed to it.
		MediaTest.idle();
		// Supplies a 300 by 200 image file as the picked picture.
		MediaTest.pick(home, MediaTest.image(300, 200).getPath());
	}

	/** Waits for the failure to be said and the grid to show the server's two pictures again. */
	private void saidAndReloaded(final GridView grid) {
		// Both conditions are needed: the toast proves the failure was reported, and a count of 3
		// (add tile plus two pictures) proves the grid was reloaded from the server.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return home.getString(R.string.bug_title).equals(ShadowToast.getTextOfLatestToast()) && grid.getCount() == 3;
			}
		});
		// Confirms that the failed call changed nothing on the server.
		assertEquals(2, backend.photosOf(ann.id).size());
		// Clears the toast so the next saidAndReloaded cannot match this failure's message.
		ShadowToast.reset();
	}

	/** Uploads the picture picked in the editor. */
	private void upload() {
		((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("media")).getView()
				.findViewById(R.id.buttonUpload).performClick();
	}

	/**
	 * Trace: 3 tiles, then 4 after the upload, then 3 after the delete; each failing call then
	 * briefly shows 4 or 2 before the grid returns to 3.
	 */
	@Test
	public void ownPicturesShowAnAddedOneUploadsAndARemovedOneGoes() throws Exception {
		final GridView grid = ownGallery(3);
		// Position 0 is the add tile.
		assertEquals("add", ((PictureGalleryFragment.GalleryItem) grid.getItemAtPosition(0)).type);
		// The add tile opens the picture editor; the picture it hands on is uploaded.
		Robolectric.setupContentProvider(MediaTest.MediaStoreProvider.class, "media");
		// The media content provider has to be registered first, because the editor reads the
		// picked image through it.
		pickFromAddTile(grid);
		upload();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return backend.photosOf(ann.id).size() == 3;
			}
		});
		// One new picture tile, next to the add tile and the two seeded pictures.
		assertEquals(4, grid.getCount());
		// Exactly one upload request reached the server.
		assertEquals(1, backend.requests("Pics_Android").size());

		// Grid position 1 is the first picture, because the add tile sits at position 0.
		grid.showContextMenuForChild(grid.getChildAt(1));
		((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return backend.photosOf(ann.id).size() == 2;
			}
		});
		// With the add tile at position 0, grid position 1 maps to picture index 0, so idr is "0".
		assertEquals("0", backend.requests("removepics").get(0).get("idr"));
		assertEquals(3, grid.getCount());

		// An upload or a delete that fails is said, and the grid shows again what the server holds.
		pickFromAddTile(grid);
		// The server URL is switched to a port where nothing listens only while the request is
		// being sent, then restored so the reload that follows succeeds.
		String server = app.serverUrl;
		app.serverUrl = "http://127.0.0.1:1/calnoza";
		upload();
		app.serverUrl = server;
		// The grid already shows the new tile before the failed request comes back.
		assertEquals(4, grid.getCount());
		saidAndReloaded(grid);
		grid.showContextMenuForChild(grid.getChildAt(1));
		app.serverUrl = "http://127.0.0.1:1/calnoza";
		((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
		app.serverUrl = server;
		// The tile disappears at once, before the failed delete comes back.
		assertEquals(2, grid.getCount());
		saidAndReloaded(grid);
	}

	/**
	 * Trace: 49 pictures plus the add tile fill 50 positions; a 50th picture removes the add tile,
	 * after which grid position 1 is picture index 1.
	 */
	@Test
	public void aGalleryOfSeveralPagesHasOneAddTileAndAFullOneDeletesTheChosenPicture() throws Exception {
		// Adds 47 pictures to the two seeded ones, for 49 in total.
		for (int i = 2; i < 49; i++) backend.photosOf(ann.id).add(photo(Color.BLUE));
		home = signedInHome(ann);
		Bundle extras = new Bundle();
		extras.putString("details", "Ann Lee" + "rrqqss<>ssqqrr" + ann.id);
		home.openSection("Photos", extras);
		home.getSupportFragmentManager().executePendingTransactions();
		// The fragment is looked up here directly instead of through grid(gallery, tiles), because
		// the wait below depends on the number of page requests.
		final Fragment gallery = home.getSupportFragmentManager().findFragmentByTag("Photos");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Five "gp" page requests are needed before all 49 pictures are listed.
				return gallery.getView() != null && backend.requests("gp").size() == 5 && grid(gallery).getCount() >= 50;
			}
		});
		final GridView grid = grid(gallery);
		// 49 pictures plus one add tile.
		assertEquals(50, grid.getCount());
		// The add tile still appears once, at position 0, across all the pages.
		assertEquals("add", ((PictureGalleryFragment.GalleryItem) grid.getItemAtPosition(0)).type);
		// The fiftieth picture fills the gallery, and the add tile goes.
		Robolectric.setupContentProvider(MediaTest.MediaStoreProvider.class, "media");
		pickFromAddTile(grid);
		upload();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return backend.photosOf(ann.id).size() == 50;
			}
		});
		// With 50 pictures the add tile is gone, so position 0 now holds a picture.
		assertEquals("pic", ((PictureGalleryFragment.GalleryItem) grid.getItemAtPosition(0)).type);
		// Saved before the delete so the test can check that exactly this picture was removed.
		Backend.Photo second = backend.photosOf(ann.id).get(1);

		grid.showContextMenuForChild(grid.getChildAt(1));
		((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return backend.photosOf(ann.id).size() == 49;
			}
		});
		// Without the add tile, grid position 1 is picture index 1.
		assertEquals("1", backend.requests("removepics").get(0).get("idr"));
		assertTrue(!backend.photosOf(ann.id).contains(second));
	}

	/**
	 * Checks the friend's profile tabs: tab 1 is the chat page and tab 2 is the gallery, which
	 * shows only Bob's picture and has no editing buttons.
	 */
	@Test
	public void aFriendsChatAndGalleryTabsOpenTheirPagesAndTheGalleryShowsTheirPicturesOnly() {
		// Ann and Bob are made friends so that the profile shows the friends button and the tabs.
		backend.friendships.add(Backend.pair(ann.id, bob.id));
		backend.photosOf(bob.id).add(photo(Color.BLUE));
		home = signedInHome(ann);
		final ProfileFragment page = ProfileTest.openProfile(home, new Runnable() {
			public void run() {
				home.showProfile(ProfileTest.details(bob), 0, "Profile");
			}
		});
		ProfileTest.waitShown(page.friendsButton);
		final Fragment dialog = home.getSupportFragmentManager().findFragmentByTag("Profile");
		ViewGroup tabs = (ViewGroup) dialog.getView().findViewById(android.R.id.tabs);
		// Tab index 1 switches the pager to page 1, and the child fragment tagged "1" holds the
		// message field.
		tabs.getChildAt(1).performClick();
		assertEquals(1, ((ViewPager) dialog.getView().findViewById(R.id.pager)).getCurrentItem());
		assertNotNull(dialog.getChildFragmentManager().findFragmentByTag("1").getView().findViewById(R.id.messageEdit));
		tabs.getChildAt(2).performClick();
		// A one-element array lets the anonymous Callable hand the found fragment back, since
		// captured locals must be effectively final.
		final Fragment[] gallery = new Fragment[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				gallery[0] = dialog.getChildFragmentManager().findFragmentByTag("2");
				return gallery[0] != null && gallery[0].getView() != null;
			}
		});
		// Exactly one tile: Bob's one picture and no add tile.
		grid(gallery[0], 1);
		// A friend's gallery hides its button container.
		assertEquals(View.GONE, gallery[0].getView().findViewById(R.id.buttonContainer).getVisibility());
		// The gallery's first page request asks for Bob's pictures, not Ann's.
		assertEquals(bob.id, backend.requests("gp").get(0).get("PicUserId"));
	}

	/**
	 * The pager counts only the pictures: opening grid position 1 shows page 0 as "1/2", and
	 * swiping once shows "2/2".
	 */
	@Test
	public void aPictureOpensInAPagerThatSwipesOneByOne() {
		GridView grid = ownGallery(3);
		// Position 1 is the first picture, which is page 0 in the pager.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// A one-element holder, for the same reason as in the friend-tab test above.
		final Fragment[] pager = new Fragment[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				pager[0] = home.getSupportFragmentManager().findFragmentByTag("UserPhotos");
				return pager[0] != null && shows(pager[0], 0);
			}
		});
		// The page tagged "Pic0" shows its place and the total number of pictures.
		assertEquals("1/2", text(pager[0].getChildFragmentManager().findFragmentByTag("Pic0").getView(), R.id.counter));
		((ViewPager) pager[0].getView().findViewById(R.id.Mainpager)).setCurrentItem(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(pager[0], 1);
			}
		});
		// The page tagged "Pic1" exists only once the pager has moved to it.
		assertEquals("2/2", text(pager[0].getChildFragmentManager().findFragmentByTag("Pic1").getView(), R.id.counter));
		assertEquals(1, ((ViewPager) pager[0].getView().findViewById(R.id.Mainpager)).getCurrentItem());
	}

	@Test
	public void aPictureOpenInThePagerIsStillShownWhenTheAppComesBack() {
		// An ActivityController is used here instead of signedInHome so that the test can drive
		// the activity's lifecycle.
		ActivityController<HomeActivity> controller = ChatTest.home(this, ann);
		home = controller.get();
		Bundle extras = new Bundle();
		extras.putString("details", "Ann Lee" + "rrqqss<>ssqqrr" + ann.id);
		home.openSection("Photos", extras);
		home.getSupportFragmentManager().executePendingTransactions();
		GridView grid = grid(home.getSupportFragmentManager().findFragmentByTag("Photos"), 3);
		// Grid position 2 is the second picture, which opens at pager page 1.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		final Fragment[] pager = new Fragment[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				pager[0] = home.getSupportFragmentManager().findFragmentByTag("UserPhotos");
				return pager[0] != null && shows(pager[0], 1);
			}
		});
		// The page has finished loading its picture before the app goes to the background.
		assertTrue(((PhotoFragment) pager[0].getChildFragmentManager().findFragmentByTag("Pic1")).loaded);
		// Home is pressed, and the app is opened again.
		controller.pause().stop().restart().start().resume();
		// Runs the work queued on the main thread by the lifecycle calls before any state is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Page 1 still shows its picture, the pager has views again, and it is still on item 1.
		assertTrue(shows(pager[0], 1));
		assertTrue(((ViewPager) pager[0].getView().findViewById(R.id.Mainpager)).getChildCount() > 0);
		assertEquals(1, ((ViewPager) pager[0].getView().findViewById(R.id.Mainpager)).getCurrentItem());
	}

	/** Whether the pager's page shows its picture. */
	static boolean shows(Fragment pager, int page) {
		Fragment photo = pager.getChildFragmentManager().findFragmentByTag("Pic" + page);
		return photo != null && photo.getView() != null
				&& ((ImageView) photo.getView().findViewById(R.id.imageView)).getDrawable() != null;
	}

	/**
	 * Checks two ways into the large-image viewer: a chat picture is loaded and shown, or taken
	 * from the pictures folder when already saved, and a post picture is saved to that folder.
	 */
	@Test
	public void aChatPictureOpensLargeAndAPostPictureSavesToThePicturesFolder() throws Exception {
		Backend.Image image = new Backend.Image();
		image.data = png(Color.YELLOW);
		// Stores the image under its id, so the chat message's id and sec can find it.
		backend.images.put(image.id, image);
		home = signedInHome(ann);
		// Opens the image as if the user had tapped it in a chat message.
		home.onMessageSelected(null, image.sec, image.id, false, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bigImage() != null && ((ImageView) bigImage().findViewById(R.id.img_big_profile)).getDrawable() != null;
			}
		});
		// The progress spinner is hidden once the picture is shown.
		assertEquals(View.GONE, bigImage().findViewById(R.id.progress_big_image).getVisibility());

		// Once in the pictures folder, it opens from there with nothing left to save.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The file named after the image id, written into the pictures folder, counts as the
		// picture already saved.
		new File(app.picturesPath).mkdirs();
		java.nio.file.Files.write(new File(app.picturesPath, image.id + ".jpg").toPath(), image.data);
		// Opening it again reads the saved file, so the save button is hidden.
		home.onMessageSelected(null, image.sec, image.id, false, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bigImage() != null && bigImage().findViewById(R.id.img_bt_bigimg_save).getVisibility() == View.GONE;
			}
		});
		assertNotNull(((ImageView) bigImage().findViewById(R.id.img_big_profile)).getDrawable());

		// A post by Bob that carries the same image bytes.
		backend.feed.post(backend, bob.id, "Image", "").image = image.data;
		final ArrayAdapter posts = ProfileTest.feed(ProfileTest.openProfile(home, new Runnable() {
			public void run() {
				home.showProfile(ProfileTest.details(bob), 0, "Profile");
			}
		}));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return posts.getCount() == 1;
			}
		});
		// Inflates the post's row without a parent to reach its image view.
		final View postImage = posts.getView(0, null, null).findViewById(R.id.feed_image_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The click listener is added only after the post image has loaded, so the test
				// waits for it before clicking.
				return postImage.hasOnClickListeners();
			}
		});
		postImage.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bigImage() != null;
			}
		});
		// Permission is granted again before saving.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Saving writes the picture into the pictures folder; the wait below looks for the file
		// name shown.
		bigImage().findViewById(R.id.img_bt_bigimg_save).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new File(app.picturesPath, ".jpg").exists();
			}
		});
		// The pictures folder lies under a path that contains the app's package name.
		assertTrue(new File(app.picturesPath).getAbsolutePath().contains(app.getPackageName()));
	}

	/**
	 * Returns null when no fragment is tagged "BigImage" or that fragment has no view yet, so the
	 * polls above can call it repeatedly.
	 */
	View bigImage() {
		Fragment big = home.getSupportFragmentManager().findFragmentByTag("BigImage");
		return big == null ? null : big.getView();
	}
}
