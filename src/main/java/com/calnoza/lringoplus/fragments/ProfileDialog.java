/*
 * Shows another user's profile as a full-screen dialog with up to three pages (profile, chat and
 * photo gallery) in a ViewPager, paired with a tab bar. A static factory stores the user's data in
 * static fields, and onCreateView copies them into argument bundles for the child fragments, so a
 * factory call must come before the dialog is shown and the latest call wins. ProfilePagerAdapter
 * adds the child fragments under the tags "0", "1" and "2", and most of the update and refresh
 * methods look a page up by tag and do nothing when it has not been created. In mode 0 the dialog
 * asks the server about the friendship, and handleResponse reads the XML reply to enable paging,
 * the tab bar and the profile's buttons. The host activity must implement ProfileActions, which is
 * told about interaction, stop and close events.
 */
package com.calnoza.lringoplus.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calnoza.lringoplus.CustomViewPager;
import com.calnoza.lringoplus.FragmentTabHost_dummy;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;
import imaging.BlurRenderer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class ProfileDialog extends DialogFragment implements ResultCallback{
	/**
	 * Tag picked by the factories. Position 0 of the one-page adapter shows the chat instead of
	 * the profile when this equals "Chat", ignoring case.
	 */
	public static String initialTag="Profile";
	View rootView;
	/**
	 * These are static, so every instance shares the values set by the last factory call. The
	 * dialog reads them only when it builds its view.
	 */
	private static String userId,fullName,language,loginStatus,imageFlag,avatarBase64,hasDetails="",statusMessage,headline="";
	private RelativeLayout menuLayout;
	private static String dobYear,gender,country;
	private static Bitmap avatarBitmap;
    private static String avatarCached;
	private static String friendCount,photoCount;
	private ImageView avatarView;
	private TextView statusView,nameView;
	/**
	 * Holds the dialog most recently built by a factory; each factory call replaces it.
	 */
	private static ProfileDialog instance;
	/**
	 * currentTab is the tab whose icon is drawn as selected. onTabChanged compares it with the new
	 * tab so it can redraw the old icon.
	 */
	private int dialogHeight, currentTab=0;
	private ProfileFragment profileFragment;
	public CustomViewPager viewPager;
	private FragmentTabHost_dummy  tabHost;
	/**
	 * Page the dialog opens on, which also picks the adapter layout in onCreateView: 0 opens the
	 * full three-page profile, 1 a single page, and any other value three pages forced to start on
	 * the profile.
	 */
	private static int sourceMode;
	Global_objects appState;
	private FragmentActivity hostActivity;
	private LinearLayout avatarFrame;
	private ProgressBar progressBar;
	private Boolean isFriend=false;
	private ImageButton actionButton;
	private List items= new ArrayList();
	private Bundle profileArgs,photosArgs,chatArgs;
	public ProfilePagerAdapter pagerAdapter;
    /**
     * Both are filled from the isFriend reply, and showFallbackLayout reads both, so it must run
     * only after such a reply.
     */
    private String ignoreStatus=null,relationStatus=null;
	private final int maxAvatarSize=100,defaultPadding=2;
	private String previousTag;
	public ImageButton moreButton;
	ProfileActions actions;
 

	int lastTab=0;
	/**
	 * Every HTTP task started here is added to this list, and onDestroy cancels the whole list.
	 */
	private List pendingTasks=new ArrayList();

	/**
	 * The host activity must implement this interface; onAttach casts the context to it and fails
	 * otherwise.
	 */
	public interface ProfileActions{
		void onProfileStopped();
		void onProfileInteraction();
		void onCloseProfile();
	}
	
    /**
     * Inflates one tab indicator. Its icon gets a dark shadow offset by (2, 3), which is the
     * unselected look; onTabChanged redraws the selected icon with the offset reversed.
     */
    private View createTabView(String text,int iconRes) {
        View view = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab_content, null);
        ImageView iv = (ImageView) view.findViewById(R.id.tab_icon);
        
        iv.setImageBitmap(appState.utils.createShadow(((BitmapDrawable)getResources().getDrawable(iconRes)).getBitmap(), 
        		getResources().getColor(R.color.dark), 3, 2f, 3f));

        return view;
    }
	
	/**
	 * Builds a dialog from minimal data. hasDetails is "no", so the chat page gets hasInfo
	 * "false". Language, birth year, gender, country and the status message stay null.
	 */
	public static ProfileDialog newInstance(String userid, String name,String hasImage,String avatarBytes,
			String isCached, Bitmap bm, int mode, String tab) {
		instance=new ProfileDialog();
		userId=userid;
		fullName=name;
		language=null;
		loginStatus="false";
		imageFlag=hasImage;
		avatarBase64=avatarBytes;
		sourceMode=mode;
		dobYear=null;
		gender=null;
		country=null;
		statusMessage=null;
		hasDetails="no";
		avatarCached=isCached;
		avatarBitmap=bm;
		initialTag=tab;
		headline="";
		return instance;
	}
	
	/**
	 * Expects at least 12 entries, read by position: 0 id, 1 name, 2 language, 3 login status, 4
	 * image flag, 5 Base64 avatar, 6 birth year, 7 gender, 8 country and 11 status message.
	 * Indexes 9, 10 and 12 are not read. The headline comes from index 13 only when the list has
	 * more than 13 entries; with 13 entries it becomes "". hasDetails becomes "yes", so the chat
	 * page gets hasInfo "true".
	 */
	public static ProfileDialog newInstanceFromList( ArrayList lst,int mode,String tab) {
		instance=new ProfileDialog();
		userId=(String) lst.get(0);
		fullName=(String) lst.get(1);
		language=(String) lst.get(2);
		loginStatus=(String)lst.get(3);
		imageFlag=(String)lst.get(4);
		avatarBase64=(String)lst.get(5);
		dobYear=(String) lst.get(6);
		gender=(String) lst.get(7);
		country=(String) lst.get(8);
		hasDetails="yes";
		avatarCached="false";
		sourceMode=mode;
		statusMessage=(String) lst.get(11);
		headline=lst.size()>13?(String) lst.get(13):"";
		initialTag=tab;
		return instance;
	}
	
	/**
	 * Gives same-package code access to the static mode, which the chat button click also writes.
	 */
	static int  getMode(){
		return sourceMode;
	}
	
	static void setMode(int mode){
		sourceMode=mode;
	}
    
    // This is the Adapter being used to display the pages
    public class ProfilePagerAdapter extends PagerAdapter {

        /**
         * Every fragment change goes through this child manager, and each page is found again by
         * the tag String.valueOf(position).
         */
        private FragmentManager fragmentManager;
        /**
         * Holds one open transaction between instantiateItem or selectTab and the next
         * finishUpdate.
         */
        private FragmentTransaction transaction = null;
        private Fragment currentFragment = null;
        private String initialTag;
        /**
         * Page count fixed at construction: 1 or 3, depending on how onCreateView or setupPager
         * built the adapter.
         */
        private int count;

        public ProfilePagerAdapter(FragmentManager fm, int numViews,String tag) {
            fragmentManager = fm;
            count=numViews;
            initialTag=tag;
        }

        /**
         * Reattaches a fragment that already exists under the position's tag. Otherwise it creates
         * the page's fragment with its argument bundle and adds it under a fixed tag. Example:
         * position 2 adds a PictureGalleryFragment with photosArgs under "2". Position 0 with the
         * tag "Chat" adds a ChatFragment under "1", so the chat page keeps the tag the update
         * methods look for. Positions above 2 return null.
         */
        @Override
        public Object instantiateItem(View container, int position) {
 
            // One transaction is shared by every page placed in the same pass. It is cleared only
            // in finishUpdate() after it has run.
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }
            final String itemTag = String.valueOf(position);
            Fragment fragment = fragmentManager.findFragmentByTag(itemTag);

            if (fragment != null) {
                transaction.attach(fragment);
            } else {
                switch (position) {
                case 0 : 
                	if (   initialTag.equalsIgnoreCase("Chat")) {
                		fragment = new ChatFragment();
                		fragment.setArguments(chatArgs);
                		transaction.add(container.getId(), fragment, "1");
        			}else{
                		fragment = new ProfileFragment();
                		fragment.setArguments(profileArgs);
                		transaction.add(container.getId(), fragment, "0");
                	}
                	break;
                case 1 :
                	fragment = new ChatFragment();
                	fragment.setArguments(chatArgs);
                	transaction.add(container.getId(), fragment, "1");
                	break;
                case 2 :
                	fragment = new PictureGalleryFragment();
                	fragment.setArguments(photosArgs);
                	transaction.add(container.getId(), fragment, "2");
                	break;
                default:
                	break;
            }
            
            }
            return fragment;
        }
        
        /**
         * Queues removal of the fragment under the given tag in a fresh transaction, which
         * replaces any transaction still pending in this adapter. Nothing runs until finishUpdate
         * commits it.
         */
        public void selectTab(String itemTag){

        	transaction = fragmentManager.beginTransaction();
        	Fragment fragment = fragmentManager.findFragmentByTag(itemTag);
        	if (fragment != null) {
        		transaction.remove(fragment);
        	}
        	
        }
       
        
        /**
         * Empty on purpose: pages are never detached or removed when they scroll out of range.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
        }

        /**
         * Commits the pass's transaction, clears it so the next pass starts fresh, and then runs
         * pending transactions right away. After that, findFragmentByTag sees the new pages at
         * once. commitAllowingStateLoss lets the commit go through even after the state has been
         * saved.
         */
        @Override
        public void finishUpdate(View container) {
        	 if (transaction != null) {
                 transaction.commitAllowingStateLoss();
                 transaction = null;
                 fragmentManager.executePendingTransactions();
        	 }
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * A page matches when the object returned by instantiateItem is the fragment that owns
         * that view.
         */
        @Override
        public boolean isViewFromObject(View container, Object object) {
            return ((Fragment)object).getView() == container;
        }
    }

    /**
     * Swaps in a new adapter with its own transaction and page count. The chat button uses this to
     * grow a single-page dialog into the three-page one.
     */
    public void setupPager(String tag,int count){

		pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager(),count,tag);

		viewPager.setAdapter(pagerAdapter);
						
    }
    
    /**
     * Each updateChat method forwards to the chat page found under tag "1" and is ignored while
     * that page does not exist.
     */
    public void updateChatRow(String rowId,String status){
    	
    	final ChatFragment chatFragment= (ChatFragment) getChildFragmentManager().findFragmentByTag("1");
    	if(chatFragment!=null)
    		chatFragment.onMessageStatusChanged(rowId,status);

    }
    /**
     * Every HttpGetTask started here calls back with the raw XML string.
     */
    @Override
	public void onResult(Object result) {
		handleResponse((String) result);
	}
	
	/**
	 * Forwards a status change to the profile page under tag "0", if it exists.
	 */
	public void updateProfileInfo(String rowId,String status){
    	final ProfileFragment profileFragment= (ProfileFragment) getChildFragmentManager().findFragmentByTag("0");
    	if(profileFragment!=null)
    		profileFragment.applyStatusUpdate(rowId,status);
	}
	
	public void updateChatMessage(String messageType,String message,String msgId){
    	final ChatFragment chatFragment= (ChatFragment) getChildFragmentManager().findFragmentByTag("1");
    	if(chatFragment!=null)
    		chatFragment.onMediaAdded(messageType, message,msgId);
	}
	
	public void updateChatStatus(String userState,String userStatus,String statusMsg){
    	final ChatFragment chatFragment= (ChatFragment) getChildFragmentManager().findFragmentByTag("1");
    	if(chatFragment!=null)
    		chatFragment.updateStatus(userState,userStatus,statusMsg);
	}
	
	public void updateChatUser(String userId,String fullName){
    	final ChatFragment chatFragment= (ChatFragment) getChildFragmentManager().findFragmentByTag("1");
    	if(chatFragment!=null)
    		chatFragment.updateUser(userId,fullName);
	}
	
	/**
	 * Shows the spinner and starts a GET to the isFriend endpoint with both user names
	 * URI-encoded; handleResponse hides the spinner when the reply comes back. The header name is
	 * a fixed prefix plus the first appState.userId.length()-1 characters of a random id, so
	 * substring throws when userId is empty or longer than that id plus one. The header value
	 * interleaves the user id with the same random id.
	 */
	public void checkFriendStatus() {
		progressBar.setVisibility(View.VISIBLE);
		String x=appState.utils.randomUuid();
		HttpGetTask httpTask = new HttpGetTask(this, "X-Calnoza-" + x.substring(0, appState.userId.length()-1),
				appState.utils.interleave(appState.userId,x));
		httpTask.execute(new String[] { appState.serverUrl+"/isFriend?UserName="+Uri.encode(appState.userId)+"&FriendName="+Uri.encode(userId)} );
		pendingTasks.add(httpTask);

	}
	
	/**
	 * Casts without a null check, so the profile page under tag "0" must already exist.
	 */
	public void confirmIgnoreUser(){
		((ProfileFragment) getChildFragmentManager().findFragmentByTag("0")).showActionDialog("Ignore User",
				getString(R.string.warning),getString(R.string.areyousure)+" "+fullName+" ?");
	}
	
	/**
	 * Dispatches on the reply's requestId. For isFriend, a "friend" status hides the tab bar and
	 * enables paging, and any other status disables paging. Then, if the profile page exists, the
	 * counts, ignore flag and status are copied into it and the button state is applied. A
	 * "deactivated" status blanks the header; any other status goes through showFallbackLayout. A
	 * reportUser reply always shows the error-occurred toast.
	 */
	public void handleResponse(String xml){
		Element root = appState.utils.parseXml(xml);
		String requestId=appState.utils.getTagText(root, "requestId");
		if(requestId.equalsIgnoreCase("isFriend")){
			progressBar.setVisibility(View.GONE);
			relationStatus=appState.utils.getTagText(root, "Status");
			if(relationStatus.equals("friend")){
				tabHost.getTabWidget().setVisibility(View.GONE);
				viewPager.setPagingEnabled(true);
			}else{
				viewPager.setPagingEnabled(false);
			}
			profileFragment=(ProfileFragment) getChildFragmentManager().findFragmentByTag("0");
			if(profileFragment!=null){
				photoCount=profileFragment.photoCount=appState.utils.getTagText(root, "PhotoCount");
				friendCount=profileFragment.friendsCount=appState.utils.getTagText(root, "FriendCount");
                ignoreStatus=appState.utils.getTagText(root, "IgnoreStatus");
				relationStatus=profileFragment.relationship=appState.utils.getTagText(root, "Status");
                if(relationStatus.equalsIgnoreCase("deactivated")) {
                	showRelationState();
                }else{
                	showFallbackLayout();
                }
			}
		}else if(requestId.equalsIgnoreCase("reportUser")){
			appState.utils.showToast(getActivity().getApplicationContext(), getText(R.string.erroroccured).toString());
		}
	}
	
	public void updateChatText(String text){
    	final ChatFragment chatFragment= (ChatFragment) getChildFragmentManager().findFragmentByTag("1");
    	if(chatFragment!=null)
    		chatFragment.updateText(text);

	}
	
	public void updateChatAvatar(Bitmap bm){
    	final ChatFragment chatFragment= (ChatFragment) getChildFragmentManager().findFragmentByTag("1");
    	if(chatFragment!=null)
    		chatFragment.updateAvatar(bm);
	}
	
	public void updateChatBackground(Bitmap bm){
    	final ChatFragment chatFragment= (ChatFragment) getChildFragmentManager().findFragmentByTag("1");
    	if(chatFragment!=null)
    		chatFragment.updateBackground(bm);
	}
    /**
     * Used for deactivated accounts: the name becomes "---" and the profile page shows its empty
     * feed.
     */
    public void showRelationState(){
		final ProfileFragment profileFragment=(ProfileFragment) getChildFragmentManager().findFragmentByTag("0");
		nameView.setText("---");
		if(profileFragment!=null){
			profileFragment.onEmptyFeed();
		}
    }
    /**
     * Depends on profileFragment and ignoreStatus, which handleResponse sets just before calling
     * this. A blocked user gets only the unblock button. Otherwise the action button shows, and
     * the status chooses the layout. For "friend" the tab bar comes back and isFriend becomes
     * true. For "requestsent" the request button reads cancel, for "requestreceived" it reads
     * confirm, and any other status shows the request-friend action layout.
     */
    public void showFallbackLayout(){
        if(ignoreStatus.equals("true")) {
            profileFragment.unblockButton.setVisibility(View.VISIBLE);
            profileFragment.relationship="blocked";
            // Flag order: request friend, photo count, unblock, edit profile, cancel request, open requests, drop friend.
            applyProfileButtons(false,false,true,false,false,false,false);
        }else{
            this.actionButton.setVisibility(View.VISIBLE);
            if (relationStatus.equals("friend")) {
                isFriend = true;
                initialTag="Profile";
                tabHost.getTabWidget().setVisibility(View.VISIBLE);
                profileFragment.friendsButton.setVisibility(View.VISIBLE);
                applyProfileButtons(false,true,false,false,false,false,true);
            } else if (relationStatus.equals("requestsent")) {
                profileFragment.requestButton.setVisibility(View.VISIBLE);
                profileFragment.requestButton.setText(getString(R.string.cancelrequest));
                applyProfileButtons(false,true,false,false,true,false,false);
            } else if (relationStatus.equals("requestreceived")) {
                profileFragment.requestButton.setVisibility(View.VISIBLE);
                profileFragment.requestButton.setText(getString(R.string.confirm));
                applyProfileButtons(false,true,false,false,false,true,false);
            } else {
                profileFragment.actionLayout.setVisibility(View.VISIBLE);
                applyProfileButtons(true,true,false,false,false,false,false);
            }
        }
    }

    /**
     * Passes the seven flags in the same order to the profile page under tag "0". There is no null
     * check, so that page must exist.
     */
    public void applyProfileButtons(Boolean requestFriend ,Boolean showPhotoCount,Boolean unblockButton,Boolean editProfileButton,Boolean cancelFriendRequest
            ,Boolean openRequests,Boolean dropFriend){
        ((ProfileFragment) getChildFragmentManager().findFragmentByTag("0")).applyActionFlags( requestFriend , showPhotoCount, unblockButton, editProfileButton, cancelFriendRequest
                , openRequests, dropFriend);
    }

    public void setTabBarVisibility(int visibility){
    	// Hiding the bar (View.GONE) also locks paging and returns to page 0, so the user is
    	// not left on a page with no visible tab.
    	if(visibility==View.GONE){
    		viewPager.setPagingEnabled(false);
    		viewPager.setCurrentItem(0);
    	}
    	tabHost.getTabWidget().setVisibility(visibility);
    }
    
    /**
     * Shows the blurred backdrop. A grey circular border is added only when isLightImage reports
     * the image as not light.
     */
    public void showAvatar(Bitmap bm){
    	avatarView.setVisibility(View.VISIBLE);
    	avatarView.setImageBitmap(bm);
    	if(!appState.utils.isLightImage(bm))avatarFrame.setBackgroundResource(R.drawable.drawable_circular_border_grey);
    }

    public void showAvatarFrame(){
    	avatarView.setVisibility(View.VISIBLE);
    }

    public void setActionVisibility(int visibility){
    	actionButton.setVisibility(visibility);
    }
    
    /**
     * Writes the text into the badge of the tab at index id. The text "0" hides the badge and any
     * other text shows it; for example "3" shows a badge reading 3.
     */
    public void setTabBadge(int id,String text){
    	((TextView)tabHost.getTabWidget().getChildAt(id).findViewById(R.id.tab_badge))
    	.setVisibility(text.equalsIgnoreCase("0")?View.GONE:View.VISIBLE);
    	((TextView)tabHost.getTabWidget().getChildAt(id).findViewById(R.id.tab_badge))
    	.setText(text);
    }
    
    /**
     * Reloads the profile feed, passing true to loadNewsFeed, if the profile page exists.
     */
    public void refreshProfile(){
		final ProfileFragment profileFragment=(ProfileFragment) getChildFragmentManager().findFragmentByTag("0");
		if(profileFragment!=null){
			profileFragment.loadNewsFeed(true);
		}
    }
    
    public void refreshChat(){
    	final ChatFragment chatFragment= (ChatFragment) getChildFragmentManager().findFragmentByTag("1");
    	if(chatFragment!=null)
    		chatFragment.refresh();
    }

    public void refreshProfileTab(){
		final ProfileFragment profileFragment=(ProfileFragment) getChildFragmentManager().findFragmentByTag("0");
		if(profileFragment!=null)
			profileFragment.refreshActionButtons();
    }
    
    /**
     * An empty string hides the headline view; any other text shows it. A null argument would
     * throw on equalsIgnoreCase.
     */
    public void setHeadline(String text){
      statusView.setText(text);
	  statusView.setVisibility(text.equalsIgnoreCase("")?View.GONE:View.VISIBLE);
    }
    
    /**
     * Results with null data are dropped. Any other result goes to the fragment under tag "1",
     * which must exist at that point.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	if(data!=null){
        	final Fragment chatFragment= getChildFragmentManager().findFragmentByTag("1");
        	chatFragment.onActivityResult(requestCode,  resultCode,  data);
    	}
    }
    
    /**
     * Keeps the host as the ProfileActions listener. A host that does not implement it gets a
     * ClassCastException with a message of its own.
     */
    @Override
    public void onAttach(Context activity){
        super.onAttach(activity);
        try {
        	actions=(ProfileActions)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
        // Keeps the chat name that was current before the dialog opened, so onDestroy can restore
        // it after the dialog has replaced it.
        appState=  ((Global_objects) getActivity().getApplication());
        appState.loadSession();
        previousTag=appState.currentChatName;
	    hostActivity = getActivity();
	    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) {
		
		// The window is made untitled and transparent before inflating, so only the layout's own
		// background shows.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialogHeight=getDialog().getWindow().getAttributes().height;
		rootView = inflater.inflate(R.layout.profile_dialog_layout, null);
		nameView=(TextView)rootView.findViewById(R.id.txtprofileName);
        nameView.setText(fullName);
		statusView=(TextView)rootView.findViewById(R.id.txtprofileStatus);
		setHeadline(headline);
		progressBar=(ProgressBar) rootView.findViewById(R.id.progressProfile);
		ImageView profileAvatar=(ImageView)rootView.findViewById(R.id.imgProfileAvatar);
        avatarView=(ImageView)rootView.findViewById(R.id.imgProfileBlur);
        avatarFrame=(LinearLayout)rootView.findViewById(R.id.imgFrameBlur);
        final ImageButton closeButton=(ImageButton) rootView.findViewById(R.id.btnProfileClose);
        closeButton.setImageBitmap(appState.utils.tintResource(getActivity(),R.drawable.ic_arrow_back_equal,
                getResources().getColor(R.color.dark)).getBitmap());
        final ImageButton chatButton=(ImageButton) rootView.findViewById(R.id.btnProfileChat);
        final ImageButton busizzButton=(ImageButton) rootView.findViewById(R.id.btnProfileBusizz);
        chatButton.setImageBitmap(appState.utils.tintResource(getActivity(),R.drawable.ic_chat_bubble,
                getResources().getColor(R.color.dark)).getBitmap());
        actionButton=(ImageButton) rootView.findViewById(R.id.btnProfileAction);
		// Reports an interaction as soon as the view is built, before any user input.
		actions.onProfileInteraction();
        // Switches to the full three-page layout. It queues removal of the chat fragment under
        // "1", builds a new three-page adapter with the "Profile" tag, hides this button and
        // starts the friendship check. Because sourceMode was just set to 0, getMode() returns 0
        // and the pager and tabs go to the profile page.
        chatButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				sourceMode=0;
		    	pagerAdapter.selectTab("1");
		    	initialTag="Profile";
				setupPager("Profile", 3);
		    	currentTab=1;
		    	view.setVisibility(View.GONE);
		    	appState.currentChatName="Profile tab";
		        viewPager.setCurrentItem(getMode(),  true);
		    	tabHost.setCurrentTab(getMode());
		        checkFriendStatus();

			}
		});
        
        // Builds a fresh popup on every tap with two entries. Choosing one removes it from the
        // popup and starts ignore confirmation or a report.
        actionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				PopupMenu mPopupMenu=new PopupMenu(getActivity(),view);
				mPopupMenu.getMenu().add(0, R.id.action_block, 0, getString(R.string.ignoreuser));
				mPopupMenu.getMenu().add(0, 2131361853, 1, getString(R.string.reportuser));
				mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.action_block:
							mPopupMenu.getMenu().removeItem(R.id.action_block);
							confirmIgnoreUser();


							return true;
						case 2131361853:
							mPopupMenu.getMenu().removeItem(2131361853);
							reportUser();
							return true;
						}
						return true;
					}
				});
				mPopupMenu.show();
			}
		});
        
		// Picks the avatar source. A cached bitmap is used directly and blurred with the app's
		// utility. Otherwise the Base64 string is decoded and blurred with BlurRenderer, and a
		// null result skips the backdrop. Both paths use radius 25. Without an image flag the
		// default avatar is shown and there is no backdrop.
		if (imageFlag.equalsIgnoreCase("true")) {
			
			if(avatarCached.equalsIgnoreCase("true")){
				profileAvatar.setImageBitmap(appState.utils.toCircle(avatarBitmap));
				showAvatar(appState.utils.blur(avatarBitmap,25));
			}else{
				byte[] imageAsBytes = Base64.decode(avatarBase64, Base64.DEFAULT);
				Bitmap bm=BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
				profileAvatar.setImageBitmap(appState.utils.toCircle(bm));
        		Bitmap blurred=BlurRenderer.getInstance().blur(bm, 25);
        		if(blurred!=null)showAvatar(blurred);
			}

		}else{
			profileAvatar.setImageBitmap(appState.defaultAvatar);
		}
        // The extra button appears only for that one fixed user id, and its click is forwarded to
        // the chat page under "1".
        busizzButton.setVisibility(userId.equalsIgnoreCase("CalnozaAI")?View.VISIBLE:View.GONE);
        // The chat button is hidden for "CalnozaAI" and in mode 0. busizzButton appears only for
        // "CalnozaAI".
        chatButton.setVisibility(userId.equalsIgnoreCase("CalnozaAI")?View.GONE:sourceMode==0?View.GONE:View.VISIBLE);
        if(userId.equalsIgnoreCase("CalnozaAI")){
        	busizzButton.setOnClickListener(new View.OnClickListener() {
        		
        		@Override
        		public void onClick(View v) {

                	final ChatFragment chatFragment= (ChatFragment) getChildFragmentManager().findFragmentByTag("1");
                	if(chatFragment!=null)
                		chatFragment.onBusizz();
        		}
        	});
        }
        menuLayout=(RelativeLayout)rootView.findViewById(R.id.ProfileMenu);
        moreButton=(ImageButton) rootView.findViewById(R.id.btnProfileMenu);
        closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				actions.onCloseProfile();
			}
		});
		
		// Bundles the static profile data for each page. The tab host and the pager adapter share
		// the same three bundles.
		profileArgs=new Bundle();
		profileArgs.putString("userid", userId);
		profileArgs.putString("FullName", fullName);
		profileArgs.putString("Language", language);
        profileArgs.putString("LoginStatus", loginStatus);
		profileArgs.putString("ImageFlag", imageFlag);
		profileArgs.putString("bmpAvatar", avatarBase64);
		profileArgs.putString("DOBYear", dobYear);
        profileArgs.putString("Gender", gender);
        profileArgs.putString("Country", country);
		profileArgs.putString("StatusMsg", statusMessage);
		profileArgs.putString("hasDetails", hasDetails);
		
		photosArgs=new Bundle();
		photosArgs.putString("name", fullName);
		photosArgs.putString("userid", userId);
		
		chatArgs=new Bundle();
		chatArgs.putString("Type", "CHATS");
		chatArgs.putString("Value", userId);
		chatArgs.putString("Name", fullName);
		chatArgs.putString("CalledFrom", "ProfileTab");
		chatArgs.putString("hasInfo", hasDetails.equalsIgnoreCase("yes")?"true":"false");
		chatArgs.putString("LoginStatus", "");
		chatArgs.putString("ImageFlag", imageFlag);
		chatArgs.putString("bmpAvatar", avatarBase64);

        // The tab host is set up with the same three bundles as the pager. Its tab ids "0", "1"
        // and "2" double as page indexes, which onTabChanged parses.
        tabHost = (FragmentTabHost_dummy)rootView.findViewById(android.R.id.tabhost);
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        tabHost.addTab(tabHost.newTabSpec("0").setIndicator(createTabView("Profile",R.drawable.ic_person)),
        		ProfileFragment.class, profileArgs);
        tabHost.addTab(tabHost.newTabSpec("1").setIndicator( createTabView("Chat",R.drawable.ic_chat)),
        		ChatFragment.class, chatArgs);
        tabHost.addTab(tabHost.newTabSpec("2").setIndicator(createTabView("Photos",R.drawable.ic_image)), 
        		PictureGalleryFragment.class, photosArgs);
        
        tabHost.getTabWidget().setVisibility(View.VISIBLE);
        tabHost.getTabWidget().setDividerDrawable(null);
        // Redraws the newly selected icon with its shadow offset reversed to (-2, -3). If another
        // tab was selected before, its icon goes back to (2, 3). Then currentTab is updated and
        // the pager follows. Example: going from tab 0 to tab 2 redraws the image icon as
        // selected, restores the person icon, and sets currentTab and the pager to 2.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            	actions.onProfileInteraction();
            	int tabIndex=Integer.parseInt(tabId);

            	ImageView iv = (ImageView) tabHost.getTabWidget().getChildTabViewAt(tabIndex).findViewById(R.id.tab_icon);
            	int iconRes;
            	switch(tabIndex){
            		case 3:
            			iconRes=R.drawable.ic_add_circle_outline_black_24dp;
            			break;
            		case 2: 
            			iconRes=R.drawable.ic_image;
            			break;
            		case 1: 
            			iconRes=R.drawable.ic_chat;
            			break;
            		case 0:
            			iconRes=R.drawable.ic_person;
            			break;
                    default:
                    	iconRes=0;
                		break;
            	}

            	iv.setImageBitmap(appState.utils.createShadow(((BitmapDrawable)getResources().getDrawable(iconRes)).getBitmap(),
            			getResources().getColor(R.color.dark),  3, -2f, -3f ));
            	
	            if(currentTab!=tabIndex){
            	 	iv = (ImageView) tabHost.getTabWidget().getChildTabViewAt(currentTab).findViewById(R.id.tab_icon);
	            	switch(currentTab){
	            		case 3:
	            			iconRes=R.drawable.ic_add_circle_outline_black_24dp;
	            			break;
	            		case 2: 
	            			iconRes=R.drawable.ic_image;
	            			break;
	            		case 1: 
	            			iconRes=R.drawable.ic_chat;
	            			break;
	            		case 0:
	            			iconRes=R.drawable.ic_person;
	            			break;
                        default:
                    		break;
	            	}

	            iv.setImageBitmap(appState.utils.createShadow(((BitmapDrawable)getResources().getDrawable(iconRes)).getBitmap(),
	                		 getResources().getColor(R.color.dark), 3, 2f, 3f));
	            }
            currentTab=tabIndex;
            viewPager.setCurrentItem(tabIndex,  true);
        }
        });
        // The bar stays hidden until a friend status, or setTabBarVisibility, shows it again.
        tabHost.getTabWidget().setVisibility(View.GONE);


		viewPager = (CustomViewPager) rootView.findViewById(R.id.pager);
        viewPager.setOffscreenPageLimit(1);
        
        // Swiping starts locked; a "friend" reply in handleResponse is what unlocks it.
        viewPager.setPagingEnabled(false);

        // Viewing someone else in mode 0 gives three pages plus the friendship check. Mode 1 gives
        // one page that honours initialTag, with isFriend set up front. Every other case,
        // including your own profile in mode 0, gives three pages forced to start on the profile.
        if(sourceMode==0 && !appState.userId.equalsIgnoreCase(userId) ){
			pagerAdapter= new ProfilePagerAdapter(getChildFragmentManager(),3,initialTag);
			checkFriendStatus();
        }else if(sourceMode==1){
        	isFriend=true;
        	pagerAdapter=new ProfilePagerAdapter(getChildFragmentManager(),1,initialTag);
		}else{
        	pagerAdapter=new ProfilePagerAdapter(getChildFragmentManager(),3,"Profile");
        }
        viewPager.setAdapter(pagerAdapter);
        // Starts pager and tabs on the index equal to the mode. With a one-page adapter, ViewPager
        // clamps an index of 1 to the last page, 0.
        currentTab=sourceMode;
        viewPager.setCurrentItem(sourceMode,  true );
        tabHost.setCurrentTab(sourceMode);
        appState.currentChatName="Profile tab";
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(final int pageState) {
				
			}

			@Override
			public void onPageScrolled(final int pagePosition, final float offset, 
					final int offsetPixels) {
			}

			// Keeps the tab host in step with swipes. It tells the chat page it was opened when
			// the chat page is visible: page 0 of a one-page adapter (looked up under "0") or page
			// 1 of a three-page adapter (looked up under "1").
			@Override
			public void onPageSelected(final int position) {
				tabHost.setCurrentTab(position);
				if(((viewPager.getCurrentItem()==0&&pagerAdapter.getCount()==1)||(viewPager.getCurrentItem()==1&&pagerAdapter.getCount()==3))){
					final ChatFragment chatFragment=(ChatFragment) getChildFragmentManager().findFragmentByTag((pagerAdapter.getCount()==1?"0":"1"));
					if(chatFragment!=null)
						chatFragment.notifyChatOpened();
				}	
				appState.currentChatName="Profile tab";
		  		
			}
        
		});

        return rootView;
	}
	
	/**
	 * Cancels outstanding HTTP tasks so no reply arrives after teardown. It then restores the chat
	 * name saved in onCreate and drops view references.
	 */
	@Override
	public void onDestroy(){
	    super.onDestroy();
		appState.utils.cancelTasks(pendingTasks);
      	appState.currentChatName=previousTag;
	    avatarView=null;
	    viewPager.removeAllViews();
 	 	rootView=null;
 	 	tabHost=null;
	}
	
	/**
	 * Clears the host listener; events after this point have no host to reach.
	 */
	@Override
	public void onDetach(){
	    super.onDetach();
	    actions=null;
	    tabHost = null;
	}

	@Override
	public void onResume() {
		super.onResume();

	}
	
	/**
	 * Tells the host each time the dialog stops, through the listener kept in onAttach.
	 */
	@Override
	public void onStop() {
		super.onStop();
		actions.onProfileStopped();
	}
	
	/**
	 * Sends a report request with the reporter's id and name and the reported user's id and name,
	 * all URI-encoded. It uses the same header scheme as checkFriendStatus, so the same userId
	 * length limit applies. The reply comes back through handleResponse with requestId
	 * "reportUser".
	 */
	public void reportUser(){
		String x=appState.utils.randomUuid();
		HttpGetTask httpTask = new HttpGetTask(this, "X-Calnoza-" + x.substring(0, appState.userId.length()-1),
				appState.utils.interleave(appState.userId,x));
		httpTask.execute(new String[] { appState.serverUrl+"/rur?ru="+Uri.encode(appState.userId)+"&rn="+
				Uri.encode(appState.userName)+"&ur="+Uri.encode(userId)+"&urn="+Uri.encode(fullName)   } );
		pendingTasks.add(httpTask);

	}
    
}
