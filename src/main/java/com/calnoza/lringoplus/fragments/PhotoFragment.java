/*
 * Shows one of a user's photos as a page inside a pager, using the index, total, name and user id
 * from its arguments. onCreateView sets the "n/total" counter and calls loadImage, which requests
 * the picture at that index sized to the screen. The reply comes back through onResult to
 * handleResponse, which decodes the base64 avatar, passes it through rotateToPortrait, shows it
 * and sets loaded. The pager's adapter reads loaded when a page is reattached and calls clearImage
 * when a page leaves. For the current user's own photos, a reload button lets the host act through
 * PhotoRequestListener.
 */
package com.calnoza.lringoplus.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.Fragment;

import com.calnoza.lringoplus.CustomImageVIew;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class PhotoFragment extends Fragment implements ResultCallback {

    public interface PhotoRequestListener {
    	public void onPhotoRequested(int page);
    }
    
    PhotoRequestListener listener;
	View rootView;

	private Global_objects app;
	private CustomImageVIew imageView;
	private ProgressBar progressBar;
	private int screenHeight;
	private int screenWidth;
	private List tasks = new ArrayList();
	/**
	 * Becomes true only once a reply with ImageFlag true has been shown; UserPhotosFragment's
	 * adapter reloads a reattached page while it is false.
	 */
	public Boolean loaded = false;
	
	/**
	 * Zero-based page number; the counter shows it plus one, so page 0 of 5 reads "1/5".
	 */
	int pageIndex;
	private int total;
	private String name;
	private String userId;
	
	public PhotoFragment() {
		
	}

	public void onAttach(Context context) {
	    super.onAttach(context);
	     try {
	        listener = (PhotoRequestListener) context;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(context.toString()
	                + " must implement OnArticleSelectedListener");
	    }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Global_objects)getActivity().getApplication();
        app.loadSession();
        // num and total default to 1 when there are no arguments; UserPhotosFragment's adapter
        // always supplies num, total, Name and UserId.
        pageIndex = getArguments() != null ? getArguments().getInt("num") : 1; 
        total = getArguments() != null ? getArguments().getInt("total") : 1; 
        name = getArguments().getString("Name");
        userId = getArguments().getString("UserId");
        
        DisplayMetrics metrics = new DisplayMetrics(); 
        // The screen size in pixels is sent with each request as nW and nH.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);  
        screenWidth = metrics.widthPixels;  
        screenHeight = metrics.heightPixels;  
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_userphotos_item, null);
		Button reload = (Button) rootView.findViewById(R.id.reload);
		// The photo owner is compared with app.userId ignoring case; only the owner sees the
		// reload button.
		if (userId.equalsIgnoreCase(app.userId)) {
			reload.setVisibility(View.VISIBLE);
			reload.setOnClickListener(new  Button.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showReloadDialog();
				}});
		}
		TextView counter = (TextView) rootView.findViewById(R.id.counter);
		counter.setText(String.valueOf(pageIndex + 1 ) + "/" + String.valueOf(total));
    	progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
    	imageView = (CustomImageVIew) rootView.findViewById(R.id.imageView);  	
    	loadImage(pageIndex);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        app = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imageView = null;
        rootView = null;
        progressBar = null;
        // Pending requests are cancelled here; app, through which cancelTasks is reached, stays
        // until onDestroy, as a view created again needs it.
        app.utils.cancelTasks(tasks);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    
	/**
	 * Needs the view from onCreateView, since it shows progressBar, which onDestroyView sets to
	 * null. Each call starts a new task and adds it to tasks; sec carries the same random value
	 * that the extra task arguments are built from.
	 */
	public void loadImage(int picIndex) {

	    progressBar.setVisibility(View.VISIBLE);
		String seq = app.utils.randomUuid();
        AsyncTask task = new HttpGetTask(PhotoFragment.this, "X-Calnoza-" + seq.substring(0, app.userId.length() -1), app.utils.interleave(app.userId, seq));
		task.execute(new String[] { app.serverUrl + "/gpa?pui=" + Uri.encode(userId) + "&cui=" + app.userId + "&idr=" + picIndex + "&nW=" + String.valueOf(screenWidth) + "&nH=" + String.valueOf(screenHeight) + "&sec=" + seq});
		tasks.add(task);
	}
	
	/**
	 * Hands this page's index to the host's onPhotoRequested; nothing else happens here.
	 */
	private void requestPhoto(){
		listener.onPhotoRequested(pageIndex);
	}
	
	public void showReloadDialog() {
		
		Builder builder = new Builder(getActivity(), R.style.CustomDialogTheme5);	
		builder.setTitle(getString(R.string.photodeletereload));	
	    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
            	retryPhoto(PhotoFragment.this);
            	dialog.dismiss();
	        }
	    });
	    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	dialog.dismiss();
	        }
	    });
	    builder.create().show();
    }
	
	/**
	 * Static bridge that the dialog's anonymous listener uses to reach requestPhoto.
	 */
	static void retryPhoto(PhotoFragment outerClass) {
		  outerClass.requestPhoto();
	}
	
	/**
	 * Only a reply whose requestId is getpicsavatar is applied. An "error" reply or another
	 * requestId leaves the image and loaded unchanged. The empty catch swallows every exception,
	 * including one from a view that onDestroyView has already set to null.
	 */
	public void handleResponse(String resultData) {

		try {
	        progressBar.setVisibility(View.GONE);
	        if(!resultData.equalsIgnoreCase("error")) {
	 	    	Element root = app.utils.parseXml(resultData);
	 	    	String requestId = app.utils.getTagText(root, "requestId");
	 	    	if(requestId.equalsIgnoreCase("getpicsavatar")) {
	                if(app.utils.getTagText(root, "ImageFlag").equalsIgnoreCase("true"))
	                {
	    	    		Bitmap avatarPic = app.utils.decodeBase64Image(app.utils.getTagText(root, "avatar"));    	    		
	    	    		imageView.setImageBitmap(app.utils.rotateToPortrait(avatarPic));
	    	    		loaded = true;
	                } else
	                    loaded = false;
	 	    	}
	        } 
        } catch(Exception ei){
        	
        }
	}
	
	@Override
	public void onResult(Object object) {
		handleResponse((String)object);	
	}
	
	/**
	 * Called by the pager's destroyItem. Resetting loaded makes the next instantiateItem for this
	 * page request the photo again.
	 */
	public void clearImage() {
		imageView.setImageDrawable(null);
		loaded = false;
	}
}
