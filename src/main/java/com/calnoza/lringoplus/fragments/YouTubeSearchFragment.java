/*
 * A dialog that searches YouTube through YouTubeSearchClient on a background thread and lists the
 * results. Each search posts its results back through a Handler, which feeds a new ArrayAdapter
 * into the ListView. When the view is created, a first search runs on the stored country value,
 * ordered by date. Pressing Enter in the search box searches the typed text, ordered by relevance.
 * Google Play Services is checked before each search, and a resolvable error shows a dialog under
 * request code 1002; if it comes back OK, the date search runs again. Tapping a thumbnail opens
 * YouTubePlayerActivity, and the add button reports the video to the host, which must implement
 * SearchCallbacks.
 */
package com.calnoza.lringoplus.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.YouTubeSearchClient;
import com.calnoza.lringoplus.activities.YouTubePlayerActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Fragment allowing users to search for videos on Youtube
 */
public class YouTubeSearchFragment extends DialogFragment {

    ////////////////////////////////////////////////////////////////////////////////////////////
    //                                 INTERNAL VARIABLES                                     //
    ////////////////////////////////////////////////////////////////////////////////////////////
    public Global_objects globalObjects;
    /**
     * Application context, used to build the search client from the worker thread.
     */
    public Context appContext;
    private static final String[] SEARCH_SCOPES = {"https://www.googleapis.com/auth/youtube.readonly"};

    ////////////////////////////////////////////////////////////////////////////////////////////
    //                                     UI OBJECTS                                         //
    ////////////////////////////////////////////////////////////////////////////////////////////


	/*
	 * interface for callbacks back to the host activity
	 */
    public interface SearchCallbacks {
        /**
         * Called with the video id as link, a null bitmap, and the thumbnail URL.
         */
        void onVideoSelected(String from, String type, String link, Bitmap thumbnail, String thumbnailUrl);
        /**
         * Receives the tracking event name, "youtube_search", from both the add and cancel
         * buttons.
         */
        void onTrackEvent(String event);
    }

    /**
     * Stand-by target so callbacks is never null before attach or after detach.
     */
    private static SearchCallbacks NO_OP_CALLBACKS = new SearchCallbacks() {
        @Override
        public void onVideoSelected(String from, String type, String link, Bitmap thumbnail, String thumbnailUrl) {
                // do nothing
        }
        @Override
        public void onTrackEvent(String event) {
                // do nothing
        }
    };


    private SearchCallbacks callbacks = NO_OP_CALLBACKS;
    /**
     * Created in onCreateView on the main thread, so runnables posted to it run on the UI thread.
     */
    private Handler handler;
    private View rootView;
    
    private EditText searchBox;
    private ListView resultsList;
    /**
     * Read from the "from" argument and echoed back in onVideoSelected.
     */
    private String fromSource;

    GoogleAccountCredential credential;
    /**
     * Written on the UI thread by the key listener and read by the search thread when that thread
     * runs.
     */
    private String searchQuery;


    /**
     * Check whether the device has a Google Play Services APK.
     */
    private boolean isPlayServicesAvailable() {
        // Only SUCCESS counts as available; any other status sends startSearch to
        // checkPlayServices.
        int connectionStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }


    /**
     * Runs a YouTube search on a background thread and shows the results.
     */
    private void searchVideos(final String order) {
            // A detached fragment has no host to show results in, so no search is started.
            if (isDetached())
            {
                    return;
            }

            Thread searchThread = new Thread() {
                    @Override
                    public void run() {

                            // A new client is built for each search, using the stored API key.
                            YouTubeSearchClient client = new YouTubeSearchClient(appContext, globalObjects.youtubeKey, credential);

                            // A blocking network call, so it runs on the worker thread.
                            final List results = client.searchVideos(searchQuery, order);

                            handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                            // isAdded() is checked again because the fragment may
                                            // have been removed while the search ran.
                                            if(results!=null && isAdded()) {
                                                    populateList(results);

                                            }
                                    }
                            });
                    }
            };

            searchThread.start();
    }


    /**
     * Add each search result to the layout.
     */
    @SuppressLint("WrongViewCast")
    private void populateList(final List items) {
            // A fresh adapter over the result list replaces the previous one on every search.
            ArrayAdapter adapter = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.video_list_item_sq, items) {

                    @SuppressLint("NewApi")
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                            // Recycled rows reuse their inflated view; only new rows are inflated.
                            if (convertView == null)
                            {
                                    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    convertView = inflater.inflate(R.layout.video_list_item_sq, parent, false);
                            }

                            ImageView thumbnailView = (ImageView)convertView.findViewById(R.id.videoListImage);
                            // Each item is cast to VideoItem, so the list must hold only VideoItem
                            // objects.
                            final com.calnoza.lringoplus.VideoItem searchResult = (com.calnoza.lringoplus.VideoItem)items.get(position);

                            ImageButton addButton = (ImageButton)convertView.findViewById(R.id.searchAddButton);

                            // sets the onclick listener for the play button
                            thumbnailView.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v)
                                    {		
                                            // The player activity receives the video id and the
                                            // API key as extras.
                                            Intent intent = new Intent(getActivity().getApplicationContext(), YouTubePlayerActivity.class);
                                            intent.putExtra("VIDEO_ID", ((com.calnoza.lringoplus.VideoItem)items.get(position)).getVideoId());
                                            intent.putExtra("KEY", globalObjects.youtubeKey);

                                            startActivity(intent);			
                                    }});

                            // Picasso loads the thumbnail asynchronously into the recycled
                            // ImageView.
                            Picasso.get().load(searchResult.getThumbnailUrl()).into(thumbnailView);


                            

                            addButton.setOnClickListener(new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v)
                                    {
                                            // The link passed back is the bare video id, with no
                                            // bitmap, plus the thumbnail URL.
                                            callbacks.onVideoSelected(fromSource, "youtube_search", ((com.calnoza.lringoplus.VideoItem)items.get(position)).getVideoId(), null, ((com.calnoza.lringoplus.VideoItem)items.get(position)).getThumbnailUrl());
                                            callbacks.onTrackEvent("youtube_search");
                                    }
                            });

                            // thumbnail spans the screen width, with its height at three quarters of that
                            int thumbWidth = globalObjects.screenWidth;
                            // For a screen width of 1080, this gives a height of 1080 - 270 = 810.
                            thumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(thumbWidth, thumbWidth - (thumbWidth/4)));

                            // sets the text value in the video item
                            TextView titleView = (TextView)convertView.findViewById(R.id.videoTitle);
                            titleView.setText(searchResult.getTitle());

                            return convertView;
                    }
            };

            resultsList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
    }



    /**
     * Only errors the user can resolve get a dialog; any other failure ends quietly with no
     * search.
     */
    private void checkPlayServices() {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this.getActivity());
            if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
                    showErrorDialog(connectionStatusCode);
            }
    }


    /**
     * Single entry point for searches, so every search passes the Play Services check first.
     */
    private void startSearch(String order) {
            if (!isPlayServicesAvailable()) {
                    checkPlayServices();
            } else {
                    searchVideos(order);
            }
    }


    /**
     * Shows the Play services error dialog
     */
    void showErrorDialog(int connectionStatusCode) {
            // Request code 1002 is the value onActivityResult checks for.
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), connectionStatusCode, 1002);
            dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // A successful resolution reruns the date-ordered search with the current query.
            switch (requestCode) {
            case 1002:
                    if (resultCode == Activity.RESULT_OK) {
                            startSearch("date");
                    } 

                    break;
            }
    }

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		// verify the container activity has implemented the callback interface
		if (!(activity instanceof SearchCallbacks)) {
			// Attaching to a host that does not implement SearchCallbacks fails here.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		
		this.callbacks = (SearchCallbacks)activity;
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        globalObjects = ((Global_objects)getActivity().getApplication());
        globalObjects.loadSession();
        // The application context is kept rather than the activity.
        appContext = getActivity().getApplicationContext();

        // get passed parameters
        this.fromSource = getArguments().getString("from");
        
        // A frameless dialog using the Holo light theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);

    	}

	@Override
	 public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflated with a null parent, so the dialog provides the container.
		this.rootView = inflater.inflate(R.layout.fragment_youtube_search_sq, null);
		this.searchBox = (EditText)this.rootView.findViewById(R.id.searchinput);
        this.resultsList = (ListView)this.rootView.findViewById(R.id.searchlist);
        
        // retrieves the button from the layout
    	ImageButton cancelButton	=	(ImageButton)rootView.findViewById(R.id.cancel_button);	    
    	cancelButton.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v)
    		{		
    			// Cancel only sends the tracking event and does not dismiss the dialog.
    			callbacks.onTrackEvent("youtube_search");
    		}});
    	
        // default the search query to the stored country value
        this.handler = new Handler();
        // The first search uses the stored country value as its query.
        this.searchQuery = globalObjects.country;

        // set the initial search
        startSearch("date");
        
        
        this.searchBox.setOnKeyListener(new View.OnKeyListener() {
        	  @Override
        	  public boolean onKey(View view, int keyCode, KeyEvent event) {
        	    // Reacting only on ACTION_DOWN means one Enter press runs one search, not two.
        	    if(event.getAction() == KeyEvent.ACTION_DOWN) {
        	                if(keyCode == KeyEvent.KEYCODE_ENTER) {
        	                	
        	                	// The typed text replaces the shared query before the search
        	                	// thread reads it.
        	                	searchQuery = ((EditText)view).getText().toString();
        	                	startSearch("relevance");
        	       			
        	       			 // hide the keyboard
        	       			 InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
        	     				      Context.INPUT_METHOD_SERVICE);
        	     				 imm.hideSoftInputFromWindow(((EditText)view).getWindowToken(), 0);

        	                    // Returning false leaves the key event unconsumed, so default
        	                    // handling still applies.
        	                    return false;
        	                }
        	            }
        	            return false;
        	        }
        	    });
        // The keyboard stays hidden when the dialog opens, until the user taps the search box.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        return rootView;

	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Reset the callbacks interface to a no-op implementation for safety
		callbacks = NO_OP_CALLBACKS;
	}
}
