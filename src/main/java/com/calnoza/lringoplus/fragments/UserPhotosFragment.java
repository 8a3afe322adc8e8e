/*
 * newInstance packs the total, start index, name and user id into arguments, and onCreateView
 * builds a ViewPager whose PhotoPagerAdapter makes one PhotoFragment per position as a child
 * fragment tagged "Pic" plus the position. The adapter batches adds and attaches into one
 * transaction per update pass and commits it in finishUpdate. destroyItem only clears a page's
 * image and leaves the fragment in place, so it can be found by tag and reused. onDestroyView
 * removes every tagged page before dropping its references.
 */
package com.calnoza.lringoplus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;

/**
 * Full-screen dialog that pages through one user's photos. The host activity must implement
 * PagerCloseListener, because onDestroyView calls it without a null check.
 */
public class UserPhotosFragment extends DialogFragment {
	
	public interface PagerCloseListener {
		public void onPagerClosed();
	}

	ViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
    PagerCloseListener listener;
    View rootView;
	private int total;
	private int index;
	private String username;
	private String userId;

	private FragmentManager fragmentManager;
	byte[] dataBuffer = null;
	byte[] previewBuffer = null;
	private Global_objects app;
	/**
	 * Holds the last instance made by newInstance until onDetach clears it.
	 */
	private static UserPhotosFragment instance;
	
	public UserPhotosFragment() {
		
	}
	
	public static UserPhotosFragment newInstance(String userId, String name, int total, int index) {
		instance = new UserPhotosFragment();
        Bundle args = new Bundle();
        args.putInt("total", total);  
        args.putInt("index", index);
        args.putString("username", name);
        args.putString("userid", userId);
        instance.setArguments(args);
        return instance; 
    }
	
	public void onAttach(Context context) {
	    super.onAttach(context);
	     try {
	        listener = (PagerCloseListener) context;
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
        this.setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo);
        
        total = getArguments().getInt("total");
        index = getArguments().getInt("index");
        username = getArguments().getString("username");
        userId = getArguments().getString("userid");
        
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_userphotos, null);	
		viewPager = (ViewPager) rootView.findViewById(R.id.Mainpager);
		TextView name = (TextView) rootView.findViewById(R.id.userName);
		name.setText(username);
		fragmentManager = getChildFragmentManager();
        pagerAdapter = new PhotoPagerAdapter(fragmentManager);
        viewPager.setAdapter(pagerAdapter);
        // With an offscreen limit of 5, up to five pages on each side of the current one stay
        // instantiated, and each of them requests its own photo.
        viewPager.setCurrentItem(index);
        viewPager.setOffscreenPageLimit(5);
		return rootView;	
		
	}
	
	@Override
    public void onDestroyView() {
		super.onDestroyView();
		
		// Pages are removed before pagerAdapter is set to null, because removeAllPages works
		// through it.
		removeAllPages();
		viewPager.removeAllViews();
		viewPager = null;
		rootView = null;
		pagerAdapter = null;
		username = null;
		userId = null;
		fragmentManager = null;
		
		// The listener is notified only after teardown. onDetach clears it later, so this relies
		// on onDestroyView coming before onDetach.
		listener.onPagerClosed();
		System.gc();
	}
	
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
    public void onPause() {
		super.onPause();
		
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void onDetach() {
		super.onDetach();
		listener = null;	

		// Drops the static reference set by newInstance.
		instance = null;
	}
	
	/**
	 * For a total of 3 this removes Pic0, Pic1 and Pic2, each in its own commit with state loss
	 * allowed; positions never created are skipped by the null check in removePicFragment.
	 */
	public void removeAllPages() {
		for(int i=0;pagerAdapter.getCount()>i;i++){
			pagerAdapter.removePicFragment(String.valueOf(i));
		}
	}

	@SuppressWarnings("deprecation")
	public class PhotoPagerAdapter extends PagerAdapter {

        private final FragmentManager fragmentManager;
        private FragmentTransaction transaction;

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super();
            transaction = null;
            this.fragmentManager = fragmentManager;
        }

        @Override
        public Object instantiateItem(View container, int position) {

            // One transaction is shared by every page handled in a pass. finishUpdate resets it to null, so a
            // new one starts only when none is pending.
            if (transaction == null) transaction = fragmentManager.beginTransaction();

            String posString = String.valueOf(position);
            PhotoFragment fragment = (PhotoFragment) fragmentManager.findFragmentByTag("Pic" + posString);

            if (fragment == null) {
                fragment = new PhotoFragment();
                Bundle args = new Bundle();
                args.putInt("num", position);                                  
                args.putInt("total", total); 
                args.putString("Name", getUsername(UserPhotosFragment.this));
                args.putString("UserId", getUserId(UserPhotosFragment.this));
                fragment.setArguments(args);
                transaction.add(container.getId(), fragment, "Pic" + posString);
            } else {
            	// A page that already exists is reattached rather than recreated and requests its
            	// photo again unless its last reply showed one.
            	transaction.attach(fragment);
            	if(!fragment.loaded) {
            		fragment.loadImage(position);
            	}            	
        	}

            return fragment;
        }

        @Override
        public boolean isViewFromObject(View view, Object fragment) {
            // The pager matches a child view to its fragment through getView, which only works
            // once the fragment's view exists.
            return ((Fragment) fragment).getView() == view;
        }

        @Override
        public int getCount() {
        	// The page count is the total passed to newInstance.
        	return getTotal(UserPhotosFragment.this);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
        	// The fragment is neither removed nor detached; it only drops its bitmap and clears
        	// loaded, so the next instantiateItem finds it by tag.
        	PhotoFragment picfrag = (PhotoFragment) fragmentManager.findFragmentByTag("Pic" + String.valueOf(position));
        	if(picfrag!=null){
        		picfrag.clearImage();
        	}
        }

        @Override
        public void finishUpdate(final View container) {
            if (transaction != null) {
                transaction.commitAllowingStateLoss();
                transaction = null;
                // Running the commit at once creates the new pages' views before the pager calls
                // isViewFromObject.
                fragmentManager.executePendingTransactions();
            }
        }

        /**
         * Begins its own transaction, replacing any pending one in the transaction field, and
         * commits it even when no fragment has that tag.
         */
        public void removePicFragment(String position) {
            transaction = fragmentManager.beginTransaction();
            Fragment frag_del = fragmentManager.findFragmentByTag("Pic" + position);
            if (frag_del != null) {
                transaction.remove(frag_del);
            }
            transaction.commitAllowingStateLoss();
        }

    }

	static int getTotal(UserPhotosFragment outerClass) {
	  return outerClass.total;
	}
	
	static String getUsername(UserPhotosFragment outerClass) {
		  return outerClass.username;
	}
	
	static String getUserId(UserPhotosFragment outerClass) {
		  return outerClass.userId;
	}

}
