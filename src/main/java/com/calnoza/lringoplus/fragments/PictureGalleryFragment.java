/*
 * Shows a grid of a user's pictures fetched page by page from the server, and for the signed-in
 * user's own gallery also adds, uploads and deletes pictures. loadPictures starts an HttpGetTask
 * whose reply comes back through onResult to parseResponse, which parses the XML, decodes each
 * base64 image into an adapter item and calls loadPictures again while picCount is above
 * loadedCount. The own gallery may carry a leading "add" tile, so grid positions and server
 * indexes differ by one while that tile is present. The host activity must implement
 * GalleryListener, onCreate must read the "name" and "userid" arguments before onCreateView builds
 * the adapter and starts the first load, and addPicture leaves the JPEG bytes in fields that
 * UploadTask reads in the background.
 */
package com.calnoza.lringoplus.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import adapters.PhotoGridAdapter;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.HttpMultipartMode;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements ResultCallback so the HttpGetTask instances started in loadPictures hand their reply
 * to onResult.
 */
public class PictureGalleryFragment extends Fragment implements ResultCallback {
	View rootView = null;
	private Global_objects app = null;
	private GridView gridView = null;
	private String userId = null;
	private String userName = null;
	private ProgressBar progressBar;
	private TextView messageView;
	private PhotoGridAdapter adapter;
	/**
	 * Holds each HttpGetTask started by loadPictures so onDestroy can cancel them; FetchTask and
	 * UploadTask instances are not added here.
	 */
	private List tasks = new ArrayList();
	/**
	 * picCount is the server's total from the Count element; loadedCount is how many entries have
	 * arrived so far and doubles as the start offset of the next page.
	 */
	private int picCount = 0;
	private int loadedCount = 0;
	/**
	 * Written by addPicture just before it starts an UploadTask, and read by uploadImage when it
	 * builds the multipart body.
	 */
	byte[] avatarBytes = null;
	byte[] thumbBytes = null;
	/**
	 * Starts as the no-op listener, so calls made before onAttach or after onDetach do nothing,
	 * and getIcon returns null.
	 */
	private GalleryListener listener = noOpListener;
	private TextView countView;
	private static GalleryListener noOpListener = new GalleryListener() {
		public void openPicture(String userId, String name, int picCount, int position) {}
		public void startUpload(String title, String nextPage, String nextClass) {}
		public BitmapDrawable getIcon(int resId, int color) {
			return null;
		}
		public void onAddPicture() {
		}
		public void onTakePicture() {
		}
	};
	
	public interface GalleryListener {
		void openPicture(String userId, String name, int picCount, int position);
		void startUpload(String title, String nextPage, String nextClass);
		BitmapDrawable getIcon(int resId, int color);
		void onAddPicture();
		void onTakePicture();
	}

	/**
	 * Returns the value of the first direct text child, and "" for a null node or one with no text
	 * child: <Count>12</Count> gives "12", while <a><b>x</b></a> gives "".
	 */
	public final String getNodeText(Node node) {
		if (node == null || !node.hasChildNodes())
			return "";
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE) {
				return child.getNodeValue();
			}
		}
		return "";
	}
	
	/**
	 * type is "add" or "pic" here; ids come from i + 1 within each page, so they restart at 1 on
	 * every page and are not unique.
	 */
	public class GalleryItem {
		public GalleryItem(int id, Bitmap bitmap, String type) {
			this.type = type;
			this.id = id;
			this.bitmap = bitmap;
		}
		public Boolean selected = false;
		public String type;
		public int id;
		public Bitmap bitmap;
	}
	
	@Override
	public void onResult(Object result) {
		// The cast expects HttpGetTask to hand back a String.
		parseResponse((String)result);		
	}
	
	/**
	 * Shows the thumbnail in the grid at once, before the upload finishes; only an empty upload
	 * reply is acted on later.
	 */
	public void addPicture(Bitmap bitmap) {
		messageView.setText("");
		messageView.setVisibility(-1);
		// Both the grid tile and the uploaded thumbnail use a 100x100 center crop.
		Bitmap thumb = app.utils.cropCenter(bitmap, 100, 100);
		adapter.add( new GalleryItem(adapter.getCount() + 1, thumb, "pic"));
		adapter.notifyDataSetChanged();
			
		thumbBytes = app.utils.compressJpeg(thumb, 100);
		
		avatarBytes = app.utils.compressJpeg(bitmap, 100);	
		
		UploadTask uploadTask = new UploadTask();
		// Order matters: uploadImage reads index 0 as user id, 1 as session id and 2 as the URL.
		uploadTask.execute(new String[] {app.userId, app.sessionId, app.serverUrl + "/Pics_Android"});
			
		// Drop the first entry once the grid holds 51
		if (adapter.getCount() == 51) {
			// When the add tile sits at the front it is the item dropped, so a full own gallery
			// then starts with a pic tile, which removePicture and the click handler read as
			// having no add tile.
			adapter.remove(adapter.getItem(0));
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * With clear true the grid and both counters reset for a fresh first page; with clear false
	 * the next page is appended from offset loadedCount.
	 */
	public void loadPictures(String id, String name, Boolean clear) {
		userId = id;
		userName = name;
		progressBar.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.GONE);
		if (clear) {
			gridView.setVisibility(View.GONE);
			adapter.clear();
			loadedCount = 0;
			picCount = 0;
		}
		// The delete context menu is offered only on the signed-in user's own gallery.
		if (id.equalsIgnoreCase(app.userId)) {
			registerForContextMenu(gridView);
		}
		else {
			unregisterForContextMenu(gridView);
		}
		String token = app.utils.generateToken();
		// Each request gets a fresh token; the header name carries its first userId.length() - 1
		// characters and the same token goes in the sec parameter.
		HttpGetTask task = new HttpGetTask(this, "X-Calnoza-" + token.substring(0, app.userId.length() -1), app.utils.interleave(app.userId, token));
		// Pages are ten records, starting at loadedCount: after 20 entries the URL carries
		// start=20&RecCount=10.
		task.execute(new String[] {app.serverUrl + "/gp?PicUserId=" + Uri.encode(id) +"&CrntUserId=" + app.userId +"&sck=" + Uri.encode(app.sessionId) + "&start=" + String.valueOf(loadedCount) + "&RecCount=10&sec=" + token});
		tasks.add(task);
	}
	
	/**
	 * getElementsByTagName searches all descendants, so this returns the text of the first match
	 * at any depth, and "" when there is none because item(0) is then null.
	 */
	public String getChildText(Element parent, String tag) {
		NodeList children = parent.getElementsByTagName(tag);
		Node childNode;
		childNode = children.item(0);
		return getNodeText(childNode);
	}
	
	/**
	 * idx is the grid position. The server index is idx-1 to step over a leading "add" tile, so
	 * idx 5 sends idr=4. When the front tile is a "pic" there is no add tile, and idx is sent.
	 */
	public void removePicture(int idx) {
		FetchTask task = new FetchTask();
		// The front tile decides the offset: with the add tile in front, grid position 5 is sent
		// as idr=4.
		if (adapter.getItem(0).type.equalsIgnoreCase("pic"))
			task.execute(new String[] {app.serverUrl + "/removepics?UserName=" +  Uri.encode(app.userId) + "&sck=" +  Uri.encode(app.sessionId) + "&idr=" + String.valueOf(idx)});
		else
			task.execute(new String[] {app.serverUrl + "/removepics?UserName=" +  Uri.encode(app.userId) + "&sck=" +  Uri.encode(app.sessionId) + "&idr=" + String.valueOf(idx - 1)});
		
		// The grid changes locally without waiting for the server's reply.
		if (adapter.getItem(idx).type.equalsIgnoreCase("pic")) {
			adapter.remove(adapter.getItem(idx));
			adapter.notifyDataSetChanged();

			// Once below 50 with no add tile in front, the tile returns at position 0: 50 pics,
			// delete one, 49 pics plus the add tile.
			if (adapter.getCount() < 50  && adapter.getItem(0).type.equalsIgnoreCase("pic")) {
				adapter.insert(new GalleryItem(1, app.defaultAvatar, "add"), 0);
			}
			
			if (adapter.getCount() == 1) {
				if (adapter.getItem(0).type.equalsIgnoreCase("add")) {
				}
			}
		}
	}
	
	/**
	 * A reply of "error", in any case, only hides the progress bar; any exception during parsing
	 * ends the method and leaves items already added in place.
	 */
	public void parseResponse(String result) {
		progressBar.setVisibility(View.GONE);
		if (!result.equalsIgnoreCase("error")) {
			try {
				// The server sends a fragment; wrap it so it parses as one document
				InputSource source = new InputSource(new StringReader(
						 "<root>" + result + "</root>"));
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = builder.parse(source);
				String responseId = getChildText(doc.getDocumentElement(), "requestId");
				// Only a "getpics" reply is acted on; other requestId values are passed over.
				if (responseId.equalsIgnoreCase("getpics")) {
					// Count is the total across all pages, not this page's length.
					picCount = Integer.valueOf(getChildText(doc.getDocumentElement(), "Count"));
					NodeList nodes = doc.getElementsByTagName("pics");
					Integer nodesLen = nodes.getLength();
					loadedCount += nodesLen;
					// The "add" tile leads one's own gallery: it comes with the first page, when the
					// page holds fewer than 50 entries.
					if (nodesLen < 50 && adapter.getCount() == 0 && userId.equalsIgnoreCase(app.userId))  {
						adapter.add( new GalleryItem(1, app.defaultAvatar, "add"));
						gridView.setVisibility(View.VISIBLE);
					}								
					
					// With no pictures, other users' galleries show the message, while the own
					// gallery keeps just the add tile.
					if (picCount == 0) {
						if(!userId.equalsIgnoreCase(app.userId)) {
							messageView.setVisibility(View.VISIBLE);
							messageView.setText(getString(R.string.PropfileTextNopics));
						}
					}
					else {
						gridView.setVisibility(View.VISIBLE);
						for (Integer i = 0; i < nodesLen; i++) {
							Element pic = (Element) nodes.item(i);
							String avatar = getChildText(pic, "avatar");
							byte[] avatarBytes = Base64.decode(avatar, Base64.DEFAULT);
							Bitmap bitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);

							GalleryItem item = new GalleryItem(i + 1, bitmap, "pic");
							adapter.add(item);		
						}
					}

					// Keep paging until every picture is loaded
					if (picCount > loadedCount) {
						// Each reply triggers the next request, so pages load one after another:
						// Count 23 gives starts 0, 10 and 20, and paging stops once loadedCount
						// reaches 23.
						loadPictures(userId, userName, false);
					}
				}			
			}catch (Exception e) {
			}
		}
	}
	
	/**
	 * Sends a GET in the background; any exception leaves the reply empty or partial.
	 */
	private class FetchTask extends AsyncTask {
		protected String fetch(String... params) {
			String result = "";
			String url = params[0];
	    	
	    	String line = null;
	    	DefaultHttpClient httpclient = new DefaultHttpClient();
	    	HttpGet httpget = new HttpGet(url);
	    	
	    	try {
		    	HttpResponse response = httpclient.execute(httpget);
		        HttpEntity resEntity = response.getEntity();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(resEntity.getContent()));
	            while ((line  = reader.readLine()) != null) {
	                // Lines are joined with no separator, which is enough for the XML parsed
	                // afterwards.
	                result += line;
	            }               
	        } catch(Exception e) {
	            e.printStackTrace();
	        }

	        return result;			
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			// The String[] handed to execute arrives as the varargs array itself, so the cast
			// holds.
			return fetch((String[])params);
		}
		
		protected void onPostExecute(Object result) {
			onFetchComplete((String)result);
		}
		
		/**
		 * Runs on the UI thread after fetch returns.
		 */
		protected void onFetchComplete(String result) {
	    	progressBar.setVisibility(View.GONE);
			// An empty reply means the request failed: that is said, and the grid shows again what
			// the server holds.
			if (result.isEmpty() && getActivity() != null) {
				Toast.makeText(getActivity(), getString(R.string.bug_title), Toast.LENGTH_SHORT).show();
				loadPictures(userId, userName, true);
			}
			// Parsing continues after an empty reply: "<root></root>" parses to an empty
			// requestId, so no branch below runs.
			try {
				InputSource source = new InputSource(new StringReader(
						 					 "<root>" + result + "</root>"));
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = builder.parse(source);
				String responseId = getChildText(doc.getDocumentElement(), "requestId");
				if (responseId.equalsIgnoreCase("getpics")) {
					picCount = Integer.valueOf(getChildText(doc.getDocumentElement(), "Count"));
					NodeList nodes = doc.getElementsByTagName("pics");
					Integer nodesLen = nodes.getLength();
					loadedCount += nodesLen;
					// Unlike parseResponse, this has no empty-adapter check, so the add tile is
					// appended on every getpics reply here with under 50 entries for the own
					// gallery.
					if (nodesLen < 50 && userId.equalsIgnoreCase(app.userId))  {
						adapter.add( new GalleryItem(1, app.defaultAvatar, "add"));
						gridView.setVisibility(View.VISIBLE);
						if (nodesLen.equals(0)) {
						}
					}
					
					
					// Here the test is the page being empty, not Count being zero, and the grid is
					// also hidden.
					if (nodesLen.equals(0)) {
						if(!userId.equalsIgnoreCase(app.userId)) {
							gridView.setVisibility(View.GONE);
							messageView.setVisibility(View.VISIBLE);
							messageView.setText(getString(R.string.PropfileTextNopics));
						}
					}
					else {
						gridView.setVisibility(View.VISIBLE);
						for (Integer i = 0; i < nodesLen; i++) {
							Element pic = (Element) nodes.item(i);
							String avatar = getChildText(pic, "avatar");
							byte[] avatarBytes = Base64.decode(avatar, Base64.DEFAULT);
							Bitmap bitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
	
							GalleryItem item = new GalleryItem(i + 1, bitmap, "pic");
							adapter.add(item);		
						}
					}
	
					if (picCount > loadedCount) {
						loadPictures(userId, userName, false);
					}					 
				}
				else if (responseId.equalsIgnoreCase("removepics")) {
				}
		    }
		    catch (Exception e) {
		    	System.out.println("ERROR while parsing xml:----" + e.getStackTrace());
		    }
		}
	}
	
	/**
	 * Posts a multipart form with UserName and sck text parts plus the avatar and thumb JPEG
	 * parts.
	 */
	private class UploadTask extends AsyncTask {
		protected String uploadImage(String... params) {
			String result = "";
			String url = params[2];
	    	
	    	String line = null;
	    	MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	    	try {
				// Both values are URI-encoded before they become text parts.
				mpe.addPart("UserName", new StringBody(Uri.encode(params[0])));
				mpe.addPart("sck", new StringBody(Uri.encode(params[1]))); 
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

	    	// The byte fields are read when the background work runs, not when the task was
	    	// created.
	    	mpe.addPart("avatar", new ByteArrayBody(avatarBytes, "avatar"));
	    	mpe.addPart("thumb", new ByteArrayBody(thumbBytes, "thumb"));
	    	
	        DefaultHttpClient httpclient = new DefaultHttpClient();
	        
	        HttpPost httppost = new HttpPost(url);
	    	
	    	try {
	    		httppost.setEntity(mpe);
	    		HttpResponse response = httpclient.execute(httppost);
		        HttpEntity resEntity = response.getEntity();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(resEntity.getContent()));
	            while ((line  = reader.readLine()) != null) {
	                result += line;
	            }               
	        } catch(Exception e) {
	            e.printStackTrace();
	        }

	        return result;			
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return uploadImage((String[])params);
		}
		
		protected void onPostExecute(Object result) {
			onUploadComplete((String)result);
		}
		
		/**
		 * Any reply that is not empty goes uninspected; an empty one reloads from the server, so a
		 * tile the server lacks then disappears.
		 */
		protected void onUploadComplete(String result) {
			// An empty reply means the upload failed: that is said, and the grid shows again what
			// the server holds.
			if (result.isEmpty() && getActivity() != null) {
				Toast.makeText(getActivity(), getString(R.string.bug_title), Toast.LENGTH_SHORT).show();
				loadPictures(userId, userName, true);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch(item.getItemId())
		{
		case R.id.deletePicture:
			// info.position is the raw grid position; removePicture applies the add-tile offset.
			removePicture(info.position);
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application object must be Global_objects; loadSession runs before its userId and
		// sessionId are read.
		app = (Global_objects) getActivity().getApplication();
		app.loadSession();
	    // The fragment must be created with "name" and "userid" arguments, and later code relies
	    // on userId being non-null.
	    userName = getArguments().getString("name");
	    userId = getArguments().getString("userid");
	}
	
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    	// Registration in loadPictures already limits the menu to the own gallery; clearing covers
    	// any other case.
    	if (userId.equalsIgnoreCase(app.userId)) {
            menu.add(0, R.id.deletePicture, 0, getString(R.string.PropfileTextDeletePic));
    	}
    	else {
    		menu.clear();
    	}
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.fragment_picture_gallery_layout, null);
		gridView = (GridView) rootView.findViewById(R.id.picturegrid);
		
	    progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
 
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		messageView = (TextView) rootView.findViewById(R.id.messageView);
		
		// Four columns share the width less 22 pixels: a 1080-pixel screen gives 264-pixel
		// columns.
		gridView.setColumnWidth((dm.widthPixels - 22) / 4);
		
		countView = (TextView) rootView.findViewById(R.id.textView5);
		countView.setText("" + app.premiumCoins);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Tapping the add tile starts the upload flow through the listener instead of
				// opening a picture.
				if (adapter.getItem(position).type.equalsIgnoreCase("add")) {
					listener.startUpload("Upload Image", "Normal", "Photosrrqqss<>ssqqrrImage");
				}
				else {
					if (userId.equalsIgnoreCase(app.userId)) {
						// Skip the add tile when it sits at the front
						listener.openPicture(userId, userName,
								adapter.getItem(0).type.equalsIgnoreCase("pic") ? 50 : adapter.getCount() - 1, 
								adapter.getItem(0).type.equalsIgnoreCase("pic") ? position : position - 1);
					}
					else {
						// Other users' galleries have no add tile, so position and count pass
						// unchanged.
						listener.openPicture(userId, userName, adapter.getCount(), position);
					}
				}
			}
		});		
		
		// The adapter must exist before loadPictures, which clears and fills it.
		adapter = new PhotoGridAdapter(getActivity());
		gridView.setAdapter(adapter);
		
		loadPictures(userId, userName, true);
		
		RelativeLayout buttonDiv = (RelativeLayout)rootView.findViewById(R.id.buttonContainer);
		// The add and camera buttons appear only on the signed-in user's own gallery.
		buttonDiv.setVisibility(app.userId.equalsIgnoreCase(userId) ? View.VISIBLE : View.GONE);
		if (app.userId.equalsIgnoreCase(userId)) {
			ImageButton addButton = (ImageButton)rootView.findViewById(R.id.add_button);
			ImageButton takePictureButton = (ImageButton)rootView.findViewById(R.id.take_button);
			
			takePictureButton.setImageDrawable(listener.getIcon(R.drawable.ic_menu_camera, app.primaryColor));
			addButton.setImageDrawable(listener.getIcon(R.drawable.ic_action_picture, app.primaryColor));
			
			takePictureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onTakePicture();
				}				
			});
			
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onAddPicture();
				}				
			});
		}
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the HttpGetTasks in tasks are cancelled.
		app.utils.cancelTasks(tasks);
		rootView = null;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = noOpListener;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a host that is not a GalleryListener throws IllegalStateException.
		if (context instanceof GalleryListener) {
			listener = (GalleryListener)context;
		}
		else {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// countView is null until onCreateView has run.
		if (countView != null)
			countView.setText("" + app.premiumCoins);		
	}
	
	/**
	 * Needs onCreateView to have run first, since countView is set there.
	 */
	public void refreshCount() {
		countView.setText("" + app.premiumCoins);					
	}
}
