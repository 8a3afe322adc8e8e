/*
 * Shows a paged social news feed in four modes (wall, trending with a year filter, a video grid
 * and the user's own posts) under a horizontal strip of user and stream banners, and sends like,
 * delete, report, hide and block requests. Each request is an HttpGetTask that gets this fragment
 * as its ResultCallback, so every XML reply comes back through onResult into handleXmlResponse,
 * which picks a branch by requestId and updates the adapters. The paging state (feedOffset,
 * lastRequestOffset, queryPointer, feedType, year) is shared by the tab handlers, the load methods
 * and the reply handler. Navigation and logging go to the host through FeedCallbacks, and pictures
 * load through ImageLoader's thread pool and memory cache.
 */
package com.calnoza.lringoplus.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.calnoza.lringoplus.BannerItem;
import com.calnoza.lringoplus.BitmapCache;
import com.calnoza.lringoplus.FeedItem;
import com.calnoza.lringoplus.FileCache;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.LoadMoreListView;
import com.calnoza.lringoplus.PullToRefreshListView2;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.RecyclerItemTouchListener;
import com.calnoza.lringoplus.ResultCallback;
import com.calnoza.lringoplus.activities.YouTubePlayerActivity;
import com.calnoza.lringoplus.library.CircleImageView;
import com.calnoza.lringoplus.library.SpannedGridLayoutManager;
import com.calnoza.lringoplus.library.internal.CustomSpinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Lifecycle order matters here: onAttach binds callbacks, onCreate reads the arguments and
 * globals, and onCreateView builds both adapters (and so the caches and ImageLoaders), the loading
 * dialog and the views, then issues the first load. Any method that touches feedAdapter,
 * loadingDialog, badgeText, fileCache or memoryCache must therefore run after onCreateView.
 */
public class NewsFeedFragment2 extends Fragment implements ResultCallback {

	private static final List PUBLISH_PERMISSIONS = Arrays.asList(new String[]{"publish_actions"});
	private BitmapCache memoryCache;
	private FileCache fileCache;
	private Context activityContext;
	public Global_objects globals;
	private String profileFlag = "false";
	/**
	 * Value of feedOffset when the last list page was requested. loadFeed sends only when
	 * feedOffset has grown past it or is 0, so a second load-more at the same offset is dropped.
	 * Setting it to feedOffset-1 reopens that gate.
	 */
	public int lastRequestOffset = 0;
	/**
	 * Number of newer posts from the last getNewsFeedsRefreshCount reply; the refresh button sets
	 * it back to 0.
	 */
	private int refreshCount = 0;
	/**
	 * Modal wait dialog created in onCreateView. The like, hide, report and block methods and the
	 * delete confirmation show it, and the matching reply branch or the error path dismisses it.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Each HttpGetTask started by this fragment is added here, so tab switches, clearFeed and
	 * onDestroy can pass the whole list to globals.utils.cancelTasks.
	 */
	private List pendingTasks = new ArrayList();
	FeedAdapter feedAdapter;
	ImageFeedAdapter imageAdapter;
	View rootView;
	private PullToRefreshListView2 feedList;
	private RecyclerView bannerRecycler;
	private RecyclerView photoGrid;
	private ProgressBar progressBar;
	private HorizontalScrollView scrollView;
	private LinearLayout emptyLayout;
	private LinearLayout contentLayout;	
	private Button wallTab;
	private Button trendingTab;
	private Button videoTab;
	private Button mineTab;
	private CustomSpinner yearSpinner;
	/**
	 * Sent as the Scope parameter. It also decides whether parsed items go to the list
	 * (FeedAdapter) or to the grid (ImageFeedAdapter). onCreate overwrites this default with the
	 * Type argument.
	 */
	private String feedType = "public";
	/**
	 * Sent as the ty parameter. The year spinner sets it to a four-character year, or to an empty
	 * string for its first entry.
	 */
	private String year = "2023";                   	 		 
	/**
	 * Key id and list position of the row whose menu was opened. ItemMenuOpener stores them before
	 * it shows the context menu, and onContextItemSelected reads them back afterwards.
	 */
	private String contextTitle="";
	private int contextPosition=0;
	private ImageButton refreshButton;		
	private String loadMode;
	private String userName;
	private Number totalPages = 0;
	/**
	 * Set after the grid's scroll listener requests a video page and cleared by the getnewsfeeds
	 * reply branch. While it is true, further scrolling sends no request.
	 */
	public boolean isLoadingMore = false;
	private BannerAdapter bannerAdapter;
	/**
	 * Running total of BannerList entries received, including entries skipped as the user's own
	 * stream; loadBannerList(true) resets it.
	 */
	private int bannerCount = 0;
	private FragmentActivity hostActivity = null;
	private String facebookAppId = "YOUR_FACEBOOK_PLACEMENT_ID";
	private String pendingShare = null;
	
	private TextView badgeText;
	/**
	 * Operations the fragment hands to its host: opening profiles, posts, likes, the image viewer
	 * and info pages, translating, and analytics logging. onAttach refuses any host that does not
	 * implement it.
	 */
	public interface FeedCallbacks {
		public void onLeftButtonClicked();
		public void onRightButtonClicked();
		public BitmapDrawable getThemeDrawable(int resourceId, int color);
		public void showProfile(ArrayList details, int mode, String tab);
		public void translatePost(String keyId, String flag, String contentStr, String language);
		public void openImageViewer(Bitmap photo, String title, String url, Boolean photoOnly, Boolean activated);
		public void openProfile(String userId, String userName, String showDescription, String description, String userPhotoFlag, Bitmap photo, int viewFlag, String requestSource);
		public void openUserTag(String userName);
		public void openLikes(String keyId, String secret);
		public void openInfoPage(String headerTitle, String description, String callBack, String actionName);
		public void openPost(String keyId, String secret, Boolean setFocus);
		public void openFeedDetail(FeedItem feedObj, Bitmap imageBitmap, Boolean isLuckyDraw);
		public void logEvent(String eventName);
		public void logActionEvent(String catName, String actionName, String label);
	}

	/**
	 * Do-nothing implementation held before onAttach and after onDetach, so listener code can call
	 * callbacks without null checks. Its getThemeDrawable returns null.
	 */
	private static FeedCallbacks NO_OP_CALLBACKS = new FeedCallbacks() {
		@Override
		public void onLeftButtonClicked() {}
		@Override
		public void onRightButtonClicked() {}
		@Override
		public BitmapDrawable getThemeDrawable(int resourceId, int color) { return null; }
		@Override  
		public void showProfile(ArrayList details, int mode, String tab) {}    
		@Override
		public void translatePost(String keyId, String flag, String contentStr, String language) {}
		@Override
		public void openImageViewer(Bitmap photo, String title, String url, Boolean photoOnly, Boolean activated) {}
		@Override
		public void openProfile(String userId, String userName, String showDescription, String description, String userPhotoFlag, Bitmap photo, int viewFlag, String requestSource) {}   
		@Override
		public void openUserTag(String userName) {}
		@Override
		public void openLikes(String keyId, String secret) {}
		@Override
		public void openInfoPage(String headerTitle, String description, String callBack, String actionName) {}
		@Override
		public void openPost(String keyId, String secret, Boolean setFocus) {}
		@Override
		public void openFeedDetail(FeedItem feedObj, Bitmap imageBitmap, Boolean isLuckyDraw) {}
		@Override
		public void logEvent(String eventName) {}
		@Override
		public void logActionEvent(String catName, String actionName, String label) {}
	};
	private FeedCallbacks callbacks = NO_OP_CALLBACKS;
	/**
	 * BannerAdapter keeps this same list object. The reply handler adds banners here, and the
	 * adapter shows them after notifyDataSetChanged.
	 */
	private List bannerItems = new ArrayList();
	int pendingTotal = 0;
	/**
	 * Count value from the latest getnewsfeeds or getnewsfeedsrefresh reply.
	 */
	private int totalFeeds = 0;
	/**
	 * Server cursor read from the QueryPointer tag. loadFeed sends it as start, so list pages
	 * follow the server's cursor rather than feedOffset. A refresh resets it to 0.
	 */
	private int queryPointer = 0;
	/**
	 * Number of rows received since the last refresh. Each reply's NewsFeed count adds to it;
	 * deletes and user removals subtract from it. Video pages use it directly as start.
	 */
	private int feedOffset = 0;
	private boolean hasPendingRefresh = false;

	/**
	 * Adapter for the video tab's spanned grid. It holds FeedItems whose thumbnails parseFeedItems
	 * has already decoded, and binds each one to a card whose height follows the grid's span
	 * pattern.
	 */
	public class ImageFeedAdapter extends RecyclerView.Adapter {

		private String label = null;
		private LayoutInflater inflater = null;
		private List items = new ArrayList();
		public Global_objects app;
		public ImageLoader imageLoader; 
		private Bitmap placeholder;

		/**
		 * Also sets the fragment's hostActivity. Through the ImageLoader constructor it replaces
		 * the fragment's memoryCache and fileCache fields. onCreateView builds this adapter after
		 * FeedAdapter, so from then on both loaders read the caches created here.
		 */
		public ImageFeedAdapter(FragmentActivity context, int textViewResourceId) {
			hostActivity = context;
			app = (Global_objects) context.getApplicationContext();
			app.loadSession();
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			// The placeholder is screenWidth wide and 3/5 as tall, for example 1080 by 648.
			placeholder = app.utils.createPlaceholder(app.screenWidth, app.screenWidth*3/5);
			imageLoader = new ImageLoader(context.getApplicationContext(), placeholder);
		}      

		public void addItem(FeedItem feedObj) {
			items.add(feedObj);
		}

		public void clearItems() {
			items.clear();
		}

		public String getKeyId(int pos) {
			return ((FeedItem)items.get(pos)).keyId;         	  
		}
		public Bitmap getBitmap(int pos) {
			return ((FeedItem)items.get(pos)).thumbImage;         	  
		}
		public String getFeedType(int pos) {
			return ((FeedItem)items.get(pos)).feedType;         	  
		}  
		public Boolean hasImage(int pos) {
			return ((FeedItem)items.get(pos)).hasImage;         	  
		}
		public Boolean canPlayVideo(int pos) {
			return ((FeedItem)items.get(pos)).hasVideo;         	  
		}
		public FeedItem getFeedItem(int pos) {
			return (FeedItem)items.get(pos);         	  
		}		
		/**
		 * Only the string "true", in any case, counts as activated; an empty or other value counts
		 * as not activated.
		 */
		public Boolean isActivated(int pos) {
			return ((FeedItem)items.get(pos)).activated.equalsIgnoreCase("true");
		}  

		@Override
		public int getItemViewType(int position) {
			// Gives 0 for rows whose userName is exactly "sponsored" and 1 for all others.
			// onCreateViewHolder inflates the same layout for both types.
			return !((FeedItem)items.get(position)).userName.equals("sponsored")?1:0;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
        /**
         * Binds one grid cell. Holders are recycled across positions, so the visibility and
         * listener of each view are set again on every call.
         */
        public void bindItem(ImageViewHolder holder, int position){
        	holder.position = position;        	
        	final FeedItem feedObj = (FeedItem)items.get(position);	
        	final CardView cardView = holder.cardView;			
        	cardView.setVisibility(View.VISIBLE);
        	holder.key = getKeyId(position);  
        	// A click opens the poster's profile unless the item belongs to the special userId
        	// literal or the poster is not activated. Passing null removes a listener left by the
        	// previous binding. The listener looks the item up again at click time.
        	cardView.setOnClickListener(!feedObj.userId.equalsIgnoreCase("calnoza") && isActivated(position) ? new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			callbacks.openProfile(((FeedItem)items.get(position)).userId, ((FeedItem)items.get(position)).userName, "false", "", "false", ((FeedItem)items.get(position)).avatar, 0, "Profile");
        		}
        	}:null);        	
        	if(hasImage(position)) {          	  
        		ImageView photoView = holder.photoView;
        		// every 18th item, and the ones after it matching the grid pattern, span two cells
        		int height = position%18==0?app.screenWidth/3*2:(position-1)%9==0 && (position-1)%2==1 ? app.screenWidth/3*2:app.screenWidth/3;
        		photoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , height));        	    
        		// The thumbnail was decoded in parseFeedItems and is null when that decoding
        		// failed.
        		holder.photoView.setImageBitmap(getBitmap(position));
        	}            	  
        	holder.photoView.setVisibility(hasImage(position) ? View.VISIBLE : View.GONE);
        	// The youtube play icon is used for feedType youtube and the generic icon otherwise;
        	// the icon is shown only when hasVideo is true.
        	holder.playIcon.setImageDrawable(getResources().getDrawable(getFeedType(position).equalsIgnoreCase("youtube") ? R.drawable.youtube_play : R.drawable.play));
        	holder.playIcon.setVisibility(!canPlayVideo(position) ? View.GONE : View.VISIBLE);        	
        }  

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
            return new ImageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_view_layout, viewGroup, false));
        }  

        @Override     	    
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        	bindItem((ImageViewHolder)holder, position);
        }   

	}

	/**
	 * View references for one grid cell; bindItem refreshes position and key on every bind.
	 */
	class ImageViewHolder extends RecyclerView.ViewHolder {
		CardView cardView;
		ImageView photoView;
		ImageView playIcon;
		int position;
		String key;

		public ImageViewHolder(View view){
			super(view);
			cardView = (CardView)view.findViewById(R.id.header_layout);
			photoView = (ImageView) view.findViewById(R.id.photo);
			playIcon = (ImageView) view.findViewById(R.id.playicon);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	  
	}	
	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		// A host that does not implement FeedCallbacks fails at once with IllegalStateException.
		if (!(context instanceof FeedCallbacks)){
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		callbacks = (FeedCallbacks) context;
	}  
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.menu_feed_delete:
			// contextTitle holds the key id and contextPosition the row index, both stored by the
			// row's menu opener. Only the position decides which row deleteFeed sends.
			showDeleteDialog(contextTitle,contextPosition);
			return true;
		default:
			return super.onContextItemSelected(item);
		}		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	  
		// getArguments must not be null, and the application must be a Global_objects. Type, User
		// and isProfile are read from the arguments.
		globals = (Global_objects) getActivity().getApplication(); 
		globals.loadSession();
		feedType = getArguments().getString("Type");
		userName = getArguments().getString("User");
		profileFlag = getArguments().getString("isProfile");
		activityContext = getActivity();			    	  
		setHasOptionsMenu(true);	  
	}		
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);	  
		// Adds the single Delete entry. ItemMenuOpener registers a view for this menu only while
		// showContextMenu runs.
		menu.add(0, R.id.menu_feed_delete, 0, getString(R.string.delete));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		hostActivity = getActivity();

		rootView = inflater.inflate(R.layout.activity_newsfeedv3,null);



		progressBar = ((ProgressBar)rootView.findViewById(R.id.feedloader));
		emptyLayout = ((LinearLayout)rootView.findViewById(R.id.noupdates));
		contentLayout = ((LinearLayout)rootView.findViewById(R.id.content));
		scrollView = ((HorizontalScrollView)rootView.findViewById(R.id.scrollview));
		// FeedAdapter is built first. Its ImageLoader sets memoryCache and fileCache, and the
		// ImageFeedAdapter built below replaces them.
		feedAdapter = new FeedAdapter(getActivity(), R.layout.wall_list_row);		
		feedList = (PullToRefreshListView2)rootView.findViewById(R.id.newslist);


		LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		bannerRecycler = (RecyclerView)rootView.findViewById(R.id.list);   
		bannerRecycler.setLayoutManager(horizontalLayoutManager); 
		bannerRecycler.setItemAnimator(new DefaultItemAnimator());    
		bannerAdapter = new BannerAdapter(bannerItems);
		bannerRecycler.setAdapter(bannerAdapter);
		// The touch listener reports 0-based positions. Adding 1 matches onBannerClicked and
		// getBannerValues, which subtract 1 again. Tapping the first banner gives 0, then 1, then
		// index 0.
		bannerRecycler.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), bannerRecycler, new RecyclerItemTouchListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {        	  
				onBannerClicked(position+1); 
			}
			@Override
			public void onItemLongClick(View view, int position) {
			}
		}));

		imageAdapter = new ImageFeedAdapter(getActivity(), R.layout.wall_list_row);		
		photoGrid = (RecyclerView)rootView.findViewById(R.id.grid);  
		final StaggeredGridLayoutManager staggered = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
		// Positions where position%18 is 0, or where position-1 is an odd multiple of 9, take a
		// 2x2 block in the three-column grid; all others take 1x1. In Java (0-1)%9 is -1, so
		// position 0 qualifies only through the first test.
		SpannedGridLayoutManager spannedLayoutManager = new SpannedGridLayoutManager(
				new SpannedGridLayoutManager.SpanLookup(){
					@Override
					public SpannedGridLayoutManager.SpanSize getSpanSize(int position) {
						return position % 18 == 0 || (position -1) % 9 == 0 && (position -1) % 2 == 1 ? new SpannedGridLayoutManager.SpanSize(2, 2):new SpannedGridLayoutManager.SpanSize(1, 1);
					}
				}       		
				,3       		
				,1f       		
				);  
		photoGrid.setLayoutManager(spannedLayoutManager);
		photoGrid.setAdapter(imageAdapter);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);             
		photoGrid.addItemDecoration(dividerItemDecoration);
		photoGrid.setHasFixedSize(false);
		photoGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {               
			@Override 
			public  void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				int visibleCount = spannedLayoutManager.getChildCount();
				int totalCount = spannedLayoutManager.getItemCount();
				int firstPosition = spannedLayoutManager.findFirstVisibleItemPosition();
				// Asks for the next video page when the last visible position is within 9 of the
				// end, feedOffset is 300 or less, and no page is in flight. Example: 45 items with
				// 12 visible from position 25 gives 37 >= 36, so a page of 15 is requested.
				if( (visibleCount+firstPosition) >=totalCount-9 && feedOffset <= 300 && !isLoadingMore){
					loadVideoFeeds(false); 
					// Set once the request is queued, so later scroll events skip the load until
					// the getnewsfeeds reply branch clears the flag.
					isLoadingMore = true;
				}
			}  
		});
		photoGrid.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), bannerRecycler, new RecyclerItemTouchListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int pos) {
				// A grid tap opens the tapped post by its key id and feedSec.
				callbacks.openPost(imageAdapter.getFeedItem(pos).keyId, imageAdapter.getFeedItem(pos).feedSec, true);
			}
			@Override
			public void onItemLongClick(View view, int position) {
			}
		}));

		wallTab = (Button)rootView.findViewById(R.id.wall); 
		trendingTab = (Button)rootView.findViewById(R.id.trending); 
		videoTab = (Button)rootView.findViewById(R.id.video); 
		mineTab = (Button)rootView.findViewById(R.id.mine);  
		// The first entry is the current month name plus the year, so it is longer than four
		// characters; every other entry is a plain four-character year. The length test in
		// onItemSelected depends on this.
		final String[] years = new String[] { new SimpleDateFormat("MMMM").format(new Date())+" "+new SimpleDateFormat("yyyy").format(new Date()), "2023", "2022", "2021", "2020", "2019", "2018", "2017", "2016", "2015", "2014" };      
	    final ArrayAdapter adapter = new ArrayAdapter(getContext(),R.layout.spinner_alternate,years);          
	    adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);	      	    
	    yearSpinner = (CustomSpinner)rootView.findViewById(R.id.spinner);
	    yearSpinner.setAdapter(adapter);
	    // Keeps the spinner's selected state equal to whether its dropdown is open.
	    yearSpinner.setSpinnerEventsListener(new CustomSpinner.SpinnerEventsListener()
	    {
	        @Override
	        public void onSpinnerClosed()
	        {
	        	yearSpinner.setSelected(false);
	        }
	        @Override
	        public void onSpinnerOpened()
	        {
	        	yearSpinner.setSelected(true);
	        }
	    });	    
	    yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	        	// Reacts only while the spinner is shown on screen, so selection events that
	        	// arrive while it is hidden start no load.
	        	if(yearSpinner.isShown()){	      		    	
	        		globals.utils.cancelTasks(pendingTasks);
	        		clearFeed();	        		  	    	  
	        		// Example: picking "2021" sets year to "2021" and the scope to trendingyear;
	        		// picking the first entry clears year and uses the scope trending.
	        		year = (years[position].length()>4?"":years[position]);
	        		feedType = (years[position].length()>4?"trending":"trendingyear");
	        		progressBar.setVisibility(View.VISIBLE);	    	    	
	        		loadFeed(true);	        		
	        	}       	    
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parentView) {
	        }

	    });	   
		// Each tab handler follows the same order: cancel pending requests, clear rows and caches,
		// set feedType, restyle the tabs, switch between list and grid, show the loader, then load
		// page one. feedType must be set before the load call because the request URL reads it.
		wallTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				globals.utils.cancelTasks(pendingTasks);
				clearFeed();
				feedType = "wall";
				resetTabStyles();
				setSelectedTabBackground(wallTab, R.drawable.globals);
				feedList.setVisibility(View.VISIBLE);
				photoGrid.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				loadFeed(true);  
			}
		});

		trendingTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				globals.utils.cancelTasks(pendingTasks);
				clearFeed();
				feedType = "trending";                 
				resetTabStyles();
				// The trending tab hides its own button and shows the year spinner in its place;
				// setSelection(0) returns the filter to the first entry.
				trendingTab.setVisibility(View.GONE);
				yearSpinner.setVisibility(View.VISIBLE);
				setSelectedTabBackground(trendingTab, R.drawable.flame);
				yearSpinner.setSelection(0); 
				feedList.setVisibility(View.VISIBLE);
				photoGrid.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);	    	  
				loadFeed(true);
			}
		});

		videoTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				globals.utils.cancelTasks(pendingTasks);
				clearFeed();
				feedType = "video";                
				resetTabStyles();
				setSelectedTabBackground(videoTab, R.drawable.video_);
				// The video tab fills the grid through loadVideoFeeds, not loadFeed, and hides the
				// list.
				feedAdapter.clearItems();
				feedAdapter.notifyDataSetChanged();
				feedList.setVisibility(View.GONE);
				photoGrid.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				// With feedType "video", the pull-to-refresh and load-more listeners below send no
				// list requests.
				loadVideoFeeds(true);
			}
		});

		mineTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				globals.utils.cancelTasks(pendingTasks);
				clearFeed();
				feedType = "mine";                 
				resetTabStyles();
				setSelectedTabBackground(mineTab, R.drawable.star);
				feedAdapter.clearItems();
				feedAdapter.notifyDataSetChanged();
				feedList.setVisibility(View.VISIBLE);
				photoGrid.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				loadFeed(true);
			}
		});	

		feedList.setAdapter(feedAdapter);
		// The first load uses the feedType from the arguments, while the wall tab is the one
		// marked selected.
		loadFeed(true);	
		setSelectedTabBackground(wallTab, R.drawable.globals);
		progressBar.setVisibility(View.VISIBLE);    
		// Pull-to-refresh reloads page one for every tab except video and redraws the list after
		// the update.
		feedList.setOnUpdateTask(new PullToRefreshListView2.UpdateTask() {
			@Override
			public void runInBackground() {	          
				if(!feedType.equalsIgnoreCase("video")){
					loadFeed(true);	  
				}				
			}  
			@Override
			public void onPreExecute() {
			} 
			@Override
			public void onPostExecute() {
				feedAdapter.notifyDataSetChanged();  
			} 
		});	  
		loadingDialog = new ProgressDialog(getActivity());	  
		// Load-more from the list asks for the next page for every tab except video; loadFeed's
		// gate drops repeats at the same offset.
		feedList.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {    
				if(!feedType.equalsIgnoreCase("video")){
					loadFeed(false); 
				}  			
			}
		});	        	  

		refreshButton = (ImageButton) rootView.findViewById(R.id.refresh);	
		refreshButton.setVisibility(View.GONE);		
		// Hides the button, clears refreshCount and resets the list header; this handler sends no
		// request.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		            	
				refreshCount = 0;
				refreshButton.setVisibility(View.GONE);	
				feedList.resetHeader();		            	
			}
		});
		final ImageButton leftButton = (ImageButton)rootView.findViewById(R.id.leftButton);
		final ImageButton rightButton = (ImageButton)rootView.findViewById(R.id.rightButton);	
		badgeText = (TextView)rootView.findViewById(R.id.count);
		badgeText.setText(""+globals.premiumCoins);
		// callbacks is already the host here, because onAttach runs before onCreateView.
		rightButton.setImageDrawable(callbacks.getThemeDrawable(R.drawable.user_white, globals.primaryColor));	 
		leftButton.setImageDrawable(callbacks.getThemeDrawable(R.drawable.search_white, globals.primaryColor));	
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 	            		
				callbacks.onRightButtonClicked();
			}
		});
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	 	            		
				callbacks.onLeftButtonClicked();
			}
		});	 


		return rootView;
	} 

	@Override
	public void onDestroy(){    	  
		super.onDestroy(); 
		try{
			// Cancels outstanding requests so that no reply is handled after destruction; the
			// empty catch ignores any failure during this cleanup.
			globals.utils.cancelTasks(pendingTasks);
			rootView = null;		  
		}catch(Exception e){
		}
	}
	@Override
	public void onDetach(){    	  
		super.onDetach();
		// Switching back to the do-nothing callbacks means listeners or replies that fire after
		// detachment call no host methods.
		callbacks = NO_OP_CALLBACKS;	 
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh and save are marked handled without doing anything; every other item returns
		// false, so other handlers can take it.
		switch (item.getItemId()) {
		case R.id.menu_feed_refresh:	 
		case R.id.menu_feed_save:
			return true;
		default: 
			return false;
		}
	}  
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onResume(){
		super.onResume(); 
		// Runs only when a session user id exists. It asks how many newer posts exist, reloads the
		// banner strip from the start, logs the feed view and refreshes the coin badge; badgeText
		// is set only in onCreateView, which is why it is checked for null.
		if(globals.userId!=null){
			loadRefreshCount();
			loadBannerList(true);
			callbacks.logEvent("newsfeeddld");   
			if(badgeText!=null) {
				badgeText.setText(""+globals.premiumCoins);
			}
			feedAdapter.getCount();  
		} 
	}   
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState); 
	}
	@Override
	public void onStop(){
		super.onStop();
		// Empties both image caches when the fragment stops. The catch absorbs the exception if no
		// ImageLoader has set the cache fields yet.
		try{
			fileCache.clearCache();
			memoryCache.clearCache();  
		}catch(Exception e){  
		}
	}
	/**
	 * Handles every server reply. The string "error", or a reply that fails to parse, dismisses
	 * the wait dialog and shows a toast. Otherwise requestId picks one branch, and afterwards the
	 * list's loading state is always finished and one more page may be fetched.
	 */
	public void handleXmlResponse(String result) {
		// Returns at once when isDetached() is true, leaving the views untouched.
		if(isDetached()) return; 
		progressBar.setVisibility(View.GONE); 
		scrollView.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.VISIBLE);    	  
		if(result.equalsIgnoreCase("error")){	                			
			loadingDialog.dismiss();
			showLoadError();
		}else{		
			Document feedDoc = null;
			String requestId;
			try{
				// Wrapping the reply in <root> lets several top-level elements parse as one
				// document. Every & and % is removed after URI-decoding, because a bare & in XML
				// text fails to parse; as a result those characters also disappear from all
				// values.
				feedDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<root>"+Uri.decode(result).replace("&", "").replace("%", "")+"</root>")));
				// requestId must be present. If it is absent, the resulting NullPointerException
				// is caught below and handled like a parse failure.
				requestId = feedDoc.getElementsByTagName("requestId").item(0).getFirstChild().getNodeValue();	            		
			}catch(Exception e){
				System.out.println("ERROR while parsing xml:----"+e.toString()); 
				loadingDialog.dismiss();
				showLoadError();
				return;
			}
			// A refresh first empties the banner list; bannerItems.clear() and clearBanners()
			// empty the same object. Entries whose StreamId equals the user's own id are left out,
			// so the user's own stream is not shown.
			if(requestId.equalsIgnoreCase("BannerList")){
				String loadRequest = feedDoc.getElementsByTagName("requestType").item(0).getFirstChild().getNodeValue();	                	
				NodeList bannerList = feedDoc.getElementsByTagName("BannerList");
				int listCount = bannerList.getLength();
				if(loadRequest.equalsIgnoreCase("refresh")) {
					bannerItems.clear();
					bannerAdapter.clearBanners();
					bannerAdapter.notifyDataSetChanged();
				}
				for (int x =0; x < listCount; x++) { 
					new HashMap();
					Element bannerNode = (Element)bannerList.item(x);
					// Any UserImageFlag other than "true" (in any case) leaves the avatar empty.
					String imageFlag = childText(bannerNode, "UserImageFlag").trim().equalsIgnoreCase("true") ? "true":"false";	                			
					String photoVal = "";
					if(imageFlag.equalsIgnoreCase("true")){
						photoVal = childText(bannerNode, "avatar");	        			
					}else{
						imageFlag = "false";
					}
					if(!childText(bannerNode, "StreamId").equalsIgnoreCase(globals.userId)) {
						final BannerItem bannerObj = new BannerItem(childText(bannerNode, "BannerType").equalsIgnoreCase("stream")?"stream":"User", childText(bannerNode, "UserId"), childText(bannerNode, "UserId"), Uri.decode(childText(bannerNode, "FirstName")), childText(bannerNode, "Language"), childText(bannerNode, "loginstatus"), "", childText(bannerNode, "gcm"), childText(bannerNode, "PhotoCount"), childText(bannerNode, "FriendCount"), childText(bannerNode, "Year"), childText(bannerNode, "Gender"), childText(bannerNode, "Country"), globals.utils.unescapeSpecialChars(childText(bannerNode, "StatusMsg")),imageFlag,photoVal,null,null,"",childText(bannerNode, "StreamId"),Uri.decode(childText(bannerNode, "FirstName"))+" "+Uri.decode(childText(bannerNode, "LastName")),childText(bannerNode, "StreamToken"), childText(bannerNode, "StreamType"));
						bannerItems.add(bannerObj); 
					}                		                			                			
				} 	                	
				// The count includes skipped entries: 20 received with one own stream adds 20
				// while 19 are shown.
				bannerCount += listCount; 	                	
				bannerAdapter.notifyDataSetChanged(); 
			}else if(requestId.equalsIgnoreCase("getnewsfeeds")){	                	
				totalFeeds = Integer.valueOf(feedDoc.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue());
				queryPointer = Integer.valueOf(feedDoc.getElementsByTagName("QueryPointer").item(0).getFirstChild().getNodeValue());
				String loadRequest = feedDoc.getElementsByTagName("requestType").item(0).getFirstChild().getNodeValue();	                	
				feedList.previousTotal = totalFeeds;	                	
				NodeList newsFeedList = feedDoc.getElementsByTagName("NewsFeed");
				int listCount = newsFeedList.getLength();
				// A total of zero clears the list; only the mine tab shows the empty-state layout.
				if(totalFeeds == 0) {
					feedAdapter.clearItems();
					if(feedType.equalsIgnoreCase("mine")) emptyLayout.setVisibility(View.VISIBLE);
				}else {
					emptyLayout.setVisibility(View.GONE);
					if(loadRequest.equalsIgnoreCase("refresh")) {
						feedAdapter.clearItems(); 
					}
					// An empty page while Count is above zero. Setting lastRequestOffset to
					// feedOffset-1 reopens loadFeed's gate: feedOffset 10 gives 9, so the next
					// loadFeed(false) passes 10 > 9. The list is then asked to load more if the
					// server total is larger.
					if(listCount==0) {
						lastRequestOffset = feedOffset-1;
						feedList.progressBar.setVisibility(View.GONE);
						feedList.finishLoading();
						if(feedList.previousTotal>feedOffset) feedList.loadMore();
					}else {
						// parseFeedItems sends each item to the grid when feedType is video and to
						// the list otherwise.
						parseFeedItems(newsFeedList);
						callbacks.logEvent("newsfeeddld");
					}
					// feedOffset grows by the page size, for example from 5 to 10, which reopens
					// the gate that loadFeed closed.
					feedOffset += listCount; 
					feedAdapter.notifyDataSetChanged(); 	                		
					imageAdapter.notifyDataSetChanged();
				}
				// Clearing the flag lets the grid's scroll listener request the next video page.
				isLoadingMore = false;
			}else if(requestId.equalsIgnoreCase("getnewsfeedsrefresh")){
				// parseFeedItems appends these posts after the existing rows, and their Count is
				// added to previousTotal. A reply with no NewsFeed elements changes nothing on
				// screen.
				totalFeeds = Integer.valueOf(feedDoc.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue());
				feedList.previousTotal += totalFeeds;
				NodeList newsFeedList = feedDoc.getElementsByTagName("NewsFeed");
				int listCount = newsFeedList.getLength();
				if(!Integer.valueOf(listCount).equals(0)){
					emptyLayout.setVisibility(View.GONE);
					parseFeedItems(newsFeedList);
					callbacks.logEvent("newsfeeddld");	                		
					feedAdapter.notifyDataSetChanged();
					feedOffset+=listCount;
				}
			}else if(requestId.equalsIgnoreCase("deleteNewsFeed")){
				// Removes the row whose key id matches the reply's ID, then lowers previousTotal
				// and feedOffset by one to keep paging aligned. indexOfId returns -1 for an
				// unknown ID, and removeAt(-1) throws.
				feedAdapter.removeAt(feedAdapter.indexOfId(feedDoc.getElementsByTagName("ID").item(0).getFirstChild().getNodeValue()));
				feedAdapter.notifyDataSetChanged();
				feedList.previousTotal = feedList.previousTotal-1;
				feedOffset = feedOffset-1;
				loadingDialog.dismiss();		
			}else if(requestId.equalsIgnoreCase("reportNewsFeed")){
				// A report reply only shows a confirmation toast and closes the wait dialog; the
				// row stays in the list.
				globals.utils.showToast(getActivity().getApplicationContext(),String.valueOf(getText(R.string.feed_reported)));
				loadingDialog.dismiss();		
			}else if(requestId.equalsIgnoreCase("BlockAndHidePosts")){
				globals.utils.showToast(getActivity().getApplicationContext(),String.valueOf(getText(R.string.block_and_hide_posts_success_msg)));
				loadingDialog.dismiss();		
			}else if(requestId.equalsIgnoreCase("hideNewsFeed")){
				// A hide reply only closes the wait dialog; the row stays until the feed is
				// reloaded.
				loadingDialog.dismiss();		
			}else if(requestId.equalsIgnoreCase("LikeNewsFeed")){
				// Only a Pass result marks the row liked and adds one to its count; any other
				// result just closes the dialog.
				String likeResult = feedDoc.getElementsByTagName("result").item(0).getFirstChild().getNodeValue();		            		
				if(likeResult.equalsIgnoreCase("Pass")){
					feedAdapter.incrementLikeCount(feedAdapter.indexOfId(feedDoc.getElementsByTagName("ID").item(0).getFirstChild().getNodeValue()));		 
					feedAdapter.notifyDataSetChanged();
				}
				loadingDialog.dismiss();		            		
			}else if(requestId.equalsIgnoreCase("UnLikeNewsFeed")){
				// For UnLikeNewsFeed, incrementUnlikeCount marks the item unliked and bumps its
				// unlike count.
				feedAdapter.incrementUnlikeCount(feedAdapter.indexOfId(feedDoc.getElementsByTagName("ID").item(0).getFirstChild().getNodeValue()));
				feedAdapter.notifyDataSetChanged();  
				loadingDialog.dismiss();		            		
			}else if(requestId.equalsIgnoreCase("getNewsFeedsRefreshCount")){
				// The refresh button shows unless FeedID is "0" or equals the id of the top server
				// row. When the lucky-draw row sits at index 0, index 1 is read instead.
				// getFeedType(0) needs at least one row.
				refreshCount = Integer.valueOf(feedDoc.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue());	 
				String feedId = feedDoc.getElementsByTagName("FeedID").item(0).getFirstChild().getNodeValue();
				refreshButton.setVisibility(feedId.equalsIgnoreCase("0") || feedId.equalsIgnoreCase(String.valueOf(feedAdapter.getFeedId(feedAdapter.getFeedType(0).equalsIgnoreCase("lucky_draw")?1:0))) ? View.GONE:View.VISIBLE);		            		
			}            	  
			// After any branch, finishLoading always runs. While no more than 5 rows are loaded
			// and more exist, another page is requested: previousTotal 40 with feedOffset 5
			// fetches once more, and at 10 further pages wait for scrolling.
			feedList.finishLoading();
			if(feedList.previousTotal>feedOffset && feedOffset <= 5) feedList.loadMore();	            	
		}
	}	
	/**
	 * Turns each NewsFeed element into a FeedItem. FeedType sets hasImage and hasVideo and decides
	 * what goes into title: the link text for VideoLink, ImageLink and Link, the thumbnail URL for
	 * youtube, and null otherwise. Names are URI-decoded and joined with a space, and a missing
	 * tag reads as an empty string through childText.
	 */
	private void parseFeedItems(NodeList feedNodes) {
		for (int x = 0; x < feedNodes.getLength(); x++) {
			Element feedNode = (Element)feedNodes.item(x);
			String displayName = Uri.decode(childText(feedNode, "FirstName").trim())+" "+Uri.decode(childText(feedNode, "LastName").trim());
			String userId = childText(feedNode, "UserId").trim();
			Bitmap avatar;
			Boolean hasAvatar;
			// If base64 or bitmap decoding throws, only that avatar is dropped (hasAvatar false,
			// avatar null); the rest of the page is still parsed.
			if(childText(feedNode, "UserImageFlag").trim().equalsIgnoreCase("true")) {
				avatar = null;
				try {
					byte[] bytes = Base64.decode(childText(feedNode, "avatar"), Base64.DEFAULT);
					avatar = globals.utils.toCircle(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
					hasAvatar = true;
				}catch(Exception e) {
					hasAvatar = false;
				}
			}else {
				hasAvatar = false;
				avatar = null;
			}
			String message = globals.utils.unescapeSpecialChars(Uri.decode(childText(feedNode, "FeedMessage")).trim());
			String feedSec = childText(feedNode, "FeedSec").trim();
			String language = childText(feedNode, "FeedLang").trim();
			String keyId = childText(feedNode, "ID").trim();
			String commentCount = childText(feedNode, "Comments").trim();
			String feedWhen = childText(feedNode, "FeedWhen").trim();
			Boolean hasTitle = false;
			String likeCount = childText(feedNode, "isLikedCount").trim();
			String videoId = childText(feedNode, "VideoId").trim();
			String unlikeCount = childText(feedNode, "isUnLikedCount").trim();
			String activated = childText(feedNode, "UserActivated").trim();
			Boolean liked = childText(feedNode, "isLiked").trim().equalsIgnoreCase("true");
			Boolean unliked = childText(feedNode, "isUnLiked").trim().equalsIgnoreCase("true");
			String itemType = childText(feedNode, "FeedType").trim();
			Boolean hasImage;
			Boolean hasVideo;
			String title;
			if(itemType.equalsIgnoreCase("Video")) {
				hasImage = true;
				hasVideo = true;
				title = null;
			}else if(itemType.equalsIgnoreCase("VideoLink")) {
				hasImage = true;
				title = globals.utils.unescapeSpecialChars(Uri.decode(childText(feedNode, "FeedLink").trim()));
				hasTitle = true;
				hasVideo = true;
			}else if(itemType.equalsIgnoreCase("ImageLink")) {
				hasImage = true;
				title = globals.utils.unescapeSpecialChars(Uri.decode(childText(feedNode, "FeedLink").trim()));
				hasVideo = false;
				hasTitle = true;
			}else if(itemType.equalsIgnoreCase("Image")) {
				hasImage = true;
				hasVideo = false;
				title = null;
			}else if(itemType.equalsIgnoreCase("Link")) {
				// the server escapes special characters in links with these markers
				title = Uri.decode(childText(feedNode, "FeedLink").trim()).replaceAll("xx2277yy", "&").replaceAll("xxlessyy", "<").replaceAll("xxgreatyy", ">");
				hasImage = false;
				hasVideo = false;
				hasTitle = true;
			}else if(itemType.equalsIgnoreCase("youtube")) {
				hasImage = true;
				// For youtube, title holds the thumbnail URL, videoId is replaced by
				// YouTubeVideoId, and hasTitle stays false so the title row stays hidden.
				title = globals.utils.unescapeSpecialChars(Uri.decode(childText(feedNode, "YouTubeThumb").trim()));
				videoId = childText(feedNode, "YouTubeVideoId").trim();
				hasVideo = true;
			}else {
				hasImage = false;
				hasTitle = false;
				hasVideo = false;
				title = null;
			}
			String feedId = childText(feedNode, "FeedID").trim();
			Bitmap thumbImage;
			// FeedThumbImage is decoded only for items with an image; a failure leaves the
			// thumbnail null.
			if(hasImage) {
				try {
					byte[] bytes = Base64.decode(childText(feedNode, "FeedThumbImage"), Base64.DEFAULT);
					thumbImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}catch(Exception e) {
					thumbImage = null;
				}
			}else {
				thumbImage = null;
			}
			// Video-tab items keep the decoded thumbnail for the grid. List items pass null there
			// and fetch their picture later through ImageLoader.
			if(feedType.equalsIgnoreCase("video")) {
				imageAdapter.addItem(new FeedItem(itemType, hasAvatar, avatar, userId, displayName, message, feedWhen, hasImage, thumbImage, null, hasTitle, title, feedSec, keyId, commentCount, feedId, language, liked, unliked, likeCount, unlikeCount, activated, hasVideo, videoId, null, null));
			}else {
				feedAdapter.addItem(new FeedItem(itemType, hasAvatar, avatar, userId, displayName, message, feedWhen, hasImage, null, null, hasTitle, title, feedSec, keyId, commentCount, feedId, language, liked, unliked, likeCount, unlikeCount, activated, hasVideo, videoId, null, null));
			}
		}
	}
	/**
	 * The toast appears only while the fragment is attached.
	 */
	public void showLoadError() {
		if(!isDetached()) {
			Toast.makeText(getActivity(), "Error occured", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Returns the value of the first text child, skipping any other node type before it. A null
	 * node or one with no text child gives "". Example: <Comments>3</Comments> gives "3".
	 */
	public final String getNodeText(Node element) {
		if (element != null && element.hasChildNodes()) {
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.TEXT_NODE) {
					return child.getNodeValue();
				}
			}
		}
		return "";
	} 	 
	/**
	 * getElementsByTagName searches all descendants, not only direct children, and only the first
	 * match in document order is read.
	 */
	public String childText(Element parent, String childName) {
		return getNodeText(parent.getElementsByTagName(childName).item(0));
	}
	/**
	 * View references for one list row, stored in the row's tag so that recycled rows skip
	 * findViewById. translateButton is bound to the delete_button id.
	 */
	class FeedRowHolder {
		TextView titleView;
		TextView bodyView;
		TextView footerView;	  		
		TextView actionCountView;	  		
		TextView timeView;
		ImageView avatarImage;
		ImageView photoImage;
		ImageButton likeButton;    	  	
		ImageButton shareButton;    	  
		ImageButton playButton;    	  
		Button commentButton;
		ImageButton translateButton;
		ImageButton likeIconButton;
		Button countButton;

		RelativeLayout clickArea;
		LinearLayout headerLayout;
		LinearLayout footerLayout;

		ImageButton infoButton;
		TextView priceView;

		CircleImageView prizeImage;
		LinearLayout prizeLayout;

		int position;
		String userId;
	}	  
	/**
	 * Adapter for the horizontal banner strip. It holds the fragment's bannerItems list by
	 * reference, not a copy.
	 */
	public class BannerAdapter extends RecyclerView.Adapter {
		private List items = new ArrayList();
		Bitmap maleAvatar;
		Bitmap femaleAvatar;

		public BannerAdapter(List items) {
			this.items = items;

			// The default male and female avatars are decoded once per adapter for rows without a
			// photo.
			maleAvatar = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.male);
			femaleAvatar = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.female);
		}

		public class BannerViewHolder extends RecyclerView.ViewHolder {
			public TextView nameView;
			ImageView privateIcon;	                
			ImageView avatarView;
			TextView streamLabel;
			public BannerViewHolder(View view) {
				super(view);
				nameView = (TextView) view.findViewById(R.id.name);        	   	  
				privateIcon = (ImageView) view.findViewById(R.id.locked);
				avatarView = (ImageView) view.findViewById(R.id.user_photo);	        		  
				streamLabel = (TextView) view.findViewById(R.id.live);
			}
		}
		public BannerItem getBanner(int pos) {
			return (BannerItem)items.get(pos);         	  
		}
		public String getBannerType(int pos) {
			return ((BannerItem)items.get(pos)).bannerType;         	  
		}
		/**
		 * Takes a 1-based position, as onBannerClicked passes it. Returns twelve fields in a fixed
		 * order: userId, displayName, firstName, language, avatarFlag, avatar, year, gender,
		 * country, photoCount, friendCount, streamId. showProfile receives this list.
		 */
		public ArrayList getBannerValues(int pos){
			ArrayList returnValues = new ArrayList();
			returnValues.add(((BannerItem)items.get(pos-1)).userId);
			returnValues.add(((BannerItem)items.get(pos-1)).displayName);
			returnValues.add(((BannerItem)items.get(pos-1)).firstName);
			returnValues.add(((BannerItem)items.get(pos-1)).language);
			returnValues.add(((BannerItem)items.get(pos-1)).avatarFlag);
			returnValues.add(((BannerItem)items.get(pos-1)).avatar);
			returnValues.add(((BannerItem)items.get(pos-1)).year);
			returnValues.add(((BannerItem)items.get(pos-1)).gender);
			returnValues.add(((BannerItem)items.get(pos-1)).country);
			returnValues.add(((BannerItem)items.get(pos-1)).photoCount);
			returnValues.add(((BannerItem)items.get(pos-1)).friendCount);	                	  
			returnValues.add(((BannerItem)items.get(pos-1)).streamId);	                	  	                	  
			return returnValues;
		}	  
		/**
		 * Private banners get the lock icon and a photo blurred with radius 10; stream banners
		 * show the live label.
		 */
		public void bindBanner(BannerViewHolder holder, int pos){
			final BannerItem bannerObj = (BannerItem)items.get(pos);	
			holder.nameView.setText(bannerObj.displayName);	             	
			holder.privateIcon.setVisibility(bannerObj.privacy.equalsIgnoreCase("private") ? View.VISIBLE:View.GONE);
			holder.streamLabel.setVisibility(bannerObj.bannerType.equalsIgnoreCase("stream")?View.VISIBLE:View.GONE);	  
			if(bannerObj.avatarFlag.equalsIgnoreCase("true")){
				// When avatarFlag is "true", avatar holds base64 image data.
				byte[] bytes = Base64.decode(bannerObj.avatar, Base64.DEFAULT);  	  
				Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				holder.avatarView.setImageBitmap(bannerObj.privacy.equalsIgnoreCase("private") ? globals.utils.blur(photo, 10):photo);
			}else{
				// In this branch the drawable set on the next line replaces the bitmap chosen
				// here, so the male or female drawable is what appears; gender is compared without
				// regard to case.
				holder.avatarView.setImageBitmap(bannerObj.privacy.equalsIgnoreCase("private") ? bannerObj.gender.equalsIgnoreCase("Male")?maleAvatar:femaleAvatar:globals.utils.blur(bannerObj.gender.equalsIgnoreCase("male")?maleAvatar:femaleAvatar, 10)); 
				holder.avatarView.setImageDrawable(getResources().getDrawable(bannerObj.gender.equalsIgnoreCase("Male")?R.drawable.male:R.drawable.female)); 
			}	
		} 

		@Override
		public BannerAdapter.BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {  
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.banner_row_layout, parent, false);
			return new BannerAdapter.BannerViewHolder(itemView);
		} 
		public void clearBanners() {
			items.clear();
		}    
		@Override
		public int getItemCount() {
			return items.size();
		}
		@Override
		public long getItemId(int position) {         
			return position;
		}
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			bindBanner((BannerAdapter.BannerViewHolder)holder, position);
		}      	  
	}

	/**
	 * Returns every tab to the unselected look and swaps the year spinner back for the trending
	 * button. Callers then mark a single tab as selected.
	 */
	private void resetTabStyles(){ 
		yearSpinner.setVisibility(View.GONE);
		trendingTab.setVisibility(View.VISIBLE);
		wallTab.setBackgroundResource(R.drawable.tab);
		trendingTab.setBackgroundResource(R.drawable.tab);
		videoTab.setBackgroundResource(R.drawable.tab);
		mineTab.setBackgroundResource(R.drawable.tab);
		wallTab.setTextColor(getResources().getColor(R.color.sheet));
		trendingTab.setTextColor(getResources().getColor(R.color.sheet));
		videoTab.setTextColor(getResources().getColor(R.color.sheet));
		mineTab.setTextColor(getResources().getColor(R.color.sheet));
		wallTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.globals, 0, 0, 0);
		trendingTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flame, 0, 0, 0);
		videoTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.video_, 0, 0, 0);
		mineTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star, 0, 0, 0);
	}  
	private void setSelectedTabBackground(Button tab, int resource){
		tab.setBackgroundResource(R.drawable.tab_selected); 
	} 
	/**
	 * Confirming shows the wait dialog and sends the delete; the deleteNewsFeed reply removes the
	 * row and dismisses that dialog. The position decides which row's secret and key id are sent.
	 */
	void showDeleteDialog(String feedId,final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogTheme);
		builder.setTitle(getActivity().getText(R.string.delete_confirm_msg)+"?");	  	    	
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				loadingDialog.setMessage(getString(R.string.please_wait)+"...");
				loadingDialog.show();  		        
				deleteFeed(position);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();      		
	}  	 

	/**
	 * Asks the server to block a user and hide that user's posts. The BlockAndHidePosts reply
	 * shows a toast and closes the wait dialog; removeItemsByUserId is the adapter method that
	 * drops a user's rows.
	 */
	private void blockAndHidePosts(String blockedUserId) {
		loadingDialog.setMessage(getString(R.string.please_wait)+"...");
		loadingDialog.show();
		String secId = globals.utils.randomUuid();
		// The header name uses the first userId.length()-1 characters of secId. For example, an
		// 8-character userId gives "X-Calnoza-" plus 7 characters. substring throws unless userId
		// is non-empty and secId is at least that long. Every request method below builds its task
		// the same way.
		AsyncTask task = new HttpGetTask(this, "X-Calnoza-"+secId.substring(0,globals.userId.length()-1), globals.utils.interleave(globals.userId, secId));
		// executeOnExecutor on THREAD_POOL_EXECUTOR runs this task in parallel with other tasks,
		// while execute() uses AsyncTask's serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, globals.serverUrl + "/nfbh?fr=" + blockedUserId + "&ur=" + globals.userId + "&sec=" + secId);
	}

	/**
	 * Requests the next five posts for feedType. A refresh resets the cursor, the offset and the
	 * gate, so page one is always sent. Otherwise a request goes out only when feedOffset has
	 * grown: at feedOffset 5 a request sets lastRequestOffset to 5 and blocks further calls until
	 * the reply raises feedOffset to 10. At feedOffset 0 the gate always passes.
	 */
	public void loadFeed(Boolean refresh) {
		if(refresh) {
			queryPointer = 0;
			feedOffset = 0;
			lastRequestOffset = -1;
			loadMode = "refresh";
		}else {
			loadMode = "all";
		}
		if (globals.userId != null) {   
			if(feedOffset > lastRequestOffset || feedOffset == 0) {
				lastRequestOffset = feedOffset;
				String secId = globals.utils.randomUuid();
				AsyncTask task = new HttpGetTask(this, "X-Calnoza-"+secId.substring(0,globals.userId.length()-1), globals.utils.interleave(globals.userId, secId));		            
				// start is the server cursor queryPointer, not feedOffset; the user name and user
				// id are URI-encoded, and the page size is 5.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  globals.serverUrl + "/gnfs?Scope="+feedType+"&fdUserName=" + Uri.encode(userName)+ "&UserName=" + Uri.encode(globals.userId) + "&ty=" +year+"&sec="+secId+"&start="+ String.valueOf(queryPointer)+"&RecCount=5");	
				pendingTasks.add(task);
			}        
		}	          		      		  
	}

	/**
	 * Requests fifteen grid items starting at feedOffset and has no gate of its own; the grid's
	 * scroll listener uses isLoadingMore to avoid repeats. execute() places it on AsyncTask's
	 * serial executor, unlike the executeOnExecutor calls.
	 */
	public void loadVideoFeeds(Boolean refresh) {
		if(refresh) {
			feedOffset = 0;
			loadMode = "refresh";
		}else {
			loadMode = "all";
		}
		if (globals.userId != null) { 	
			lastRequestOffset = feedOffset;
			String secId = globals.utils.randomUuid();
			AsyncTask task = new HttpGetTask(this, "X-Calnoza-"+secId.substring(0,globals.userId.length()-1), globals.utils.interleave(globals.userId, secId));		            
			task.execute(globals.serverUrl + "/gnvfs?Scope="+feedType+"&fdUserName=" + userName+ "&UserName=" + globals.userId + "&ty=" +year+"&sec="+secId+"&start="+ String.valueOf(feedOffset)+"&RecCount=15");	
			pendingTasks.add(task);
		}		          		      		  
	} 	  

	/**
	 * Asks for posts newer than the top row's FeedID, or sends fid 0 when the list is empty. For
	 * the video scope the task is built but never run.
	 */
	public void loadNewerFeeds() {
		String secId = globals.utils.randomUuid();
		AsyncTask task = new HttpGetTask(this, "X-Calnoza-"+secId.substring(0,globals.userId.length()-1), globals.utils.interleave(globals.userId, secId));
		String feedId = feedAdapter.getCount() <= 0 ? "0" : feedAdapter.getFeedId(0);
		if(!feedType.equalsIgnoreCase("video")) {
			task.execute(globals.serverUrl + "/gnfr?Scope="+feedType+"&fdUserName=" + userName+ "&UserName=" + globals.userId + "&sec="+secId+"&fid="+feedId+"&start="+ String.valueOf(0) +"&RecCount=5");
			pendingTasks.add(task);
		}		
	}  	  

	/**
	 * Sent only when there is more than one row. A lucky-draw row at index 0 is skipped, so the id
	 * sent belongs to the first server row; the getNewsFeedsRefreshCount branch skips it the same
	 * way when it compares ids.
	 */
	public void loadRefreshCount() {
		String secId = globals.utils.randomUuid();
		AsyncTask task = new HttpGetTask(this, "X-Calnoza-"+secId.substring(0,globals.userId.length()-1), globals.utils.interleave(globals.userId, secId));
		if(feedAdapter.getCount() > 1) {
			int messagePos = 0;
			if(feedAdapter.getFeedType(0).equalsIgnoreCase("lucky_draw")) {
				messagePos = 1; 
			}		             	      	
			String feedId = feedAdapter.getFeedId(messagePos);	  		 
			task.execute(globals.serverUrl + "/gnfrc?Scope="+feedType+"&fdUserName=" + userName+ "&UserName=" + globals.userId + "&sec="+secId+"&fid="+feedId+"&start="+ String.valueOf(0) +"&RecCount=5");
			pendingTasks.add(task);
		}	  		
	}
	/**
	 * Always requests the first 20 public banners. refresh only resets bannerCount here; whether
	 * the strip is cleared depends on the requestType in the reply.
	 */
	public void loadBannerList(Boolean refresh) {
		if(refresh) {
			bannerCount = 0;	            	
		}	            
		String secId = globals.utils.randomUuid();
		AsyncTask task = new HttpGetTask(this, "X-Calnoza-"+secId.substring(0,globals.userId.length()-1), globals.utils.interleave(globals.userId, secId));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, globals.serverUrl + "/gbl?sc=public&ur="+ globals.userId +"&start="+ String.valueOf(0) +"&RecCount=20&sec="+secId);	
		pendingTasks.add(task);	          		      		  
	}

	// The feed row's menu (ItemMenuOpener, ItemMenuItemListener) reaches the fragment through these.
	static void setContextTitle(NewsFeedFragment2 fragment, String title) { fragment.contextTitle = title; }
	static void setContextPosition(NewsFeedFragment2 fragment, int position) { fragment.contextPosition = position; }
	/**
	 * Lets code outside this class start the block request, which also shows the wait dialog.
	 */
	static void invokeBlockUser(NewsFeedFragment2 fragment, String userId) { fragment.blockAndHidePosts(userId); }

	// Opens the context menu of a feed row for the row's item.
	private class ItemMenuOpener implements View.OnClickListener {
		private final FeedAdapter adapter;
		private final int position;

		ItemMenuOpener(FeedAdapter adapter, int position) {
			this.adapter = adapter;
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			// Both values are stored before the menu opens, because onContextItemSelected reads
			// them later. The view is registered only while showContextMenu runs, so long presses
			// on it at other times open no menu.
			contextTitle = adapter.getKeyId(position);
			contextPosition = position;
			registerForContextMenu(view);
			view.showContextMenu();
			unregisterForContextMenu(view);
		}
	}

	/**
	 * List adapter for the wall, trending and mine tabs. It keeps its own items list, which
	 * getCount and getItem read. addItem also calls ArrayAdapter.add and clearFeed calls
	 * ArrayAdapter.clear, so the superclass list holds only the appended rows.
	 */
	public class FeedAdapter extends ArrayAdapter {

		private String subtitle = null;
		private LayoutInflater inflater = null;
		private List items = new ArrayList();
		public Global_objects app;
		public ImageLoader imageLoader; 
		private Bitmap placeholderBitmap;
		final NewsFeedFragment2 fragment = NewsFeedFragment2.this;

		/**
		 * getItems hands out the live list itself; changes made through it show up in the adapter.
		 */
		static List<FeedItem> getItems(FeedAdapter adapter) { return adapter.items; }
		static int invokeIndexOfId(FeedAdapter adapter, String keyId) { return adapter.indexOfId(keyId); }
		void invokeRemoveItemsByUserId(String userId) { removeItemsByUserId(userId); }

		/**
		 * As in ImageFeedAdapter, building this adapter creates an ImageLoader that sets the
		 * fragment's cache fields.
		 */
		public FeedAdapter(FragmentActivity context, int textViewResourceId) {
			super(context, textViewResourceId);
			hostActivity = context;
			app = (Global_objects) context.getApplicationContext();
			app.loadSession();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			placeholderBitmap = app.utils.createPlaceholder(app.screenWidth, app.screenWidth*3/5);
			imageLoader = new ImageLoader(context.getApplicationContext(), placeholderBitmap);
		}

		/**
		 * Returns "0" for an empty list, which loadNewerFeeds sends as fid. On a non-empty list, a
		 * position past the end still throws.
		 */
		public String getFeedId(int pos) {
			return items.size()>0?((FeedItem)items.get(pos)).feedId:"0";
		} 
		public String getVideoId(int pos) {
			return ((FeedItem)items.get(pos)).videoId;         	  
		}
		public Boolean isActivated(int pos) {
			return ((FeedItem)items.get(pos)).activated.equalsIgnoreCase("true");
		}
		/**
		 * Walks backwards so that removing index x does not shift rows still to be checked. Each
		 * removal lowers feedOffset by one and puts lastRequestOffset just below it, so load-more
		 * stays open: feedOffset 20 with two matches ends at 18, with lastRequestOffset 17. User
		 * ids are compared without regard to case.
		 */
		public void removeItemsByUserId(String userId) {
			for (int x = items.size() - 1; x >= 0; x--) {            		  
				if(userId.equalsIgnoreCase(((FeedItem)items.get(x)).userId)) {
					feedOffset = feedOffset-1;
					lastRequestOffset = feedOffset-1;
					((FeedItem)items.get(x)).thumbImage = null;
					((FeedItem)items.get(x)).deleted = false;
					((FeedItem)items.get(x)).avatar = null;              		  
					items.remove(x);        		  
				}            	  
			}
			feedAdapter.notifyDataSetChanged();          	  
		}    

		@Override
		public void add(Object key) {
			// Sends ArrayAdapter.add through addItem so both lists stay in step; the argument must
			// be a FeedItem.
			addItem((FeedItem)key);
		}     	 
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every row with a matching key id (in any case) is updated, so duplicate rows all change.
		 */
		public void setCommentCount(String keyId, String count) {
			for(int x=0; x<items.size(); x++) {
				if (keyId.equalsIgnoreCase(((FeedItem)items.get(x)).keyId)) {
					((FeedItem)items.get(x)).commentCount = count;
				} 
			}
		}
		public void markLiked(String keyId, String likeCount) {
			for(int x=0; x<items.size(); x++) {
				if (keyId.equalsIgnoreCase(((FeedItem)items.get(x)).keyId)) {
					((FeedItem)items.get(x)).liked = true;
					((FeedItem)items.get(x)).likeCount = likeCount;
				}
			}
		}
		/**
		 * Stores value in link and sets hasLink, which isTranslated reads to show footerView and
		 * hide translateButton; it also clears reported.
		 */
		public void setLinkPreview(String keyId, String value) {
			for(int x=0; x<items.size(); x++) {
				if (keyId.equalsIgnoreCase(((FeedItem)items.get(x)).keyId)) {
					((FeedItem)items.get(x)).link = value;
					((FeedItem)items.get(x)).hasLink = true;
					((FeedItem)items.get(x)).reported = false;
				}
			}
		}  
		@Override
		public int getItemViewType(int position) {
			return !((FeedItem)items.get(position)).userName.equals("sponsored")?1:0;
		}
		/**
		 * A position of -1 from indexOfId throws IndexOutOfBoundsException.
		 */
		public void removeAt(int pos) {
			items.remove(pos);
		}  
		/**
		 * liked is set even when likeCount is not a number. In that case the parse error is
		 * swallowed and the count stays as it was; "4" becomes "5".
		 */
		public void incrementLikeCount(int pos) {
			((FeedItem)items.get(pos)).liked = true;
			try{
				((FeedItem)items.get(pos)).likeCount = String.valueOf(Integer.parseInt(((FeedItem)items.get(pos)).likeCount)+1);
			}catch(Exception e){}
		}
		@Override
		public int getCount() {
			return items.size();
		}
		/**
		 * Same pattern as incrementLikeCount, applied to unliked and unlikeCount.
		 */
		public void incrementUnlikeCount(int pos) {
			((FeedItem)items.get(pos)).unliked = true;
			try{
				((FeedItem)items.get(pos)).unlikeCount = String.valueOf(Integer.parseInt(((FeedItem)items.get(pos)).unlikeCount)+1);
			}catch(Exception e){}
		}
		/**
		 * Inserts into the adapter's own list only, which getCount and getItem read.
		 */
		public void insertAt(int pos,FeedItem feedObj) {
			items.add(pos,feedObj);
		}      
		public void addItem(FeedItem feedObj) {
			items.add(feedObj);
			super.add(feedObj);
		}
		public void clearItems() {
			items.clear();
		}        	  

		public String getReplyCount(int pos) {
			return ((FeedItem)items.get(pos)).commentCount;         	  
		}
		public String getKeyId(int pos) {
			return ((FeedItem)items.get(pos)).keyId;         	  
		}
		public String getLanguage(int pos) {
			return ((FeedItem)items.get(pos)).language;         	  
		}  
		public String getLikeCountText(int pos) {
			return ((FeedItem)items.get(pos)).likeCount;         	  
		}
		public String getTitle(int pos) {
			return ((FeedItem)items.get(pos)).title;         	  
		}
		/**
		 * Returns the first row whose key id matches without regard to case, or -1 if none does.
		 */
		private int indexOfId(String keyId) {
			for(int x=0; x<items.size(); x++) {
				if (keyId.equalsIgnoreCase(((FeedItem)items.get(x)).keyId)) {
					return x;
				}
			}
			return -1;
		}
		public String getSecretToken(int pos) {
			return ((FeedItem)items.get(pos)).feedSec;         	  
		}
		public String getFeedType(int pos) {
			return ((FeedItem)items.get(pos)).feedType;         	  
		}  
		public Boolean hasImage(int pos) {
			return ((FeedItem)items.get(pos)).hasImage;         	  
		}
		public Boolean hasTitle(int pos) {
			return ((FeedItem)items.get(pos)).hasTitle;         	  
		}
		/**
		 * A message that is empty after trim counts as no description and hides the body and
		 * footer.
		 */
		public Boolean hasDescription(int pos) {
			return ((FeedItem)items.get(pos)).message.trim().length()>0;         	  
		}
		public Boolean isTranslated(int pos) {
			return ((FeedItem)items.get(pos)).hasLink;         	  
		}
		public Boolean isReported(int pos) {
			return ((FeedItem)items.get(pos)).reported;         	  
		}
		public Boolean canPlayVideo(int pos) {
			return ((FeedItem)items.get(pos)).hasVideo;         	  
		}
		@Override
		public FeedItem getItem(int i) {
			return (FeedItem)items.get(i);
		}
		/**
		 * Binds one list row. Rows are recycled, so every text, visibility and listener is set on
		 * each call, with a null listener wherever an action does not apply. Lucky-draw rows reuse
		 * fields: feedSec holds the prize photo flag, keyId the base64 photo and title the
		 * winner's id, as insertLuckyDraw builds them.
		 */
		@Override	      
		public View getView(final int position, View convertView, ViewGroup parent) {
			final FeedRowHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.wall_list_row_fixedsize, null);
				holder = new FeedRowHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.newsitem_title);
				holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.header_layout);
				holder.clickArea = (RelativeLayout) convertView.findViewById(R.id.clickarea);	        	            
				holder.footerLayout = (LinearLayout) convertView.findViewById(R.id.footer_layout);

				holder.prizeLayout = (LinearLayout) convertView.findViewById(R.id.price_layout);	        	            
				holder.bodyView = (TextView) convertView.findViewById(R.id.newsitem_body);  	        	            
				holder.priceView = (TextView) convertView.findViewById(R.id.price);	        	            
				holder.footerView = (TextView) convertView.findViewById(R.id.newsitem_footer);
				holder.timeView = (TextView) convertView.findViewById(R.id.newsitem_time);
				holder.avatarImage = (ImageView)convertView.findViewById(R.id.avatar);
				holder.photoImage = (ImageView)convertView.findViewById(R.id.photo);
				holder.likeButton = (ImageButton)convertView.findViewById(R.id.like_button);	                	
				holder.shareButton = (ImageButton)convertView.findViewById(R.id.share_button);    	
				holder.infoButton = (ImageButton)convertView.findViewById(R.id.info_button);
				holder.commentButton = (Button)convertView.findViewById(R.id.comment_button);  
				holder.actionCountView = (TextView) convertView.findViewById(R.id.newsitem_views);	        	            
				holder.translateButton = (ImageButton)convertView.findViewById(R.id.delete_button);
				holder.likeIconButton = (ImageButton)convertView.findViewById(R.id.likeicon_button);
				holder.countButton = (Button)convertView.findViewById(R.id.count_button);
				holder.playButton = (ImageButton)convertView.findViewById(R.id.playicon);

				holder.prizeImage = (CircleImageView)convertView.findViewById(R.id.prizeImage);
				convertView.setTag(holder);
			} else {
				holder = (FeedRowHolder) convertView.getTag();
			}
			holder.position = position;
			final FeedItem feedObj = (FeedItem)items.get(position);
			holder.headerLayout.setVisibility(View.VISIBLE); 
			holder.titleView.setTextColor(feedObj.userId.equals("calnoza")?getResources().getColor(R.color.systemcolor):getResources().getColor(R.color.systemalert));
			// The special userId literal gets a fixed bold name; posters who are not activated are
			// shown as "---".
			holder.titleView.setText(isActivated(position) ? feedObj.userId.equals("calnoza") ? Html.fromHtml("<b>Lringo</b>"):Html.fromHtml(feedObj.userName) : "---");	
			holder.userId = getKeyId(position);	        	    
			// Passing null clears any listener left on the recycled row, so "calnoza" and inactive
			// users are not clickable.
			holder.clickArea.setOnClickListener(!feedObj.userId.equalsIgnoreCase("calnoza") && isActivated(position) ? new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callbacks.openProfile(((FeedItem)items.get(position)).userId, ((FeedItem)items.get(position)).userName, "false", "", "false", ((FeedItem)items.get(position)).avatar, 0, "Profile");
				}
			}:null);
			holder.bodyView.setText(feedObj.message); 
			holder.bodyView.setGravity(feedObj.feedType.equalsIgnoreCase("lucky_draw") ? Gravity.CENTER:Gravity.LEFT);
			// Built for every row but visible only through prizeLayout, which lucky-draw rows
			// alone show. The two-argument Html.fromHtml requires API level 24.
			holder.priceView.setText(Html.fromHtml(getString(R.string.sends_daily_draw_message, "<b>"+feedObj.userName+"</b>", app.tab2Index)+ " - <b>10 USD</b>", Html.FROM_HTML_MODE_LEGACY));  
			// LinkMovementMethod makes links in the message body respond to taps.
			holder.bodyView.setMovementMethod(LinkMovementMethod.getInstance());
			holder.bodyView.setVisibility(hasDescription(position) ? View.VISIBLE:View.GONE); 	     
			holder.footerLayout.setVisibility(hasDescription(position) ? View.VISIBLE:View.GONE); 	     
			holder.prizeLayout.setVisibility(feedObj.feedType.equalsIgnoreCase("lucky_draw")?View.VISIBLE:View.GONE); 	  
			holder.footerView.setText(feedObj.link);	        	    
			holder.infoButton.setVisibility(feedObj.feedType.equalsIgnoreCase("lucky_draw")?View.VISIBLE:View.GONE);
			holder.footerView.setVisibility(isTranslated(position) ? View.VISIBLE:View.GONE); 	     
			// The report button is hidden for lucky draws, empty messages, items whose language
			// equals app.languageCode, translated items and items already reported.
			holder.translateButton.setVisibility(feedObj.feedType.equalsIgnoreCase("lucky_draw") || !hasDescription(position) || getLanguage(position).equalsIgnoreCase(app.languageCode) || isTranslated(position) || isReported(position) ? View.GONE:View.VISIBLE); 	     
			// The listener is attached under the same conditions as the visibility test, except
			// for the lucky-draw check. A click marks the row reported, which hides the button on
			// the next bind, and asks the host to translate the message.
			holder.translateButton.setOnClickListener(hasDescription(position) && !getLanguage(position).equalsIgnoreCase(app.languageCode) && !isTranslated(position) && !isReported(position) ? new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((FeedItem)items.get(position)).reported = true;
					callbacks.translatePost(((FeedItem)items.get(position)).keyId, "News Feed", ((FeedItem)items.get(position)).message, ((FeedItem)items.get(position)).language);
				}
			}:null);
			holder.infoButton.setOnClickListener(feedObj.feedType.equalsIgnoreCase("lucky_draw") ? new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callbacks.openInfoPage(getString(R.string.tab_daily_draw), getString(R.string.daily_draw_info), "DailyDrawInfo", getString(R.string.ok));
				}
			}:null);  	            
			// Shows the post time relative to now, adjusted by the server time offset.
			holder.timeView.setText(app.utils.getRelativeTime(app.utils.normalizeDate(feedObj.feedWhen), app.serverTimeOffset)); 
			holder.prizeImage.setVisibility(feedObj.feedType.equalsIgnoreCase("lucky_draw") ? View.VISIBLE:View.GONE);
			if(feedObj.feedType.equalsIgnoreCase("lucky_draw")){
				// feedSec "true" means keyId holds a base64 prize photo; otherwise the app's
				// default avatar is used.
				if(feedObj.feedSec.equalsIgnoreCase("true")) {            	      	  
					Bitmap photo = null;
					byte[] bytes = Base64.decode(feedObj.keyId, Base64.DEFAULT);  	  
					photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					holder.prizeImage.setImageBitmap(photo);	             
				}else{
					holder.prizeImage.setImageBitmap(app.avatarBitmap);	 
				}
			}
			// The poster's own avatar is shown only when it decoded and the poster is activated.
			// The special user gets its logo on a transparent background, and everyone else gets
			// the default avatar.
			if(feedObj.hasAvatar && isActivated(position)){
				holder.avatarImage.setImageBitmap(feedObj.avatar);	            	 			 
			}else{
				if(feedObj.userId.equals("calnoza")){
					try{
						holder.avatarImage.setBackgroundColor(getResources().getColor(android.R.color.transparent));
					}catch(Exception e){
					}	    
					holder.avatarImage.setImageDrawable(getResources().getDrawable(R.mipmap.calnoza_logo_simple));
				}else{
					holder.avatarImage.setImageBitmap(app.avatarBitmap);
				}	            	 		  
			}	        	        
			holder.prizeImage.setOnClickListener(feedObj.feedType.equalsIgnoreCase("lucky_draw") ? new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// For a lucky draw, title carries the winner's user id, while feedSec and
					// keyId are passed on as the showDescription and description arguments.
					callbacks.openProfile(((FeedItem)items.get(position)).title, ((FeedItem)items.get(position)).userName, feedObj.feedSec, feedObj.keyId, "false", null, 0, "Profile");
				}
			}:null);   
			holder.shareButton.setVisibility(feedObj.feedType.equalsIgnoreCase("lucky_draw") ? View.GONE:View.VISIBLE);
			holder.shareButton.setOnClickListener(new com.calnoza.lringoplus.fragments.ItemMenuOpener(this, position));
			if(hasImage(position)) {          	  
				ImageView photoView = holder.photoImage;
				// The height is 3/5 of the screen width, the same ratio as the placeholder: 648 on
				// a 1080-wide screen.
				int height = app.screenWidth*3/5;
				photoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , height));        	    
				// youtube rows load the thumbnail URL kept in title; other rows build the gni URL
				// from feedSec, the key id and the screen size. That URL is also the memory-cache
				// key, and keyId is passed as the click URL. canPlayVideo is passed as noClick, so
				// video rows do not open the image viewer on a cache hit.
				imageLoader.displayImage(getFeedType(position).equalsIgnoreCase("youtube") ? getTitle(position):app.serverUrl+"/gni?fsec="+getSecretToken(position)+"&KeyID="+getKeyId(position)+"&nW="+String.valueOf(app.screenWidth)+"&nH="+String.valueOf(app.screenHeight), feedObj.keyId, holder.photoImage,canPlayVideo(position));
			}
			if(hasTitle(position)){
				holder.actionCountView.setText(getTitle(position)); 	    
				// Tapping the title text opens the tag view for the stored title.
				holder.actionCountView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						callbacks.openUserTag(((FeedItem)items.get(position)).title);
					}
				});
			}               
			holder.actionCountView.setVisibility(hasTitle(position) ? View.VISIBLE:View.GONE); 	    
			holder.photoImage.setVisibility(hasImage(position) ? View.VISIBLE:View.GONE); 
			holder.playButton.setBackgroundResource(getFeedType(position).equalsIgnoreCase("youtube") ? R.color.dark_red:R.drawable.play_button_background);
			holder.playButton.setImageDrawable(getResources().getDrawable(getFeedType(position).equalsIgnoreCase("youtube") ? R.drawable.youtube_play:R.drawable.playicon));
			// youtube rows start YouTubePlayerActivity with the video id and app key as extras;
			// other video rows only log a play event with the gnv URL; rows without video get no
			// listener.
			holder.playButton.setOnClickListener(canPlayVideo(position) ? getFeedType(position).equalsIgnoreCase("youtube") ? new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent videoIntent = new Intent(getActivity().getApplicationContext(), YouTubePlayerActivity.class);
					videoIntent.putExtra("VIDEO_ID", getVideoId(position));
					videoIntent.putExtra("KEY", app.youtubeKey);
					startActivity(videoIntent);
				}
			}:new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callbacks.logActionEvent("Play Video", "normal", app.serverUrl+"/gnv/"+getVideoId(position));
				}
			}:null); 
			holder.playButton.setVisibility(canPlayVideo(position) ? View.VISIBLE:View.GONE);	            
			// getReplyCount must parse as an integer; a count of 0 shows an empty label.
			holder.commentButton.setText(Integer.parseInt(getReplyCount(position)) > 0 ? getReplyCount(position) : "");    	  
			holder.commentButton.setVisibility(feedObj.feedType.equalsIgnoreCase("lucky_draw")?View.GONE:View.VISIBLE);
			holder.commentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {     
					// The detail screen receives the bitmap ImageLoader already holds for the gni
					// URL, built the same way as in the displayImage call, or null if none is
					// cached. Lucky draws pass null and true.
					callbacks.openFeedDetail(((FeedItem)items.get(position)), feedObj.feedType.equalsIgnoreCase("lucky_draw") ? null:imageLoader.getCachedBitmap(app.serverUrl+"/gni?fsec="+getSecretToken(position)+"&KeyID="+getKeyId(position)+"&nW="+String.valueOf(app.screenWidth)+"&nH="+String.valueOf(app.screenHeight)),feedObj.feedType.equalsIgnoreCase("lucky_draw"));
				}
			});
			// The like count is underlined, and left empty when it is "0".
			holder.countButton.setText(!getLikeCountText(position).equalsIgnoreCase("0") ? Html.fromHtml("<u>"+getLikeCountText(position)+"</u>") : "");	
			holder.likeIconButton.setVisibility(feedObj.feedType.equalsIgnoreCase("lucky_draw") ?  View.GONE:View.VISIBLE);
			holder.countButton.setVisibility(feedObj.feedType.equalsIgnoreCase("lucky_draw") ?  View.GONE:View.VISIBLE);
			holder.likeIconButton.setImageDrawable(((FeedItem)items.get(position)).liked?getResources().getDrawable(R.drawable.thumbsup):getResources().getDrawable(R.drawable.thumbsup_black));            
			holder.countButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callbacks.openLikes(((FeedItem)items.get(position)).keyId, ((FeedItem)items.get(position)).feedSec); 
				}
			});	            
			holder.likeIconButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Sends the like, then removes this listener and shows the filled icon at
					// once. The next bind restores a listener and draws the icon from liked, which
					// the LikeNewsFeed reply sets on Pass.
					likeFeed(position);		  
					view.setOnClickListener(null);
					((ImageButton)view).setImageDrawable(getResources().getDrawable(R.drawable.thumbsup));            		
				}
			});
			return convertView;
		}  		 
	} 

	/**
	 * Public updaters called with results from other screens. Each one changes the matching rows
	 * and redraws the list.
	 */
	public void updateFeedComments(String keyId, String count) {
		feedAdapter.setCommentCount(keyId,count); 	    	 	    	  
		feedAdapter.notifyDataSetChanged();
	}
	public void updateFeedLikeCount(String keyId, String count) {
		feedAdapter.markLiked(keyId, count);          	  
		feedAdapter.notifyDataSetChanged();
	}	  
	public void updateFeedMessage(String keyId, String value) {
		feedAdapter.setLinkPreview(keyId,value);          	  
		feedAdapter.notifyDataSetChanged();
	}

	/**
	 * Empties the image caches and both adapters but leaves the paging counters alone. Callers
	 * follow with loadFeed(true) or loadVideoFeeds(true), which reset feedOffset.
	 */
	public void clearFeed(){ 
		globals.utils.cancelTasks(pendingTasks);
		fileCache.clearCache();
		memoryCache.clearCache();
		feedAdapter.clear();
		feedAdapter.clearItems();
		feedAdapter.notifyDataSetChanged();
		imageAdapter.clearItems();
		imageAdapter.notifyDataSetChanged(); 
	}

	/**
	 * Acts only on the wall tab with more than one row: it removes a lucky-draw row at index 0 and
	 * inserts the new one there, so repeated calls keep a single one at the top. winnerId goes
	 * into title, photoFlag into feedSec and photo into keyId, as getView reads them; globals
	 * fields fill the time, comment count and feed id.
	 */
	public void insertLuckyDraw(String winnerId,String winnerName, String photoFlag, String photo) {
		if(feedType.equalsIgnoreCase("wall") && feedAdapter.getCount() > 1) {
			if(feedAdapter.getFeedType(0).equalsIgnoreCase("lucky_draw")) {
				feedAdapter.removeAt(0);
			}
			feedAdapter.insertAt(0, new FeedItem("lucky_draw", false, null, "calnoza", winnerName, getString(R.string.tab_daily_draw), globals.draftMessage, false, null, null, false, winnerId, photoFlag, photo, globals.lastMessageId, globals.pendingText, "en", false, false, "0", "0", "true", false,"", null, null));
		}
		feedAdapter.notifyDataSetChanged();         	  
	}
	/**
	 * Same placement rules as insertLuckyDraw. The winner fields are empty, and draftText and
	 * draftFile fill the photo flag and photo fields.
	 */
	public void insertDefaultLuckyDraw() {
		if(feedType.equalsIgnoreCase("wall") && feedAdapter.getCount() > 1) {
			if(feedAdapter.getFeedType(0).equalsIgnoreCase("lucky_draw")) {
				feedAdapter.removeAt(0);
			}
			feedAdapter.insertAt(0, new FeedItem("lucky_draw", false, null, "calnoza", "", getActivity().getString(R.string.daily_draw_message), globals.draftMessage, false, null, null, false, "", globals.draftText, globals.draftFile, globals.lastMessageId, globals.pendingText, "en", false, false, "0", "0", "true", false,"", null, null));
		}
		feedAdapter.notifyDataSetChanged();         	  
	}	    

	/**
	 * Asks the server to hide the post; the hideNewsFeed reply only closes the wait dialog.
	 */
	public void hideFeed(int pos) {
		loadingDialog.setMessage(getString(R.string.please_wait)+"...");
		loadingDialog.show();  
		String secId = globals.utils.randomUuid();
		AsyncTask task = new HttpGetTask(this, "X-Calnoza-"+secId.substring(0,globals.userId.length()-1), globals.utils.interleave(globals.userId, secId));
		task.execute(globals.serverUrl + "/hnf?fsec=" + feedAdapter.getSecretToken(pos) + "&KeyID=" + feedAdapter.getKeyId(pos) + "&sec=" + secId + "&fn=" + Uri.encode(globals.userName) + "&ru=" + Uri.encode(globals.userId));	
		pendingTasks.add(task);
	}
	/**
	 * Does not show the wait dialog itself; showDeleteDialog shows it before calling this method.
	 */
	public void deleteFeed(int pos) {
		String secId = globals.utils.randomUuid();
		AsyncTask task = new HttpGetTask(this, "X-Calnoza-"+secId.substring(0,globals.userId.length()-1), globals.utils.interleave(globals.userId, secId));
		task.execute(globals.serverUrl + "/dnf?fsec=" + feedAdapter.getSecretToken(pos) + "&KeyID=" + feedAdapter.getKeyId(pos));	
		pendingTasks.add(task);
	}

	public void reportFeed(int pos) {
		loadingDialog.setMessage(getString(R.string.please_wait)+"...");
		loadingDialog.show();  
		String secId = globals.utils.randomUuid();
		AsyncTask task = new HttpGetTask(this, "X-Calnoza-"+secId.substring(0,globals.userId.length()-1), globals.utils.interleave(globals.userId, secId));
		task.execute(globals.serverUrl + "/ranf?fsec=" + feedAdapter.getSecretToken(pos) + "&KeyID=" + feedAdapter.getKeyId(pos) + "&fn=" + Uri.encode(globals.userName) + "&ru=" + Uri.encode(globals.userId));	
		pendingTasks.add(task);
	}
	/**
	 * The LikeNewsFeed reply marks the row liked and raises its count only when the result is
	 * Pass.
	 */
	public void likeFeed(int pos) {
		loadingDialog.setMessage(getString(R.string.please_wait)+"...");
		loadingDialog.show(); 
		String secId = globals.utils.randomUuid();
		AsyncTask task = new HttpGetTask(this, "X-Calnoza-"+secId.substring(0,globals.userId.length()-1), globals.utils.interleave(globals.userId, secId));
		task.execute(globals.serverUrl + "/lnf?fsec=" + feedAdapter.getSecretToken(pos) + "&KeyID=" + feedAdapter.getKeyId(pos) + "&ru=" + Uri.encode(globals.userId));	
		pendingTasks.add(task);
	}
	/**
	 * pos is 1-based, and positions outside the list are ignored. Stream banners go to
	 * logActionEvent as seven fields joined by one literal separator string: stream user id,
	 * stream name, token, avatar flag, avatar, stream type and privacy. Other banners open the
	 * profile with getBannerValues(pos).
	 */
	public void onBannerClicked(int pos) {      			
		if(pos-1 < bannerAdapter.getItemCount() && pos-1 >= 0) {
			if(bannerAdapter.getBannerType(pos-1).equalsIgnoreCase("stream")) {      		        		
				callbacks.logActionEvent("playLive", "Normal", bannerAdapter.getBanner(pos-1).streamUserId+"rrqqss<>ssqqrr"+bannerAdapter.getBanner(pos-1).streamName+"rrqqss<>ssqqrr"+bannerAdapter.getBanner(pos-1).streamToken+"rrqqss<>ssqqrr"+bannerAdapter.getBanner(pos-1).avatarFlag+"rrqqss<>ssqqrr"+bannerAdapter.getBanner(pos-1).avatar+"rrqqss<>ssqqrr"+bannerAdapter.getBanner(pos-1).streamType+"rrqqss<>ssqqrr"+bannerAdapter.getBanner(pos-1).privacy);      		  
			}else {
				callbacks.showProfile(bannerAdapter.getBannerValues(pos), 0,"Profile"); 
			}	  
		} 

	}


	/**
	 * Each reply given to this ResultCallback is cast to String and handled by handleXmlResponse.
	 */
	@Override
	public void onResult(Object result) {
		handleXmlResponse((String)result);  
	}

	/**
	 * Loads feed pictures off the main thread. displayImage records which URL each ImageView now
	 * wants, serves the image from memoryCache when it can, and otherwise queues a LoadTask on a
	 * five-thread pool. LoadTask fetches and caches the bitmap, then posts a DisplayTask back
	 * through mainHandler; both tasks drop their work if the view has since been bound to another
	 * URL.
	 */
	public class ImageLoader {
		/**
		 * Weak keys let discarded ImageViews be garbage collected. The map is synchronized because
		 * pool threads read it while the main thread writes it.
		 */
		private Map viewUrls = Collections.synchronizedMap(new WeakHashMap());
		/**
		 * URLs with a LoadTask in flight, guarded by this loader's lock; entries leave through
		 * removePending inside loadBitmap.
		 */
		ArrayList pendingUrls = new ArrayList();
		/**
		 * Bound to the Looper of the thread that builds the loader; the adapters build loaders in
		 * onCreateView, so DisplayTask runs on the main thread.
		 */
		Handler mainHandler = new Handler();
		ExecutorService executor; 
		private Bitmap placeholder;

		public ImageLoader(Context context,Bitmap defaultImage) {
			// Assigns the fragment's shared cache fields, so each new loader replaces the caches
			// set by the previous one.
			memoryCache = new BitmapCache();
			fileCache = new FileCache(context);
			executor = Executors.newFixedThreadPool(5);
			placeholder = defaultImage;
		}    

		/**
		 * Reads only the bounds first, then halves the size while another halving would keep both
		 * sides at 70 pixels or more, and decodes with that power-of-two sample size. Example:
		 * 1000x600 gives scale 8, about 125x75. A missing file returns null without a trace, which
		 * sends loadBitmap to the network.
		 */
		private Bitmap decodeSampledBitmap(File file){ 
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				FileInputStream stream = new FileInputStream(file);		        
				BitmapFactory.decodeStream(stream, null, options);	            
				stream.close();  
				final int REQUIRED_SIZE=70;
				int w=options.outWidth;
				int h=options.outHeight;
				int scale=1;
				while(true){
					if(w/2<REQUIRED_SIZE || h/2<REQUIRED_SIZE) break;
					w/=2;
					h/=2;
					scale*=2;
				}	        
				options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				stream = new FileInputStream(file);
				Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
				stream.close();
				return bitmap;
			} catch (FileNotFoundException e) {        
			} catch (IOException e) {
				e.printStackTrace();
			}	  
			return null;       
		} 

		/**
		 * Runs on a pool thread. The file for this URL in fileCache is tried first.
		 */
		private Bitmap loadBitmap(String url) {
			File file = fileCache.fileFor(url);  
			Bitmap bitmap = decodeSampledBitmap(file); 
			if (bitmap != null) { return bitmap; }
			// URLs without "calnoza", such as the youtube thumbnail URL held in title, are read as
			// a plain image stream. All other URLs are fetched as XML whose "avatar" holds the
			// base64 image. That image is used only when requestId is getNewsImage and result is
			// Pass.
			if(!url.contains("calnoza")) {
				try {
					removePending(url);
					return BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());        	  
				} catch (Throwable e) {
					e.printStackTrace();
					removePending(url);
					if (e instanceof OutOfMemoryError) {
						memoryCache.clearCache();
					}
					return null;
				}     
			}
			try {        	         	 
				// A failure while reading is printed, and whatever was read, possibly nothing, is
				// still parsed; the outer catch turns any later error into null.
				String line = "";
				String result = "";  	                	  
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				try {
					InputStream inputStream = null;	        
					HttpResponse response = httpClient.execute(httpGet);
					HttpEntity httpEntity = response.getEntity();
					inputStream = httpEntity.getContent(); 
					BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
					while ((line = bReader.readLine()) != null) {
						result += line;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Element requestDoc = globals.utils.parseXml(result);	
				removePending(url);	                		  
				if(globals.utils.getTagText(requestDoc, "requestId").equalsIgnoreCase("getNewsImage") && globals.utils.getTagText(requestDoc, "result").equalsIgnoreCase("Pass")){
					byte[] bytes = Base64.decode(globals.utils.getTagText(requestDoc, "avatar"), Base64.DEFAULT);  	  
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
				return bitmap;        	  
			} catch (Throwable e) {
				e.printStackTrace();
				removePending(url);
				// OutOfMemoryError is an Error, not an Exception, so only catching Throwable
				// reaches it; the memory cache is emptied to free space before returning null.
				if (e instanceof OutOfMemoryError) {
					memoryCache.clearCache();
				}
				return null;
			}     
		} 
		/**
		 * The wanted URL is recorded first, so any older in-flight request for this view counts as
		 * stale. On a cache hit the image and its click listener are set at once; on a miss the
		 * placeholder shows until DisplayTask replaces it.
		 */
		public void displayImage(String url, String clickUrl, ImageView imageView, Boolean noClick) {
			viewUrls.put(imageView, url);
			Bitmap bitmap = memoryCache.get(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				// The click opens the image viewer with clickUrl, unless noClick is true.
				imageView.setOnClickListener(noClick ? null:new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						callbacks.openImageViewer(bitmap, "", clickUrl, true, false); 
					}
				});         	
			} else {
				queueLoad(url, imageView);
				imageView.setImageBitmap(placeholder);
			}
		}        
		/**
		 * Reads the memory cache only and never starts a fetch.
		 */
		public Bitmap getCachedBitmap(String url) {
			Bitmap bitmap = memoryCache.get(url);
			if (bitmap != null) {
				return bitmap;
			}else{
				return null;
			}
		}
		/**
		 * synchronized with queueLoad and removePending, so a check-and-add in queueLoad cannot
		 * interleave with a worker's removal; null entries are skipped.
		 */
		private synchronized Boolean isPending(String url){
			Boolean returnType =  false;
			for(int x=0; x < pendingUrls.size();x++){
				if(pendingUrls.get(x)!=null){
					if(((String)pendingUrls.get(x)).equalsIgnoreCase(url)) {
						returnType = true;
						break;
					}
				}            		  
			}
			return returnType; 
		}
		private synchronized void removePending(String url){
			for(int x=0; x < pendingUrls.size();x++){
				if(((String)pendingUrls.get(x)).equalsIgnoreCase(url)) {
					pendingUrls.remove(x);
					break;
				}            		  
			} 
		}    
		/**
		 * A URL that is already pending is not queued again; the lock is reentrant, so the nested
		 * isPending call does not block.
		 */
		private synchronized void queueLoad(String url, ImageView imageView) {
			if(!isPending(url)) {	  
				pendingUrls.add(url);
				ImageRequest request = new ImageRequest(url, imageView);
				executor.submit(new LoadTask(request));
			}  
		}

		private class ImageRequest {
			public String url;
			public ImageView target;

			public ImageRequest(String url, ImageView target) {
				this.url = url;
				this.target = target;
			}
		}
		// true when the view has since been bound to another url
		boolean isRequestStale(ImageRequest request) {
			String currentUrl = (String)viewUrls.get(request.target);
			return currentUrl == null || !currentUrl.equals(request.url);
		}

		class LoadTask implements Runnable {
			ImageRequest request;

			LoadTask(ImageRequest request){
				this.request = request;
			}

			@Override
			public void run() {
				// Staleness is checked before the fetch to skip views already rebound, and again
				// after it because the fetch can take long. The result is cached either way, so a
				// later displayImage for the same URL hits the cache.
				try {
					if (isRequestStale(request)) return;
					Bitmap bitmap = loadBitmap(request.url);              
					memoryCache.put(request.url, bitmap);
					if (isRequestStale(request)) return;                     
					DisplayTask task = new DisplayTask(bitmap, request);
					// The bitmap is handed to the main thread, because the view is changed only in
					// DisplayTask.
					mainHandler.post(task);	            
				} catch (Throwable e){
					e.printStackTrace();             	
				}              	
			}
		}

		class DisplayTask implements Runnable {
			Bitmap bitmap;
			ImageRequest request;

			public DisplayTask(Bitmap btmp, ImageRequest req){
				bitmap = btmp;
				request = req;
			}

			@Override
			public void run() {
				// Checked a third time on the main thread, since the view may have been rebound
				// while this task waited. A null bitmap puts the placeholder back.
				if (isRequestStale(request)) return;
				if (bitmap != null) {
					request.target.setImageBitmap(bitmap);
					// On this path the click always opens the viewer with an empty URL.
					request.target.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							callbacks.openImageViewer(bitmap, "", "", true, false); 
						}
					});
				} else {
					request.target.setImageBitmap(placeholder);    
				}
			}
		}
	} 
	/**
	 * badgeText is set in onCreateView, so this must not run before it.
	 */
	public void updateBadgeText() {
		badgeText.setText(""+globals.premiumCoins);
	}

}
