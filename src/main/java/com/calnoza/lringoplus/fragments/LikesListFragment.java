/*
 * Lists the people who liked one feed item in a dialog, fetched from the server fifteen at a time.
 * newInstance puts the item key and session token in static fields that every request reads.
 * onCreateView builds the list and sends the first request, and both pull-to-refresh and load-more
 * go back through requestFeed. The fragment is each HttpGetTask's ResultCallback: onResult passes
 * the reply to parseLikes, which turns the XML into one map per person, fills items and moves
 * nextStart on by the number of entries received. A tapped row's data goes to the host activity
 * through ProfileSelectListener.
 */
package com.calnoza.lringoplus.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.DialogFragment;

import adapters.FriendListAdapter;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.LoadMoreListView;
import com.calnoza.lringoplus.PullToRefreshListView2;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LikesListFragment extends DialogFragment implements ResultCallback {

	/**
	 * Callback the host activity must implement; onAttach casts the context to it and throws
	 * ClassCastException if it does not. openProfile always passes searchType 0 and from
	 * "Profile".
	 */
	public interface ProfileSelectListener {
		public void onProfileSelected(ArrayList fullProfiles, int searchType, String from);
	}

	private PullToRefreshListView2 listView; 
	private ArrayList items;
    FriendListAdapter adapter;
	ProfileSelectListener listener;
	private View rootView;
	public Global_objects app;
	private ProgressBar progressBar;
	/**
	 * Static so that newInstance can set it before the fragment exists; each later newInstance
	 * call replaces it for every instance, including any already showing.
	 */
	private static String sessionToken;
	private static String keyId;
	/**
	 * Holds "refresh" or "load" for the latest request only; parseLikes reads it to decide whether
	 * to clear the rows before adding new ones.
	 */
	private String requestType;
	
	/**
	 * Every HttpGetTask started here, kept so that onDestroy can hand them to
	 * app.utils.cancelTasks.
	 */
	private List tasks = new ArrayList();
	
	/**
	 * Offset sent as start in the next request: reset to 0 on refresh and raised by each parsed
	 * page's entry count. With a Count of 40, pages of 15, 15 and 10 take it to 15, 30 and 40, and
	 * the next load-more then only ends the loading state.
	 */
	private int nextStart = 0;
	private int loadedCount = 0;
	/**
	 * Total number of likers from the Count tag of the latest parsed response; it stays 0 until
	 * one arrives.
	 */
	private int totalCount = 0;
	private static LikesListFragment instance;
	int selectedPosition = 0; 

	/**
	 * Stores the key and token in static fields rather than in an argument Bundle; requestFeed
	 * reads both on every call.
	 */
	public static LikesListFragment newInstance(String feedKeyId, String token) {
        
		instance = new LikesListFragment();
		keyId = feedKeyId;
		sessionToken = token;
        return instance; 
    }
	
	public void onAttach(Context context) {
	    super.onAttach(context);
	     try {
	        listener = (ProfileSelectListener) context;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(context.toString()
	                + " must implement OnArticleSelectedListener");
	    }
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object supplies the user id, server URL and utils that every request
        // uses, so it must be set before onCreateView runs.
        app = (Global_objects)getActivity().getApplication();
        app.loadSession();
        this.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Window features must be requested before the dialog's content is set, which is why this
		// runs first in onCreateView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		rootView = inflater.inflate(R.layout.fragment_likeslist, null);	
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		// A fresh list for each view; parseLikes adds to and clears this list and then notifies
		// the adapter.
		items=new ArrayList();
		adapter=new FriendListAdapter(getActivity(), items);
		listView = (PullToRefreshListView2) rootView.findViewById(R.id.friendList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
	 		@Override
	 		public void onItemClick(AdapterView parent, View view, int position,
	 				long id) {
	 			
				// openProfile runs before selectedPosition is updated, so the host receives the
				// row by its position, not through the field.
				openProfile(position);
	 			selectedPosition = position;
	 		}

	 	});
		listView.setOnUpdateTask(new PullToRefreshListView2.UpdateTask(){

            @Override
            public void runInBackground() {
            	// The refresh restarts from offset 0 only when a user id is loaded. requestFeed
            	// only starts a task, so the new page arrives later through onResult, while the
            	// sleep holds this background step for 1.5 seconds either way.
            	if(app.userId!=null){
            		reloadFeed(LikesListFragment.this, app.userId, true, "");
            	}
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                getAdapter(LikesListFragment.this).notifyDataSetChanged();
            }

            @Override
            public void onPreExecute() {
            }
		});

		// Without a user id no first request is sent.
		if(app.userId!=null){
			requestFeed(app.userId, true, "");	
			progressBar.setVisibility(View.VISIBLE);
		}

		listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
	        
			public void onLoadMore() {
				// Passing false keeps nextStart, so the next page follows the rows already shown.
				reloadFeed(LikesListFragment.this, app.userId, false, "");
	        }
	    });

		return rootView;		      
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Started tasks are handed to app.utils.cancelTasks, so app must still be set at this
		// point.
		app.utils.cancelTasks(tasks);
		rootView = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	/**
	 * Static accessors that the anonymous listeners and dialog use to reach this fragment's
	 * fields.
	 */
	static FriendListAdapter getAdapter(LikesListFragment outerClass){
		return outerClass.adapter;
	} 

	static PullToRefreshListView2 getListView(LikesListFragment outerClass){
		return outerClass.listView;
	}

	static void reloadFeed(LikesListFragment outerClass, String accountId, Boolean reload, String from){
		outerClass.requestFeed(accountId, reload, from);
		
	}
	
	/**
	 * Sends one page request for keyId. With restart true it starts at offset 0 as a refresh;
	 * otherwise it continues from nextStart as a load. Because totalCount starts at 0, a load made
	 * before any response has been parsed also matches and sends nothing.
	 */
	private void requestFeed(String accountId, Boolean restart, String from){

		if(restart) {
			nextStart = 0;	
			requestType = "refresh";
		} else {
			requestType = "load"; 
		}
		
		// nothing left to page in: just end the load-more state
		if(totalCount == nextStart && requestType.equalsIgnoreCase("load")) {
				listView.finishLoading();
		} else {
			// app.userId must be non-null and non-empty here: the second and third task arguments
			// are built from it and this random value, and substring(0, length - 1) throws for an
			// empty id.
			String seq = app.utils.randomUuid();
	        AsyncTask task = new HttpGetTask(LikesListFragment.this, "X-Calnoza-" + seq.substring(0, app.userId.length() -1), app.utils.interleave(app.userId, seq));
			task.execute(new String[]{app.serverUrl + "/gnlu?fsec=" + sessionToken + 
				"&KeyID=" + keyId + "&start=" + String.valueOf(nextStart) + "&RecCount=15"});
			tasks.add(task);
		}
			
	         
	}
	
	/**
	 * Turns one reply into list rows. The literal "error" opens a dialog. Any other reply is
	 * URL-decoded, stripped of every "&" so the XML parser accepts it, wrapped in a root element
	 * so that several top-level tags form one document, and then parsed. Parser and IO failures
	 * only end the list's loading state.
	 */
	public void parseLikes(String resultData){
		
		int listCount = 0;
		
		progressBar.setVisibility(-1);
		if(resultData.equalsIgnoreCase("error")){
			showErrorDialog();
		} else {
			try{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				
				resultData = Uri.decode(resultData);
				resultData = resultData.replace("&", "");
				
				is.setCharacterStream(new StringReader("<root>" + resultData + "</root>"));
				Document doc = db.parse(is); 
	 	    	
	 	    	NodeList counter = doc.getElementsByTagName("Count"); 
	 	    	Element firstElement = (Element) counter.item(0);
	            NodeList countList = firstElement.getChildNodes();
	            // Reads the first text child of the first Count element; the same number is also
	            // stored in listView.previousTotal.
	            totalCount = Integer.valueOf(countList.item(0).getNodeValue());
	            listView.previousTotal = totalCount;
	            
	 	    	NodeList nodes = doc.getElementsByTagName("NewsFeedLIkes");
	 	    	listCount = nodes.getLength();
	 	    	
	 	    	// A Count of 0 empties the rows. A non-zero Count with no entries changes nothing
	 	    	// and leaves nextStart as it was.
	 	    	if(totalCount==0){
	 	    		items.clear();
	 	    	} else {
	 		    	if(listCount!=0){
	 		    		// Only a refresh replaces rows; a load appends. The clear happens only
	 		    		// once entries have arrived, so a refresh that returns none keeps the old
	 		    		// rows.
	 		    		if(requestType.equalsIgnoreCase("refresh")) {
	 		    			items.clear();
	 		    			adapter.notifyDataSetChanged();
	 		    		}
	 		    		
	 					for (int i=0; i < listCount; i++) {
	 						
	 	 					HashMap map = new HashMap();
	 						Element e = (Element) nodes.item(i);
	 						// A missing child tag reads as "" through getChildText, so an entry
	 						// with no name tags gets a FULL_NAME of a single space.
	 						map.put("FULL_NAME", getChildText(e,"FirstName") + " " + getChildText(e,"LastName"));
	 						map.put("USER_ID", getChildText(e,"UserId"));
	 						map.put("LANGUAGE", getChildText(e,"Language"));
	 						map.put("LOGINSTATUS", getChildText(e,"loginstatus"));
	 						map.put("ACCOUNTTYPE", getChildText(e,"gcm"));
	 						map.put("PHOTOCOUNT", getChildText(e,"PhotoCount"));
	 						map.put("FRIENDCOUNT", getChildText(e,"FriendCount"));
	 						map.put("YEAR", getChildText(e,"Year"));
	 						map.put("GENDER", getChildText(e,"Gender"));
	 						map.put("COUNTRY", getChildText(e,"Country"));
	 						map.put("STATUSMSG", getChildText(e,"StatusMsg"));
	 						// ImageFlag is compared after trimming and ignoring case; any other
	 						// value leaves the map with no AVATAR key at all.
	 						if(getChildText(e,"ImageFlag").trim().equalsIgnoreCase("true"))
	 						{
	 							map.put("IMAGEFLAG", "true");
	 							map.put("AVATAR", getChildText(e,"avatar"));
	 						} else {
	 							map.put("IMAGEFLAG", "false");
	 						}
	 						items.add(map);

	 					}
	 					
                   	    listView.finishLoading();
	 					adapter.notifyDataSetChanged();
	                    // Advances by the entries received rather than the 15 requested, so a
	                    // short last page still brings nextStart to totalCount.
	                    nextStart += listCount;     
	 		    	}
	 	    	}
	 		} catch (SAXException e2) {
	 				listView.finishLoading();
	 			e2.printStackTrace();
	 		} catch (IOException e2) {
	 				listView.finishLoading();
	 			e2.printStackTrace();
	 		} catch (ParserConfigurationException e2) {
	 			listView.finishLoading();
	 			e2.printStackTrace();
	 		}
			
		}
		
	}
	@Override
	public void onResult(Object object) {
		// The task's result is cast to String; parseLikes handles both the "error" reply and XML.
		parseLikes((String)object);
	}
	
    /**
     * Returns the value of the first direct text child, or "" for a null node or one without such
     * a child; <Year>1990</Year> gives "1990". A CDATA section is not TEXT_NODE, so text held only
     * in CDATA gives "".
     */
    public final String getNodeText(Node elem) {
        String s = "";
        if (elem != null && elem.hasChildNodes()) {
            for (Node n = elem.getFirstChild(); n!=null; n=n.getNextSibling()) {
                if (n.getNodeType() == Node.TEXT_NODE) {
                    s=n.getNodeValue();
                    break;
                }
            }
        }
        return s;
    }

    public String getChildText(Element parentElement, String subItem) {
        // getElementsByTagName searches all descendants, not only direct children, and the first
        // match in document order is used.
        return getNodeText(parentElement.getElementsByTagName(subItem).item(0));
    }

	/**
	 * By the time this runs, parseLikes has already hidden the fragment's own progressBar; OK
	 * hides the list view's progress bar and ends its loading state.
	 */
	public void showErrorDialog() {

		Builder builder = new Builder(getActivity(), R.style.CustomDialogTheme5);	
		builder.setTitle(getString(R.string.error));	
		builder.setMessage(getString(R.string.reload_error));
	    builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            getListView(LikesListFragment.this).progressBar.setVisibility(View.GONE);
	            getListView(LikesListFragment.this).finishLoading();
	            dialog.dismiss();
	        }
	    });
	    builder.create().show();
	}
	
	/**
	 * Sends the adapter's row data for the position to the host; listener is null between onDetach
	 * and the next onAttach.
	 */
	public void openProfile(int position) {
		
		ArrayList profile = adapter.getRowData(position);	     	
		listener.onProfileSelected(profile, 0, "Profile");        
   	
   }
	
}
