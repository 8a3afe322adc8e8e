/*
 * Shows other users either as a paged three-column grid loaded from the server or as a
 * one-at-a-time play card that the user can swipe or tap to skip or to send a friend request.
 * Every server call goes through an HttpGetTask that reports back via onResult, and handleResponse
 * parses the XML reply and branches on its requestId: addfriend and playusers drive the card, and
 * any other reply fills the grid through UserAdapter. The fields offset, totalCount and loadMode
 * carry paging state between loadUsers or loadNearbyUsers and handleResponse. The fields
 * friendsNodes, shownCount and loadingMore carry the card queue between loadPlayUsers,
 * showNextUser and handleResponse. Tab buttons and the search dialog reset these fields, cancel
 * pending tasks and start a fresh load, while the host activity supplies navigation and tinted
 * drawables through FragmentCallbacks.
 */
package com.calnoza.lringoplus.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.calnoza.lringoplus.BannerItem;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;
import com.calnoza.lringoplus.library.CircleImageView;
import com.calnoza.lringoplus.library.PullToRefreshGridView;
import com.calnoza.lringoplus.library.RefreshableView;
import com.calnoza.lringoplus.library.SwipeTouchListener;
import imaging.BlurRenderer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements ResultCallback so each HttpGetTask it starts can hand its response string back
 * through onResult. It needs a host activity that implements FragmentCallbacks and an Application
 * of type Global_objects.
 */
public class UsersFragment extends Fragment implements ResultCallback {

	public Global_objects globalObjects;
	/**
	 * Either "refresh", where offset restarts at 0, or "load", for the next page. loadUsers and
	 * loadNearbyUsers set it before their end-of-list check.
	 */
	private String loadMode;
	private String searchLanguage;
	private String searchCountry;
	private String searchGender;
	private String searchText;
	/**
	 * Sent as the so parameter of the /sau request; the new-users tab uses "r", and every other
	 * list mode uses "l".
	 */
	private String sortOrder = "l";
	private String facebookAppId = "YOUR_PLACEMENT_ID";
	private PullToRefreshGridView gridView;
	private UserAdapter userAdapter;
	private List results = new ArrayList();
	private LinearLayout emptyLayout;
	/**
	 * UserId of the user currently on the play card. showNextUser sets it and sendFriendRequest
	 * sends it as FN; it stays empty until the first card is shown.
	 */
	private String lastUserId = "";
	/**
	 * Friends elements of the latest playusers reply. showNextUser reads them in order by
	 * shownCount, and each new reply replaces the whole list.
	 */
	private NodeList friendsNodes;
	/**
	 * Index of the next play node to show. showNextUser advances it by one per card, and
	 * handleResponse resets it to 0 when a prefetched batch arrives.
	 */
	private Integer shownCount = 0; 
	/**
	 * Number of grid users received so far in the current list. It is sent as the start parameter
	 * of the next page and reset to 0 on every refresh.
	 */
	private int offset = 0;
	/**
	 * Total matches reported in the Count element of the last list reply; paging stops once offset
	 * equals it.
	 */
	private int totalCount = 0;
	private ProgressBar loadingBar;
	/**
	 * Grid position last opened as a profile.
	 */
	int lastClickedPosition = 0;
	public Button playButton;
	public Button earnButton;
	// Container Activity must implement this interface
	public interface FragmentCallbacks {
		public void reloadView(Boolean refreshView, String keepParent);
		public void goBack();
		public BitmapDrawable getTintedDrawable(int resId, int color);
		public void openMenu();
		public boolean shouldLimitPlay();
		public void startPlay(String source);
		public void showSelectionList(String pageName, int arrayId, int editTextId, String hintText);
		public void openPage(String pageName, String tabLabel, String viewMode);
		public void showProfile(ArrayList userDetails, int viewType, String pageName);
	}
	// No-op callbacks used while the fragment is not attached
	private static FragmentCallbacks dummyCallbacks = new FragmentCallbacks() {
		@Override
		public void reloadView(Boolean refreshView, String keepParent) {
		}

		@Override
		public void goBack() {
		}

		@Override
		public BitmapDrawable getTintedDrawable(int resId, int color) {
			return null;
		}

		@Override
		public void openMenu() {
		}

		@Override
		public boolean shouldLimitPlay() {
			// While detached, play counts as limited, so the gating checks depend only on the
			// counters, the registration rule and showPlayAd.
			return true;
		}

		@Override
		public void startPlay(String source) {
		}

		@Override
		public void showSelectionList(String pageName, int arrayId, int editTextId, String hintText) {
		}

		@Override
		public void openPage(String pageName, String tabLabel, String viewMode) {
		}

		@Override
		public void showProfile(ArrayList userDetails, int viewType, String pageName) {
		}
	};
	/**
	 * Starts as the no-op callbacks and holds the host activity only between onAttach and
	 * onDetach, so listener calls made while detached do nothing.
	 */
	private FragmentCallbacks listener = dummyCallbacks;
	/**
	 * True from the moment loadPlayUsers sends a request until its playusers reply arrives.
	 * showNextUser checks it so that only one prefetch is in flight at a time.
	 */
	private boolean loadingMore = false;
	/**
	 * Every HttpGetTask started here is added to this list, so that tab switches and onDestroy can
	 * pass all of them to utils.cancelTasks.
	 */
	private List tasks = new ArrayList();
	/**
	 * A new dialog is assigned each time showSearchDialog runs. setDialogText writes into it, so
	 * that method needs the dialog to have been created first.
	 */
	private Dialog searchDialog;
	private Context context;
	/**
	 * Decides whether the search strip is hidden in list mode: the values "1" and "0" both hide
	 * it.
	 */
	private String hideFlag;
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		if (activity instanceof FragmentCallbacks) {
			listener = (FragmentCallbacks) activity;
		} else {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// Swaps back to the stubs so that any listener call made after detachment hits the no-op
		// methods rather than the old activity.
		listener = dummyCallbacks;
	}

	private View rootView;
	private String currentUser;
	private Location lastLocation;
	/**
	 * The sentinel "nothing" means no position is known yet; loadNearbyUsers goes through
	 * fetchLocation until latitude holds a real value.
	 */
	private String latitude = "nothing";
	private String longitude = "nothing";
	/**
	 * Copied into statusView on every reply; the list modes set it to "", and play mode leaves it
	 * null.
	 */
	private String statusText;
	private TextView statusView;
	private int requestCount = 0;
	private int errorCount = 0;
	Button allUsersButton;
	Button newButton;
	Button femaleButton;
	Button maleButton;
	Button nearbyButton;
	Button filterButton;
	ImageButton searchToggleButton;
	private CardView cardView;
	private String statusFilter;
	private TextView coinCountView;
	private RelativeLayout playLayout;
	private ImageButton addFriendButton;
	private ImageButton skipButton;
	private RelativeLayout premiumLayout;
	private LinearLayout coinsPanel;
	private ProgressBar playProgressBar;
	private int pageSize = 5;
	/**
	 * Current mode: ALLUSERS, NEWUSERS, FEMALEUSERS, MALEUSERS, NEARBYUSERS, SEARCHUSERS or
	 * PLAYUSERS. The paging listeners use loadNearbyUsers only for NEARBYUSERS and loadUsers for
	 * every other value.
	 */
	private String listType;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Application is cast to Global_objects, which holds the session, settings, screen
		// size and server URL that this fragment reads throughout. loadSession runs before any of
		// those fields are read.
		globalObjects = ((Global_objects)getActivity().getApplication());
		globalObjects.loadSession();
		listType = globalObjects.userSearch;
		currentUser = globalObjects.userId;
		// The saved userSearch value is replaced here. With probability one half the list shows
		// the opposite gender: a user whose gender is "male" gets FEMALEUSERS, and anyone else
		// gets MALEUSERS. Otherwise the fragment starts in play card mode.
		if (Math.random() <= 0.5){
			listType = (globalObjects.gender.equalsIgnoreCase("male")) ? "FEMALEUSERS" : "MALEUSERS";
		} else {
			listType = "PLAYUSERS";
		}

		// Each list mode fixes the query fields that loadUsers sends. PLAYUSERS matches no branch,
		// so those fields stay unset until a tab or a search sets them.
		if (listType.equalsIgnoreCase("ALLUSERS")) { // all users
			searchLanguage = "ALL";
			searchCountry = "ALL";
			searchGender = "ANY";
			searchText = "";
			sortOrder = "l";
			hideFlag = "1";
			statusFilter = "false";
			statusText = "";
		} else if (listType.equalsIgnoreCase("NEWUSERS")) { // new users
			sortOrder = "r";
			searchLanguage = "ALL";
			searchCountry = "ALL";
			searchGender = "ANY";
			searchText = "";
			hideFlag = "1";
			statusFilter = "false";
			statusText = "";

		} else if (listType.equalsIgnoreCase("FEMALEUSERS")) { //filter by female users
			searchLanguage = "ALL";
			searchCountry = "ALL";
			searchGender = "Female";
			searchText = "";
			sortOrder = "l";
			hideFlag = "1";
			statusFilter = "false";
			statusText = "";

		} else if (listType.equalsIgnoreCase("MALEUSERS")) { //filter by male users
			searchLanguage = "ALL";
			searchCountry = "ALL";
			searchGender = "Male";
			searchText = "";
			sortOrder = "l";
			hideFlag = "1";
			statusFilter = "false";
			statusText = "";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent container, so the root's XML layout parameters are not
		// resolved against one.
		rootView = inflater.inflate(R.layout.fragment_users, null);
		context = getActivity();
		loadingBar = (ProgressBar) rootView.findViewById(R.id.loadingBar);
		emptyLayout = (LinearLayout) rootView.findViewById(R.id.emptyListView);
		RelativeLayout searchView = (RelativeLayout) rootView.findViewById(R.id.searchView);
		premiumLayout = (RelativeLayout) rootView.findViewById(R.id.premiumLayout);
		coinsPanel = (LinearLayout) rootView.findViewById(R.id.coinsPanel);
		statusView = (TextView) rootView.findViewById(R.id.textStatus);
		playProgressBar = (ProgressBar) rootView.findViewById(R.id.playProgressBar);
		coinCountView = (TextView) rootView.findViewById(R.id.coinCountView);
		playButton = (Button) rootView.findViewById(R.id.playButton);
		earnButton = (Button) rootView.findViewById(R.id.earnButton);
		// Shows the in-memory coin count; onResume and refreshCoinCount repeat this step after
		// coins change.
		coinCountView.setText(globalObjects.premiumCoins + "");
		Button playTabButton = (Button) rootView.findViewById(R.id.playTab);
		playLayout = (RelativeLayout) rootView.findViewById(R.id.playLayout);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			listener.startPlay("Play");
			}
			});
		earnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.openPage("EarnMoney", "Normal", "addcoin");
			}
			});
		// Swipes on the card use the same gate as the buttons. Once playCount reaches
		// playCountForAd for a limited, long-registered user, and showPlayAd is anything but
		// "false", swipes do nothing. Otherwise a left swipe skips to the next user and a right
		// swipe sends a friend request.
		playLayout.setOnTouchListener(new SwipeTouchListener(getActivity()) {
			@Override
			public void onSwipeLeft() {
				if (globalObjects.playCount >= globalObjects.playCountForAd && listener.shouldLimitPlay() && globalObjects.isRegisteredLongAgo() == true && globalObjects.showPlayAd.equalsIgnoreCase("false") == false) {
					// No access
				}else {
					// Prepare animation
					showNextUser();
				}
			}

			@Override
			public void onSwipeRight() {
				// preparing api for adding friend
				if (globalObjects.playCount >= globalObjects.playCountForAd && listener.shouldLimitPlay() && globalObjects.isRegisteredLongAgo() == true && globalObjects.showPlayAd.equalsIgnoreCase("false") == false) {
					// No access
				}else {
					// Add friend
					sendFriendRequest();
					// Prepare animation
					Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.addfriendflip);
					// The animation runs on the add button even though the swipe started on the
					// card, giving the same feedback as a tap on that button.
					addFriendButton.startAnimation(myFadeInAnimation);
				}
			}


		});
		cardView = (CardView) rootView.findViewById(R.id.cardView2);
		searchToggleButton = (ImageButton) rootView.findViewById(R.id.toggleSwipe);
		// Switches to play mode. Pending list requests are cancelled, and resetTabStyles shows the
		// grid before the following lines hide it again. The toggle stays disabled until
		// resetTabStyles runs for another tab.
		searchToggleButton.setOnClickListener(new View.OnClickListener() { // play tab
			@Override
			public void onClick(View v) {

			// With no user id there is nothing to request. This guard also keeps the handler away
			// from the tab buttons, which are only looked up after the matching guard in
			// onCreateView.
			if (globalObjects.userId == null) return;
			// handle states
			globalObjects.utils.cancelTasks(tasks);
			resetTabStyles();
			v.setEnabled(false);
			gridView.setVisibility(View.GONE);
			v.setBackgroundResource(R.drawable.ic_toggle_nextuser_disabled);
			playLayout.setVisibility(View.VISIBLE);
			playProgressBar.setVisibility(View.VISIBLE);
			globalObjects.putStringSetting("USERSEARCH", "ALLUSERS");
			loadPlayUsers();
			}
			});
		addFriendButton =  (ImageButton) rootView.findViewById(R.id.addButton);
		skipButton =  (ImageButton) rootView.findViewById(R.id.skipButton);
		addFriendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			// Same gate as the swipe handlers; a tap while blocked does nothing.
			if (globalObjects.playCount >= globalObjects.playCountForAd && listener.shouldLimitPlay() && globalObjects.isRegisteredLongAgo() == true && globalObjects.showPlayAd.equalsIgnoreCase("false") == false) {
				// No access
			}else {
				// add to Favorites
				sendFriendRequest();
				// Prepare animation
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.addfriendflip);
				v.startAnimation(myFadeInAnimation);
			}
			}
			});
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			if (globalObjects.playCount >= globalObjects.playCountForAd && listener.shouldLimitPlay() && globalObjects.isRegisteredLongAgo() == true && globalObjects.showPlayAd.equalsIgnoreCase("false") == false) {
				// No access
			} else {
				// Prepare animation
				showNextUser();
			}
			}
			});

		playTabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			listener.openPage("Find Friends", "Normal", "User Tab");
			}
			});
		// The adapter keeps its own user list, and the grid reads its count and items from that
		// list.
		userAdapter = new UserAdapter(getActivity(), this,R.layout.user_profile_card);
		LinearLayoutManager friendsViewLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		final StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

		gridView= (PullToRefreshGridView) rootView.findViewById(R.id.gridView);
		gridView.setAdapter(userAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
			// start profile view

			openProfile(position);
			lastClickedPosition  = position;
			}
			});
		// Reaching the last visible item asks for the next page of whichever list is active. The
		// loaders themselves stop once offset equals totalCount.
		gridView.setOnLastItemVisibleListener(new RefreshableView.LastItemListener() {
			@Override
			public void onLastItem() {
			if (listType.equalsIgnoreCase("NEARBYUSERS")) {
				loadNearbyUsers(false);
			} else {
				loadUsers(false);
			}
			}
			});
		// Pull-down only closes the refresh indicator; reloading from the first page happens on
		// pull-up, which passes refresh true.
		gridView.setOnRefreshListener(new RefreshableView.RefreshListener() {
			@Override
			public void onPullDown(RefreshableView refreshView) {
			gridView.finishRefreshing();
			listType.equalsIgnoreCase("ALLUSERS");
			}
			@Override
			public void onPullUp(RefreshableView refreshView) {
				if (listType.equalsIgnoreCase("NEARBYUSERS")){
					loadNearbyUsers(true);
				} else {
					loadUsers(true);
				}
			}
			});
		// Without a logged-in user nothing is loaded, and the tab buttons below are never looked
		// up or wired.
		if (globalObjects.userId == null) {
			return rootView;
		}
		// PLAYUSERS goes straight to the card queue. Any other mode loads page one of the grid and
		// hides the search strip when hideFlag is "1" or "0".
		if (listType.equalsIgnoreCase("PLAYUSERS")) {
			loadPlayUsers();

		} else {
			loadUsers(true);
			searchView.setVisibility((hideFlag.equalsIgnoreCase("1") || hideFlag.equalsIgnoreCase("0")) ? View.GONE : View.VISIBLE);
		}
		// handleResponse hides this bar again on the first reply.
		loadingBar.setVisibility(View.VISIBLE);
		filterButton = (Button) rootView.findViewById(R.id.filterButton);
		allUsersButton = (Button) rootView.findViewById(R.id.allUsersButton);
		femaleButton = (Button) rootView.findViewById(R.id.femaleButton);
		maleButton = (Button) rootView.findViewById(R.id.maleButton);
		nearbyButton = (Button) rootView.findViewById(R.id.nearbyButton);
		newButton = (Button) rootView.findViewById(R.id.newButton);

		// Each tab handler follows the same order. It cancels pending tasks, sets listType and the
		// query fields, restyles the tabs, empties the adapter and redraws, saves the choice under
		// USERSEARCH, and then requests page one with refresh true so offset restarts at 0.
		allUsersButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			globalObjects.utils.cancelTasks(tasks);
			listType  = "ALLUSERS";
			resetTabStyles();
			sortOrder = "l";
			highlightButton(allUsersButton, R.drawable.ic_user2);
			searchLanguage = "ALL";
			searchCountry  = "ALL";
			searchGender   = "ANY";
			searchText     = "";
			userAdapter.clearUsers();
			userAdapter.notifyDataSetChanged(); 
			loadingBar.setVisibility(View.VISIBLE);
			globalObjects.putStringSetting("USERSEARCH", "ALLUSERS");
			loadUsers(true);
			}
			}
			);
		newButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			globalObjects.utils.cancelTasks(tasks);
			listType  = "NEWUSERS";
			resetTabStyles();
			sortOrder = "r";
			highlightButton(newButton, R.drawable.ic_user1);
			searchLanguage = "ALL";
			searchCountry  = "ALL";
			searchGender   = "ANY";
			searchText     = "";
			userAdapter.clearUsers();
			userAdapter.notifyDataSetChanged(); 
			loadingBar.setVisibility(View.VISIBLE);
			globalObjects.putStringSetting("USERSEARCH", "NEWUSERS");
			loadUsers(true);

			}
			}
			);
		femaleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			globalObjects.utils.cancelTasks(tasks);
			listType  = "FEMALEUSERS";
			resetTabStyles();
			sortOrder = "l";
			highlightButton(femaleButton, R.drawable.ic_female);
			searchLanguage = "ALL";
			searchCountry  = "ALL";
			searchGender   = "Female";
			searchText     = "";
			userAdapter.clearUsers();
			userAdapter.notifyDataSetChanged(); 
			loadingBar.setVisibility(View.VISIBLE);
			globalObjects.putStringSetting("USERSEARCH", "FEMALEUSERS");
			loadUsers(true);
			}
			}
			);
		maleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			globalObjects.utils.cancelTasks(tasks);
			listType  = "MALEUSERS";
			sortOrder = "l";
			resetTabStyles();
			highlightButton(maleButton, R.drawable.ic_male);
			searchLanguage = "ALL";
			searchCountry  = "ALL";
			searchGender   = "Male";
			searchText     = "";
			userAdapter.clearUsers();
			userAdapter.notifyDataSetChanged(); 
			loadingBar.setVisibility(View.VISIBLE);
			globalObjects.putStringSetting("USERSEARCH", "MALEUSERS");
			loadUsers(true);

			}
			}
			);
		// Nearby mode keeps the last known position in latitude and longitude, so after the first
		// fix the request is sent directly. The saved search is stored as ALLUSERS.
		nearbyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			globalObjects.utils.cancelTasks(tasks);
			listType  = "NEARBYUSERS";
			sortOrder = "l";
			resetTabStyles();
			highlightButton(nearbyButton, R.drawable.ic_nearby);
			userAdapter.clearUsers();
			userAdapter.notifyDataSetChanged(); 
			loadingBar.setVisibility(View.VISIBLE);
			globalObjects.putStringSetting("USERSEARCH", "ALLUSERS");
			loadNearbyUsers(true);

			}
			}
			);
		// Marks the tab that matches the starting mode. For PLAYUSERS, resetTabStyles first makes
		// every tab inactive, then the grid is hidden and the card and its spinner are shown, as
		// the play toggle click does.
		if (listType.equalsIgnoreCase("ALLUSERS")) {
			highlightButton(allUsersButton, R.drawable.ic_user2);
		} else if (listType.equalsIgnoreCase("NEWUSERS")) {
			highlightButton(newButton, R.drawable.ic_user1); 

		} else if (listType.equalsIgnoreCase("FEMALEUSERS")) {
			highlightButton(femaleButton, R.drawable.ic_female);  

		} else if (listType.equalsIgnoreCase("MALEUSERS")) {
			highlightButton(maleButton, R.drawable.ic_male);

		} else if (listType.equalsIgnoreCase("PLAYUSERS")) {
			resetTabStyles();
			searchToggleButton.setEnabled(false);
			gridView.setVisibility(View.GONE);
			playLayout.setVisibility(View.VISIBLE);
			playProgressBar.setVisibility(View.VISIBLE);
			searchToggleButton.setBackgroundResource(R.drawable.ic_toggle_nextuser_disabled);
		}
		filterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			showSearchDialog();
			}
			});
		ImageButton backButton = (ImageButton) rootView.findViewById(R.id.backButton);
		ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.menuButton);
		// Icons are tinted through the host; while detached, the stub returns null.
		menuButton.setImageDrawable(listener.getTintedDrawable(R.drawable.ic_dashboard_white2, globalObjects.primaryColor));
		backButton.setImageDrawable(listener.getTintedDrawable(R.drawable.arrow_left, globalObjects.primaryColor));
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			listener.openMenu();
			}
			});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			listener.goBack();
			}
			});
		return rootView;
	}
	/**
	 * Both card buttons stay disabled until the addfriend reply re-enables them in handleResponse,
	 * so no second tap is taken before that reply arrives.
	 */
	private void sendFriendRequest() {
		// send request to server - add friend
		addFriendButton.setEnabled(false);
		skipButton.setEnabled(false);
		// A fresh random id per request goes into the URL as sec and into the two HttpGetTask
		// arguments. The first argument is the fixed prefix plus the first userId.length()-1
		// characters of the id, and the second interleaves userId with the id; the other loaders
		// build their tasks the same way.
		String randomId = globalObjects.utils.randomUuid();
		HttpGetTask getTask = new HttpGetTask(this, "X-Calnoza-" + randomId.substring(0,globalObjects.userId.length()-1), globalObjects.utils.interleave(globalObjects.userId, randomId));
		// Friend id and sender name are URL-encoded. The user id and language code are sent as
		// they are, and wm is always empty.
		getTask.execute(new String[] {  globalObjects.serverUrl + "/af?UN=" + globalObjects.userId + "&FN=" + Uri.encode(lastUserId) + "&CUN=" + Uri.encode(globalObjects.userName) + "&sec=" + randomId + "&wm=" + "" +  "&wmlc=" + globalObjects.languageCode });
		tasks.add(getTask);
	}
	/**
	 * Returns the screen to grid mode with the toggle enabled and every list tab gray with its
	 * default icon. Callers that want one tab marked call highlightButton afterwards.
	 */
	private void resetTabStyles() {
		searchToggleButton.setBackgroundResource(R.drawable.ic_toggle_nextuser_enable);
		searchToggleButton.setEnabled(true);
		gridView.setVisibility(View.VISIBLE);
		playLayout.setVisibility(View.GONE);
		allUsersButton.setBackgroundResource(R.drawable.inactive_tab_states);
		newButton.setBackgroundResource(R.drawable.inactive_tab_states);
		maleButton.setBackgroundResource(R.drawable.inactive_tab_states);
		nearbyButton.setBackgroundResource(R.drawable.inactive_tab_states);
		femaleButton.setBackgroundResource(R.drawable.inactive_tab_states);

		allUsersButton.setTextColor(getResources().getColor(R.color.gray));
		newButton.setTextColor(getResources().getColor(R.color.gray));
		nearbyButton.setTextColor(getResources().getColor(R.color.gray));
		maleButton.setTextColor(getResources().getColor(R.color.gray));
		femaleButton.setTextColor(getResources().getColor(R.color.gray));

		allUsersButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user2, 0, 0, 0);
		newButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user1, 0, 0, 0);
		nearbyButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nearby, 0, 0, 0);
		maleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_male, 0, 0, 0);
		femaleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_female, 0, 0, 0);

	}
	/**
	 * Requests one page of 10 users from /sau. A refresh restarts at offset 0, while a load stops
	 * without a request once offset has reached totalCount. For example, with 25 matches the pages
	 * start at 0, 10 and 20; offset then becomes 25, and the next load only closes the loading
	 * footer.
	 */
	private void loadUsers(Boolean refresh) {

		if (refresh) {
			offset = 0;
			loadMode = "refresh";
		} else {
			loadMode = "load";
		}
		if (totalCount == offset && loadMode.equalsIgnoreCase("load")) {//check for end of list
			gridView.finishLoading();
			return;
		}

		// make the http request in another thread.
		String randomId = globalObjects.utils.randomUuid();
		HttpGetTask getTask = new HttpGetTask(this, "X-Calnoza-" + randomId.substring(0,globalObjects.userId.length()-1), globalObjects.utils.interleave(globalObjects.userId, randomId));
		// The query comes entirely from the current mode or search. statusFilter is sent as
		// chkStatus, and the search text, language, country and gender are URL-encoded.
		getTask.execute(new String[] { globalObjects.serverUrl + "/sau?so=" + sortOrder + "&fr=alluser&ur=" + globalObjects.userId + 
			"&st=" + Uri.encode(searchText) + "&start=" + String.valueOf(offset) +
			"&RecCount=" + "10" + "&chkStatus=" + statusFilter + "&sl=" + Uri.encode(searchLanguage) +
			"&sll=" + Uri.encode(searchCountry) + "&sg=" + Uri.encode(searchGender) + "&sec=" + randomId });
		tasks.add(getTask);
	}
	/**
	 * Uses the network provider's last known fix when either location permission is granted.
	 * Otherwise it falls back to the coordinates stored in globalObjects, unless that latitude is
	 * "0.0". It calls loadNearbyUsers again only once latitude is set, and that call then takes
	 * the request branch, so the two methods never loop. With no position, no request is sent.
	 */
	private void fetchLocation(Boolean refresh) {
		// check for location services
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (lastLocation != null) {
			latitude = String.valueOf(lastLocation.getLatitude());
			longitude = String.valueOf(lastLocation.getLongitude());
		} else {
			if (!globalObjects.latitude.equalsIgnoreCase("0.0") ) {
				Location lStart = new Location("current");
				// Stored coordinates are strings parsed here; a non-numeric value makes
				// parseDouble throw.
				lStart.setLatitude(Double.parseDouble(globalObjects.latitude));
				lStart.setLongitude(Double.parseDouble(globalObjects.longitude));
				lastLocation = lStart;
				latitude = String.valueOf(lastLocation.getLatitude());
				longitude = String.valueOf(lastLocation.getLongitude());
			}
		}
		if (!latitude.equalsIgnoreCase("nothing")) {
			loadNearbyUsers(refresh);
		}
	}
	/**
	 * Follows the same paging rules as loadUsers, but asks /nau for 15 records per page within
	 * radius 0.1 of the current latitude and longitude. With no position yet, it first goes
	 * through fetchLocation.
	 */
	private void loadNearbyUsers(Boolean refresh) {
		if (refresh) {
			offset = 0;
			loadMode = "refresh";
		} else {
			loadMode = "load";
		}

		if (latitude.equalsIgnoreCase("nothing")) {
			// get current location
			fetchLocation(refresh);

		} else {
			//get nearby users
			if (totalCount == offset && loadMode.equalsIgnoreCase("load")) {//check for end of list
				gridView.finishLoading();
				return;
			}
			// make the http request in another thread
			String randomId = globalObjects.utils.randomUuid();
			HttpGetTask getTask = new HttpGetTask(this, "X-Calnoza-" + randomId.substring(0,globalObjects.userId.length()-1), globalObjects.utils.interleave(globalObjects.userId, randomId));
			getTask.execute(new String[] { globalObjects.serverUrl + "/nau?&fr=nearby&lat=" + latitude + "&lon=" + longitude + 
				"&ur=" + globalObjects.userId + "&rad=" + Float.toString(0.1f) + "&start=" + String.valueOf(offset) +
				"&RecCount=" + "15" + "&sec=" + randomId });	
			tasks.add(getTask);
		} 
	}

	// LOAD PLAY USERS 
	private void loadPlayUsers() {
		// loadingMore is set before sending, so showNextUser does not start a second fetch until
		// handleResponse clears it on the playusers reply. The request asks for the opposite
		// gender: "Female" users get "Male", and everyone else gets "Female".
		loadingMore = true;
		String randomId = globalObjects.utils.randomUuid();
		loadingBar.setVisibility(View.VISIBLE);
		HttpGetTask getTask = new HttpGetTask(this, "X-Calnoza-" + randomId.substring(0,globalObjects.userId.length()-1), globalObjects.utils.interleave(globalObjects.userId, randomId));
		getTask.execute(new String[] { globalObjects.serverUrl + "/gpu" + "?ur=" + globalObjects.userId +
			"&g=" + Uri.encode((globalObjects.gender.equalsIgnoreCase("Female")) ? "Male" : "Female") + "&sec=" + randomId  });
		tasks.add(getTask);
	}
	/**
	 * Fills the play card from friendsNodes at index shownCount, then advances the index, counts
	 * one play, applies the gate and prefetches when the queue runs low.
	 */
	private void showNextUser() {

		// Prepare animation
		Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.swipe);
		// Nothing can be shown before the first playusers reply arrives.
		if(friendsNodes==null){
			return;
		}
		// With 20 nodes, the card stops advancing once shownCount reaches 19 and keeps showing the
		// previous user.
		if (friendsNodes.getLength()-1 <= shownCount) {
			// no more users
		} else {

			Element e = (Element) friendsNodes.item(shownCount);
			String avatar;
			String imageFlag;
			// The avatar is used only when ImageFlag is "true"; otherwise the card falls back to a
			// gender placeholder image.
			if (getElementText(e, "ImageFlag").trim().equalsIgnoreCase("true")) {
				avatar = getElementText(e, "avatar");
				imageFlag = "true";
			} else {
				avatar = "";
				imageFlag = "false";
			}
			lastUserId = getElementText(e, "UserId");
			TextView nameView = (TextView) rootView.findViewById(R.id.profilename);
			String nameText =  Uri.decode(getElementText(e, "FirstName"))  + " " + Uri.decode(getElementText(e, "LastName"));
			String genderText ;
			if (getElementText(e, "Gender") == null) {
				genderText = null;
			} else if (getElementText(e, "Gender").equalsIgnoreCase("male")) {
				genderText = getActivity().getString(R.string.male);
			} else {
				genderText = getActivity().getString(R.string.female);
			}
			// A Year of "YEAR" means no birth year, so the line shows only the gender. Otherwise
			// the age is the current calendar year minus Year, so a Year 30 below the current one
			// shows 30, followed by the gender.
			if (getElementText(e, "Year").equalsIgnoreCase("YEAR")) {
				if (genderText.equalsIgnoreCase("SELECT") == false) {
					nameText = nameText + " \n" + genderText;
				}
			} else {
				int age = Calendar.getInstance().get(Calendar.YEAR) - (Integer.parseInt(getElementText(e, "Year").trim()));
				if (genderText.equalsIgnoreCase("SELECT")) {
					nameText = nameText + " \n" + age;
				} else {
					nameText = nameText + " \n" + age + ", " + genderText;
				}

			}
			String langText = getElementText(e, "Language");
			String countryText = getElementText(e, "Country");
			String statusText = globalObjects.utils.unescapeSpecialChars(getElementText(e, "StatusMsg"));
			// A further line adds the capitalized language and, unless it is "SELECT", the
			// country.
			nameText = nameText + " \n"  + globalObjects.utils.capitalize(langText);
			if (countryText.equalsIgnoreCase("SELECT") == false) {
				nameText = nameText + ", " + countryText;
			} 
			TextView statusMessageView = (TextView) rootView.findViewById(R.id.statusText);
			TextView distanceView = (TextView) rootView.findViewById(R.id.tvUsitng);
			String distance = "-";
			// Distance is shown only when the stored own latitude is not "0.0" and the other
			// user's lat is non-zero. Meters are divided by 1000 and rounded, and a result of 0 is
			// shown as 10: 400 m gives "10 Kms", and 2600 m gives "3 Kms".
			if (globalObjects.latitude.equalsIgnoreCase("0.0") || Double.valueOf(getElementText(e, "lat")) == 0.0 ) {
			} else {
				float distanceInMeters[] = new float[5];
				Location.distanceBetween(Double.valueOf(globalObjects.latitude), Double.valueOf(globalObjects.longitude), Double.valueOf(getElementText(e, "lat")), Double.valueOf(getElementText(e, "lon")), distanceInMeters);
				String distanceString = String.valueOf((Math.round(distanceInMeters[0]/1000)==0)?10: Math.round(distanceInMeters[0]/1000));
				distance = distanceString + " Kms";
				distanceView.setVisibility(View.VISIBLE);
			}
			distanceView.setText(distance);
			distanceView.setElevation(90.0f);   
			nameView.setText(nameText);
			if (statusText == null || statusText.isEmpty() || statusText.equalsIgnoreCase("none")) {
				statusMessageView.setText("");
			} else {
				statusMessageView.setText(statusText);
				statusMessageView.setVisibility(View.VISIBLE);
			}
			ImageView profilePicView = (ImageView) rootView.findViewById(R.id.profileimage);
			// The photo is a square half the screen width, for example 540 px on a 1080 px wide
			// screen.
			profilePicView.getLayoutParams().height = globalObjects.screenWidth/2;
			profilePicView.getLayoutParams().width  = globalObjects.screenWidth/2;

			// create a blurred image
			ImageView profileImageView = (ImageView) rootView.findViewById(R.id.profileBlurimage);

			profileImageView.setVisibility(View.INVISIBLE);

			// Decode profile images
			if (imageFlag.equalsIgnoreCase("true")) {
				// The avatar is Base64 image data. The decoded bitmap fills the photo, and a copy
				// blurred with radius 25 fills the background view, which stays invisible when
				// there is no avatar.
				byte[] decodedBytes = Base64.decode(avatar, Base64.DEFAULT);
				Bitmap bmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
				profilePicView.setImageBitmap(bmp);

				{
					profileImageView.setVisibility(View.VISIBLE);
					profileImageView.setImageBitmap(BlurRenderer.getInstance().blur(bmp, 25));
				}
			} else  {
				profilePicView.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(),
					genderText.equalsIgnoreCase("Male") ? R.drawable.profile_male : R.drawable.profile_female));
				profilePicView.setVisibility(View.VISIBLE);
				profileImageView.setImageBitmap(null);
			}



			playLayout.startAnimation(myFadeInAnimation);
			// Handle Ads
			globalObjects.playCount = globalObjects.playCount + 1;

			// Advanced only after the card is filled, so the next call reads the following node.
			shownCount = shownCount + 1;
			// After each shown card the gate applies here only when showPlayAd is "true". With
			// fewer than 100 coins, the premium panel replaces the coins panel and both card
			// buttons are hidden. With 100 or more, 100 coins are spent and saved, the host
			// reloads the view, and the play counter restarts at 0.
			if (globalObjects.playCount >= globalObjects.playCountForAd && listener.shouldLimitPlay() && globalObjects.isRegisteredLongAgo() == true &&  globalObjects.showPlayAd.equalsIgnoreCase("true")) {

				// No access
				if (globalObjects.premiumCoins < 100) {
					premiumLayout.setVisibility(View.VISIBLE);
					coinsPanel.setVisibility(View.GONE);
					addFriendButton.setVisibility(View.GONE);
					skipButton.setVisibility(View.GONE);

				} else {
					// spend 100 coins and reset the play count
					globalObjects.premiumCoins -= (globalObjects.premiumCoins >= 100)?100:0;
					globalObjects.putIntSetting("MYPREMIUMCOINS", globalObjects.premiumCoins);
					listener.reloadView(true, "profile");
					globalObjects.playCount = 0;
					globalObjects.putIntSetting("PLAYCOUNT", 0);
				}

			}
			// Stores the counter under PLAYCOUNT after every card; after a coin spend, this writes
			// 0 again.
			globalObjects.putIntSetting("PLAYCOUNT", globalObjects.playCount);
			// Prefetches when fewer than three unseen nodes remain and no fetch is pending. With
			// 20 nodes, length-3 is 17, so the fetch starts once shownCount reaches 18.
			if (friendsNodes.getLength()-3 < shownCount && !loadingMore) {
				loadPlayUsers();
			}
		}
	}
	/**
	 * Marks a tab as active by giving it the tab_states background; resetTabStyles undoes this.
	 */
	private void highlightButton(Button button, int drawable) {
		button.setBackgroundResource(R.drawable.tab_states);
	}
	/**
	 * Builds a full-screen, title-less dialog anchored to the top of the window, with country and
	 * language both starting at "ALL". Tapping or focusing either field asks the host to show the
	 * matching selection list for that field's view id.
	 */
	public void showSearchDialog() {
		searchDialog = new Dialog(getActivity());
		if (searchDialog.isShowing()) searchDialog.dismiss();

		searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		searchDialog.getWindow().setGravity(Gravity.TOP);
		searchDialog.setContentView(R.layout.search_dialog2);     
		searchDialog.getWindow().setLayout(globalObjects.screenWidth, globalObjects.screenHeight);
		// set the values current set
		final EditText searchTextView = (EditText) searchDialog.findViewById(R.id.searchText);

		final Spinner spinnerGender= (Spinner) searchDialog.findViewById(R.id.spinnerGender);
		final EditText countryView = (EditText) searchDialog.findViewById(R.id.dropdownCountry);
		final EditText languageView = (EditText) searchDialog.findViewById(R.id.dropdownLanguage);
		countryView.setText("ALL");
		languageView.setText("ALL");
		countryView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			listener.showSelectionList("Find Friends", R.array.countries, R.id.dropdownCountry, getText(R.string.search_country).toString());
			}
			});
		languageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			listener.showSelectionList("Find Friends", R.array.languages, R.id.dropdownLanguage, getText(R.string.search_language).toString());
			}
			});
		countryView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				listener.showSelectionList("Find Friends", R.array.countries, R.id.dropdownCountry, getText(R.string.search_country).toString());
			}

			}
			});
		languageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				listener.showSelectionList("Find Friends", R.array.languages, R.id.dropdownLanguage, getText(R.string.search_language).toString());
			}

			}
			});
		Button searchButton = (Button) searchDialog.findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			String genderType;
			// Spinner position 0 means any gender, 1 means Male, and any other position means
			// Female.
			if (spinnerGender.getSelectedItemPosition() == 0){
				genderType = "ANY";
			} else  if (spinnerGender.getSelectedItemPosition() == 1) {
				genderType = "Male";
			} else {
				genderType = "Female";
			}
			// All three texts are trimmed before the search starts.
			searchUsers(searchTextView.getText().toString().trim(), languageView.getText().toString().trim(), countryView.getText().toString().trim(), genderType);
			searchDialog.dismiss();

			} });
		searchDialog.show();
	}
	/**
	 * Generic alert shown when a task reports "error"; its only button dismisses it.
	 */
	public void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogStyle);
		builder.setTitle(getString(R.string.dialog_error_title));
		builder.setMessage(getString(R.string.dialog_error_message))
		.setPositiveButton(getString(R.string.dialog_error_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					dialog.dismiss();
				}
			});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Index 0 of the details list is the user id. Sponsored items never open a profile, and every
	 * other type is passed to the host with view type 0.
	 */
	public void openProfile(int position) {
		String userid = (String) userAdapter.getUserDetails(position).get(0);
		if (userAdapter.getUserType(position).equalsIgnoreCase("sponsored") == false) {
			listener.showProfile(userAdapter.getUserDetails(position), 0, "Profile");
		}
	}

	/**
	 * Switches to SEARCHUSERS with sort "l", so later paging goes through loadUsers with these
	 * stored criteria. The saved mode is ALLUSERS, not the search itself.
	 */
	public void searchUsers(String searchString, String languageString, String countryString, String genderString) {
		listType = "SEARCHUSERS";
		sortOrder = "l";
		resetTabStyles();
		searchLanguage = languageString;
		searchCountry = countryString;
		searchGender = genderString;
		searchText = searchString;
		userAdapter.clearUsers();
		userAdapter.notifyDataSetChanged();
		loadingBar.setVisibility(View.VISIBLE);

		// save for later
		globalObjects.putStringSetting("USERSEARCH", "ALLUSERS");
		loadUsers(true);

	}
	/**
	 * Keeps users in its own list as well as in the ArrayAdapter's storage; getCount, getItem and
	 * getView read only the own list.
	 */
	public class UserAdapter extends ArrayAdapter {
		private List users = new ArrayList();
		private FragmentActivity activity;
		private LayoutInflater inflater=null;
		private String selectedUserId;
		public Global_objects app;
		private  String facebookAppId = "YOUR_PLACEMENT_ID";
		private UsersFragment fragment; 
		Bitmap femaleBitmap;
		Bitmap maleBitmap;

		public UserAdapter(FragmentActivity activity, UsersFragment fragment, int layoutId) {
			super(activity, layoutId);
			this.activity = activity;
			this.fragment = fragment;
			// Placeholder bitmaps are decoded once here and shared by every card that has no
			// avatar.
			app = (Global_objects)activity.getApplicationContext();
			app.loadSession();
			inflater = (LayoutInflater)activity.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			maleBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.profile_male);
			femaleBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.profile_female);
		}
		/**
		 * super.add calls ArrayAdapter's add, not the override below, so adding a user does not
		 * recurse.
		 */
		public void addUser(BannerItem user) {
			users.add(user);
			super.add(user);
		}
		@Override
		public void add(Object object) {
			this.addUser((BannerItem) object);

		}


		public View getAdView(int position) {

			return null;
		}
		@Override
		public BannerItem getItem(int position) {
			return (BannerItem)users.get(position);
		}
		public String getUserType(int position) {
			return ((BannerItem)users.get(position)).type;
		}
		/**
		 * Builds a 14-entry list in fixed order: id, name, language, login status, image flag,
		 * avatar, birth year, gender, country, photo count, friend count, status message, an empty
		 * string, and extra text.
		 */
		public ArrayList getUserDetails(int position) {
			ArrayList userDetails = new ArrayList(); 
			userDetails.add(((BannerItem)users.get(position)).userId);
			userDetails.add(((BannerItem)users.get(position)).displayName);
			userDetails.add(((BannerItem)users.get(position)).language);
			userDetails.add(((BannerItem)users.get(position)).loginStatus);
			userDetails.add(((BannerItem)users.get(position)).imageFlag);
			userDetails.add(((BannerItem)users.get(position)).avatar);
			userDetails.add(((BannerItem)users.get(position)).birthYear);
			userDetails.add(((BannerItem)users.get(position)).gender);
			userDetails.add(((BannerItem)users.get(position)).country);
			userDetails.add(((BannerItem)users.get(position)).photoCount);
			userDetails.add(((BannerItem)users.get(position)).friendCount);
			userDetails.add(((BannerItem)users.get(position)).statusMessage);
			userDetails.add("");
			userDetails.add(((BannerItem)users.get(position)).extraText);
			return userDetails;
		}
		public boolean hasAdView(int position) {
			return false;
		}
		/**
		 * Empties only the own list. Callers follow this with notifyDataSetChanged, and the
		 * ArrayAdapter's storage is cleared only by clear().
		 */
		public void clearUsers() {
			users.clear();
		}
		@Override
		public int getCount() {
			return users.size();
		} 
		@Override
		public long getItemId(int position) {
			return position;
		} 
		class ViewHolder {
			TextView nameView;
			TextView ageView;
			TextView subtitleView;
			TextView detailView;
			TextView extraView;
			CircleImageView photoView;
			ImageView badgeView;
			LinearLayout itemLayout;
			LinearLayout adContainer;
		} 
		/**
		 * Reuses the recycled view and its ViewHolder tag when one is passed; otherwise it
		 * inflates the card and caches its children. It then binds the user at this position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			ViewHolder holder;

			if (convertView == null) {
				vi = inflater.inflate(R.layout.user_profile_card, null);
				holder = new ViewHolder();
				holder.nameView = (TextView)vi.findViewById(R.id.nameText);
				holder.ageView    = (TextView)vi.findViewById(R.id.sourceText);
				holder.subtitleView = (TextView)vi.findViewById(R.id.langText);
				holder.detailView = (TextView)vi.findViewById(R.id.detailText);
				holder.photoView = (CircleImageView)vi.findViewById(R.id.userphoto);
				holder.badgeView = (ImageView)vi.findViewById(R.id.activeBadge);
				holder.adContainer = (LinearLayout)vi.findViewById(R.id.adContainer);
				holder.itemLayout = (LinearLayout)vi.findViewById(R.id.item_layout);
				holder.extraView = (TextView)vi.findViewById(R.id.extraText);
				vi.setTag(holder);
			}
			else {
				holder = (ViewHolder)vi.getTag(); 
			}
			BannerItem user = (BannerItem)   users.get(position);
			// hasAdView returns false for every position here, so ad is null. Any exception from
			// the ad container is caught and ignored so that binding continues.
			try  {
				holder.adContainer.removeAllViews();
				View ad = (hasAdView(position)) ? getAdView(position) : null;
				holder.adContainer.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 800));
			} catch (Exception e) {

			}
			// Sponsored items span the full screen width, and empty ones are 800 px tall and
			// hidden. A normal user card is one third of the screen wide with its natural height.
			vi.setLayoutParams(new AbsListView.LayoutParams(user.type.equals("sponsored") ? app.screenWidth : (app.screenWidth / 3),
				(user.type.equals("sponsored") || user.type.equals("empty") ) ? 800 : AbsListView.LayoutParams.WRAP_CONTENT));
			vi.setVisibility((user.type.equals("empty") ) ? View.GONE : View.VISIBLE);


			holder.itemLayout.setVisibility((hasAdView(position) || user.type.equals("empty") ) ? View.GONE : View.VISIBLE);
			holder.adContainer.setVisibility((hasAdView(position)) ? View.VISIBLE : View.GONE);
			ViewGroup.MarginLayoutParams layoutParams =
				(ViewGroup.MarginLayoutParams) holder.itemLayout.getLayoutParams();
			// The column index is position mod 3. The middle column is pushed down by a seventh of
			// the screen height, and the others get that space at the bottom. On a 1400 px screen,
			// position 4 gets a 200 px top margin, while positions 3 and 5 get a 200 px bottom
			// margin.
			int remainder = (position) % 3; 

			// stagger the middle column
			layoutParams.setMargins(0, (remainder == 1) ? app.screenHeight/(7) : 0, 0, (remainder == 1) ? 0 : app.screenHeight/(7));

			holder.nameView.setText(user.displayName);

			selectedUserId = user.userId;
			String year = user.birthYear;
			// Gender becomes the localized male or female string; any value other than "male"
			// counts as female.
			String gender = user.gender.equalsIgnoreCase("male") ? activity.getString(R.string.male) :  activity.getString(R.string.female);
			String country = user.country;
			String ageText = "";
			Boolean showAge = false;
			// Same age rule as the play card: "YEAR" shows only the gender, and otherwise the
			// current year minus the birth year is followed by the gender.
			if (year.equalsIgnoreCase("YEAR")) {
				if (gender.equalsIgnoreCase("SELECT") == false) {
					ageText = gender ;
					showAge = true;
				}
			} else {
				int age = Calendar.getInstance().get(Calendar.YEAR) - (Integer.parseInt(year.trim()));
				ageText =  String.valueOf(age);
				showAge = true;
				if (gender.equalsIgnoreCase("SELECT")) {
				} else {
					ageText = ageText + "  " + gender;
				}

			}
			// Sponsored items get no language after the comma.
			holder.ageView.setText(ageText + ", " +  ((!user.type.equalsIgnoreCase("sponsored")) ? app.utils.capitalize(user.language) : "") );

			holder.ageView.setVisibility(showAge  ? View.VISIBLE : View.GONE);
			country.equalsIgnoreCase("SELECT");
			holder.subtitleView.setText(country);
			holder.detailView.setText(user.statusMessage);
			// A status of "None" keeps its space but is not shown.
			holder.detailView.setVisibility(user.statusMessage.equalsIgnoreCase("None") ? View.INVISIBLE : View.VISIBLE);

			holder.extraView.setText(user.extraText);

			// On a 1080 px wide screen, the item is 348 px wide and the photo 327 px square,
			// inside a 360 px cell.
			holder.itemLayout.getLayoutParams().width = (int) (app.screenWidth / 3.1);

			holder.photoView.getLayoutParams().height = (int)(app.screenWidth / 3.3);
			holder.photoView.getLayoutParams().width = (int) (app.screenWidth / 3.3);

			// The badge shows only when gcm is "true". Its icon follows the hour count from
			// hoursBetween: under 24 uses ic_active_recently, 24 to 71 uses ic_active_today, and
			// anything higher uses ic_active_this_week, so 30 hours picks today.
			holder.badgeView.setVisibility(user.gcm.equalsIgnoreCase("true") ? View.VISIBLE : View.GONE);
			int elapsedHours = app.utils.hoursBetween(app.utils.normalizeDate(user.lastOnline), app.serverTimeOffset);
			holder.badgeView.setImageResource(elapsedHours < 24 ? R.drawable.ic_active_recently : ((elapsedHours < 72) ? R.drawable.ic_active_today: R.drawable.ic_active_this_week));
			if (user.imageFlag.equalsIgnoreCase("true")) {
				byte[] decodedBytes = Base64.decode(user.avatar, Base64.DEFAULT);
				Bitmap bmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
				holder.photoView.setImageBitmap(bmp);
			} else {
				// Without an avatar, sponsored items show no image and all others show the shared
				// gender placeholder.
				holder.photoView.setImageBitmap(user.type.equalsIgnoreCase("sponsored") ? null : ((gender.equalsIgnoreCase("Male"))? maleBitmap : femaleBitmap));
			}
			return vi;
		}

	}
	/**
	 * Clears the ArrayAdapter storage, cancels every task this fragment started, and drops the
	 * root view.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		userAdapter.clear();
		globalObjects.utils.cancelTasks(tasks);
		rootView = null;
	}

	public void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

	}
	/**
	 * Single entry point for every reply. An "error" result shows the alert and hides the card
	 * spinner. Any other reply is URL-decoded, stripped of & and %, wrapped in a root element and
	 * parsed, and its requestId element decides the branch.
	 */
	public void handleResponse(String result)  {
		loadingBar.setVisibility(View.INVISIBLE);
		statusView.setText(statusText);
		if (result.equalsIgnoreCase("error")) {
			showErrorDialog();
			playProgressBar.setVisibility(View.GONE);
		} else {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;
			try {
				db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				// strip entity characters and wrap the response in a single root element
				String xmlString = "<root>" + Uri.decode(result).replace("&","").replace("%", "") + "</root>";
				is.setCharacterStream(new StringReader(xmlString));
				Document doc = db.parse(is);
				// Read Request Type
				String requestType = doc.getElementsByTagName("requestId").item(0).getFirstChild().getNodeValue();
				// handle add Friend
				if (requestType.equalsIgnoreCase("addfriend")) {
					// Re-enables the buttons that sendFriendRequest disabled, then moves the card
					// on to the next user.
					addFriendButton.setEnabled(true);
					skipButton.setEnabled(true);
					addFriendButton.clearAnimation();
					String output = getString(R.string.message_friend_request_sent) +  " ...";
					showToast(output);
					// show the next user
					showNextUser();
					return;
				} else if (requestType.equalsIgnoreCase("playusers")) {
					loadingMore = false;
					// A new batch replaces the queue. If cards were already shown, this was a
					// prefetch, so only the index restarts at 0 and the current card stays until
					// the next swipe. On the first batch, the buttons appear and the first card is
					// shown at once.
					friendsNodes = doc.getElementsByTagName("Friends");
					playLayout.setVisibility(View.VISIBLE);
					cardView.setVisibility(View.VISIBLE);
					if (shownCount > 0 ) {
						// returned from load more users
						shownCount = 0;
						loadingBar.setVisibility(View.INVISIBLE);
					} else {
						addFriendButton.setVisibility(View.VISIBLE);
						skipButton.setVisibility(View.VISIBLE);
						playProgressBar.setVisibility(View.GONE);
						showNextUser();
					}
					return;
				}

				// Grid replies carry the total in Count, and a requestType of "refresh" replaces
				// the current items while any other value appends to them.
				totalCount = Integer.valueOf(doc.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue());
				String callingType  = doc.getElementsByTagName("requestType").item(0).getFirstChild().getNodeValue();
				gridView.totalCount = totalCount;
				NodeList nodes = doc.getElementsByTagName("Friends");
				int count = nodes.getLength();
				// A total of 0 empties both lists and shows the empty layout; a non-zero total
				// with no Friends elements in this page changes nothing.
				if (totalCount == 0) {
					userAdapter.clearUsers(); userAdapter.clear();
					emptyLayout.setVisibility(View.VISIBLE);
				} else if (count != 0) {
					emptyLayout.setVisibility(View.INVISIBLE);
					if (callingType.equalsIgnoreCase("refresh")) {
						userAdapter.clearUsers();
						userAdapter.notifyDataSetChanged();
					}
					int usersCount = count;
					for (int i = 0; i < usersCount; i++) {
						new HashMap();
						Element e = (Element) nodes.item(i);
						String avatar;
						String imageFlag;
						if (getElementText(e, "ImageFlag").trim().equalsIgnoreCase("true")) {
							avatar = getElementText(e, "avatar");
							imageFlag = "true";
						} else {
							avatar = "";
							imageFlag = "false";
						}
						String distance = "";
						float distanceInMeters[] = new float[5];
						// Same distance rule as the play card, stored as text on each item.
						if (globalObjects.latitude.equalsIgnoreCase("0.0") || Double.valueOf(getElementText(e, "lat")) == 0.0 ) {
						} else {
							Location.distanceBetween(Double.valueOf(globalObjects.latitude), Double.valueOf(globalObjects.longitude), Double.valueOf(getElementText(e, "lat")), Double.valueOf(getElementText(e, "lon")), distanceInMeters);
							String distanceString = String.valueOf((Math.round(distanceInMeters[0]/1000)==0)?10: Math.round(distanceInMeters[0]/1000));
							distance = distanceString + " Kms";
						}


						// Each Friends element becomes a "User" BannerItem with the name
						// URL-decoded and the status unescaped; missing tags come through as empty
						// strings from getElementText.
						userAdapter.addUser(new BannerItem("User", getElementText(e, "UserId"),Uri.decode(getElementText(e, "FirstName"))  + " " + Uri.decode(getElementText(e, "LastName")),getElementText(e, "Language"),getElementText(e, "loginstatus"),getElementText(e, "LastOnline"),getElementText(e, "gcm"),getElementText(e, "PhotoCount"),getElementText(e, "FriendCount"),getElementText(e, "Year"),getElementText(e, "Gender"),getElementText(e, "Country"), globalObjects.utils.unescapeSpecialChars(getElementText(e, "StatusMsg")), imageFlag, avatar, null, null, distance));
					}
					// offset grows by the number of users actually received, for example 10, 10
					// and then 5 for 25 matches.
					offset = offset + usersCount;
					userAdapter.notifyDataSetChanged();
					gridView.finishRefreshing();
					gridView.finishLoading();
				}
			} catch (Exception ex) {
				// Any parse error, missing element or bad number ends up here; the refresh and
				// loading indicators are closed so the grid is not left busy.
				gridView.finishRefreshing();
				gridView.finishLoading();

			}
		}
	}
	/**
	 * Writes a chosen value into a search dialog field by view id; it relies on showSearchDialog
	 * having created searchDialog first.
	 */
	public void setDialogText(int textField, String text) {
		final EditText textView = (EditText) searchDialog.findViewById(textField);
		textView.setText(text);
	}
	@Override
	public void onResult(Object result) {
		handleResponse((String)result);   
	}
	@Override
	public void onResume() {
		super.onResume();
		if (coinCountView != null) coinCountView.setText(globalObjects.premiumCoins + "");
	}

	/**
	 * Reads the first descendant element with this tag; a missing tag yields "" rather than null.
	 */
	public String getElementText(Element parent, String tag) {
		return getNodeText(parent.getElementsByTagName(tag)
							   .item(0));
	}

	/**
	 * Returns the first direct text child. Null, childless or text-free nodes give "", so callers
	 * never receive null.
	 */
	public final String getNodeText(Node elem) {
		if (elem == null || !elem.hasChildNodes()) {
			return "";
		}
		for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				return node.getNodeValue();
			}
		}
		return "";
	}

	/**
	 * Repeats the gate from showNextUser without counting a play. Below 100 coins it shows the
	 * premium panel and hides the buttons; otherwise it restores the coins panel and the buttons.
	 */
	public void updatePremiumView() {
		if (globalObjects.playCount >= globalObjects.playCountForAd && listener.shouldLimitPlay() && globalObjects.isRegisteredLongAgo() == true && globalObjects.showPlayAd.equalsIgnoreCase("true")) {
			if (globalObjects.premiumCoins < 100) {
				premiumLayout.setVisibility(View.VISIBLE);
				coinsPanel.setVisibility(View.GONE);
				addFriendButton.setVisibility(View.GONE);
				skipButton.setVisibility(View.GONE);
			} else {
				showCoinPanel();
			}
		}

	}
	/**
	 * Needs onCreateView to have run, since coinCountView is assigned there.
	 */
	public void refreshCoinCount() {
		coinCountView.setText(globalObjects.premiumCoins + "");
	}

	/**
	 * Reverses the premium state: the coins panel and both card buttons come back.
	 */
	public void showCoinPanel() {
		premiumLayout.setVisibility(View.GONE);
		coinsPanel.setVisibility(View.VISIBLE);
		addFriendButton.setVisibility(View.VISIBLE);
		skipButton.setVisibility(View.VISIBLE);
	}
}
