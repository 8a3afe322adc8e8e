/*
 * Shows the locally stored conversations as a list and forwards user actions to the host activity
 * through ChatListCallbacks. onAttach requires the host to implement those callbacks, and onDetach
 * swaps in a do-nothing set so later clicks reach no host. onCreate takes the application object,
 * and onCreateView then reads its message store, colors and coin count from it. loadChats turns
 * the store's cursor into one map per chat for ConversationAdapter and runs again on start,
 * resume, delete and clear-all. Row clicks and the context-menu delete both read fields by
 * position from the adapter's row data.
 */
package com.calnoza.lringoplus.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import adapters.ConversationAdapter;
import adapters.MessageDatabase;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.PullToRefreshListView2;
import com.calnoza.lringoplus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatListFragment extends Fragment {
    /**
     * Callbacks in force before onAttach and after onDetach; every method does nothing and
     * getBadgeDrawable returns null, so calls made while these are installed have no effect.
     */
    private static ChatListCallbacks NO_OP_CALLBACKS = new ChatListCallbacks() {
        @Override
        public void onNewChatClick() {
        }

        @Override
        public void onRefreshClick() {
        }

        @Override
        public void onChatSelected(String userId, String lastMessage, String fullName,
                                   String localTime, String imgFlag, Bitmap avatar, int isReadByFriend, String requestType) {
        }

        @Override
        public void openSearch(String contactType, String contactValue, String requestType) {
        }

        @Override
        public BitmapDrawable getBadgeDrawable(int drawableId, int color) {
            return null;
        }
    };

    private Global_objects app;
    private MessageDatabase chatStore;
    private View rootView;
    private ConversationAdapter chatAdapter;
    private FragmentActivity hostActivity;
    private PullToRefreshListView2 chatList;
    private ImageButton newChatButton;
    private ChatListCallbacks callbacks = NO_OP_CALLBACKS;
    private TextView emptyText;
    private TextView countText;
    /**
     * Position of the last tapped row, written by the item click listener in onCreateView and not
     * read in this class.
     */
    int selectedIndex = 0;

    /**
     * Throws IllegalStateException unless the host context implements ChatListCallbacks, so while
     * the fragment is attached every callback call reaches the host.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChatListCallbacks) {
            this.callbacks = (ChatListCallbacks) context;
            return;
        }
        throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }

    /**
     * Only the delete item added in onCreateContextMenu is handled here, and any other id goes to
     * the superclass; the chat id is element 0 of the row data at the long-pressed position, the
     * same value passed as userId in onChatSelected.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo chatInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        if (menuItem.getItemId() != R.id.chat_delete) {
            return super.onContextItemSelected(menuItem);
        }
        this.chatStore.deleteMessagesForChat((String) this.chatAdapter.getRowData(chatInfo.position).get(0));
        // Reloads after the delete so the removed chat's row disappears at once.
        loadChats();
        return true;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The application must be a Global_objects; loadSession runs here, before onCreateView
        // reads userId, messageStore, colors and premiumCoins from it.
        this.app = (Global_objects) getActivity().getApplication();
        this.app.loadSession();
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        this.hostActivity = getActivity();
    }

    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.add(0, R.id.chat_delete, 0, getString(R.string.chat_delete));
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clearing first drops items already in the menu, so only the chat_list menu is shown.
        menu.clear();
        menuInflater.inflate(R.menu.chat_list, menu);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without a parent, so the container argument is not used.
        this.rootView = layoutInflater.inflate(R.layout.fragment_chat_list, null);
        // chatStore must be set before loadChats below, which queries it.
        this.chatStore = this.app.messageStore;
        this.emptyText = (TextView) this.rootView.findViewById(R.id.chat_list_empty);
        this.newChatButton = (ImageButton) this.rootView.findViewById(R.id.chat_list_new);
        this.newChatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ChatListFragment.this.callbacks.onNewChatClick();
            }
        });
        this.chatList = (PullToRefreshListView2) this.rootView.findViewById(R.id.chat_list);
        this.chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Elements 0 to 3 of the row data go out as user id, last message, full name and
                // local time; the image flag is fixed to "false", the avatar to null,
                // isReadByFriend to 1 and the request type to "Chat".
                ChatListFragment.this.callbacks.onChatSelected((String) ChatListFragment.this.chatAdapter.getRowData(i).get(0), (String) ChatListFragment.this.chatAdapter.getRowData(i).get(1), (String) ChatListFragment.this.chatAdapter.getRowData(i).get(2), (String) ChatListFragment.this.chatAdapter.getRowData(i).get(3), "false", null, 1, "Chat");
                ChatListFragment.this.selectedIndex = i;
            }
        });
        // With no user id the list gets no adapter here and stays empty until a later loadChats.
        if (this.app.userId != null) {
            loadChats();
        }
        this.countText = (TextView) this.rootView.findViewById(R.id.chat_list_coins);
        this.countText.setText(this.app.premiumCoins + "");
        // Must come after newChatButton is assigned above, because applyButtonState sets its
        // background.
        applyButtonState();
        ImageButton refreshButton = (ImageButton) this.rootView.findViewById(R.id.chat_list_refresh);
        ImageButton newChatMainButton = (ImageButton) this.rootView.findViewById(R.id.chat_list_new_main);
        // Both icons come from the host tinted with app.primaryColor: the forward arrow goes on
        // the main new-chat button and the back arrow on the refresh button.
        newChatMainButton.setImageDrawable(this.callbacks.getBadgeDrawable(R.drawable.ic_arrow_forward, this.app.primaryColor));
        refreshButton.setImageDrawable(this.callbacks.getBadgeDrawable(R.drawable.ic_arrow_back, this.app.primaryColor));
        newChatMainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ChatListFragment.this.callbacks.onNewChatClick();
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ChatListFragment.this.callbacks.onRefreshClick();
            }
        });
        // Lets a long press on a row open the context menu built in onCreateContextMenu.
        registerForContextMenu(this.chatList);
        return this.rootView;
    }

    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host so listeners that fire after detach call only the no-op
        // set.
        this.callbacks = NO_OP_CALLBACKS;
    }

    /**
     * Find friends opens search with "Find Friends" and "Normal"; clear-all asks for confirmation
     * first; any other id returns false so other handlers can take it.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.chat_find_friends:
                this.callbacks.openSearch("Find Friends", "Normal", "");
                break;
            case R.id.chat_clear_all:
                confirmClearChats();
                break;
            default:
                return false;
        }
        return true;
    }

    public void onResume() {
        super.onResume();
        // isVisible is false until the view is added and shown, so the list reloads only while on
        // screen; the null check covers a resume with no view built.
        if (isVisible()) {
            loadChats();
            if (this.countText != null) {
                this.countText.setText(this.app.premiumCoins + "");
            }
        }
    }

    public void onStart() {
        super.onStart();
        // Same visibility rule as onResume, so a start without a shown view does not touch the
        // list.
        if (isVisible()) {
            loadChats();
        }
    }

    /**
     * Builds the new-chat button background from two gradient shapes, both recolored with
     * app.dividerColor. StateListDrawable uses the first entry that matches, in the order added:
     * the first needs not focused, not selected and not pressed, the second needs pressed, so a
     * focused or selected but unpressed button matches neither.
     */
    public void applyButtonState() {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable activeBg = (GradientDrawable) getResources().getDrawable(R.drawable.chat_button_active);
        GradientDrawable normalBg = (GradientDrawable) getResources().getDrawable(R.drawable.chat_button_normal);
        normalBg.setColor(this.app.dividerColor);
        activeBg.setColor(this.app.dividerColor);
        states.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed}, normalBg);
        states.addState(new int[]{android.R.attr.state_pressed}, activeBg);
        // If setBackgroundDrawable throws, setBackground is tried with the same drawable.
        try {
            this.newChatButton.setBackgroundDrawable(states);
        } catch (Exception error) {
            this.newChatButton.setBackground(states);
        }
    }

    /**
     * Builds one map per cursor row with keys USER_ID, LAST_MESSAGE, FULL_NAME, LOCAL_TIME,
     * IMG_FLAG, TYPE, ISREAD and ISREADBYFRIEND, plus IMG_AVATAR when the image flag is set. Rows
     * give a new adapter and hide the empty text; zero rows show the empty text and remove the
     * adapter; a null cursor changes nothing. Any exception while reading, for example a null in a
     * column read with toString, clears all messages and users in app.messageStore.
     */
    public void loadChats() {
        try {
            ArrayList<Map<String, String>> chatList = new ArrayList();
            Cursor localCursor = this.chatStore.queryChatList();
            if (localCursor != null) {
                if (localCursor.getCount() != 0) {
                    localCursor.moveToFirst();
                    int msgIndex = localCursor.getColumnIndex("transText");
                    int origTextIndex = localCursor.getColumnIndex("origText");
                    int userIdIndex = localCursor.getColumnIndex("chatScreenId");
                    int fullNameIndex = localCursor.getColumnIndex("chatScreenName");
                    int localTimeIndex = localCursor.getColumnIndex("localWhen");
                    int isReadIndex = localCursor.getColumnIndex("isRead");
                    int imgFlagIndex = localCursor.getColumnIndex("imgFlag");
                    int imgIndex = localCursor.getColumnIndex("imgAvatar");
                    int isReadByFriendIndex = localCursor.getColumnIndex("isReadByFriend");
                    int typeIndex = localCursor.getColumnIndex("type");
                    // After moveToFirst on a non-empty cursor isFirst is true, so the do-while
                    // starts at the first row and stops when moveToNext returns false after the
                    // last.
                    if (localCursor.isFirst()) {
                        do {
                            Map chatdata = new HashMap();
                            chatdata.put("USER_ID", localCursor.getString(userIdIndex).toString());
                            // A coins/tokens pair marks a token transfer rather than a text message
                            if (localCursor.getString(origTextIndex).toString().equalsIgnoreCase("coins") && localCursor.getString(msgIndex).toString().equalsIgnoreCase("tokens")) {
                                // String.valueOf turns a null type into "null", so only type
                                // "sent" in any case gives coins_sent, and every other value gives
                                // coins_received.
                                if (String.valueOf(localCursor.getString(typeIndex)).equalsIgnoreCase("sent")) {
                                    chatdata.put("LAST_MESSAGE", getString(R.string.coins_sent));
                                } else {
                                    chatdata.put("LAST_MESSAGE", getString(R.string.coins_received));
                                }
                            } else {
                                chatdata.put("LAST_MESSAGE", localCursor.getString(msgIndex).toString());
                            }
                            chatdata.put("FULL_NAME", localCursor.getString(fullNameIndex));
                            // A null localWhen becomes the text "null" instead of throwing;
                            // FULL_NAME is stored as it is and may be null.
                            chatdata.put("LOCAL_TIME", String.valueOf(localCursor.getString(localTimeIndex)));
                            chatdata.put("IMG_FLAG", localCursor.getString(imgFlagIndex).toString());
                            chatdata.put("TYPE", String.valueOf(localCursor.getString(typeIndex)));
                            // The avatar is read only when the flag is "true" in any case, so
                            // IMG_AVATAR is absent from maps for chats without one.
                            if (localCursor.getString(imgFlagIndex).toString().equalsIgnoreCase("true")) {
                                chatdata.put("IMG_AVATAR", localCursor.getString(imgIndex).toString());
                            }
                            // A missing isRead counts as read, while a missing isReadByFriend
                            // below counts as not read.
                            if (localCursor.getString(isReadIndex) == null) {
                                chatdata.put("ISREAD", "true");
                            } else {
                                chatdata.put("ISREAD", localCursor.getString(isReadIndex).toString());
                            }
                            if (localCursor.getString(isReadByFriendIndex) == null) {
                                chatdata.put("ISREADBYFRIEND", "false");
                            } else {
                                chatdata.put("ISREADBYFRIEND", localCursor.getString(isReadByFriendIndex).toString());
                            }
                            chatList.add(chatdata);
                        } while (localCursor.moveToNext());
                        // A fresh adapter over the new list replaces the previous one on each
                        // load.
                        this.chatAdapter = new ConversationAdapter(getActivity(), chatList);
                    }
                    localCursor.close();
                    this.emptyText.setVisibility(-1);
                    this.chatList.setAdapter(this.chatAdapter);
                    return;
                }
                localCursor.close();
                this.emptyText.setVisibility(View.VISIBLE);
                this.chatList.setAdapter(null);
            }
        } catch (Exception e) {
            this.app.messageStore.clearMessages();
            this.app.messageStore.clearUsers();
        }
    }

    /**
     * Yes clears the stored messages and reloads the list, which then shows the empty text if no
     * chats remain; No only dismisses. Users are not cleared here, unlike in the exception path of
     * loadChats.
     */
    public void confirmClearChats() {
        AlertDialog.Builder clearDialog = new AlertDialog.Builder(getActivity(), R.style.dialogTheme);
        clearDialog.setTitle(getString(R.string.chat_clear_all) + "?");
        clearDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                ChatListFragment.this.chatStore.clearMessages();
                ChatListFragment.this.loadChats();
                dialogInterface.dismiss();
            }
        });
        clearDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        clearDialog.create().show();
    }

    /**
     * Needs onCreateView to have run, since countText is null until then.
     */
    public void refreshCount() {
        this.countText.setText(this.app.premiumCoins + "");
    }

    /**
     * Implemented by the host activity; onAttach checks this and each method is called from a
     * click or menu handler above.
     */
    public interface ChatListCallbacks {
        void onChatSelected(String userId, String lastMessage, String fullName, String localTime, String imgFlag, Bitmap avatar, int isReadByFriend, String requestType);

        void onNewChatClick();

        void onRefreshClick();

        void openSearch(String contactType, String contactValue, String requestType);

        BitmapDrawable getBadgeDrawable(int drawableId, int color);
    }
}
