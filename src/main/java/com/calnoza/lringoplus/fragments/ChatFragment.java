/*
 * Shows one chat conversation. Stored messages are paged from the local message store into a list
 * adapter, and each one is drawn as a left or right bubble holding text, a coin amount or an
 * image. New text, picture, video and coin messages go out through background HTTP tasks, and
 * their XML replies update the store, the adapter rows and the premium counters. Bubble images
 * come through an inner loader that checks a memory cache, then a disk file, then fetches over
 * HTTP on a pool of five threads, and it shows a result only if the view still wants that URL. The
 * host activity must implement ChatCallbacks, which onAttach enforces, and it receives navigation,
 * logging and premium events. onCreate must run before onCreateView, because it sets appState,
 * context and the chat ids that view setup reads.
 */
package com.calnoza.lringoplus.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import adapters.MessageDatabase;

import com.calnoza.lringoplus.BitmapCache;
import com.calnoza.lringoplus.FileCache;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.ItemRecord;
import com.calnoza.lringoplus.PullToRefreshListView2;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentResultListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.w3c.dom.Element;

public class ChatFragment extends Fragment implements ResultCallback {
    /**
     * Assigned in onCreate from the host's Application. It holds the user id, server URL, helper
     * utils, settings and counters that many methods read, so none of them can run before
     * onCreate.
     */
    private Global_objects appState;
    /**
     * The parent fragment's activity when the chat sits in a profile tab, otherwise this
     * fragment's own activity. It is used for the content resolver, private file IO, dialogs and
     * the clipboard.
     */
    private Context context;
    /**
     * Set from appState.messageStore in onCreateView. appendSentMessage and syncChatState also
     * call appState.messageStore directly, and that is the same object.
     */
    private MessageDatabase chatDatabase;
    /**
     * Created anew by every ImageLoader constructor, so each MessageAdapter built in onCreateView
     * starts with an empty cache. It is emptied when a fetch runs out of memory.
     */
    private BitmapCache memoryCache;
    /**
     * Created by the ImageLoader constructor. loadBitmapFromUrl looks here for a cached file
     * before going to the network.
     */
    private FileCache diskCache;
    private androidx.fragment.app.FragmentActivity hostActivity;
    /**
     * Collects the HttpGetTask objects started by submitUploadRequest and submitMediaRequest.
     */
    private List pendingTasks = new ArrayList();
    /**
     * JPEG bytes of a 100x100 center crop, written by prepareImagePreview and sendImageMessage.
     * SendMessageTask reads the field when its background work runs, not when execute is called,
     * so the bytes posted are whatever the latest setter left.
     */
    private byte[] thumbBytes = null;
    /**
     * Full-size JPEG written only by sendImageMessage. It is posted as the chti part only when the
     * image flag is "true" and the video flag is not.
     */
    private byte[] fullImageBytes = null;
    /**
     * loginStatus, imageFlag and avatarData start from the arguments when hasInfo is "true".
     * syncChatState writes them to the users table and then reloads imageFlag and avatarData from
     * it.
     */
    private String loginStatus;
    private String imageFlag;
    private String avatarData;
    /**
     * The cursor position where the next page of stored messages starts. clearChatHistory, refresh
     * and onResume reset it to 0 before reloading.
     */
    private int loadedCount = 0;
    /**
     * Set to the cursor count by loadMessages and compared against loadedCount by the scroll
     * listener.
     */
    private int totalCount = 0;
    private ImageView backgroundView;
    private String chatUserId;
    private String chatUserName;
    /**
     * Argument string; only the exact text "true" (any case) counts as the arguments carrying the
     * other user's login state and avatar.
     */
    private String hasInfo;
    private int coins = 0;
    /**
     * Shown in place of leftPanel and rightPanel once the sent-message count reaches the ad
     * threshold and the user has fewer than 100 premium coins. showChatPanels reverses this.
     */
    public RelativeLayout upgradeBanner;
    private LinearLayout leftPanel;
    private LinearLayout rightPanel;
    public Button primaryButton;
    public Button secondaryButton;
    private ImageButton buyCoinsButton;
    private EditText messageInput;
    private ImageButton sendButton;
    private ProgressBar progressBar;
    private PullToRefreshListView2 messageList;
    private MessageAdapter messageAdapter;
    private Boolean flag = false;
    /**
     * Either the default "own" or "ProfileTab". It chooses between "profile" and "Chat" for the
     * fragment result key, the image source request and the logged event data.
     */
    private String calledFrom = "own";
    /**
     * Starts as the no-op set and goes back to it in onDetach. Calls made outside attachment, such
     * as a task finishing after detach, then reach empty methods and isLoggedIn returns false.
     */
    private ChatCallbacks callbacks = NO_OP_CALLBACKS;
    View rootView;

    /**
     * Registered in a field initializer, which runs during construction. The Activity Result API
     * requires registration before the fragment reaches the CREATED state, so it cannot move to a
     * later callback.
     */
    androidx.activity.result.ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), given ->
            {
                handlePermissionResult(given);
            });

    /**
     * The result is the picked Uri, or null when the user backs out, and handlePickedUri treats
     * both.
     */
    androidx.activity.result.ActivityResultLauncher pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), given ->
    {
        handlePickedUri(given);
    });

    /**
     * Only a grant opens the picker. A denial ends the flow without a message.
     */
    private void handlePermissionResult(Boolean given)
    {
        if (given)
        {
            openImagePicker(1);
        }
    }

    /**
     * Turns the picked Uri into a file path through the MediaStore DATA column, because
     * decodeCroppedBitmap reads by path. It fits the image to the screen and stores it as the chat
     * background. A null Uri, which includes a cancelled pick, only shows a toast.
     */
    private void handlePickedUri(Uri uri)
    {
        if (uri != null)
        {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            // analyzeOnly true makes decodeCroppedBitmap compute its own sample size, so the 0
            // passed here is not used.
            Bitmap bmpImage = decodeCroppedBitmap(picturePath, 0, true);
            saveBackgroundImage(bmpImage);
            cursor.close();
        }
        else
        {
            Toast.makeText(context, "Error loading file!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fallback for devices without the system photo picker, launched with an ACTION_PICK chooser.
     * It ends the same way as handlePickedUri, but a cancel or an empty result is dropped without
     * a toast.
     */
    androidx.activity.result.ActivityResultLauncher pickFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new androidx.activity.result.ActivityResultCallback()
    {
        @Override
        public void onActivityResult(Object p1)
        {
            // The callback is registered with a raw type, so the result arrives as Object and is
            // cast back here.
            handleResult((androidx.activity.result.ActivityResult)p1);
        }


        public void handleResult(androidx.activity.result.ActivityResult result)
        {
            // Only RESULT_OK continues; RESULT_CANCELED and any other code are ignored.
            if (result.getResultCode() == Activity.RESULT_OK)
            {
                Intent intent = result.getData();
                if (intent != null && intent.getData() != null)
                {
                    Uri uri = intent.getData();
                    if (uri != null)
                    {
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);
                        Bitmap bmpImage = decodeCroppedBitmap(picturePath, 0, true);
                        saveBackgroundImage(bmpImage);
                        cursor.close();
                    }
                }
            }
        }
    });

    /**
     * Has two modes. With analyzeOnly, the file is decoded at a screen-based sample size, cropped
     * to the screen's aspect ratio and scaled to exactly screenWidth x screenHeight. Without it,
     * the file is decoded at the given sampleSize and returned uncropped, which onCreateView uses
     * with 1 to reload the saved background. Any exception, including one from a file that fails
     * to decode, gives null.
     */
    private Bitmap decodeCroppedBitmap(String path, int sampleSize, Boolean analyzeOnly)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;

        if (analyzeOnly)
        {
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options, appState.screenWidth, appState.screenHeight);
        }
        else
        {
            options.inSampleSize = sampleSize;
        }

        // Must be reset before the second decode, because a decode with inJustDecodeBounds still
        // set returns no bitmap.
        options.inJustDecodeBounds = false;
        Bitmap bmp = null;

        try
        {
            bmp = BitmapFactory.decodeFile(path, options);

            if (analyzeOnly)
            {
                // Center-crop to the screen's aspect ratio, then scale to the screen size
                int dstWidth = appState.screenWidth;
                int dstHeight = appState.screenHeight;

                // On a 1080x1920 screen with a 1000x3000 file, calculateInSampleSize gives 1
                // (width ratio 1 is below height ratio 2). Then tmpWidth is
                // round(0.5625*3000)=1688 and tmpHeight is round(1.7778*1000)=1778.
                int tmpWidth = Math.round((float)dstWidth / dstHeight * bmp.getHeight());
                int tmpHeight = Math.round((float)dstHeight / dstWidth * bmp.getWidth());

                // Portrait branch: the full width is kept and a band tmpHeight rows tall is cut
                // from the vertical middle. For the 1000x3000 example the offset is 1500-889=611,
                // so rows 611 to 2388 survive. offsetLeft is passed as the y coordinate.
                if (bmp.getWidth() < bmp.getHeight())
                {
                    tmpWidth = bmp.getWidth();
                    int offsetLeft = bmp.getHeight() / 2 - tmpHeight / 2;

                    // The two clamps keep the crop inside the bitmap when the source is already
                    // shorter than the target aspect. Without them, createBitmap would throw, and
                    // the catch would return null.
                    if (offsetLeft < 0)
                    {
                        offsetLeft = 0;
                    }

                    if (tmpHeight > bmp.getHeight())
                    {
                        tmpHeight = bmp.getHeight();
                    }

                    bmp = Bitmap.createBitmap(bmp, 0, offsetLeft, tmpWidth, tmpHeight);
                }
                else
                {
                    // Landscape or square branch: the full height is kept and a strip tmpWidth
                    // wide is cut from the horizontal middle. A 4000x3000 file on a 1080x1920
                    // screen decodes at sample 2 to 2000x1500. Then tmpWidth is
                    // round(0.5625*1500)=844 and the strip starts at x=1000-422=578.
                    tmpHeight = bmp.getHeight();
                    int offsetTop = bmp.getWidth() / 2 - tmpWidth / 2;
                    if (offsetTop < 0)
                    {
                        offsetTop = 0;
                    }

                    if (tmpWidth > bmp.getWidth())
                    {
                        tmpWidth = bmp.getWidth();
                    }

                    bmp = Bitmap.createBitmap(bmp, offsetTop, 0, tmpWidth, tmpHeight);
                }

                // The crop is stretched to the exact screen size without filtering, so
                // backgroundView receives a bitmap of screen dimensions.
                bmp = Bitmap.createScaledBitmap(bmp, appState.screenWidth, appState.screenHeight, false);
            }
        }
        catch (Exception e)
        {
            bmp = null;
        }

        return bmp;
    }

    /**
     * The last clicked list position. It still includes the list's leading row, so the click
     * handler subtracts 1 before reading the adapter.
     */
    int selectedPosition = 0;

    private static ChatCallbacks NO_OP_CALLBACKS = new ChatCallbacks()
    {
        @Override
        public void onMessagesUpdated()
        {
        }

        @Override
        public void onChatSelected(String chatUserId)
        {
        }

        @Override
        public void onReadStatusUpdated()
        {
        }

        @Override
        public void logEvent(String AppLinkName, String EventName, String OtherData)
        {
        }

        @Override
        public void onHistoryRequested()
        {
        }

        @Override
        public void onMessageSelected(Bitmap bitmap, String secret, String imageId, Boolean isLoaded, Boolean isSavable)
        {
        }

        @Override
        public void onEarnCoinsRequested()
        {
        }

        @Override
        public void onImageSourceRequested(String source)
        {
        }

        @Override
        public void onPremiumStateChanged(Boolean premium, String source)
        {
        }

        @Override
        public boolean isLoggedIn()
        {
            return false;
        }

        @Override
        public void onChatCleared()
        {
        }

        @Override
        public void onOpenChatRequested(String chatUserId)
        {
        }

        @Override
        public void onLoginRequested()
        {
        }

        @Override
        public void onScreenChanged(String screen, Boolean refreshMessages)
        {
        }
    };

    /**
     * The host activity must implement this; onAttach throws IllegalStateException for any other
     * context. The fragment sends navigation, logging, premium and media requests outward through
     * it and never holds the activity directly.
     */
    public interface ChatCallbacks
    {
        /**
         * Also carries actions as three strings, such as playing a video with its URL as the third
         * value, or choosing an upload kind with "profile" or "Chat" in it.
         */
        public void logEvent(String AppLinkName, String EventName, String OtherData);

        /**
         * The item click handler calls it with a null bitmap and both flags false, passing the
         * row's image secret and key id.
         */
        public void onMessageSelected(Bitmap bitmap, String secret, String imageId, Boolean isLoaded, Boolean isSavable);

        public void onOpenChatRequested(String chatUserId);

        /**
         * Called from onCreateView and onResume with "Chats" and appState.hasNewItems().
         */
        public void onScreenChanged(String screen, Boolean refreshMessages);

        /**
         * Called by prepareImagePreview with "profile" or "Chat", depending on calledFrom.
         */
        public void onImageSourceRequested(String source);

        public void onHistoryRequested();

        public void onEarnCoinsRequested();

        public void onLoginRequested();

        public void onReadStatusUpdated();

        public void onChatSelected(String chatUserId);

        public void onMessagesUpdated();

        /**
         * Read before each send and during view setup; a false result leads to onLoginRequested.
         */
        boolean isLoggedIn();

        /**
         * Called with (true, "profile") after 100 premium coins are spent on the ad threshold, and
         * with (false, "EarnMoney") after a coin transfer is confirmed.
         */
        void onPremiumStateChanged(Boolean premium, String source);

        /**
         * Called from the background dialog's gallery button, right after the permission and
         * picker flow is started.
         */
        public void onChatCleared();
    }

    /**
     * Keeps rows in its own list instead of ArrayAdapter's storage: add is redirected and getCount
     * and getItem read that list. Inherited methods that are not overridden, such as clear, act
     * only on the base storage.
     */
    public class MessageAdapter extends ArrayAdapter<ItemRecord>
    {
        public Global_objects appState;
        public ImageLoader imageLoader;
        private List messages = new ArrayList();
        private String lastKey = null;
        private Context context;

        public MessageAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
            this.appState = ((Global_objects) context.getApplicationContext());
            this.appState.loadSession();
            this.context = context;
            // The placeholder is a 100x100 bitmap that each image view shows until its download
            // arrives or fails.
            this.imageLoader = new ImageLoader(context, appState.utils.createPlaceholder(100, 100));
        }

        /**
         * Fixes the width only for long text. With a 1080 px screen, text measuring 1000 px leaves
         * 80, which is under 100, so the bubble becomes 930 px wide. Text of 900 px leaves 180 and
         * keeps the WRAP_CONTENT params that getView just set.
         */
        private void adjustBubbleWidth(LinearLayout bubbleLayout, TextView textView)
        {
            float textWidth = textView.getPaint().measureText(textView.getText().toString());
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

            if (screenWidth - textWidth < 100)
            {
                bubbleLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth - 150, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        /**
         * Sets visible on every row whose url (the message timestamp) equals the argument ignoring
         * case, and clears it on all others. With rows timed "A" and "B", passing "B" leaves only
         * B marked. Passing "" unmarks every row whose url is not empty.
         */
        public void markMessageSelected(String timestamp)
        {
            for (int index = 0; index < messages.size(); index++)
            {
                if (timestamp.equalsIgnoreCase(((ItemRecord)messages.get(index)).url))
                {
                    ((ItemRecord)messages.get(index)).visible = true;
                }
                else
                {
                    ((ItemRecord)messages.get(index)).visible = false;
                }
            }
        }

        @Override
        public void add(ItemRecord message)
        {
            addMessage(message);
        }

        /**
         * Sets featured on the first row whose footer (message id) matches ignoring case, then
         * stops. Later duplicates are left alone, and an unknown id changes nothing.
         */
        public void markMessageAcknowledged(String messageId)
        {
            for (int index = 0; index < messages.size(); index++)
            {
                if (messageId.equalsIgnoreCase(((ItemRecord)messages.get(index)).footer))
                {
                    ((ItemRecord)messages.get(index)).featured = true;
                    break;
                }
            }
        }

        /**
         * Used by loadMessages with index 0 to put an older row above the ones already shown.
         */
        public void insertMessage(int position, ItemRecord message)
        {
            messages.add(position, message);
        }

        public void addMessage(ItemRecord message)
        {
            messages.add(message);
        }

        public void clearMessages()
        {
            messages.clear();
        }

        /**
         * Reads the selected flag, which getView also uses to choose image views over text views.
         */
        public Boolean isImageMessage(int position)
        {
            return ((ItemRecord) messages.get(position)).selected;
        }

        @Override
        public int getCount()
        {
            return messages.size();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses the holder on recycled views, and every bind sets each visibility, layout param,
         * drawable and click listener again, so nothing from the previous row stays. enabled picks
         * the left bubble, left gravity and a hidden status icon. selected marks an image row, and
         * loading adds the play buttons.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            MessageViewHolder holder = null;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.chat_bubble, parent, false);

                holder = new MessageViewHolder();
                holder.rowLayout = (LinearLayout) view.findViewById(R.id.wrapContent);
                holder.leftBubble = (LinearLayout) view.findViewById(R.id.LeftBubble);
                holder.rightBubble = (LinearLayout) view.findViewById(R.id.RightBubble);
                holder.sentText = (TextView) view.findViewById(R.id.msgSend);
                holder.receivedText = (TextView) view.findViewById(R.id.msgRec);
                holder.extraText = (TextView) view.findViewById(R.id.showMsgRecImage);
                holder.timeText = (TextView) view.findViewById(R.id.Linfo);
                holder.sentImage = (ImageView) view.findViewById(R.id.sebdImage);
                holder.receivedImage = (ImageView) view.findViewById(R.id.receivedImage);
                holder.statusIcon = (ImageView) view.findViewById(R.id.msgReadStatus);
                holder.leftAction = (ImageButton) view.findViewById(R.id.leftImgbtn);
                holder.rightAction = (ImageButton) view.findViewById(R.id.RightImgbtn);
                holder.leftImageBox = (RelativeLayout) view.findViewById(R.id.LeftImgLay);
                holder.rightImageBox = (RelativeLayout) view.findViewById(R.id.RightImgLay);

                view.setTag(holder);
            }

            holder = (MessageViewHolder) view.getTag();
            ItemRecord itemRecord = getItem(position);

            // The timestamp in url is shown relative to now, corrected by the server clock offset.
            holder.timeText.setText(appState.utils.getRelativeTime(itemRecord.url, appState.serverTimeOffset));

            holder.leftBubble.setVisibility(itemRecord.enabled ? View.VISIBLE : View.GONE);
            holder.rightBubble.setVisibility(itemRecord.enabled ? View.GONE : View.VISIBLE);
            holder.leftImageBox.setVisibility(itemRecord.loading || itemRecord.selected ? View.VISIBLE : View.GONE);
            holder.rightImageBox.setVisibility(itemRecord.loading || itemRecord.selected ? View.VISIBLE : View.GONE);
            holder.leftAction.setVisibility(itemRecord.loading ? View.VISIBLE : View.GONE);
            holder.rightAction.setVisibility(itemRecord.loading ? View.VISIBLE : View.GONE);

            // The hidden bubble also gets 0x0 params, so it takes no space even if a later
            // visibility change shows it.
            holder.leftBubble.setLayoutParams(itemRecord.enabled ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, 0));
            holder.rightBubble.setLayoutParams(itemRecord.enabled ? new LinearLayout.LayoutParams(0, 0) : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            holder.rowLayout.setGravity(itemRecord.enabled ? Gravity.LEFT : Gravity.RIGHT);
            holder.sentImage.setVisibility(itemRecord.selected && itemRecord.enabled ? View.VISIBLE : View.GONE);
            holder.receivedImage.setVisibility(itemRecord.selected && !itemRecord.enabled ? View.VISIBLE : View.GONE);

            // A coin row is one whose title is "coins" and subtitle "tokens", as sendTokens and
            // onTokenMessageAdded build them. Its subtitle line stays hidden because the amount
            // goes in the main text instead.
            holder.extraText.setVisibility(!itemRecord.selected && !(itemRecord.title.equalsIgnoreCase("coins") && itemRecord.subtitle.equalsIgnoreCase("tokens")) && itemRecord.enabled ? View.VISIBLE : View.GONE);
            // extraText shows the subtitle for the same rows, so when title equals subtitle the
            // main text is hidden and the string appears once.
            holder.sentText.setVisibility(!itemRecord.selected && itemRecord.enabled && !itemRecord.title.equalsIgnoreCase(itemRecord.subtitle) ? View.VISIBLE : View.GONE);
            holder.receivedText.setVisibility(!itemRecord.selected && !itemRecord.enabled ? View.VISIBLE : View.GONE);

            holder.sentText.setCompoundDrawablesWithIntrinsicBounds(null, null, itemRecord.title.equalsIgnoreCase("coins") && itemRecord.subtitle.equalsIgnoreCase("tokens") ? getResources().getDrawable(R.drawable.coinredsend) : null, null);
            holder.receivedText.setCompoundDrawablesWithIntrinsicBounds(null, null, itemRecord.title.equalsIgnoreCase("coins") && itemRecord.subtitle.equalsIgnoreCase("tokens") ? getResources().getDrawable(R.drawable.coingreenrec) : null, null);

            // For rows that are not enabled: not yet featured shows a hollow circle, featured with
            // visible shows a check, and featured without visible hides the icon.
            holder.statusIcon.setVisibility(itemRecord.enabled || (!itemRecord.visible && itemRecord.featured) ? View.GONE : View.VISIBLE);

            holder.statusIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                            context,
                            !itemRecord.featured
                                    ? R.drawable.ic_round_radio_button_unchecked_24
                                    : itemRecord.visible
                                    ? R.drawable.ic_check_circle_100
                                    : R.drawable.baseline_error_100
                    )
            );

            // Every image or video row goes through the loader. The nocache value is the row
            // position, so the same image at positions 3 and 4 gives two different cache and
            // pending keys ("...&nocache=3" and "...&nocache=4").
            if (isImageMessage(position) || itemRecord.loading)
            {
                imageLoader.displayImage(appState.serverUrl + "/gci?fsec=" + getImageSecret(position) + "&KeyID=" + getKeyId(position) + "&nocache=" + String.valueOf(position), itemRecord.enabled ? holder.sentImage : holder.receivedImage);
                // Listeners are set, or cleared with null, on each bind, so a recycled button
                // never plays another row's video. Each listener captures the position it was
                // bound with.
                holder.leftAction.setOnClickListener(itemRecord.enabled && itemRecord.loading ? new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        callbacks.logEvent("Play Video", "normal", appState.serverUrl + "/gnv/" + getVideoId(position));
                    }
                } : null);

                holder.rightAction.setOnClickListener(!itemRecord.enabled && itemRecord.loading ? new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        callbacks.logEvent("Play Video", "normal", appState.serverUrl + "/gnv/" + getVideoId(position));
                    }
                } : null);
            }
            else
            {
                // Coin rows put the amount held in badge on whichever side the row uses, and leave
                // the other side empty.
                if (itemRecord.title.equalsIgnoreCase("coins") && itemRecord.subtitle.equalsIgnoreCase("tokens"))
                {
                    holder.sentText.setText(itemRecord.enabled ? itemRecord.badge : "");
                    holder.receivedText.setText(!itemRecord.enabled ? itemRecord.badge : "");
                }
                else
                {
                    holder.sentText.setText(itemRecord.enabled ? itemRecord.title : "");
                    holder.receivedText.setText(itemRecord.enabled ? "" : itemRecord.title);
                    holder.extraText.setText(itemRecord.enabled ? itemRecord.subtitle : "");
                    // Only the bubble on the shown side is measured, using that side's text view.
                    adjustBubbleWidth(itemRecord.enabled ? holder.leftBubble : holder.rightBubble, itemRecord.enabled ? holder.sentText : holder.receivedText);
                }
            }

            return view;
        }

        public String getKeyId(int index)
        {
            return ((ItemRecord)messages.get(index)).description;
        }

        public String getImageSecret(int index)
        {
            return ((ItemRecord)messages.get(index)).label;
        }

        /**
         * itemKey is a list position, so 1 is subtracted to get the adapter index, the same shift
         * the item click handler makes. Position 1 gives index 0. The subtitle is returned unless
         * it is empty, in which case the title is. An index at or past the end gives "".
         */
        public String getCopyText(int itemKey)
        {
            String copyText = "";
            itemKey -= 1;
            if (itemKey < messages.size())
            {
                copyText = getItem(itemKey).subtitle.isEmpty() ? getItem(itemKey).title : getItem(itemKey).subtitle;
            }

            return copyText;
        }

        public String getVideoId(int index)
        {
            return ((ItemRecord)messages.get(index)).badge;
        }

        @Override
        public ItemRecord getItem(int index)
        {
            return ((ItemRecord)messages.get(index));
        }

        class MessageViewHolder
        {
            LinearLayout rowLayout;
            LinearLayout leftBubble;
            LinearLayout rightBubble;
            TextView sentText;
            TextView receivedText;
            TextView timeText;
            TextView extraText;
            ImageView sentImage;
            ImageView receivedImage;
            ImageView statusIcon;
            ImageButton leftAction;
            ImageButton rightAction;
            RelativeLayout leftImageBox;
            RelativeLayout rightImageBox;
        }
    }

    /**
     * Loads bubble images asynchronously. Each request is tagged in viewTags with the URL its view
     * wants, and pendingUrls keeps the same URL from being fetched twice at once. Results go back
     * to the main thread through mainHandler.
     */
    public class ImageLoader
    {
        ExecutorService executor;
        /**
         * A Handler built without a Looper uses the creating thread's Looper. This one is built in
         * onCreateView on the main thread, so posted runnables touch views there.
         */
        Handler mainHandler = new Handler();
        ArrayList pendingUrls = new ArrayList();
        private Bitmap placeholder;
        /**
         * Weak keys let image views that are no longer referenced drop out. The synchronized
         * wrapper lets pool threads read it while the main thread writes.
         */
        private Map viewTags = Collections.synchronizedMap(new WeakHashMap());

        public ImageLoader(Context context, Bitmap placeholder)
        {
            memoryCache = new BitmapCache();
            diskCache = new FileCache(context);
            executor = Executors.newFixedThreadPool(5);
            this.placeholder = placeholder;
        }

        /**
         * Decodes twice: bounds first, then at a power-of-two scale chosen while both halved sides
         * stay at least 70. For 600x400, the steps go 300x200 and then 150x100, so scale is 4. A
         * missing file is caught and gives null, which makes the caller fetch from the network.
         */
        private Bitmap decodeSampledFile(File file)
        {
            Bitmap bitmap = null;

            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                FileInputStream fis = new FileInputStream(file);
                BitmapFactory.decodeStream(fis, null, options);
                fis.close();

                int scale = 1;
                int width = options.outWidth;
                int height = options.outHeight;

                while ((width / 2) >= 70 && (height / 2) >= 70)
                {
                    width /= 2;
                    height /= 2;
                    scale *= 2;
                }

                BitmapFactory.Options finalOptions = new BitmapFactory.Options();
                finalOptions.inSampleSize = scale;

                fis = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(fis, null, finalOptions);
                fis.close();
            }
            catch (FileNotFoundException e)
            {
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return bitmap;
        }

        /**
         * Tries the disk cache file for the URL first. Otherwise it GETs the URL, joins the reply
         * lines without separators, and accepts only a getChatImage reply whose result is Pass,
         * decoding its base64 ChatImage. Every other outcome gives null.
         */
        private Bitmap loadBitmapFromUrl(String urlString)
        {
            Bitmap bitmap = decodeSampledFile(diskCache.fileFor(urlString));

            if (bitmap != null)
            {
                return bitmap;
            }
            else
            {
                try
                {
                    String xmlResponse = "";
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(urlString);

                    try
                    {
                        HttpResponse response = httpClient.execute(httpGet);
                        HttpEntity entity = response.getEntity();
                        InputStream inputStream = entity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;

                        while ((line = reader.readLine()) != null)
                        {
                            xmlResponse += line;
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    Element rootElement = appState.utils.parseXml(xmlResponse);
                    // Removed from pending before the reply is judged, so a failed or rejected
                    // fetch can be queued again by the next displayImage for that URL.
                    removePending(urlString);

                    if (appState.utils.getTagText(rootElement, "requestId").equalsIgnoreCase("getChatImage") && appState.utils.getTagText(rootElement, "result").equalsIgnoreCase("Pass"))
                    {
                        String chatImageData = appState.utils.getTagText(rootElement, "ChatImage");
                        byte[] decodedBytes = Base64.decode(chatImageData, Base64.DEFAULT);
                        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                    }

                    return null;
                }
                catch (Throwable throwable)
                {
                    throwable.printStackTrace();
                    removePending(urlString);

                    // Running out of memory empties the bitmap memory cache to free space for
                    // later decodes.
                    if (throwable instanceof OutOfMemoryError)
                    {
                        memoryCache.clearCache();
                    }

                    return null;
                }
            }
        }

        /**
         * A linear, case-insensitive scan. It is called only from the synchronized queueLoad, so
         * the list does not change during the scan.
         */
        private Boolean isUrlPending(String urlString)
        {
            Boolean isPending = false;

            for (int index = 0; index < pendingUrls.size(); index++)
            {
                if (((String) pendingUrls.get(index)).equalsIgnoreCase(urlString))
                {
                    isPending = true;
                    break;
                }
            }
            return isPending;
        }

        /**
         * Synchronized with removePending, so checking and adding a URL happen as one step. A
         * second view asking for a URL already in flight gets no request of its own and keeps the
         * placeholder until a later bind finds the bitmap in memoryCache.
         */
        private synchronized void queueLoad(String urlString, ImageView imageView)
        {
            if (!isUrlPending(urlString))
            {
                pendingUrls.add(urlString);
                LoadRequest request = new LoadRequest(urlString, imageView);
                executor.submit(new LoadRunnable(request));
            }
        }

        /**
         * Removes only the first case-insensitive match. Pool threads call it through
         * loadBitmapFromUrl, hence the lock.
         */
        private synchronized void removePending(String urlString)
        {
            int index = 0;

            while (index <= pendingUrls.size())
            {
                if (((String)pendingUrls.get(index)).equalsIgnoreCase(urlString))
                {
                    pendingUrls.remove(index);
                    break;
                }
                index++;
            }
        }

        public void displayImage(String urlString, ImageView imageView)
        {
            // The view is tagged before anything else, so any older request for this view now
            // counts as stale and will not overwrite the new image.
            viewTags.put(imageView, urlString);
            Bitmap cachedImage = memoryCache.get(urlString);

            if (cachedImage != null)
            {
                imageView.setImageBitmap(cachedImage);
            }
            else
            {
                queueLoad(urlString, imageView);
                imageView.setImageBitmap(placeholder);
            }
        }

        // A request is stale once its view has been rebound to another URL
        boolean isStaleRequest(LoadRequest request)
        {
            String currentUrl = (String) viewTags.get(request.target);

            // null means the view was never tagged, or it was collected from the weak map.
            return (currentUrl == null || !currentUrl.equals(request.url));
        }

        /**
         * Runs on the main thread. It checks staleness again because the view can be rebound
         * between the post and the run. A null bitmap puts the placeholder back.
         */
        class DisplayRunnable implements Runnable
        {
            Bitmap bitmap;
            LoadRequest request;

            public DisplayRunnable(Bitmap bitmap, LoadRequest request)
            {
                this.bitmap = bitmap;
                this.request = request;
            }

            @Override
            public void run()
            {
                if (isStaleRequest(request))
                {
                    return;
                }

                if (bitmap != null)
                {
                    request.target.setImageBitmap(bitmap);
                }
                else
                {
                    request.target.setImageBitmap(placeholder);
                }
            }
        }

        /**
         * Runs on the pool. Checking before the fetch skips network work for views already
         * rebound. The result is cached before the second check, so a later bind of the same URL
         * can hit memoryCache even when this view no longer wants it.
         */
        class LoadRunnable implements Runnable
        {
            LoadRequest request;

            LoadRunnable(LoadRequest request)
            {
                this.request = request;
            }

            @Override
            public void run()
            {
                try
                {
                    if (isStaleRequest(request))
                    {
                        return;
                    }

                    Bitmap bitmap = loadBitmapFromUrl(request.url);
                    memoryCache.put(request.url, bitmap);

                    if (isStaleRequest(request))
                    {
                        return;
                    }

                    DisplayRunnable displayRunnable = new DisplayRunnable(bitmap, request);
                    mainHandler.post(displayRunnable);
                }
                catch (Throwable throwable)
                {
                    throwable.printStackTrace();
                }
            }
        }

        private class LoadRequest
        {
            public String url;
            public ImageView target;

            public LoadRequest(String url, ImageView target)
            {
                this.url = url;
                this.target = target;
            }
        }
    }

    /**
     * Builds a one-off key. The header name is a fixed prefix plus the first (userId length - 1)
     * characters of the key, and the value interleaves the user id with the key. For a 6-character
     * user id, the name uses the key's first 5 characters. The task receives this fragment, whose
     * onResult passes replies to handleServerMessage.
     */
    private void submitUploadRequest(String targetId, String threadId)
    {
        String secureKey = appState.utils.randomUuid();
        String authHeader = "X-Calnoza-" + secureKey.substring(0, appState.userId.length() - 1);
        String authValue = appState.utils.interleave(appState.userId, secureKey);

        HttpGetTask uploadTask = new HttpGetTask(ChatFragment.this, authHeader, authValue);
        uploadTask.execute(new String[]{appState.serverUrl + "/umrs?uri=" + appState.userId + "&fri=" + Uri.encode(targetId) + "&mt=" + Uri.encode(threadId) + "&sec=" + secureKey});

        pendingTasks.add(uploadTask);
    }

    /**
     * Same key and header scheme as submitUploadRequest, but it calls the gmrs endpoint.
     * loadMessages uses it when the last row is neither enabled nor visible.
     */
    private void submitMediaRequest(String targetId, String threadId)
    {
        String secureKey = appState.utils.randomUuid();
        String authHeader = "X-Calnoza-" + secureKey.substring(0, appState.userId.length() - 1);
        String authValue = appState.utils.interleave(appState.userId, secureKey);

        HttpGetTask mediaTask = new HttpGetTask(ChatFragment.this, authHeader, authValue);
        mediaTask.execute(new String[]{appState.serverUrl + "/gmrs?uri=" + appState.userId + "&fri=" + Uri.encode(targetId) + "&mt=" + Uri.encode(threadId) + "&sec=" + secureKey});

        pendingTasks.add(mediaTask);
    }

    /**
     * Raw AsyncTask: the GET runs in doInBackground and the reply is handled in onPostExecute on
     * the main thread. syncChatState starts it only for a user stored with placeholder avatar
     * data.
     */
    private class FetchThumbTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return postRequest((String[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            handleResponse((String)result);
        }

        protected String postRequest(String... params)
        {
            String xmlResponse = "";
            String urlString = params[0];

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(urlString);

            try
            {
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                while ((line = reader.readLine()) != null)
                {
                    xmlResponse += line;
                }
            }
            catch (Exception ex)
            {
                // Network errors are printed and the reply text stays whatever was read, possibly
                // "", which handleResponse then parses.
                ex.printStackTrace();
            }

            return xmlResponse;
        }

        protected void handleResponse(String response)
        {
            Element rootElement = appState.utils.parseXml(response);
            String requestId = appState.utils.getTagText(rootElement, "requestId");

            // Only a getthumb reply whose ImageFlag is "true" changes state. It sets both fields
            // and writes the avatar to the users table with login status "false".
            if (requestId.equalsIgnoreCase("getthumb"))
            {
                imageFlag = appState.utils.getTagText(rootElement, "ImageFlag");
                if (imageFlag.equalsIgnoreCase("true"))
                {
                    avatarData = appState.utils.getTagText(rootElement, "avatar");
                    chatDatabase.updateUser(chatUserId, imageFlag, avatarData, "false");
                }
            }
        }
    }

    /**
     * Posts a multipart message. The String[] layout is: 0 chat user id, 1 chat user name, 2 text,
     * 3 language code, 4 own id, 5 own name, 6 URL, 7 image flag, 8 timestamp, 9 video flag, 10
     * video id, 11 message id.
     */
    private class SendMessageTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return postRequest((String[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            handleResponse((String)result);
        }

        protected String postRequest(String... params)
        {
            String xmlResponse = "";
            String targetUrl = params[6];
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            try
            {
                // Each text part is percent-encoded with Uri.encode before wrapping, so the server
                // receives encoded text. A space is sent as %20.
                multipartEntity.addPart("ChannelId", new StringBody(Uri.encode(params[0])));
                multipartEntity.addPart("Message", new StringBody(Uri.encode(params[2])));
                multipartEntity.addPart("CurrentUserName", new StringBody(Uri.encode(params[5])));
                multipartEntity.addPart("CurrentUser", new StringBody(Uri.encode(params[4])));
                multipartEntity.addPart("language", new StringBody(Uri.encode(params[3])));
                multipartEntity.addPart("ChatUserName", new StringBody(Uri.encode(params[1])));
                multipartEntity.addPart("mt", new StringBody(Uri.encode(params[8])));
                multipartEntity.addPart("vid", new StringBody(Uri.encode(params[10])));
                multipartEntity.addPart("msgid", new StringBody(Uri.encode(params[11])));
            }
            catch (UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }

            // The video flag is tested first, so a video sends only the thumbnail.
            // sendVideoMessage passes "true" for both flags and takes this branch. An image with
            // flag 7 set sends thumbnail and full picture, and a text message with both "false"
            // sends no file part.
            if (params[9].equalsIgnoreCase("true"))
            {
                multipartEntity.addPart("chtt", new ByteArrayBody(thumbBytes, "Chat_Image_thumb"));
            }
            else if (params[7].equalsIgnoreCase("true"))
            {
                multipartEntity.addPart("chtt", new ByteArrayBody(thumbBytes, "Chat_Image_thumb"));
                multipartEntity.addPart("chti", new ByteArrayBody(fullImageBytes, "Chat_Image_big"));
            }

            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("Content-type", "application/x-www-form-urlencoded;charset=windows-1251");
            HttpPost httpPost = new HttpPost(targetUrl);

            httpPost.setHeader("123", "123");
            try
            {
                httpPost.setEntity(multipartEntity);
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                while ((line = reader.readLine()) != null)
                {
                    xmlResponse += line;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return xmlResponse;
        }

        /**
         * Hides the progress bar first so it goes away whatever the reply holds. The reply's
         * requestId chooses the video, image or text branch. Any exception, including one from
         * views gone after detach, is swallowed.
         */
        protected void handleResponse(String response)
        {
            try
            {
                progressBar.setVisibility(View.GONE);
                // Every '&' is removed before parsing, which keeps a bare ampersand from making
                // the XML ill-formed; entity references lose their '&' too.
                response = response.replace("&", "");
                Element rootElement = appState.utils.parseXml(response);
                String requestId = appState.utils.getTagText(rootElement, "requestId");

                if (requestId.equalsIgnoreCase("HandleChatVideo"))
                {
                    if (appState.utils.getTagText(rootElement, "MsgStatus").equalsIgnoreCase("sent"))
                    {
                        String msgTime = appState.utils.getTagText(rootElement, "MsgTime");
                        String messageTime = appState.utils.normalizeDate(msgTime);
                        String imageSecret = appState.utils.getTagText(rootElement, "ImageSecret");
                        String imageId = appState.utils.getTagText(rootElement, "ImgID");
                        String messageId = appState.utils.getTagText(rootElement, "MsgID");
                        String videoId = appState.utils.getTagText(rootElement, "VideoID");
                        String originalText = "";
                        String timestamp = messageTime;
                        // Picture and video messages are stored only now, after the server reports
                        // them sent. Text messages are stored by appendSentMessage before sending,
                        // and they are only marked sent here.
                        chatDatabase.insertMessage(chatUserId, chatUserName, originalText, getString(R.string.video_tag),
                                appState.language, "sent", "", "true", "true", "true",
                                imageSecret, imageId, "", messageId, "false", messageTime,
                                "true", videoId, "true");

                        messageAdapter.addMessage(new ItemRecord(false, true, true, originalText, "", timestamp, null, imageSecret, imageId, false, true, messageId, true, videoId, true));
                        messageAdapter.notifyDataSetChanged();

                        // Each confirmed message adds one to the persisted count that drives the
                        // upgrade banner.
                        appState.chatCount += 1;
                        appState.putIntSetting("CHATCOUNT", appState.chatCount);

                        // With a threshold of 10, the message that brings the count to 10 runs
                        // this check. Holding 250 coins leaves 150, calls onPremiumStateChanged
                        // and resets the count to 0. Holding 40 shows the banner and keeps the
                        // count, so every later confirmed message shows it again.
                        if (appState.chatCount >= appState.chatCountForAd && callbacks.isLoggedIn() && appState.isRegisteredLongAgo() && appState.showChatAd.equalsIgnoreCase("true"))
                        {
                            if (appState.premiumCoins < 100)
                            {
                                upgradeBanner.setVisibility(View.VISIBLE);
                                leftPanel.setVisibility(View.INVISIBLE);
                                rightPanel.setVisibility(View.INVISIBLE);
                            }
                            else
                            {
                                // Inside this branch the coins are already at least 100, so
                                // exactly 100 are taken.
                                appState.premiumCoins -= (appState.premiumCoins >= 100 ? 100 : 0);
                                appState.putIntSetting("MYPREMIUMCOINS", appState.premiumCoins);
                                callbacks.onPremiumStateChanged(true, "profile");
                                appState.chatCount = 0;
                                appState.putIntSetting("CHATCOUNT", appState.chatCount);
                            }
                        }
                    }
                    else
                    {
                        // A status other than "sent" marks the whole chat in the store as not
                        // sent.
                        chatDatabase.setChatSentStatus(chatUserId, "false");
                    }
                }
                else if (requestId.equalsIgnoreCase("HandleChatImage"))
                {
                    // Unlike the video and text branches, a status other than "sent" here changes
                    // nothing.
                    if (appState.utils.getTagText(rootElement, "MsgStatus").equalsIgnoreCase("sent"))
                    {
                        String msgTime = appState.utils.getTagText(rootElement, "MsgTime");
                        String messageTime = appState.utils.normalizeDate(msgTime);
                        String imageSecret = appState.utils.getTagText(rootElement, "ImageSecret");
                        String imageId = appState.utils.getTagText(rootElement, "ImgID");
                        String messageId = appState.utils.getTagText(rootElement, "MsgID");
                        String originalText = "";
                        String timestamp = messageTime;
                        chatDatabase.insertMessage(chatUserId, chatUserName, originalText, getString(R.string.image_tag),
                                appState.language, "sent", "", "true", "true", "true",
                                imageSecret, imageId, "", messageId, "false", messageTime,
                                "false", "", "true");

                        messageAdapter.addMessage(new ItemRecord(false, true, true, originalText, "", timestamp, null, imageSecret, imageId, false, true, messageId, false, "", true));
                        messageAdapter.notifyDataSetChanged();

                        appState.chatCount += 1;
                        appState.putIntSetting("CHATCOUNT", appState.chatCount);

                        if (appState.chatCount >= appState.chatCountForAd && callbacks.isLoggedIn() && appState.isRegisteredLongAgo() && appState.showChatAd.equalsIgnoreCase("true"))
                        {
                            if (appState.premiumCoins < 100)
                            {
                                upgradeBanner.setVisibility(View.VISIBLE);
                                leftPanel.setVisibility(View.INVISIBLE);
                                rightPanel.setVisibility(View.INVISIBLE);
                            }
                            else
                            {
                                appState.premiumCoins -= (appState.premiumCoins >= 100 ? 100 : 0);
                                appState.putIntSetting("MYPREMIUMCOINS", appState.premiumCoins);
                                callbacks.onPremiumStateChanged(true, "profile");
                                appState.chatCount = 0;
                                appState.putIntSetting("CHATCOUNT", appState.chatCount);
                            }
                        }
                    }
                }
                else if (requestId.equalsIgnoreCase("HandleChatMessage"))
                {
                    if (appState.utils.getTagText(rootElement, "MsgStatus").equalsIgnoreCase("sent"))
                    {
                        String msgTime = appState.utils.getTagText(rootElement, "MsgTime");
                        String messageTime = appState.utils.normalizeDate(msgTime);
                        String messageText = appState.utils.getTagText(rootElement, "Msg");
                        String messageId = appState.utils.getTagText(rootElement, "MsgID");
                        // The text row already exists from appendSentMessage. The reply's MsgID is
                        // the id sent as msgid, so it matches that row's footer and flips its
                        // status icon from hollow to acknowledged.
                        chatDatabase.setMessageSentStatus(chatUserId, messageId, "true");
                        messageAdapter.markMessageAcknowledged(messageId);
                        messageAdapter.notifyDataSetChanged();
                        appState.chatCount += 1;
                        appState.putIntSetting("CHATCOUNT", appState.chatCount);

                        if (appState.chatCount >= appState.chatCountForAd && callbacks.isLoggedIn() && appState.isRegisteredLongAgo() && appState.showChatAd.equalsIgnoreCase("true"))
                        {
                            if (appState.premiumCoins < 100)
                            {
                                upgradeBanner.setVisibility(View.VISIBLE);
                                leftPanel.setVisibility(View.INVISIBLE);
                                rightPanel.setVisibility(View.INVISIBLE);
                            }
                            else
                            {
                                appState.premiumCoins -= (appState.premiumCoins >= 100 ? 100 : 0);
                                appState.putIntSetting("MYPREMIUMCOINS", appState.premiumCoins);
                                callbacks.onPremiumStateChanged(true, "profile");
                                appState.chatCount = 0;
                                appState.putIntSetting("CHATCOUNT", appState.chatCount);
                            }
                        }
                    }
                    else
                    {
                        chatDatabase.setChatSentStatus(chatUserId, "false");
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Posts a coin transfer. The String[] layout is: 0 chat user id, 1 amount, 2 own id, 3 own
     * name, 4 URL, 5 timestamp, 6 message id, 7 one-off key. The key is sent both as the sec part
     * and as the base of the same header scheme submitUploadRequest uses.
     */
    private class SendTokensTask extends AsyncTask
    {
        protected String postRequest(String... params)
        {
            String xmlResponse = "";
            String targetUrl = params[4];
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            try
            {
                multipartEntity.addPart("ChannelId", new StringBody(Uri.encode(params[0])));
                multipartEntity.addPart("Message", new StringBody(Uri.encode(params[1])));
                multipartEntity.addPart("CurrentUserName", new StringBody(Uri.encode(params[3])));
                multipartEntity.addPart("CurrentUser", new StringBody(Uri.encode(params[2])));
                multipartEntity.addPart("mt", new StringBody(Uri.encode(params[5])));
                multipartEntity.addPart("msgid", new StringBody(Uri.encode(params[6])));
                multipartEntity.addPart("sec", new StringBody(Uri.encode(params[7])));
            }
            catch (UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }

            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("Content-type", "application/x-www-form-urlencoded;charset=windows-1251");
            HttpPost httpPost = new HttpPost(targetUrl);
            String authHeader = "X-Calnoza-" + params[7].substring(0, appState.userId.length() - 1);
            String authValue = appState.utils.interleave(appState.userId, params[7]);
            httpPost.setHeader(authHeader, authValue);

            try
            {
                httpPost.setEntity(multipartEntity);
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    xmlResponse += line;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return xmlResponse;
        }

        /**
         * On a confirmed HandleSentTokens reply, the local coin row is acknowledged by MsgID and
         * the host is told with (false, "EarnMoney"). A failure marks the chat not sent.
         */
        protected void handleResponse(String response)
        {
            try
            {
                progressBar.setVisibility(View.GONE);
                response = response.replace("&", "");
                Element rootElement = appState.utils.parseXml(response);
                String requestId = appState.utils.getTagText(rootElement, "requestId");

                if (requestId.equalsIgnoreCase("HandleSentTokens"))
                {
                    if (appState.utils.getTagText(rootElement, "MsgStatus").equalsIgnoreCase("sent"))
                    {
                        String msgTime = appState.utils.getTagText(rootElement, "MsgTime");
                        String messageTime = appState.utils.normalizeDate(msgTime);
                        String messageId = appState.utils.getTagText(rootElement, "MsgID");
                        chatDatabase.setMessageSentStatus(chatUserId, messageId, "true");
                        messageAdapter.markMessageAcknowledged(messageId);
                        messageAdapter.notifyDataSetChanged();
                        callbacks.onPremiumStateChanged(false, "EarnMoney");
                    }
                    else
                    {
                        chatDatabase.setChatSentStatus(chatUserId, "false");
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return postRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            handleResponse((String) result);
        }
    }

    /**
     * Uses the system photo picker, limited to images, where it is available. Otherwise it uses an
     * ACTION_PICK chooser for local images. Both results end in saveBackgroundImage.
     */
    public void openImagePicker(int reqCode)
    {
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getActivity()))
        {
            pickMediaLauncher.launch(new androidx.activity.result.PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        }
        else
        {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            pickFileLauncher.launch(Intent.createChooser(intent, "Select Picture"));
        }
    }

    /**
     * Offers two choices: the positive button starts permission and picking for a new background
     * and tells the host through onChatCleared; the negative button removes the custom background
     * and clears its saved flag.
     */
    public void showClearChatDialog()
    {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.dialog_Theme_Dialog);

        alertDialogBuilder.setTitle(getString(R.string.titles));
        alertDialogBuilder.setMessage(getString(R.string.dialog_select_image_source));

        alertDialogBuilder.setPositiveButton(getString(R.string.gallery), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                requestStoragePermission(94);
                callbacks.onChatCleared();
                dialogInterface.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.gallery_default), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                backgroundView.setImageDrawable(null);
                appState.putStringSetting("MYCHATBGFLAG", "false");
                dialogInterface.dismiss();
            }
        });

        alertDialogBuilder.create().show();
    }

    /**
     * Runs only when a user id is loaded. A user new to the store is inserted with the argument
     * data, or with placeholders while a thumbnail fetch starts. A known user is updated only when
     * hasInfo is "true". Columns 2 and 3 are then read back into imageFlag and avatarData, so
     * stored values win over arguments.
     */
    public void syncChatState()
    {
        if (appState.userId != null)
        {
            if (chatDatabase.isNewUser(chatUserId))
            {
                if (hasInfo.equalsIgnoreCase("true"))
                {
                    chatDatabase.insertUser(chatUserId, chatUserName, imageFlag, avatarData, loginStatus);
                }
                else
                {
                    imageFlag = "false";
                    chatDatabase.insertUser(chatUserId, chatUserName, "false", "nothing", "false");
                    // The fetch finishes later and writes the avatar to the store and to the
                    // fields, after the read-back below has already run.
                    fetchThumbnail();
                }
            }
            else if (hasInfo.equalsIgnoreCase("true"))
            {
                chatDatabase.updateUser(chatUserId, imageFlag, avatarData, loginStatus);
            }

            Cursor userInfoCursor = appState.messageStore.queryUser(chatUserId);

            if (userInfoCursor != null && userInfoCursor.getCount() > 0)
            {
                userInfoCursor.moveToFirst();
                imageFlag = userInfoCursor.getString(2);
                avatarData = userInfoCursor.getString(3);
            }
        }
    }

    /**
     * The row is created locally as a coin row, so getView shows the amount from its badge, here
     * the amount plus two spaces ("25" becomes "25  "). The same UUID becomes the row's message id
     * and the posted msgid, so the reply's MsgID finds the row.
     */
    public void sendTokens(String tokenCount)
    {
        String isoTimestamp = appState.utils.formatOffsetTime(appState.serverTimeOffset);
        String messageId = UUID.randomUUID().toString();
        String secureKey = appState.utils.randomUuid();
        String accentedText = tokenCount + "  ";
        String threadId = messageId;
        appendSentMessage("coins", "tokens", "false", "false", "false", "", "", "", messageId, "false", isoTimestamp, "false", accentedText, "false");
        new SendTokensTask().execute(new String[]{chatUserId, tokenCount,
                appState.userId, appState.userName,
                appState.serverUrl + "/stk", isoTimestamp,
                threadId, secureKey});
    }

    /**
     * A false isLoggedIn asks the host to log in, and the text below is still handled. The input
     * is cleared even for blank text. Non-blank text is stored and shown with an unacknowledged
     * icon before the post, and the reply later marks it sent by message id.
     */
    public void sendTextMessage()
    {
        if (!callbacks.isLoggedIn())
        {
            callbacks.onLoginRequested();
        }
        String originalText = messageInput.getText().toString().trim();
        messageInput.setText("");

        if (!originalText.trim().isBlank())
        {
            String isoTimestamp = appState.utils.formatOffsetTime(appState.serverTimeOffset);
            String messageId = UUID.randomUUID().toString();
            String accentedText = originalText;
            String threadId = messageId;
            appendSentMessage(accentedText, accentedText, "false", "false", "false", "", "", "", messageId, "false", isoTimestamp, "false", "", "false");
            // Follows SendMessageTask's layout: plain text to /sc, image and video flags "false",
            // no video id, and the row's message id last.
            new SendMessageTask().execute(new String[]{chatUserId, chatUserName,
                    originalText, appState.languageCode,
                    appState.userId, appState.userName,
                    appState.serverUrl + "/sc", "false", isoTimestamp, "false", "", threadId});
        }
    }

    private void fetchThumbnail()
    {
        new FetchThumbTask().execute(new String[]{appState.serverUrl + "/getThumb?UserName=" + chatUserId});
    }

    /**
     * Marks the row whose timestamp equals messageTime. The chatUserId argument is not consulted.
     */
    public void onMessageStatusChanged(String chatUserId, String messageTime)
    {
        messageAdapter.markMessageSelected(messageTime);
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Adds an incoming row at the end, clears earlier read marks with "" and marks the chat read.
     * It then reports the thread id through the gmrs-style request, and puts focus back on any
     * draft text.
     */
    public void onMediaAdded(String messageId, String messageStatus, String threadId)
    {
        messageAdapter.markMessageSelected("");

        String isoTimestamp = appState.utils.formatOffsetTime(appState.serverTimeOffset);
        messageAdapter.addMessage(new ItemRecord(true, false, false, messageId, messageStatus, isoTimestamp, null, "", "", false, false, threadId, false, "", false));
        chatDatabase.markChatRead(chatUserId);
        submitUploadRequest(chatUserId, threadId);

        if (messageInput.getText().length() > 0)
        {
            messageInput.requestFocus();
        }
    }

    /**
     * The new row's id is the own user id joined to the timestamp with "_", for example "u42_"
     * followed by the timestamp.
     */
    public void onVideoMessageAdded(String secret, String imageId, String threadId)
    {
        String isoTimestamp = appState.utils.formatOffsetTime(appState.serverTimeOffset);
        String videoId = appState.userId + "_" + isoTimestamp;
        messageAdapter.addMessage(new ItemRecord(true, true, false, "", getString(R.string.media_received), isoTimestamp, null, secret, imageId, false, false, videoId, false, "", false));
        messageAdapter.markMessageSelected("");
        chatDatabase.markChatRead(chatUserId);
        submitUploadRequest(chatUserId, threadId);

        if (messageInput.getText().length() > 0)
        {
            messageInput.requestFocus();
        }
    }

    public void onTokenMessageAdded(String messageId, String threadId)
    {
        messageAdapter.markMessageSelected("");
        String isoTimestamp = appState.utils.formatOffsetTime(appState.serverTimeOffset);
        messageAdapter.addMessage(new ItemRecord(true, false, false, "coins", "tokens", isoTimestamp, null, "", "", false, false, threadId, false, messageId, false));
        chatDatabase.markChatRead(chatUserId);
        submitUploadRequest(chatUserId, threadId);

        if (messageInput.getText().length() > 0)
        {
            messageInput.requestFocus();
        }
    }

    /**
     * Handles replies from HttpGetTask. A "yes" ReadMessageStatus moves the read mark to the
     * message's normalized time. updateMessageReadStatus is passed to the host. chatai marks a
     * reply-acknowledged message sent by MsgID. Other requestIds are ignored.
     */
    public void handleServerMessage(String response)
    {
        Element rootElement = appState.utils.parseXml(response);
        String action = appState.utils.getTagText(rootElement, "requestId");

        if (action.equalsIgnoreCase("ReadMessageStatus"))
        {
            if (appState.utils.getTagText(rootElement, "ReadStatus").equalsIgnoreCase("yes"))
            {
                chatDatabase.markChatRead(chatUserId);
                // The store is keyed by MsgID; markMessageSelected compares the normalized MsgTime
                // against each row's url.
                chatDatabase.markMessageReadByFriend(appState.utils.getTagText(rootElement, "MsgID"));
                messageAdapter.markMessageSelected(appState.utils.normalizeDate(appState.utils.getTagText(rootElement, "MsgTime")));
                messageAdapter.notifyDataSetChanged();
            }
        }
        else if (action.equalsIgnoreCase("updateMessageReadStatus"))
        {
            callbacks.onReadStatusUpdated();
            callbacks.onMessagesUpdated();
        }
        else if (action.equalsIgnoreCase("chatai"))
        {
            String messageId = appState.utils.getTagText(rootElement, "MsgID");
            chatDatabase.setMessageSentStatus(chatUserId, messageId, "true");
            messageAdapter.markMessageAcknowledged(messageId);
            messageAdapter.notifyDataSetChanged();
        }
    }

    public void copyToClipboard(Context c, String txtToCopy)
    {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", txtToCopy);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Does nothing if the store already holds messageId, so a repeated send with the same id adds
     * no second row. Otherwise it stores the row as "sent", not yet confirmed, and appends it to
     * the adapter. Text is Uri-decoded before storing and showing.
     */
    private void appendSentMessage(String originalText, String transText, String isImage, String isVideo, String isImageLoaded, String imageSecret, String imageId, String videoId, String messageId, String isSent, String isoTimestamp, String isReadByFriend, String accentedText, String isRead)
    {
        if (!appState.messageStore.messageExists(messageId))
        {
            chatDatabase.insertMessage(chatUserId, chatUserName, Uri.decode(originalText), Uri.decode(transText),
                    appState.language, "sent", "", "true", "false", "",
                    "", "", "", messageId, "false", isoTimestamp,
                    "false", accentedText, "false");

            messageAdapter.addMessage(new ItemRecord(false, false, false, Uri.decode(originalText), Uri.decode(transText), isoTimestamp, null, "", "", false, false, messageId, false, accentedText, false));
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes a quality-50 JPEG to the app's private files and decodes it back from there. The
     * shown background is the compressed copy that onCreateView will reload next time. A failed
     * write is swallowed, and the flag is set either way.
     */
    private void saveBackgroundImage(Bitmap bitmap)
    {
        try
        {
            OutputStream stream = context.openFileOutput("background_custom" + ".jpg", Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        }
        catch (Exception ex)
        {
        }

        File savedImage = new File(context.getFilesDir(), "background_custom" + ".jpg");
        Uri savedUri = Uri.fromFile(savedImage);
        Bitmap loadedBitmap = BitmapFactory.decodeFile(savedUri.getPath());
        Drawable drawable = new BitmapDrawable(getResources(), loadedBitmap);
        appState.putStringSetting("MYCHATBGFLAG", "true");
        backgroundView.setImageDrawable(drawable);
    }

    /**
     * Below API 31, WRITE_EXTERNAL_STORAGE is requested through permissionLauncher when it is not
     * yet granted, and handlePermissionResult opens the picker on a grant. At API 31 and above, or
     * when it is already granted, the picker opens at once.
     */
    public void requestStoragePermission(int reqCode)
    {
        if (Build.VERSION.SDK_INT < 31)
        {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                permissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            else
            {
                openImagePicker(1);
            }
        }
        else
        {
            openImagePicker(1);
        }
    }

    /**
     * Clears the adapter before the store and resets paging, so a scroll during the delete finds
     * nothing to page in.
     */
    public void clearChatHistory()
    {
        messageAdapter.clearMessages();
        loadedCount = 0;
        messageAdapter.notifyDataSetChanged();
        chatDatabase.deleteMessagesForChat(chatUserId);
    }

    public void notifyChatOpened()
    {
        callbacks.onChatSelected(chatUserId);
    }

    // Loads the next page of stored messages, starting at loadedCount
    public void loadMessages(Boolean allowRescroll)
    {
        int scrollPosition = 0;
        Cursor messageCursor = chatDatabase.queryMessages(chatUserId);

        // A page is read only while loadedCount is a valid cursor position; with 40 rows,
        // loadedCount 40 stops paging.
        if (messageCursor != null && loadedCount <= messageCursor.getCount() - 1)
        {
            messageCursor.moveToFirst();
            int originalTextIndex = messageCursor.getColumnIndex("origText");
            int transTextIndex = messageCursor.getColumnIndex("transText");
            int typeIndex = messageCursor.getColumnIndex("type");
            int localWhenIndex = messageCursor.getColumnIndex("localWhen");
            int isImageIndex = messageCursor.getColumnIndex("isImage");
            int isVideoIndex = messageCursor.getColumnIndex("isVideo");
            int isImageLoadedIndex = messageCursor.getColumnIndex("isImageLoaded");
            int imageSecretIndex = messageCursor.getColumnIndex("ImageSecret");
            int imageIdIndex = messageCursor.getColumnIndex("ImageId");
            int videoIdIndex = messageCursor.getColumnIndex("VideoId");
            int chatImageAvatarIndex = messageCursor.getColumnIndex("chatImageAvatar");
            int isReadByFriendIndex = messageCursor.getColumnIndex("isReadByFriend");
            int isReadIndex = messageCursor.getColumnIndex("isRead");
            int isSentIndex = messageCursor.getColumnIndex("isSent");
            int messageIdIndex = messageCursor.getColumnIndex("MessageId");

            if (messageCursor.isFirst())
            {
                // Reads from position loadedCount through loadedCount+15, which is 16 rows, or
                // fewer at the end. With 40 rows, pages start at 0, 16 and 32, and the last page
                // holds 8 rows.
                messageCursor.moveToPosition(loadedCount);
                int loopIndex = 0;

                do
                {
                    loopIndex++;
                    String isImage = messageCursor.getString(isImageIndex);
                    String isVideo = messageCursor.getString(isVideoIndex);
                    Boolean isImageLoaded = false;
                    Bitmap imageBitmap = null;
                    String imageSecret = "";
                    String imageId = "";

                    // Only image rows marked loaded carry a base64 bitmap in chatImageAvatar.
                    // Other image rows keep just their secret and id, so getView fetches them.
                    if (isImage.equalsIgnoreCase("true"))
                    {
                        if (messageCursor.getString(isImageLoadedIndex).equalsIgnoreCase("true"))
                        {
                            isImageLoaded = true;
                            String base64Image = messageCursor.getString(chatImageAvatarIndex);
                            byte[] imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
                            imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        }
                        imageSecret = messageCursor.getString(imageSecretIndex);
                        imageId = messageCursor.getString(imageIdIndex);
                    }

                    String videoId = messageCursor.getString(videoIdIndex);
                    String messageType = String.valueOf(messageCursor.getString(typeIndex));
                    String messageId = "";

                    if (messageCursor.getString(messageIdIndex) != null)
                    {
                        messageId = messageCursor.getString(messageIdIndex).toString();
                    }

                    if (messageType.equals("received"))
                    {
                        Boolean isRead = false;
                        if (messageCursor.getString(isReadIndex) != null && messageCursor.getString(isReadIndex).equalsIgnoreCase("true"))
                        {
                            isRead = true;
                        }
                        // Each row goes in at index 0, so the adapter holds the page in reverse
                        // cursor order above the rows already shown. Received rows take the read
                        // flag, and other rows take read-by-friend and sent flags, each true only
                        // for the exact text "true".
                        messageAdapter.insertMessage(0, new ItemRecord(true, isImage.equalsIgnoreCase("true"),
                                isImageLoaded, messageCursor.getString(originalTextIndex).toString(), messageCursor.getString(transTextIndex).toString(), String.valueOf(messageCursor.getString(localWhenIndex)), imageBitmap, imageSecret, imageId, false, isRead, messageId, isVideo.equalsIgnoreCase("true"), videoId, true));
                    }
                    else
                    {
                        boolean isReadByFriendFlag = messageCursor.getString(isReadByFriendIndex) != null && messageCursor.getString(isReadByFriendIndex).equalsIgnoreCase("true");
                        boolean isSentFlag = messageCursor.getString(isSentIndex) != null && messageCursor.getString(isSentIndex).equalsIgnoreCase("true");

                        messageAdapter.insertMessage(0, new ItemRecord(false, isImage.equalsIgnoreCase("true"),
                                isImageLoaded, messageCursor.getString(originalTextIndex).toString(), messageCursor.getString(transTextIndex).toString(), String.valueOf(messageCursor.getString(localWhenIndex)), imageBitmap, imageSecret, imageId, isReadByFriendFlag, false, messageId, isVideo.equalsIgnoreCase("true"), videoId, isSentFlag));
                    }
                }
                while (messageCursor.moveToNext() && messageCursor.getPosition() <= loadedCount + 15);

                scrollPosition = loopIndex;
            }

            // After the loop the position is one past the last row read, or the cursor count at
            // the end, so it is exactly where the next page starts.
            loadedCount = messageCursor.getPosition();
            messageCursor.close();

            if (allowRescroll)
            {
                // This is ArrayAdapter's clear, which this adapter does not override. It empties
                // only the base storage, and the rows just inserted stay in the adapter's own
                // list.
                messageAdapter.clear();
                messageAdapter.notifyDataSetChanged();
                // totalCount is refreshed only on this path; the scroll listener compares it with
                // loadedCount to decide whether more pages exist.
                totalCount = messageCursor.getCount();
                // Adding 1 for the list's leading row keeps the view on the row that was at the
                // top before the page was prepended. After 16 new rows, position 17 is selected.
                messageList.setSelection(scrollPosition + 1);
            }
        }

        // The last adapter row decides which request goes out. An enabled, unpinned row marks the
        // chat read and sends the umrs request. A row neither enabled nor visible sends the gmrs
        // request. Both requests use the row's footer.
        if (messageAdapter.getCount() >= 1)
        {
            int lastIndex = messageAdapter.getCount() - 1;
            ItemRecord lastItem = messageAdapter.getItem(lastIndex);
            if (lastItem.enabled && !lastItem.pinned)
            {
                chatDatabase.markChatRead(chatUserId);
                submitUploadRequest(chatUserId, lastItem.footer);
            }
            if (!lastItem.enabled && !lastItem.visible)
            {
                submitMediaRequest(chatUserId, lastItem.footer.toString());
            }
        }

        if (isTabVisible())
        {
            callbacks.onChatSelected(chatUserId);
        }

        if (messageInput.getText().length() > 0)
        {
            messageInput.requestFocus();
        }
    }

    /**
     * Builds and keeps only the thumbnail, then asks the host for the source so it can upload the
     * video. The thumbBytes left here are what sendVideoMessage later posts, so this must run
     * first.
     */
    public void prepareImagePreview(Bitmap bitmap)
    {
        progressBar.setVisibility(View.VISIBLE);
        appState.utils.formatOffsetTime(appState.serverTimeOffset);

        Bitmap tmpimage = appState.utils.cropCenter(bitmap, 100, 100);
        int quality = 100;
        thumbBytes = appState.utils.compressJpeg(tmpimage, quality);
        messageInput.setText("");
        callbacks.onImageSourceRequested(calledFrom.equalsIgnoreCase("ProfileTab") ? "profile" : "Chat");
    }

    /**
     * Both JPEGs are made at quality 100 before the post. Text and video id are empty, the image
     * flag is "true" and a fresh UUID is the message id. No local row appears until the
     * HandleChatImage reply, which also hides the progress bar.
     */
    public void sendImageMessage(Bitmap bitmap)
    {
        if (!callbacks.isLoggedIn())
        {
            callbacks.onLoginRequested();
        }
        progressBar.setVisibility(View.VISIBLE);
        String messageTime = appState.utils.formatOffsetTime(appState.serverTimeOffset);
        Bitmap tmpimage = appState.utils.cropCenter(bitmap, 100, 100);
        int quality = 100;
        thumbBytes = appState.utils.compressJpeg(tmpimage, quality);
        messageInput.setText("");
        fullImageBytes = appState.utils.compressJpeg(bitmap, quality);

        String messageTypeLabel = "";
        new SendMessageTask().execute(new String[]{chatUserId, chatUserName,
                messageTypeLabel, appState.languageCode,
                appState.userId, appState.userName,
                appState.serverUrl + "/hci", "true", messageTime, "false", messageTypeLabel, UUID.randomUUID().toString()});
    }

    /**
     * Takes the smaller of the rounded height and width ratios, so neither side drops below the
     * target. For 3000x4000 against 1080x1920, the ratios are 3 and 2, giving 2. BitmapFactory
     * rounds a value that is not a power of two down, so 3 would act as 2.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int inSampleSize;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth)
        {
            int heightRatio = Math.round((float)height / (float)reqHeight);
            int widthRatio = Math.round((float)width / (float)reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        else
        {
            inSampleSize = 1;
        }

        return inSampleSize;
    }

    /**
     * Outside a profile tab the chat always counts as visible. Inside one, the parent must be
     * visible and its pager must be on page 0 of a one-page adapter or page 1 of a four-page
     * adapter.
     */
    public Boolean isTabVisible()
    {
        Boolean isVisible = false;

        if (calledFrom.equalsIgnoreCase("ProfileTab"))
        {
            if (getParentFragment().isVisible())
            {
                ProfileDialog profileDialog = (ProfileDialog)getParentFragment();
                if (profileDialog.viewPager.getCurrentItem() == 0 && profileDialog.pagerAdapter.getCount() == 1) {
                    isVisible = true;
                }
                else if (profileDialog.viewPager.getCurrentItem() == 1 && profileDialog.pagerAdapter.getCount() == 4) {
                    isVisible = true;
                }
            }
        }
        else
        {
            isVisible = true;
        }

        return isVisible;
    }

    /**
     * Posts to /hcv with both flags "true", so only the thumbnail from prepareImagePreview is
     * sent, alongside the video id the host returned.
     */
    public void sendVideoMessage(String videoId)
    {
        if (!callbacks.isLoggedIn())
        {
            callbacks.onLoginRequested();
        }
        String isoTimestamp = appState.utils.formatOffsetTime(appState.serverTimeOffset);
        String messageId = UUID.randomUUID().toString();
        String threadId = messageId;
        new SendMessageTask().execute(new String[]{chatUserId, chatUserName,
                "", appState.languageCode,
                appState.userId, appState.userName,
                appState.serverUrl + "/hcv", "true", isoTimestamp, "true", videoId, threadId});
    }

    public void showChatPanels()
    {
        leftPanel.setVisibility(View.VISIBLE);
        rightPanel.setVisibility(View.VISIBLE);
        upgradeBanner.setVisibility(View.INVISIBLE);
    }

    /**
     * The send button accepts a non-empty amount no larger than the current premium coins. With
     * 120 coins, "50" starts sendTokens and closes the dialog, while "200" does nothing and leaves
     * the dialog open.
     */
    public void showBuyCoinsDialog()
    {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_coins_counter);

        ImageButton sendCoinsButton = (ImageButton) dialog.findViewById(R.id.closeCoinsCountBtn);
        Button upgradeButton = (Button) dialog.findViewById(R.id.btnAddMoreCoinsBank);
        EditText coinsInput = (EditText) dialog.findViewById(R.id.edCoinsAmount);
        TextView titleText = (TextView) dialog.findViewById(R.id.titleText);

        titleText.setText(getString(R.string.chat_coins) + " : " + appState.premiumCoins);
        upgradeButton.setText("+ " + getString(R.string.chat_coins));

        upgradeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                callbacks.onEarnCoinsRequested();
                callbacks.logEvent("EarnMoney", "Normal", "addcoin");
            }
        });

        sendCoinsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String inputText = coinsInput.getText().toString();
                if (!inputText.isEmpty() && Integer.parseInt(inputText) <= appState.premiumCoins)
                {
                    sendTokens(inputText);
                    progressBar.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        chatDatabase = appState.messageStore;
        rootView = inflater.inflate(R.layout.fragment_chat_tab, null);
        backgroundView = (ImageView) rootView.findViewById(R.id.chatBg);

        RelativeLayout inputContainer = (RelativeLayout) rootView.findViewById(R.id.inputHolder);

        // A snapshot of the premium coins; later spending updates appState, not this field.
        coins = appState.premiumCoins;

        // Creating the adapter also creates its ImageLoader, which replaces memoryCache and
        // diskCache.
        messageAdapter = new MessageAdapter(context, R.layout.chat_bubble);
        progressBar = (ProgressBar) rootView.findViewById(R.id.detailsProgBar);

        messageList = (PullToRefreshListView2) rootView.findViewById(R.id.messageList);
        upgradeBanner = (RelativeLayout) rootView.findViewById(R.id.layoutUpgradeBanner);
        leftPanel = (LinearLayout) rootView.findViewById(R.id.leftBanner);
        rightPanel = (LinearLayout) rootView.findViewById(R.id.rightBanner);
        primaryButton = (Button) rootView.findViewById(R.id.btnUpgrade);
        secondaryButton = (Button) rootView.findViewById(R.id.btnEarnMoney);
        buyCoinsButton = (ImageButton) rootView.findViewById(R.id.closeCoinsCountBtn);

        TextView titleText = (TextView) rootView.findViewById(R.id.titleText);

        messageList.setSelector(android.R.color.transparent);
        messageList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // onScroll fires repeatedly. Paging starts only near the top, within the first
                // three positions, and only while rows remain. With totalCount 40 and loadedCount
                // 16, reaching the top loads rows 16 to 31.
                if (firstVisibleItem <= 2 && totalCount > loadedCount)
                {
                    loadMessages(true);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState)
            {
            }
        });

        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                selectedPosition = position;

                // The list's leading row makes positions start at 1, so 1 is subtracted before
                // reading the adapter.
                if (messageAdapter.isImageMessage(selectedPosition - 1))
                {
                    Bitmap sourceImage = null;
                    String imageSecret = messageAdapter.getImageSecret(selectedPosition - 1);
                    String keyId = messageAdapter.getKeyId(selectedPosition - 1);
                    callbacks.onMessageSelected(sourceImage, imageSecret, keyId, false, false);
                }
            }
        });

        // Stacking from the bottom with always-scroll transcript mode keeps the newest row in view
        // as rows are added.
        messageList.setStackFromBottom(true);
        messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messageList.setAdapter(messageAdapter);

        messageInput = (EditText) rootView.findViewById(R.id.messageEdit);

        messageInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the ACTION_DOWN of Enter sends, so one key press sends one message; other
                // keys return false and type normally.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    sendTextMessage();
                    return true;
                }
                return false;
            }
        });

        messageInput.setHint(appState.typeHint);

        Button clearBtn = (Button) rootView.findViewById(R.id.btnClear);

        clearBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showClearChatDialog();
            }
        });

        buyCoinsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showBuyCoinsDialog();
            }
        });

        sendButton = (ImageButton) rootView.findViewById(R.id.btnSend);

        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendTextMessage();
            }
        });

        ImageButton extraMenu = (ImageButton) rootView.findViewById(R.id.MoreMenu);

        // The banner and its buttons are set up only for users registered long ago. The fixed chat
        // id compared below wires only primaryButton, and every other chat also wires
        // secondaryButton to earning coins.
        if (appState.isRegisteredLongAgo())
        {
            if (!callbacks.isLoggedIn())
            {
                callbacks.onLoginRequested();
            }

            if (chatUserId.equalsIgnoreCase("CalnozaAI"))
            {
                primaryButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        callbacks.onOpenChatRequested("Chat");
                    }
                });

                if (appState.chatCount >= appState.chatCountForAd && callbacks.isLoggedIn() && appState.showChatAd.equalsIgnoreCase("true") && appState.premiumCoins < 100)
                {
                    leftPanel.setVisibility(View.INVISIBLE);
                    rightPanel.setVisibility(View.INVISIBLE);
                    upgradeBanner.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                primaryButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        callbacks.onOpenChatRequested("Chat");
                    }
                });
                secondaryButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        callbacks.onEarnCoinsRequested();
                        callbacks.logEvent("EarnMoney", "Normal", "addcoin");
                    }
                });

                if (appState.chatCount >= appState.chatCountForAd && callbacks.isLoggedIn() && appState.showChatAd.equalsIgnoreCase("true") && appState.premiumCoins < 100)
                {
                    leftPanel.setVisibility(View.INVISIBLE);
                    rightPanel.setVisibility(View.INVISIBLE);
                    upgradeBanner.setVisibility(View.VISIBLE);
                }
            }
        }

        // The media menu is hidden for that same fixed chat id.
        extraMenu.setVisibility(chatUserId.equalsIgnoreCase("CalnozaAI") ? View.GONE : View.VISIBLE);

        extraMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View button)
            {
                PopupMenu popupMenu = new PopupMenu(getActivity(), button);

                // Forces the popup menu to show item icons
                try
                {
                    Field[] fields = popupMenu.getClass().getDeclaredFields();

                    for (Field field : fields)
                    {
                        if ("mPopup".equals(field.getName()))
                        {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popupMenu);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // Each item only asks the host to act through logEvent, with "profile" or
                        // "Chat" in the data; the fragment itself starts no upload here.
                        switch (item.getItemId())
                        {
                            case R.id.TCall:
                                callbacks.logEvent("Upload Image", "Normal", (calledFrom.equalsIgnoreCase("ProfileTab") ? "profile" : "Chat") + "rrqqss<>ssqqrrImage");
                                return true;
                            case R.id.TLaterAll:
                                callbacks.logEvent("Upload Image", "Normal", (calledFrom.equalsIgnoreCase("ProfileTab") ? "profile" : "Chat") + "rrqqss<>ssqqrrCamera");
                                return true;
                            case R.id.TAllday:
                                callbacks.logEvent("Upload Video", "Normal", (calledFrom.equalsIgnoreCase("ProfileTab") ? "profile" : "Chat"));
                                return true;
                            case R.id.TadultImage:
                                callbacks.logEvent("paint", "Normal", (calledFrom.equalsIgnoreCase("ProfileTab") ? "profile" : "Chat"));
                                return true;
                            case R.id.TAdultVideo:
                                callbacks.logEvent("Upload Video File", "Normal", (calledFrom.equalsIgnoreCase("ProfileTab") ? "profile" : "Chat"));
                                return true;
                            default:
                                return false;
                        }
                    }
                });

                popupMenu.show();
            }
        });

        // Reloads the saved background at sample size 1 with no crop, since saveBackgroundImage
        // stored it already fitted. A decode failure leaves the view empty.
        if (appState.chatBackgroundFlag)
        {
            if (context.getFilesDir() + "/background_custom" + ".jpg" != null)
            {
                try
                {
                    Bitmap tmpImage = decodeCroppedBitmap(context.getFilesDir() + "/background_custom" + ".jpg", 1, false);
                    Drawable mDrawable = new BitmapDrawable(getResources(), tmpImage);
                    backgroundView.setImageDrawable(mDrawable);
                }
                catch (Exception ex)
                {
                }
            }
        }

        // Runs after the views exist, so the user record is synced before onResume loads messages.
        syncChatState();

        appState.cancelChatNotification();

        callbacks.onScreenChanged("Chats", appState.hasNewItems());
        // Registering the list for context menus routes long presses to onCreateContextMenu below.
        registerForContextMenu(messageList);
        messageList.setOnCreateContextMenuListener(this);
        // The picture or video that the host hands back for this chat (its media screens'
        // result) is sent
        getActivity().getSupportFragmentManager().setFragmentResultListener(calledFrom.equalsIgnoreCase("ProfileTab") ? "profile" : "Chat", getViewLifecycleOwner(), new FragmentResultListener()
        {
            @Override
            public void onFragmentResult(String from, Bundle media)
            {
                sendMedia(media);
            }
        });
        return rootView;
    }

    /**
     * A video (a link with its thumbnail) has its thumbnail prepared, and the host uploads it; the
     * id it hands back then goes as a video message. Anything else goes as a picture.
     */
    private void sendMedia(Bundle media)
    {
        if (media.getString("videoId") != null)
        {
            sendVideoMessage(media.getString("videoId"));
        }
        else if (media.getString("link") != null)
        {
            prepareImagePreview((Bitmap) media.getParcelable("bitmap"));
        }
        else
        {
            sendImageMessage((Bitmap) media.getParcelable("bitmap"));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId())
        {
            case R.id.contex_chat_copy:
            {
                // info.position is a list position, and getCopyText turns it into an adapter
                // index.
                String copyText = messageAdapter.getCopyText(info.position);
                copyToClipboard(context, copyText);
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onResult(Object result)
    {
        handleServerMessage((String) result);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // For a chat in a profile tab, the context here is still the hosting activity, which must
        // implement ChatCallbacks too.
        if (context instanceof ChatCallbacks)
        {
            this.callbacks = (ChatCallbacks) context;
        }
        else
        {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The video call item is consumed without doing anything.
            case R.id.chat_videoCall:
                return true;
            case R.id.chat_history:
                callbacks.onHistoryRequested();
                return true;
            case R.id.item_clear:
                callbacks.logEvent("Chats", "Normal", "");
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments must hold non-null CalledFrom and hasInfo, because equalsIgnoreCase is
        // called on both. Name is Uri-decoded, so "Ann%20Lee" becomes "Ann Lee". For id "u42", the
        // current chat name becomes "Chatu42".
        appState = (Global_objects) getActivity().getApplication();
        appState.loadSession();
        String calledFromName = getArguments().getString("CalledFrom");
        if (calledFromName.equalsIgnoreCase("ProfileTab"))
        {
            context = getParentFragment().getActivity();
            calledFrom = "ProfileTab";
        }
        else
        {
            context = getActivity();
        }
        chatUserId = getArguments().getString("Value");
        appState.currentChatName = "Chat" + chatUserId;
        chatUserName = Uri.decode(getArguments().getString("Name"));
        hasInfo = getArguments().getString("hasInfo");

        if (hasInfo.equalsIgnoreCase("true"))
        {
            loginStatus = getArguments().getString("LoginStatus");
            imageFlag = getArguments().getString("ImageFlag");
            avatarData = getArguments().getString("bmpAvatar");
        }
        hostActivity = getActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The platform callback path for request code 94; a grant opens the picker.
        switch (requestCode)
        {
            case 94:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    openImagePicker(1);
                }
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(contextMenu, v, menuInfo);
        contextMenu.add(0, R.id.contex_chat_copy, 0, getString(R.string.copy));

        MenuItem.OnMenuItemClickListener itemClickListener = new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                onContextItemSelected(item);
                return true;
            }
        };

        for (int i = 0, n = contextMenu.size(); i < n; i++)
            contextMenu.getItem(i).setOnMenuItemClickListener(itemClickListener);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads from the first page each time the visible fragment resumes with a user loaded,
        // so rows added while paused show up. The host is then told about new items.
        if (isVisible() && appState.userId != null)
        {
            messageAdapter.clearMessages();
            loadedCount = 0;
            loadMessages(true);
            callbacks.onScreenChanged("Chats", appState.hasNewItems());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Later callbacks reach the no-op set instead of the detached activity.
        callbacks = NO_OP_CALLBACKS;
    }

    // The members ProfileDialog relays to its chat page (updateChat..., refreshChat, the
    // busizz button), each doing its work through the chat's own members

    public void refresh()
    {
        // Same reload as onResume, without telling the host about the screen.
        messageAdapter.clearMessages();
        loadedCount = 0;
        loadMessages(true);
    }

    /**
     * Only the ids change here. The list keeps the old rows until refresh or loadMessages reads
     * the new chatUserId.
     */
    public void updateUser(String userId, String fullName)
    {
        chatUserId = userId;
        chatUserName = fullName;
    }

    /**
     * Only loginStatus is kept, and syncChatState stores it on its next run when hasInfo is
     * "true".
     */
    public void updateStatus(String userState, String userStatus, String statusMsg)
    {
        loginStatus = userStatus;
    }

    public void updateText(String text)
    {
        messageInput.setText(text);
    }

    /**
     * The bitmap is sent to the other user as a picture message.
     */
    public void updateAvatar(Bitmap bitmap)
    {
        sendImageMessage(bitmap);
    }

    /**
     * Stores the bitmap as the chat background without the screen crop applied by
     * decodeCroppedBitmap.
     */
    public void updateBackground(Bitmap bitmap)
    {
        saveBackgroundImage(bitmap);
    }

    /**
     * Nothing in the app says what the busizz button of the CalnozaAI chat does.
     */
    public void onBusizz()
    {
    }
}
