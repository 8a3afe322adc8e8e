/*
 * Shows one news-feed post in a frameless dialog with its paged comment thread, and lets the user
 * like or report the post and add, delete or open comments. A factory method fills the fragment in
 * one of two ways: from a FeedItem already in memory, in which case onCreateView binds it at once,
 * or from only a key and section, in which case onCreateView requests the post and parseResponse
 * fills the fields and calls bindView. Network work takes two paths. HttpGetTask requests carry a
 * generated secret header and report back through onResult to parseResponse. The inner FetchTask
 * performs plain GETs for comment pages, comment posts and the full image, and handles the replies
 * in its own onResponse. Both handlers branch on the reply's requestId element, while
 * CommentAdapter holds the rows and the offset and total fields drive paging.
 */
package com.calnoza.lringoplus.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.calnoza.lringoplus.ChatItem;
import com.calnoza.lringoplus.FeedItem;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.PullToRefreshListView2;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;
import com.calnoza.lringoplus.activities.YouTubePlayerActivity;
import com.calnoza.lringoplus.library.ImageLoadTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements ResultCallback so that each HttpGetTask built here can hand its reply string back to
 * onResult.
 */
public class NewsFeedFragment extends DialogFragment implements ResultCallback {

    /**
     * Holds the most recently built fragment; each newInstance call overwrites it before
     * configuring and returning it.
     */
    private static NewsFeedFragment instance;

    View rootView;
    private RelativeLayout contentLayout;
    private LinearLayout commentsLayout, detailLayout;
    private TextView nameView, messageView, timeView, linkView, commentView;
    private ImageButton commentButton, menuButton, likeButton, playButton, sendButton, expandButton;
    private Button likeCountButton;
    private ImageView thumbView, avatarView;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    /**
     * Feed state is filled either by newInstance from a FeedItem or by parseResponse from the
     * getnewsfeed reply. feedSec and feedKeyId go out as fsec and KeyID with the feed, comment,
     * like, report and image requests.
     */
    private String feedSec, userName, feedMessage, feedId, feedWhen, userId, thumbUrl, commentCount,
            feedType, selectedCommentId = "", videoId = "", feedKeyId, feedLang, pendingId = "";
    /**
     * commentOffset counts the comment rows fetched so far and is the start parameter of the next
     * page. commentTotal is the server's count and decides whether another page is requested. Both
     * are zero until a reply arrives.
     */
    private int selectedPosition = 0, commentTotal = 0, commentOffset = 0, screenWidth = 0, screenHeight = 0;
    /**
     * Only noFlag and playable start with a value. hasImage, hasLink, liked and hasAvatar must be
     * set by newInstance or parseResponse before bindView unboxes them.
     */
    private Boolean hasImage, hasLink, liked, hasAvatar, noFlag = Boolean.FALSE, playable = noFlag;
    private Bitmap image, avatar;
    NewsFeedListener listener;
    CommentAdapter adapter;
    private PullToRefreshListView2 listView;
    TextView commentInput;
    public Global_objects app;
    /**
     * Every HttpGetTask this fragment starts is appended here; FetchTask runs are not.
     */
    private List tasks;
    /**
     * Copied from the fragment arguments in onCreate. imageLoaded also turns true once the YouTube
     * thumbnail load starts or the server image has been decoded.
     */
    public boolean feedAvailable = false, imageLoaded = false, contentVisible = false;
    private int likeCount;


    /**
     * The host context must implement NewsFeedListener; otherwise attaching fails with a
     * ClassCastException whose message names the context.
     */
    @Override public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            listener = (NewsFeedListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
    }

    /**
     * Reads the three flags written by newInstance, so the fragment must come from one of those
     * factories or getArguments is null here. The screen size captured here later sizes the
     * thumbnail and is sent as nW and nH with the image request.
     */
    @Override public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo);
        app = (Global_objects) getActivity().getApplication();
        // The session is loaded before any view is built, because every request reads app.userId,
        // app.userName or app.serverUrl.
        app.loadSession();
        feedAvailable = getArguments().getBoolean("blnFeedAvailable");
        imageLoaded = getArguments().getBoolean("blnImageLoaded");
        contentVisible = getArguments().getBoolean("isContentVisible");
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * Adds a single delete-comment entry when the comment list, registered for context menus in
     * onCreateView, is long-pressed.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, v, info);
        menu.add(0, R.id.context_menu_remove, 0, getString(R.string.delete_comment));
    }

    /**
     * Looks up the views and sets up the bottom-stacked comment list. It then either binds the
     * FeedItem data at once or starts loadFeed and shows only the progress bar until parseResponse
     * calls bindView.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        rootView = inflater.inflate(R.layout.fragment_newsfeed, null);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.layMessage);
        nameView = (TextView) rootView.findViewById(R.id.txtFN);
        messageView = (TextView) rootView.findViewById(R.id.txtFC);
        commentView = (TextView) rootView.findViewById(R.id.txtUserComment);
        // The task list must exist before the loadFeed call below adds to it.
        tasks = new ArrayList();
        timeView = (TextView) rootView.findViewById(R.id.txtTime);
        commentButton = (ImageButton) rootView.findViewById(R.id.btnComment);
        avatarView = (ImageView) rootView.findViewById(R.id.imgAvatar);
        thumbView = (ImageView) rootView.findViewById(R.id.imgNews);
        menuButton = (ImageButton) rootView.findViewById(R.id.btnMenu);
        linkView = (TextView) rootView.findViewById(R.id.txtLink);
        commentsLayout = (LinearLayout) rootView.findViewById(R.id.layComments);
        detailLayout = (LinearLayout) rootView.findViewById(R.id.layNews);
        commentInput = (TextView) rootView.findViewById(R.id.etComment);
        sendButton = (ImageButton) rootView.findViewById(R.id.btnSend);
        expandButton = (ImageButton) rootView.findViewById(R.id.btnExpand);
        likeButton = (ImageButton) rootView.findViewById(R.id.btnLike);
        playButton = (ImageButton) rootView.findViewById(R.id.btnPlay);
        likeCountButton = (Button) rootView.findViewById(R.id.btnLikeCount);
        progressDialog = new ProgressDialog(getActivity());
        adapter = new CommentAdapter(getActivity(),R.layout.item_comment_row);
        menuButton.setVisibility(View.INVISIBLE);
        listView = (PullToRefreshListView2) rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        // Stacking from the bottom together with normal transcript mode keeps the list at the
        // newest row when items are added while the end is already visible.
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        if (feedAvailable) {
            bindView();
        }
        else {
            // Here feedKeyId and feedSec come from the key-only newInstance.
            loadFeed(feedKeyId, feedSec);
            contentLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        registerForContextMenu(listView);
        return rootView;
    }

    /**
     * Each HttpGetTask started by this fragment reports here; the result is cast to String before
     * parsing.
     */
    @Override public void onResult(Object result) {
        parseResponse((String)result);
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * The host is told about the teardown here, while listener is still set; onDetach, which
     * clears it, runs later in the lifecycle.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        listener.onViewDestroyed();
    }

    @Override public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Copies the current feed fields into the views, wires every click handler and then reloads
     * the first page of comments. It runs from onCreateView for a pre-filled feed and from
     * parseResponse for each NewsFeed element, so it can run more than once. It returns early when
     * the fragment has no activity.
     */
    public void bindView() {
        if (getActivity() == null) { return; }
        progressBar.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        detailLayout.setVisibility(View.VISIBLE);
        // The reserved user id gets the green name colour and a fixed bold label in place of the
        // poster's name.
        nameView.setTextColor((userId.equals("calnoza")) ? getActivity().getResources().getColor(R.color.green) : getActivity().getResources().getColor(R.color.black));
        nameView.setText(Html.fromHtml((userId.equals("calnoza") ? "<b>Newsdesk</b>" : "<b>" + userName + "</b>")));
        feedMessage = app.utils.unescapeSpecialChars(feedMessage);
        // For lucky_draw feeds the text becomes a percentage of sold entries, computed in float.
        // For example, 45 sold of 200 gives 45*100/200 = 22.5, shown in bold as 22.500%. A
        // luckyDrawTotal of zero yields Infinity or NaN instead of an exception.
        messageView.setText((feedType.equalsIgnoreCase("lucky_draw")) ? Html.fromHtml(getString(R.string.lucky_draw_feed_text, "<b>" + String.format("%.3f", (float)app.luckyDrawSold * 100 / app.luckyDrawTotal) + "%</b>"), Html.FROM_HTML_MODE_LEGACY) : feedMessage);
        commentsLayout.setVisibility((contentVisible) ? View.VISIBLE : View.GONE);
        expandButton.setImageResource((contentVisible) ? R.drawable.btn_up : R.drawable.btn_down);
        // Appending an underscore and comparing to "_" hides the message only when it is exactly
        // empty.
        messageView.setVisibility((((feedMessage + "_").equalsIgnoreCase("_")) ? View.GONE : View.VISIBLE));
        // The feed time is normalised, then shown relative to now and corrected by the server time
        // offset.
        timeView.setText(app.utils.getRelativeTime(app.utils.normalizeDate(feedWhen), app.serverTimeOffset));
        // This visibility is set again further down from the feed type alone, which decides the
        // final state.
        if (userId.equalsIgnoreCase(app.userId)) {
            menuButton.setVisibility(View.INVISIBLE);
        }
        else {
            menuButton.setVisibility(View.VISIBLE);
        }
        // Tapping the name or the avatar opens the poster's profile, except for posts from the
        // reserved user id.
        if (!userId.equalsIgnoreCase("calnoza")) {
            nameView.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
                listener.onOpenProfile(getUserId(NewsFeedFragment.this), getUserName(NewsFeedFragment.this), "false", "", "false", null, 0, "Profile");
            }});
        }
        // Avatar order: first the bitmap decoded from the feed, then the reserved account's logo,
        // then the app's default avatar bitmap.
        if (hasAvatar) {
            avatarView.setImageBitmap(avatar);
        }
        else if (userId.equals("calnoza")) {
            avatarView.setImageDrawable(getActivity().getResources().getDrawable(R.mipmap.calnoza_logo_circle));
        }
        else {
            avatarView.setImageBitmap(app.avatarBitmap);
        }
        if (!userId.equalsIgnoreCase("calnoza")) {
            avatarView.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
                listener.onOpenProfile(getUserId(NewsFeedFragment.this), getUserName(NewsFeedFragment.this), "false", "", "false", null, 0, "Profile");
            }});
        }
        // Playable YouTube feeds open YouTubePlayerActivity with the video id and API key. Other
        // playable feeds hand the listener a share request with the server's /gnv/ URL for the
        // video. Feeds that are not playable get no listener, and the button is hidden.
        playButton.setOnClickListener((playable) ? (feedType.equalsIgnoreCase("youtube")) ? (new View.OnClickListener() { public void onClick(View view) {
            Intent intent = new Intent(getActivity().getApplicationContext(), YouTubePlayerActivity.class);
            intent.putExtra("VIDEO_ID", getVideoId(NewsFeedFragment.this));
            intent.putExtra("KEY", app.youtubeKey);
            startActivity(intent);
        }}) :
                (new View.OnClickListener() {public void onClick(View view) { listener.onShare("Play Video", "normal", app.serverUrl + "/gnv/" + getVideoId(NewsFeedFragment.this)); }})
                : null);
        playButton.setVisibility((playable) ? View.VISIBLE : View.GONE);
        playButton.setBackgroundResource((feedType.equalsIgnoreCase("youtube")) ? R.color.youtubeRed : R.drawable.tbutton_bg_selected);
        playButton.setImageDrawable(getActivity().getResources().getDrawable((feedType.equalsIgnoreCase("youtube")) ? R.drawable.youtube_play2 : R.drawable.ic_play_arrow_black_24px));
        if (hasImage) {
            // The thumbnail height is three fifths of the screen width; for example, 1080 px wide
            // gives 648 px.
            thumbView.getLayoutParams().height = screenWidth * 3 / 5;
            // Playable feeds get the same play behaviour as the button. Otherwise a tap passes the
            // full image and feed id to the listener's image viewer.
            thumbView.setOnClickListener((playable) ? (feedType.equalsIgnoreCase("youtube")) ? (new View.OnClickListener(){ public void onClick(View view) {
                Intent intent = new Intent(getActivity().getApplicationContext(), YouTubePlayerActivity.class);
                intent.putExtra("VIDEO_ID", getVideoId(NewsFeedFragment.this));
                intent.putExtra("KEY", app.youtubeKey);
                startActivity(intent);
            }}) : (new View.OnClickListener(){ public void onClick(View view) { listener.onShare("Play Video", "normal", app.serverUrl + "/gnv/" + getVideoId(NewsFeedFragment.this)); }})
                    : (new View.OnClickListener() {public void onClick(View view) { listener.onImage(getImage(NewsFeedFragment.this), "", getFeedId(NewsFeedFragment.this), true, true); }}));
            // Image source order: first a bitmap passed to newInstance, then the YouTube thumbnail
            // URL loaded directly. Otherwise a FetchTask requests the image sized to the screen,
            // and its reply is handled under getNewsImage in FetchTask.onResponse.
            if (imageLoaded) {
                thumbView.setImageBitmap(image);
            }
            else if (feedType.equalsIgnoreCase("youtube")) {
                new ImageLoadTask(thumbView).execute(new String[]{thumbUrl});
                imageLoaded = true;
            }
            else {
                new FetchTask().execute(new String[]{app.serverUrl + "/gni?fsec=" + feedSec + "&KeyID=" + feedKeyId + "&nW=" + String.valueOf(screenWidth) + "&nH=" + String.valueOf(screenHeight)});
            }
        }
        else if (hasLink) {
            // Link feeds show the unescaped, URL-decoded address as text, and a tap hands it to
            // the listener to open.
            thumbUrl = app.utils.unescapeSpecialChars(thumbUrl);
            linkView.setText(Uri.decode(thumbUrl));
            linkView.setVisibility(View.VISIBLE);
            linkView.setOnClickListener(new View.OnClickListener(){ public void onClick(View view) { listener.onOpenLink(Uri.decode(getThumbUrl(NewsFeedFragment.this))); }});
        }
        sendButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View view) { submitComment(); }});
        // Menu visibility is reset here from the feed type only: hidden for lucky_draw and shown
        // for every other type, whoever posted.
        menuButton.setVisibility((feedType.equalsIgnoreCase("lucky_draw")) ? View.GONE : View.VISIBLE);
        menuButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) {
            // The popup gets a report entry only for posts by other users; a delete id is handled
            // in the click listener but never added here.
            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
            if (!getUserId(NewsFeedFragment.this).equalsIgnoreCase(app.userId)) popupMenu.getMenu().add(0, R.id.context_menu_report, 0, getString(R.string.report_feed));
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = item.getItemId();
                    if (itemId == R.id.context_menu_delete) return true;
                    if (itemId == R.id.context_menu_report) {
                        reportFeed();
                        return true;
                    }
                    return false;
                }
            });
            popupMenu.show();
        }});
        // Toggles the comment area by its current visibility and swaps the arrow icon to match.
        expandButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) {
            if (getCommentsLayout(NewsFeedFragment.this).getVisibility() == View.GONE) {
                getExpandButton(NewsFeedFragment.this).setImageResource(R.drawable.btn_up);
                getCommentsLayout(NewsFeedFragment.this).setVisibility(View.VISIBLE);
            }
            else {
                getCommentsLayout(NewsFeedFragment.this).setVisibility(View.GONE);
                getExpandButton(NewsFeedFragment.this).setImageResource(R.drawable.btn_down);
            }
        }});
        // The comment button shows only when the feed is not lucky_draw, hasComments finds a
        // non-empty message, and the feed language differs from the app's language. Its listener
        // is attached under the same message and language test.
        commentButton.setVisibility((feedType.equalsIgnoreCase("lucky_draw")) || (!hasComments()) || (feedLang.equalsIgnoreCase(app.languageCode)) ? View.GONE : View.VISIBLE);
        commentButton.setOnClickListener((!hasComments() || feedLang.equalsIgnoreCase(app.languageCode)) ? null : (new View.OnClickListener() {
            public void onClick(View v) {
                listener.onComment("comment", "News Feed comment Window", getFeedMessage(NewsFeedFragment.this), getFeedLang(NewsFeedFragment.this));
            }
        }));
        // commentCount must be a decimal integer string, or parseInt throws NumberFormatException
        // and the rest of the binding is skipped.
        commentTotal = Integer.parseInt(commentCount);
        // A pull asks loadComments(false) for the next page and sleeps 1500 ms before
        // onPostExecute refreshes the adapter. The page itself arrives later through its own
        // FetchTask.
        listView.setOnUpdateTask(new PullToRefreshListView2.UpdateTask() {
            @Override
            public void onPreExecute() {}
            @Override
            public void onPostExecute() {
                adapter.notifyDataSetChanged();
            }
            @Override
            public void runInBackground() {
                loadComments(false);
                try { Thread.sleep(1500); } catch (InterruptedException ex) { ex.printStackTrace(); }
            }
        });
        likeButton.setVisibility((feedType.equalsIgnoreCase("lucky_draw")) ? View.GONE : View.VISIBLE);
        likeCountButton.setVisibility((feedType.equalsIgnoreCase("lucky_draw")) ? View.INVISIBLE : View.VISIBLE);
        // A zero count is shown plain and its button gets no listener. Any other count is
        // underlined and opens the list of likers through the listener.
        likeCountButton.setText((String.valueOf(likeCount).equalsIgnoreCase("0")) ? "0" : Html.fromHtml("<u>" + String.valueOf(likeCount) + "</u>"));
        likeButton.setImageDrawable((liked) ? getActivity().getResources().getDrawable(R.drawable.ic_liked) : getActivity().getResources().getDrawable(R.drawable.ic_like));
        // Only an unliked feed gets a handler. On tap it calls likeFeed, removes itself so this
        // view cannot send a second like, and switches the icon before the reply arrives.
        if (!liked) {
            likeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    likeFeed();
                    view.setOnClickListener(null);
                    ((ImageButton)view).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_liked));
                }
            });
        }
        likeCountButton.setOnClickListener((String.valueOf(likeCount).equalsIgnoreCase("0")) ? null : (new View.OnClickListener(){ public void onClick(View view) { listener.onOpenLikes(getFeedKeyId(NewsFeedFragment.this), getFeedSec(NewsFeedFragment.this)); }}));
        // Every binding restarts the thread from the first page and clears the rows already in the
        // adapter.
        loadComments(true);
    }

    /**
     * Requests the whole feed, and the reply comes back through onResult to parseResponse under
     * getnewsfeed. The header name takes the secret's first userId.length() - 1 characters; for
     * example, an 8-character user id uses 7. An empty app.userId makes substring throw.
     */
    public void loadFeed(String feedKeyId, String feedSec) {
        // One generated secret is shared by the request header, its value and the query
        String secret = app.utils.randomUuid();
        HttpGetTask task = new HttpGetTask(NewsFeedFragment.this, "X-Calnoza-" + secret.substring(0, app.userId.length() - 1), app.utils.interleave(app.userId, secret));
        task.execute(new String[]{app.serverUrl + "/gnf?fsec=" + feedSec + "&ur=" + app.userId + "&sec=" + secret + "&KeyID=" + this.feedKeyId});
        // The started task is kept in tasks.
        tasks.add(task);
    }

    /**
     * Shows the progress dialog and asks the lucky-draw or news-feed endpoint, chosen by feed
     * type, to delete one comment. The id passed in is the row's imageSecret. parseResponse
     * removes the row and dismisses the dialog when the delete reply arrives.
     */
    public void deleteComment(String id) {
        progressDialog.setMessage(getString(R.string.processing) + "...");
        progressDialog.show();
        String secret = app.utils.randomUuid();
        HttpGetTask task = new HttpGetTask(NewsFeedFragment.this, "X-Calnoza-" + secret.substring(0, app.userId.length() - 1), app.utils.interleave(app.userId, secret));
        task.execute(new String[]{app.serverUrl + ((feedType.equalsIgnoreCase("lucky_draw")) ? "/dldc?fsec=" : "/dnfc?fsec=") + feedSec + "&KeyID=" + feedKeyId + "&fci=" + String.valueOf(id)});
        tasks.add(task);
    }

    /**
     * Reports the feed with the current user's name and id; parseResponse shows a confirmation
     * toast under reportNewsFeed.
     */
    public void reportFeed() {
        String secret = app.utils.randomUuid();
        HttpGetTask task = new HttpGetTask(NewsFeedFragment.this, "X-Calnoza-" + secret.substring(0, app.userId.length() - 1), app.utils.interleave(app.userId, secret));
        task.execute(new String[]{app.serverUrl + "/ranf?fsec=" + feedSec + "&KeyID=" + feedKeyId + "&fn=" + Uri.encode(app.userName) + "&ru=" + Uri.encode(app.userId)});
        tasks.add(task);
    }

    public void reportComment(int position) {
    }

    /**
     * With what equal to "comment", the returned text is shown under the feed and the feed's
     * comment button is hidden. Any other what is matched against row badges by
     * CommentAdapter.updateLike.
     */
    public void onCommentUpdate(String what, String data) {
        if (what.equalsIgnoreCase("comment")) {
            commentView.setVisibility(View.VISIBLE);
            commentView.setText(data);
            commentButton.setVisibility(View.GONE);
        }
        else {
            adapter.updateLike(what, data);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts the trimmed input as a comment and ignores empty input. The text is escaped, then
     * URL-encoded. The field is cleared as soon as the request starts, and FetchTask.onResponse
     * appends the comment when the reply's result is Pass.
     */
    public void submitComment() {
        String comment = commentInput.getText().toString().trim();
        if (!((comment.trim() + "_").equalsIgnoreCase("_"))) {
            progressBar.setVisibility(View.VISIBLE);
            commentInput.setText("");
            (new FetchTask()).execute(new String[]{app.serverUrl + (feedType.equalsIgnoreCase("lucky_draw") ? "/aldfc?fsec=" : "/anfc?fsec=") + feedSec + "&KeyID=" + feedKeyId + "&fl=" + app.languageCode + "&fn=" + Uri.encode(app.userName) + "&fu=" +app.userId + "&fcom=" + Uri.encode(app.utils.escapeSpecialChars(comment))});
        }
    }

    /**
     * reset true clears the adapter and fetches up to 10 rows from offset 0. reset false fetches
     * the next page only while the server total exceeds the rows held. For example, a total of 25
     * with 20 loaded requests start=20 and RecCount=10, while a total of 20 with 20 loaded sends
     * nothing.
     */
    public void loadComments(Boolean reset) {
        Boolean doUpdate = false;
        if (reset) {
            adapter.clearItems();
            commentOffset = 0;
            doUpdate = true;
            progressBar.setVisibility(View.VISIBLE);
        }
        else if (commentTotal > adapter.getCount()) doUpdate = true;
        if (doUpdate) (new FetchTask()).execute(new String[]{app.serverUrl + (feedType.equalsIgnoreCase("lucky_draw") ? "/gldfc?fsec=" : "/gnfc?fsec=") + feedSec + "&KeyID=" + feedKeyId + "&start=" + String.valueOf(commentOffset) + "&RecCount=10"});
    }

    /**
     * Returns the value of the first direct text child. A null node, a node without children or
     * one without a text child gives an empty string. For <a>x<b/>y</a> only x is returned.
     */
    public final String getNodeText(Node ele) {
        String val = "";
        if (ele != null)
            if (ele.hasChildNodes()) {
                Node child = ele.getFirstChild();
                while (child != null) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        val = child.getNodeValue();
                        break;
                    }
                    child = child.getNextSibling();
                }
            }
        return val;
    }

    /**
     * Matches the first descendant with the tag at any depth, in document order. A missing tag
     * makes item(0) null, so the result is an empty string.
     */
    public String getChildText(Element ele, String tagName) {
        NodeList nl = ele.getElementsByTagName(tagName);
        Node ele2 = nl.item(0);
        return getNodeText(ele2);
    }

    /**
     * Tests feedMessage, not the comment list: true when the message is non-empty.
     */
    public Boolean hasComments() {
        return !((feedMessage + "_").equalsIgnoreCase("_"));
    }

    /**
     * Toasts a generic error. Any exception, such as getString failing on a detached fragment, is
     * swallowed.
     */
    public void showError() {
        try {
            Toast.makeText(getActivity(), getString(R.string.error_processing), Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) {}
    }

    /**
     * Sends the current user's like while the progress dialog shows. parseResponse then displays
     * likeCount + 1 and reports it, leaving the likeCount field unchanged.
     */
    public void likeFeed() {
        progressDialog.setMessage(getString(R.string.processing) + "...");
        progressDialog.show();
        String secret = app.utils.randomUuid();
        HttpGetTask task = new HttpGetTask(NewsFeedFragment.this, "X-Calnoza-" + secret.substring(0, app.userId.length() - 1), app.utils.interleave(app.userId, secret));
        task.execute(new String[]{app.serverUrl + "/lnf?fsec=" + feedSec + "&KeyID=" + feedKeyId + "&ru=" + Uri.encode(app.userId)});
        tasks.add(task);
    }

    /**
     * Handles the replies to loadFeed, deleteComment, reportFeed and likeFeed. The literal reply
     * "error" closes the dialog and shows a toast. Otherwise the text is URL-decoded, every & and
     * % is removed, the result is wrapped in a root element and parsed as XML, and requestId picks
     * the branch. Any failure is printed and closes the dialog.
     */
    public void parseResponse(String result) {
        // Replies that arrive after the fragment has been detached are dropped.
        if (this.isDetached()) return;
        progressBar.setVisibility(View.GONE);
        if (result.equalsIgnoreCase("error")) {
            progressDialog.dismiss();
            showError();
        }
        else {
            try {
                DocumentBuilderFactory dbF = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbF.newDocumentBuilder();
                InputSource is = new InputSource();
                // Example: %3CrequestId%3Egetnewsfeed%3C%2FrequestId%3E decodes to
                // <requestId>getnewsfeed</requestId>. The added root element gives the sibling
                // elements of the reply a single document element to parse.
                is.setCharacterStream(new StringReader("<root>" + Uri.decode(result).replace("&", "").replace("%", "") + "</root>"));
                Document doc = db.parse(is);
                // A reply without a requestId element throws here and ends in the catch block.
                String requestId = doc.getElementsByTagName("requestId").item(0).getFirstChild().getNodeValue();
                // Each NewsFeed element overwrites every feed field and runs bindView, so with
                // several elements the last one stays on screen.
                if (requestId.equalsIgnoreCase("getnewsfeed")) {
                    Element ele = null;
                    NodeList nl = doc.getElementsByTagName("NewsFeed");
                    Integer itemCount = nl.getLength();
                    if (!itemCount.equals(0)) {
                        for (int i = 0; i < itemCount; i++) {
                            ele = (Element) nl.item(i);
                            userName = Uri.decode(getChildText(ele, "FirstName").trim()) + " " + Uri.decode(getChildText(ele, "LastName").trim());
                            userId = getChildText(ele, "UserId").trim();
                            String encodedImage;
                            byte[] decodedString;
                            // The avatar arrives as Base64 image bytes; it is decoded to a bitmap
                            // and passed through app.utils.toCircle.
                            if (getChildText(ele, "UserImageFlag").trim().equalsIgnoreCase("true")) {
                                encodedImage = getChildText(ele, "avatar");
                                decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
                                avatar = app.utils.toCircle(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                                hasAvatar = true;
                            } else { hasAvatar = false;}
                            feedMessage = Uri.decode(getChildText(ele, "FeedMessage")).trim();
                            feedMessage = app.utils.unescapeSpecialChars(feedMessage);
                            feedSec = getChildText(ele, "FeedSec").trim(); feedLang = getChildText(ele, "FeedLang").trim(); feedKeyId = getChildText(ele, "ID").trim(); videoId = getChildText(ele, "VideoId").trim();
                            // commentTotal and the list's previousTotal both take the server's
                            // comment count.
                            commentCount = getChildText(ele, "Comments").trim(); commentTotal = Integer.parseInt(commentCount);
                            liked = Boolean.valueOf(getChildText(ele, "isLiked").trim());
                            likeCount = Integer.parseInt(getChildText(ele, "LikedCount").trim());
                            listView.previousTotal = commentTotal;
                            feedWhen = getChildText(ele, "FeedWhen").trim();
                            feedType = getChildText(ele, "FeedType").trim();
                            // FeedType sets the media flags. youtube, Video and VideoLink are
                            // playable with an image. VideoLink and ImageLink also count as links
                            // and read FeedLink into thumbUrl. Image has only an image, Link only
                            // a link, and any other type neither. The non-video types leave
                            // playable unchanged.
                            if (getChildText(ele, "FeedType").trim().equalsIgnoreCase("youtube")) {
                                playable = true;
                                hasImage = playable;
                                hasLink = false;
                                thumbUrl = Uri.decode(getChildText(ele, "YouTubeThumb").trim());
                                thumbUrl = app.utils.unescapeSpecialChars(thumbUrl);
                                // For YouTube feeds, YouTubeVideoId replaces the VideoId read
                                // above.
                                videoId = getChildText(ele, "YouTubeVideoId").trim();
                            }
                            else if (getChildText(ele, "FeedType").trim().equalsIgnoreCase("Video")) {
                                playable = true;
                                hasImage = playable;
                                hasLink = false;
                            }
                            else if (getChildText(ele, "FeedType").trim().equalsIgnoreCase("VideoLink")) {
                                playable = true;
                                hasImage = playable;
                                hasLink = hasImage;
                                thumbUrl = Uri.decode(getChildText(ele, "FeedLink").trim());
                                thumbUrl = app.utils.unescapeSpecialChars(thumbUrl);
                            }
                            else if (getChildText(ele, "FeedType").trim().equalsIgnoreCase("ImageLink")) {
                                hasImage = true;
                                hasLink = hasImage;
                                thumbUrl = Uri.decode(getChildText(ele, "FeedLink").trim());
                                thumbUrl = app.utils.unescapeSpecialChars(thumbUrl);
                            }
                            else if (getChildText(ele, "FeedType").trim().equalsIgnoreCase("Image")) {
                                hasImage = true;
                                hasLink = false;
                            }
                            else if (getChildText(ele, "FeedType").trim().equalsIgnoreCase("Link")) {
                                hasImage = false;
                                hasLink = true;
                                // Link URLs also map three placeholder tokens back to &, < and >.
                                // The & characters are stripped from the raw reply before parsing,
                                // and < and > would be read as markup.
                                thumbUrl = Uri.decode(getChildText(ele, "FeedLink").trim()).replaceAll("xx2277yy", "&").replaceAll("xxlessyy", "<").replaceAll("xxgreatyy", ">");
                            }
                            else {
                                hasImage = false; hasLink = false;
                            }
                            feedId = getChildText(ele, "FeedID").trim();
                            bindView();
                        }
                    }
                }
                else if (requestId.equalsIgnoreCase("deleteNewsFeedComment") || requestId.equalsIgnoreCase("deleteLuckyDrawComment")) {
                    if (doc.getElementsByTagName("result").item(0).getFirstChild().getNodeValue().equalsIgnoreCase("Pass")) {
                        String commentId = doc.getElementsByTagName("ID").item(0).getFirstChild().getNodeValue();
                        CommentAdapter.decrementIdsOf(adapter, commentId);
                        adapter.removeAt(CommentAdapter.indexOfId(adapter, commentId));
                        adapter.notifyDataSetChanged();
                        listView.previousTotal--;
                        commentOffset--;
                    }
                    // The dialog is dismissed whether or not the server reported Pass.
                    progressDialog.dismiss();
                }
                else if (requestId.equalsIgnoreCase("reportNewsFeed")) {
                    app.utils.showToast(getActivity().getApplicationContext(), String.valueOf(getText(R.string.feed_reported)));
                } else if (requestId.equalsIgnoreCase("LikeNewsFeed")) {
                    // Example: a likeCount of 4 shows 5 underlined and reports "5" for this feed
                    // key to the host.
                    likeCountButton.setText(Html.fromHtml("<u>" + String.valueOf(likeCount+1) + "</u>"));
                    listener.onLikeUpdated(feedKeyId, String.valueOf(likeCount+1));
                    progressDialog.dismiss();
                }
            }
            catch (Exception ex) {
                System.out.println("ERROR while parsing xml:----" + ex.getMessage());
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Runs one plain HTTP GET in doInBackground and handles the reply in onPostExecute on the main
     * thread. It serves comment pages, comment posts and the full feed image, none of which carry
     * the secret header.
     */
    private class FetchTask extends AsyncTask {
        /**
         * Only the first URL is fetched. Lines are concatenated with no separator, so line breaks
         * in the body are lost. Any exception turns the result into the marker "error".
         */
        protected String fetchUrl(String... urls) {
            String content = "";
            String url = urls[0];
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(url);
            try {
                HttpResponse response = client.execute(getRequest);
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) { content += line; }
            }
            catch (Exception ex) { ex.printStackTrace(); content = "error"; }
            return content;
        }

        /**
         * The same first-text-child lookup as the fragment's helper; the comments branch below
         * calls these copies.
         */
        public final String getNodeText(Node ele) {
            String val = "";
            if (ele != null)
                if (ele.hasChildNodes()) {
                    Node child = ele.getFirstChild();
                    while (child != null) {
                        if (child.getNodeType() == Node.TEXT_NODE) {
                            val = child.getNodeValue();
                            break;
                        }
                        child = child.getNextSibling();
                    }
                }
            return val;
        }

        public String getChildText(Element ele, String tagName) {
            NodeList nl = ele.getElementsByTagName(tagName);
            Node ele2 = nl.item(0);
            return getNodeText(ele2);
        }

        /**
         * The callers pass a String[], which varargs hands over unchanged, so the cast holds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchUrl((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResponse((String)result);
        }

        /**
         * Drops replies that arrive after detach, hides the spinner and toasts on "error", then
         * branches on requestId. Every exception is swallowed, so a malformed reply ends handling
         * silently, possibly after some rows were already changed.
         */
        protected void onResponse(String result) {
            if (isDetached()) return;
            getProgressBar(NewsFeedFragment.this).setVisibility(View.GONE);
            if (result.equalsIgnoreCase("error")) { showError(); return; }
            try {
                // app.utils.parseXml receives the reply with & and % removed, as in parseResponse.
                Element doc = app.utils.parseXml(Uri.decode(result).replace("&", "").replace("%", ""));
                String requestId = app.utils.getTagText(doc, "requestId");
                // On Pass the new comment is appended at the bottom with the user's own avatar.
                // The avatar is decoded from the stored Base64 when app.imageFlag is "true".
                if (requestId.equalsIgnoreCase("addNewsFeedComment") || requestId.equalsIgnoreCase("addLuckyDrawComment")) {
                    if (app.utils.getTagText(doc, "result").equalsIgnoreCase("Pass")) {
                        String encodedImage;
                        byte[] decodedString;
                        Boolean hasAvatar;
                        Bitmap avatar = null;
                        if (app.imageFlag.trim().equalsIgnoreCase("true")) {
                            encodedImage = app.avatarBase64;
                            decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
                            avatar = app.utils.toCircle(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                            hasAvatar = true;
                        } else { hasAvatar = false; }
                        adapter.addItem(new ChatItem(hasAvatar, avatar, app.userId, app.userName, app.utils.getTagText(doc, "Comment"), "", app.languageCode, "true", commentOffset + 1, app.utils.getTagText(doc, "CommentID")));
                        adapter.notifyDataSetChanged();
                        // The count sent to the host is the number of rows loaded, not the server
                        // total.
                        listener.onCommentsUpdated(getFeedKeyId(NewsFeedFragment.this), String.valueOf(adapter.getCount()));
                    }
                }
                else if (requestId.equalsIgnoreCase("getNewsFeedsComments") || requestId.equalsIgnoreCase("getLuckyDrawComments")) {
                    DocumentBuilderFactory dbF = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbF.newDocumentBuilder();
                    InputSource is = new InputSource();
                    is.setCharacterStream(new StringReader("<root>" + Uri.decode(result) + "</root>"));
                    Document doc2 = db.parse(is);
                    setCommentTotal(NewsFeedFragment.this, Integer.valueOf(doc2.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue()));
                    getListView(NewsFeedFragment.this).previousTotal = getCommentTotal(NewsFeedFragment.this);
                    NodeList nl = doc2.getElementsByTagName("NewsFeedComments");
                    Integer itemCount = nl.getLength();
                    // An empty page clears the adapter's items.
                    if (itemCount.equals(0)) { CommentAdapter.getItems(adapter).clear(); }
                    else {
                        for (int i = 0; i < itemCount; i++) {
                            Element ele = (Element) nl.item(i);
                            String userName = getChildText(ele, "FirstName").trim() + " " + getChildText(ele, "LastName").trim();
                            String userId = getChildText(ele, "UserId").trim();
                            String messageId = getChildText(ele, "UserActivated").trim();
                            String encodedImage;
                            Bitmap avatar = null;
                            Boolean hasAvatar;
                            byte[] decodedString;
                            if (getChildText(ele, "UserImageFlag").trim().equalsIgnoreCase("true")) {
                                encodedImage = getChildText(ele, "avatar");
                                decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
                                avatar = app.utils.toCircle(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                                hasAvatar = true;
                            }
                            else {
                                hasAvatar = false;
                            }
                            String sendTime = getChildText(ele, "CommentWhen").trim();
                            String message = app.utils.unescapeSpecialChars(Uri.decode(getChildText(ele, "FeedComment")).trim());
                            String lang = getChildText(ele, "FeedLang").trim();
                            String badge = getChildText(ele, "FeedCommentID").trim();
                            // Rows get consecutive numbers after those already loaded; for
                            // example, an offset of 10 with a full page passes 10 through 19.
                            adapter.insertAt(0, new ChatItem(hasAvatar, avatar, userId, userName, message, sendTime, lang, messageId, getCommentOffset(NewsFeedFragment.this)+ i, badge));
                            adapter.notifyDataSetChanged();
                        }
                        // The offset advances by the page size. Once it exceeds 10 the list
                        // scrolls to the top, where the older rows were inserted: after the first
                        // page (10) it stays put, and after the second (20) it scrolls.
                        setCommentOffset(NewsFeedFragment.this, getCommentOffset(NewsFeedFragment.this) + itemCount);
                        if (getCommentOffset(NewsFeedFragment.this) > 10) getListView(NewsFeedFragment.this).smoothScrollToPosition(0);
                    }
                }
                else if (requestId.equalsIgnoreCase("getNewsImage")) {
                    if (app.utils.getTagText(doc, "result").equalsIgnoreCase("Pass")) {
                        String encodedImage = app.utils.getTagText(doc, "avatar");
                        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
                        setImage(NewsFeedFragment.this, BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                        getThumbView(NewsFeedFragment.this).setImageBitmap(getImage(NewsFeedFragment.this));
                        imageLoaded = true;
                    }
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Cached in each row's tag, so getView looks up the child views only when a row is first
     * inflated.
     */
    static class ViewHolder {
        TextView nameView, messageView, timeView, commentCountView;
        ImageButton menuButton, likeButton;
        ImageView avatarView;
        int position;
        RelativeLayout contentLayout;
    }

    /**
     * The rows live in the adapter's own items list, which getCount, getItem and getView read.
     * ArrayAdapter's internal list is written only through addItem and does not drive the display.
     */
    public class CommentAdapter extends ArrayAdapter {
        FragmentActivity activity; private LayoutInflater inflater = null; private String emptyText = null; private List items = new ArrayList();
        public CommentAdapter(FragmentActivity activity, int viewResourceId) {
            super(activity, viewResourceId);
            this.activity = activity;
            this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        static List getItems(CommentAdapter adapter) { return adapter.items; }
        /**
         * Walks the rows in order and subtracts one from the numeric badge of each row before the
         * one whose imageSecret equals id. That row and later rows keep their badge, and if none
         * matches every badge drops. For example, badges 5, 6, 7 with the match at the third row
         * become 4, 5, 7. A non-numeric badge throws.
         */
        private void decrementIds(String id) {
            Boolean foundId = false;
            for (int i = 0; i < items.size(); i++) {
                if (!foundId && id.equalsIgnoreCase(((ChatItem)items.get(i)).imageSecret)) foundId = true;
                if (!foundId) { ((ChatItem)items.get(i)).badge = String.valueOf((Integer.parseInt(((ChatItem)items.get(i)).badge)-1)); }
            }
        }
        static void decrementIdsOf(CommentAdapter adapter, String id) { adapter.decrementIds(id); }

        @Override
        public void add(Object data) { this.addItem((ChatItem)data); }
        @Override
        public int getCount() { return this.items.size(); }
        /**
         * getView passes this imageUrl value to date normalisation as the row's time.
         */
        private String getCommentId(int position) { return ((ChatItem)items.get(position)).imageUrl; }
        /**
         * Case-insensitive match on imageSecret; returns -1 when no row matches.
         */
        private int indexOf(String id) {
            for (int i = 0; i < items.size(); i++) { if (id.equalsIgnoreCase(((ChatItem)items.get(i)).imageSecret)) return i; }
            return -1;
        }
        static int indexOfId(CommentAdapter adapter, String id) { return adapter.indexOf(id); }
        @Override
        public long getItemId(int position) { return position; }

        /**
         * Each row whose badge equals what, ignoring case, gets title set to data and deleted set
         * to true. getView then shows title in the extra line and hides the row menu.
         */
        public void updateLike(String what, String data) { for (int i = 0; i < items.size(); i++) { if (what.equalsIgnoreCase(((ChatItem)items.get(i)).badge)) { ((ChatItem)items.get(i)).title = data; ((ChatItem)items.get(i)).deleted = true; } } }
        public String getFeedIdAt(int position) { return ((ChatItem)items.get(position)).messageId; }
        public String getCommentText(int position) { return ((ChatItem)items.get(position)).message; }
        public Boolean isVisible(int position) { return ((ChatItem)items.get(position)).deleted; }
        public void removeAt(int position) { this.items.remove(position); }
        public void insertAt(int position, ChatItem data) { this.items.add(position, data); }
        public void clearItems() { this.items.clear(); }
        @Override
        public ChatItem getItem(int position) { return (ChatItem)items.get(position); }
        /**
         * A row counts as activated when its lang field is the text "true". Inactive rows show
         * "---" as the name and open no profile.
         */
        public Boolean isActivated(int position) { return ((ChatItem)items.get(position)).lang.equalsIgnoreCase("true"); }
        /**
         * Appends to items and also to ArrayAdapter's internal storage through super.add.
         */
        public void addItem(ChatItem data) { this.items.add(data); super.add(data); }

        /**
         * Fills one comment row with name, text, optional title line, relative time and avatar,
         * plus three handlers. The handlers look the row up again by the captured position when
         * tapped, so they read whichever item holds that index at tap time.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuse a previously inflated row if available, else inflate a new one
            ViewHolder vh = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_comment_row, null);
                vh = new ViewHolder();
                vh.nameView = (TextView) convertView.findViewById(R.id.txtCommentFN);
                vh.timeView = (TextView) convertView.findViewById(R.id.txtCommentTime);
                vh.commentCountView = (TextView) convertView.findViewById(R.id.txtCommentFC);
                vh.messageView = (TextView) convertView.findViewById(R.id.txtNewsTime);
                vh.avatarView = (ImageView) convertView.findViewById(R.id.imgAvatarUpper);
                vh.menuButton = (ImageButton) convertView.findViewById(R.id.btnMenuUpper);
                vh.contentLayout = (RelativeLayout) convertView.findViewById(R.id.layCommentContent);
                vh.likeButton = (ImageButton) convertView.findViewById(R.id.btnCLike);
                convertView.setTag(vh);
            }
            else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.position = position;
            final ChatItem item = (ChatItem) items.get(position);
            // Rows from the reserved user id show the fixed bold label. Other activated rows
            // render userName as HTML.
            vh.nameView.setText((isActivated(position)) ? ((item.userId.equals("calnoza")) ? Html.fromHtml("<b>Newsdesk</b>") : Html.fromHtml(item.userName)) : "---");
            vh.timeView.setText(item.message);
            vh.commentCountView.setText(item.title);
            vh.commentCountView.setVisibility((isVisible(position) ? View.VISIBLE : View.GONE));
            vh.messageView.setText(app.utils.getRelativeTime(app.utils.normalizeDate(getCommentId(position)), app.serverTimeOffset));
            // Tapping the content opens a profile only for activated rows not posted by the
            // reserved user id.
            vh.contentLayout.setOnClickListener((item.userId.equalsIgnoreCase("calnoza") || !isActivated(position)) ? null : (new View.OnClickListener() {
                public void onClick(View view) {
                    getOuterFragment().listener.onOpenProfile(((ChatItem) getItems(CommentAdapter.this).get(position)).userId, ((ChatItem) getItems(CommentAdapter.this).get(position)).userName, "false", "", "false", ((ChatItem) getItems(CommentAdapter.this).get(position)).thumbnail, 0, "Profile");
                }
            }));

            // flagged selects the row's own thumbnail bitmap over the app's default avatar.
            if (item.flagged) { vh.avatarView.setImageBitmap(item.thumbnail); } else { vh.avatarView.setImageBitmap(app.avatarBitmap); }
            // The menu is hidden when getFeedIdAt, which returns messageId, equals the app
            // language code, or when the title line is shown. The menu handler is attached under
            // the same test.
            vh.menuButton.setVisibility(((getFeedIdAt(position).equalsIgnoreCase(app.languageCode)) || isVisible(position)) ? View.GONE : View.VISIBLE);
            vh.menuButton.setOnClickListener((getFeedIdAt(position).equalsIgnoreCase(app.languageCode) || isVisible(position)) ? null : (new View.OnClickListener() {
                public void onClick(View view) {
                    getOuterFragment().listener.onComment(((ChatItem) getItems(CommentAdapter.this).get(position)).badge, "News Feed comment Window", getCommentText(position), getFeedIdAt(position));
                }
            }));

            vh.likeButton.setVisibility(View.VISIBLE);
            // Records the comment's badge and index in selectedCommentId and selectedPosition. It
            // then opens a popup offering delete when the comment or the feed belongs to the
            // viewer, and report otherwise.
            vh.likeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    selectedCommentId = ((ChatItem) getItems(CommentAdapter.this).get(position)).badge;
                    selectedPosition = indexOfId(CommentAdapter.this, ((ChatItem) getItems(CommentAdapter.this).get(position)).imageSecret);
                    PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                    if (((ChatItem) getItems(CommentAdapter.this).get(position)).userId.equalsIgnoreCase(app.userId) || getUserId(NewsFeedFragment.this).equalsIgnoreCase(app.userId))
                        popupMenu.getMenu().add(0, R.id.context_menu_delete, 0, getString(R.string.delete_comment));
                    else popupMenu.getMenu().add(0, R.id.context_menu_report, 0, getString(R.string.report_feed));
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.context_menu_delete) {
                                // Deletion is keyed by imageSecret. The reply's ID is matched
                                // against imageSecret again when parseResponse removes the row.
                                deleteComment(((ChatItem) getItems(CommentAdapter.this).get(position)).imageSecret);
                                return true;
                            }
                            if (itemId == R.id.context_menu_report) {
                                reportComment(position);
                                return true;
                            }
                            return false;
                        }});
                    popupMenu.show();
                }});
            return convertView;
        }

        final NewsFeedFragment getOuterFragment() { return NewsFeedFragment.this; }
    }

    /**
     * The host activity provides these callbacks for profile, likes, link, share, image and
     * comment navigation, count changes and view teardown. The fragment holds the reference only
     * between onAttach and onDetach.
     */
    public interface NewsFeedListener {
        void onOpenProfile(String targetId, String userName, String restricted, String message, String intro, Bitmap img, int translated, String dialogLabel);
        void onCommentsUpdated(String feedKeyId, String count);
        void onLikeUpdated(String feedKeyId, String count);
        void onOpenLikes(String feedKeyId, String feedSec);
        void onOpenLink(String data);
        void onShare(String message, String type, String index);
        void onImage(Bitmap image, String message, String title, Boolean info, Boolean save);
        void onComment(String what, String message, String title, String who);
        void onViewDestroyed();
    }

    /**
     * Builds a fragment from a feed already in memory. The feed fields are copied onto instance
     * fields, and only three flags go into the arguments: the feed is available, whether a full
     * image was supplied, and whether comments start expanded. item.likeCount must parse as an
     * integer.
     */
    public static NewsFeedFragment newInstance(FeedItem item, Bitmap img, Boolean bExpanded) {
        instance = new NewsFeedFragment();
        instance.feedSec = item.feedSec; instance.feedId = item.feedId; instance.feedKeyId = item.feedKeyId; instance.userName = item.userName; instance.userId = item.userId; instance.feedMessage = item.feedMessage;
        // hasLink here comes from FeedItem.hasTitle.
        instance.thumbUrl = item.thumbUrl; instance.feedWhen = item.feedWhen; instance.hasImage = item.hasImage; instance.hasLink = item.hasTitle; instance.liked = item.liked;
        instance.likeCount = Integer.parseInt(item.likeCount);
        instance.avatar = item.avatar; instance.hasAvatar = item.hasAvatar; instance.commentCount = item.commentCount;
        instance.feedLang = item.feedLang; instance.playable = item.playable; instance.videoId = item.videoId;
        instance.feedType = item.feedType;
        Bundle args = new Bundle();
        // A supplied bitmap lets bindView show it directly instead of requesting the image from
        // the server.
        if (img != null) {
            args.putBoolean(("blnImageLoaded"), true);
            instance.image = img;
        }
        else {
            args.putBoolean(("blnImageLoaded"), false);
            instance.image = null;
        }
        args.putBoolean(("blnFeedAvailable"), true);
        args.putBoolean(("isContentVisible"), bExpanded);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Builds a fragment from only the key and section. onCreateView then calls loadFeed, and
     * parseResponse fills in the rest before bindView runs.
     */
    public static NewsFeedFragment newInstance(String feedKeyId, String feedSec, Boolean bExpanded) {
        instance = new NewsFeedFragment();
        instance.feedKeyId = feedKeyId; instance.feedSec = feedSec;
        Bundle args = new Bundle();
        args.putBoolean(("blnImageLoaded"), false);
        args.putBoolean(("blnFeedAvailable"), false);
        args.putBoolean(("isContentVisible"), bExpanded);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Static accessors let the anonymous listeners and inner classes read and write fragment state
     * through an explicit fragment reference.
     */
    static Bitmap getImage(NewsFeedFragment fragment) { return fragment.image; }
    static LinearLayout getCommentsLayout(NewsFeedFragment fragment) { return fragment.commentsLayout; }
    static ProgressBar getProgressBar(NewsFeedFragment fragment) { return fragment.progressBar; }
    static ImageView getThumbView(NewsFeedFragment fragment) { return fragment.thumbView; }
    static String getVideoId(NewsFeedFragment fragment) { return fragment.videoId; }
    static ImageButton getExpandButton(NewsFeedFragment fragment) { return fragment.expandButton; }
    static int getCommentTotal(NewsFeedFragment fragment) { return fragment.commentTotal; }
    static int getCommentOffset(NewsFeedFragment fragment) { return fragment.commentOffset; }
    static PullToRefreshListView2 getListView(NewsFeedFragment fragment) { return fragment.listView; }
    static String getFeedLang(NewsFeedFragment fragment) { return fragment.feedLang; }
    static String getFeedId(NewsFeedFragment fragment) { return fragment.feedId; }
    static String getFeedSec(NewsFeedFragment fragment) { return fragment.feedSec; }
    static String getFeedKeyId(NewsFeedFragment fragment) { return fragment.feedKeyId; }
    static String getThumbUrl(NewsFeedFragment fragment) { return fragment.thumbUrl; }
    static String getFeedMessage(NewsFeedFragment fragment) { return fragment.feedMessage; }
    static String getUserId(NewsFeedFragment fragment) { return fragment.userId; }
    static String getUserName(NewsFeedFragment fragment) { return fragment.userName; }
    static void setImage(NewsFeedFragment fragment, Bitmap img) { fragment.image = img; }
    static void setCommentTotal(NewsFeedFragment fragment, int commentTotal) { fragment.commentTotal = commentTotal; }
    static void setCommentOffset(NewsFeedFragment fragment, int commentOffset) { fragment.commentOffset = commentOffset; }
    static void setSelectedCommentId(NewsFeedFragment fragment, String commentId) { fragment.selectedCommentId = commentId; }
    static void setSelectedPosition(NewsFeedFragment fragment, int position) { fragment.selectedPosition = position; }
}
