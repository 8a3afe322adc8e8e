/*
 * Lists the signed-in user's alerts and fetches them from the server ten at a time. onCreateView,
 * onResume, a pull-to-refresh and a scroll to the end of the list all call loadAlerts, which
 * starts an HttpGetTask with this fragment as its callback. The reply arrives in onResult and goes
 * to parseAlerts, which turns each AlertFeed element into an AlertItem in AlertAdapter. loadAlerts
 * and parseAlerts share startIndex and alertCount, which track the paging offset and the server's
 * total. Clicks and the two header buttons go to the hosting activity through Callbacks, which
 * onAttach sets before onCreateView asks it for tinted icons.
 */
package com.calnoza.lringoplus.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calnoza.lringoplus.AlertItem;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.LoadMoreListView;
import com.calnoza.lringoplus.PullToRefreshListView2;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Shows the user's alerts in a pull-to-refresh list and loads them page by page.
 */
public class AlertFeedFragment extends Fragment implements ResultCallback {

    public AlertAdapter adapter;
    Global_objects globals;
    View rootView;
    /**
     * This is the same list object that AlertAdapter holds as its items, so it is the data the
     * list view shows.
     */
    private ArrayList alertItems;
    private String pageIndex = "1";
    /**
     * Total number of alerts given by the Count element of the last parsed reply; loadAlerts stops
     * paging once startIndex reaches it.
     */
    private int alertCount = 0;
    /**
     * Offset of the next page to request: a refresh resets it to 0, and each parsed reply advances
     * it by the number of AlertFeed elements it holds.
     */
    private int startIndex = 0;
    private PullToRefreshListView2 listView;
    private String requestMode;
    private ProgressBar progressBar;
    private TextView countText;
    // The fragment's current callback object, which is notified of list item
    // clicks.
    private Callbacks callbacks = noOpCallbacks;
    /**
     * Collects each HttpGetTask that loadAlerts starts.
     */
    private List tasks = new ArrayList();

    @Override
    public void onResult(Object result) {
        // The reply must be a String; parseAlerts treats the text "error" as a failed request.
        parseAlerts((String) result);
    }

    @Override
    public void onAttach(Context activity) {
        // onAttach runs before onCreate and onCreateView, so callbacks already points to the
        // activity when onCreateView calls getTintedIcon.
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be a Global_objects; loadSession runs before onCreateView
        // reads userId, premiumCoins and primaryColor from it.
        globals = (Global_objects) getActivity().getApplication();

        globals.loadSession();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every menu item, so no options show while this fragment is active.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.alerts_list, null);

        alertItems = new ArrayList();

        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_spinner);

        countText = (TextView) rootView.findViewById(R.id.countText);

        countText.setText("" + globals.premiumCoins);

        adapter = new AlertAdapter(getActivity(), R.layout.alerts_list_item, alertItems);
        listView = (PullToRefreshListView2) rootView.findViewById(R.id.listView1);

        listView.setAdapter(adapter);

        // Set to 10, the same as the RecCount page size that loadAlerts asks for.
        listView.visibleThreshold = 10;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                // List positions are one ahead of adapter indexes, so position 1 is adapter item
                // 0.
                String type = AlertFeedFragment.this.adapter.getType(position - 1);

                // COMMENTEDPOST alerts are marked with read=false and ADDEDSTATUS, FEEDADDED and
                // LIKEDPOST alerts with read=true; other types such as UPDATEDSTATUS and
                // COMMENTEDLD are not marked.
                if (type.equalsIgnoreCase("COMMENTEDPOST")) {

                    callbacks.markAlert(AlertFeedFragment.this.adapter.getItem(position - 1).id, AlertFeedFragment.this.adapter.getItem(position - 1).alertSec, false);

                } else if (type.equalsIgnoreCase("ADDEDSTATUS") || type.equalsIgnoreCase("FEEDADDED") || type.equalsIgnoreCase("LIKEDPOST")) {

                    callbacks.markAlert(AlertFeedFragment.this.adapter.getItem(position - 1).id, AlertFeedFragment.this.adapter.getItem(position - 1).alertSec, true);
                }

                // Every type except COMMENTEDLD then opens the sender's profile with the item's
                // userId and name, and fixed values for the other arguments.
                if (!type.equalsIgnoreCase("COMMENTEDLD"))
                {
                    callbacks.openProfile(AlertFeedFragment.this.adapter.getItem(position - 1).userId, AlertFeedFragment.this.adapter.getItem(position - 1).name, String.valueOf(false), "", "false", null, 0, "Profile");
                }

            }

        });

        listView.setOnUpdateTask(new PullToRefreshListView2.UpdateTask() {

            @Override
            public void runInBackground() {

                // Starts a refresh from offset 0; the reply is parsed later in onResult,
                // separately from the sleep below.
                loadAlerts(true);

                try {
                    // Holds this background step for 1.5 seconds before it returns.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            // Call when update finished
            @Override
            public void onPostExecute() {

                // Redraws the list when the update task ends; parseAlerts adds the new rows
                // itself.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onPreExecute() {
            }

        });

        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            // Asks for the page after startIndex; loadAlerts ends the loading state at once when
            // every alert counted by the server is already shown.
            public void onLoadMore() {
                // load more alerts at the end of the list
                loadAlerts(false);
            }
        });

        ImageButton bellButton = (ImageButton) rootView.findViewById(R.id.removeButton);
        ImageButton bullhornButton = (ImageButton) rootView.findViewById(R.id.addButton);

        // Both icons are tinted with the app's primary colour by the activity.
        bullhornButton.setImageDrawable(callbacks.getTintedIcon(R.drawable.bullhorn_icon, globals.primaryColor));
        bellButton.setImageDrawable(callbacks.getTintedIcon(R.drawable.bell_icon3, globals.primaryColor));

        // The bullhorn button calls onSecondButtonClicked and the bell button calls
        // onFirstButtonClicked.
        bullhornButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.onSecondButtonClicked();
            }
        });

        bellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.onFirstButtonClicked();

            }
        });

        // The first page is requested while the view is built; the spinner stays visible until
        // parseAlerts hides it.
        loadAlerts(true);
        progressBar.setVisibility(View.VISIBLE);

        // Lets onCreateOptionsMenu run, which is where the menu is cleared.
        this.setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        callbacks = noOpCallbacks;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // Returns false for every item, so selections are left to other handlers.
        return false;
    }

    @Override
    public void onResume() {

        super.onResume();


        // The null check is needed because countText is only set in onCreateView.
        if (countText != null) countText.setText("" + globals.premiumCoins);

        // onResume also follows the first onCreateView, so the first display starts two refresh
        // requests; each refresh reply clears the list before adding its page.
        loadAlerts(true);

    }

    /**
     * refresh=true restarts at offset 0; refresh=false requests the page after the items already
     * shown. Example: with Count 25, a refresh and two loads fetch start=0, 10 and 20, leaving
     * startIndex at 10, 20 and then 25, and the next load stops at the check below because 25
     * equals alertCount.
     */
    public void loadAlerts(Boolean refresh) {

        AsyncTask httpget;

        if (refresh) {
            startIndex = 0;
            requestMode = "refresh";

        } else {
            requestMode = "load";
        }

        // A refresh always goes out, even when startIndex equals alertCount (for example both 0
        // before the first reply).
        if (alertCount == startIndex && !refresh) {

            // no more alerts to load
            listView.finishLoading();

            return;
        }

        // Without a userId no request is made and nothing else changes.
        if (globals.userId != null) {

            // A fresh random sec is sent in the URL and also used for the header name and value.
            String sec = globals.utils.randomUuid();

            // The header name is "X-Calnoza-" plus the first userId.length()-1 characters of sec,
            // e.g. 5 characters for a 6-character userId. substring throws if userId is empty or
            // more than one character longer than sec.
            httpget = new HttpGetTask(this, "X-Calnoza-"+sec.substring(0,globals.userId.length()-1), globals.utils.interleave(globals.userId,sec));

            // Asks for up to 10 alerts starting at startIndex; the reply comes back through
            // onResult.
            httpget.execute(new String[]{globals.serverUrl + "/ga?UserName=" + globals.userId + "&sec="+sec+"&start=" + String.valueOf(startIndex) + "&RecCount=10"});

            tasks.add(httpget);

        }

    }


    /**
     * Returns the value of the node's first direct text child and skips other children such as
     * elements; a null node, or one with no text child, gives an empty string. Example: for
     * <Name><b/>Ann</Name> it returns "Ann".
     */
    public final String getNodeText(Node node) {
        String text = "";
        if (node != null && node.hasChildNodes()) {
            Node k = node.getFirstChild();
            while (k != null) {
                if (k.getNodeType() == Node.TEXT_NODE) {
                    text = k.getNodeValue();
                    break;
                }
                k = k.getNextSibling();
            }
        }
        return text;
    }

    /**
     * Finds the first element with this tag anywhere below e, not only among its direct children;
     * a missing tag gives an empty string through getNodeText.
     */
    public String getChildText(Element e, String tagName) {

        return getNodeText(e.getElementsByTagName(tagName).item(0));

    }

    /**
     * The reply is URL-decoded, every & and % is removed, and the result is wrapped in a root
     * element so that several top-level elements parse as one document. A reply of "error", or one
     * that fails to parse or has no requestId, leaves the list unchanged and only hides the
     * spinner.
     */
    public void parseAlerts(String resultData) {
        progressBar.setVisibility(View.GONE);
        boolean errorFlag = false;

        if (resultData.equalsIgnoreCase("error")) {
            errorFlag = true;
        }

        if (!errorFlag) {
            Document doc;
            String requestId;
            try {

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = dbf.newDocumentBuilder();
                doc = builder.parse(
                        new InputSource(new StringReader("<root>" + Uri.decode(resultData).replace("&", "").replace("%", "") + "</root>")));

                requestId = doc.getElementsByTagName("requestId").item(0).getFirstChild().getNodeValue();

            } catch (Exception e) {

                System.out.println("ERROR while parsing xml:----" + e.toString());
                return;
            }

            // Only getAlerts replies are handled; any other requestId is ignored.
            if (requestId.equalsIgnoreCase("getAlerts")) {

                // Count is the server's total, not the number of elements in this reply;
                // startIndex is advanced by the number of elements.
                alertCount = Integer.valueOf(doc.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue());
                String requestType = doc.getElementsByTagName("requestType").item(0).getFirstChild().getNodeValue();

                // Passes the same total to the list view's previousTotal field.
                listView.previousTotal = alertCount;

                NodeList nl = doc.getElementsByTagName("AlertFeed");
                Element e;

                int placesNum = nl.getLength();


                // A total of zero empties the list, whatever requestType says.
                if (alertCount == 0) {
                    adapter.clearItems();
                    listView.finishLoading();
                    adapter.notifyDataSetChanged();

                } else {

                    // Refresh replies replace the list; other replies append to it.
                    if (requestType.equalsIgnoreCase("refresh")) {
                        adapter.clearItems();
                        // The next page starts after this one, also when two refreshes cross.
                        startIndex = 0;

                    }

                    for (int i = 0; i < placesNum; i++) {

                        String message = "";
                        String time = "";
                        String alertTextOriginal = "";
                        String language = "";
                        String type = "";
                        String alertId = "";

                        String source = "";
                        String LdId = "";

                        e = (Element) nl.item(i);

                        // A missing FirstName or LastName gives an empty string, so fullName can
                        // be a single name next to a space.
                        String firstName = getChildText(e, "FirstName").trim();
                        String lastName = getChildText(e, "LastName").trim();

                        String fullName = firstName + " " + lastName;
                        String userId = getChildText(e, "UserId");
                        userId = userId.trim();

                        Boolean avatarFlag = Boolean.valueOf(false);
                        Bitmap avatarBitmap = null;

                        String userImageFlag = getChildText(e, "UserImageFlag").trim();

                        // The avatar is decoded only when UserImageFlag is "true" in any case: the
                        // Base64 text of the avatar element is turned into a bitmap and passed to
                        // toCircle.
                        if (userImageFlag.equalsIgnoreCase("true")) {

                            avatarFlag = Boolean.valueOf(true);

                            String base64BitMap = getChildText(e, "avatar");

                            byte[] decodedString = Base64.decode(base64BitMap, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                            avatarBitmap = globals.utils.toCircle(decodedByte);

                        }

                        // AlertText is unescaped and then URL-decoded, and it stays the message
                        // for any type not matched below.
                        alertTextOriginal = Uri.decode(globals.utils.unescapeSpecialChars(getChildText(e, "AlertText")).trim());

                        message = alertTextOriginal;

                        source = getChildText(e, "AlertSec").trim();
                        language = getChildText(e, "AlertLang").trim();
                        LdId = getChildText(e, "ID").trim();
                        time = getChildText(e, "AlertWhen").trim();
                        type = getChildText(e, "AlertType").trim();

                        // Known types replace the message with HTML built from the sender's name.
                        // The name and the quoted text are HTML-escaped because getView renders
                        // the message with Html.fromHtml, and only UPDATEDSTATUS and ADDEDSTATUS
                        // include the alert text itself.
                        if (type.equalsIgnoreCase("LIKEDPOST")) {

                            message = "<b>" + TextUtils.htmlEncode(fullName) + "</b> " + globals.getString(R.string.liked_own_article);

                        } else if (type.equalsIgnoreCase("UPDATEDSTATUS") || type.equalsIgnoreCase("ADDEDSTATUS")) {

                            message = "<b>" + TextUtils.htmlEncode(fullName) + "</b> " + globals.getString(R.string.wrote_article) + " \"<i>" + TextUtils.htmlEncode(alertTextOriginal) + "</i>\"";

                        } else if (type.equalsIgnoreCase("COMMENTEDPOST")) {

                            message = "<b>" + TextUtils.htmlEncode(fullName) + "</b> " + globals.getString(R.string.commented_one_of_your_articles);

                        } else if (type.equalsIgnoreCase("FEEDADDED")) {

                            message = "<b>" + TextUtils.htmlEncode(fullName) + "</b> " + globals.getString(R.string.added_new_article);

                        } else if (type.equalsIgnoreCase("COMMENTEDLD")) {

                            message = "<b>" + TextUtils.htmlEncode(fullName) + "</b> " + globals.getString(R.string.commented_one_of_your_articles);

                        }

                        alertId = getChildText(e, "AlertID").trim();

                        // AlertSec is carried as source, ID as LdId and AlertID as alertId.
                        adapter.addItem(
                                new AlertItem(avatarFlag, avatarBitmap, userId, fullName, message, time, source, LdId, alertId, language, type)
                        );

                    }

                    // Ends the list's loading state only after the whole page has been added.
                    listView.finishLoading();

                    adapter.notifyDataSetChanged();

                    globals.lastAlertTime.equalsIgnoreCase(adapter.getFirstAlertTime());

                    // Advances by the number of elements in this reply. Example: after a refresh
                    // reply with 10 AlertFeed elements startIndex is 10, so the next load asks for
                    // start=10.
                    startIndex += placesNum;

                }

            }
        }

    }

    /**
     * Needs countText from onCreateView, and shows the current premiumCoins from globals.
     */
    public void updateCount() {
        countText.setText("" + globals.premiumCoins);
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {

        /**
         * Receives the sender's userId as chatId along with the name; the click handler fixes the
         * other arguments.
         */
        public void openProfile(String chatId, String name,
                                String msgBoxAllowed, String referral,
                                String refererProfile, Bitmap profileAvatar,
                                int i, String callId);

        public void markAlert(String id,String alertSec, Boolean read);

        /**
         * Must return the drawable for resId tinted with color; the result goes straight into the
         * header buttons.
         */
        public BitmapDrawable getTintedIcon(int resId, int color);


        void onFirstButtonClicked();

        void onSecondButtonClicked();

    }

    /**
     * Backs the list with the items list given to the constructor rather than with ArrayAdapter's
     * own storage: getCount, getItem and getView all read items.
     */
    public class AlertAdapter extends ArrayAdapter {

        public Global_objects globals;
        public FragmentActivity activity;
        private LayoutInflater inflater = null;
        private List items;
        private String typeFilter = null;

        public AlertAdapter(FragmentActivity activity, int list_item, ArrayList items) {
            super(activity, list_item);

            this.activity = activity;
            // The application context must be a Global_objects.
            this.globals = (Global_objects) activity.getApplicationContext();
            this.globals.loadSession();
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.items = items;

        }

        /**
         * Adds the item to items and, through super.add, to ArrayAdapter's own list; super.add
         * calls ArrayAdapter's method directly, so it does not loop back into the add override.
         */
        public void addItem(AlertItem item) {

            this.items.add(item);
            super.add(item);

        }

        @Override
        public void add(Object object) {
            // Routes add through addItem, so the object must be an AlertItem.
            this.addItem((AlertItem) object);
        }

        /**
         * Clears only items, which is what getCount and getView use; parseAlerts calls
         * notifyDataSetChanged afterwards.
         */
        public void clearItems() {

            this.items.clear();

        }

        public String getType(int i) {

            return ((AlertItem) this.items.get(i)).type;

        }

        public String getAlertId(int i) {

            return ((AlertItem) this.items.get(i)).alertId;

        }

        @Override
        public AlertItem getItem(int i) {

            return (AlertItem) this.items.get(i);

        }

        /**
         * Returns "-" when the list is empty; otherwise returns the time of the first item added
         * since the last clear.
         */
        public String getFirstAlertTime() {

            if (this.items.size() == 0) {
                return "-";
            }

            return ((AlertItem) this.items.get(0)).time;

        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public long getItemId(int i) {
            // The id is simply the index.
            return i;
        }

        /**
         * Reuses convertView and its ViewHolder when one is given; text colour, icon visibility
         * and avatar are set in both branches of each check, so a recycled row takes the new
         * item's values.
         */
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.alerts_list_item, null);
                holder = new ViewHolder();
                holder.messageView = (TextView) convertView.findViewById(R.id.album);
                holder.timeView = (TextView) convertView.findViewById(R.id.location);
                holder.avatar = (ImageView) convertView.findViewById(R.id.albumArt);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.typeIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.position = index;

            AlertItem msg = (AlertItem) this.items.get(index);

            // Alerts from the user "calnoza" get their own text colour and the launcher icon as
            // avatar.
            if (msg.userId.equals("calnoza")) {
                // getResources here belongs to the enclosing fragment, so the fragment must be
                // attached while rows are drawn.
                holder.messageView.setTextColor(getResources().getColor(R.color.calnoza_blue7));
            } else {
                holder.messageView.setTextColor(getResources().getColor(R.color.black));
            }

            holder.messageView.setText(Html.fromHtml(msg.message));

            holder.alertId = getAlertId(index);

            // UPDATEDSTATUS rows show no type icon. Other rows show a thumb for LIKEDPOST, a paper
            // plane for FEEDADDED and ADDEDSTATUS, and a comment icon for every other type.
            if (getType(index).equalsIgnoreCase("UPDATEDSTATUS")) {
                holder.typeIcon.setVisibility(View.GONE);
            } else {
                holder.typeIcon.setVisibility(View.VISIBLE);
            }
            holder.typeIcon.setImageResource(getType(index).equalsIgnoreCase("LIKEDPOST") ? R.drawable.ic_thumb_up_black_24dp : (getType(index).equalsIgnoreCase("FEEDADDED") || getType(index).equalsIgnoreCase("ADDEDSTATUS") ? R.drawable.ic_paperplane_bg_white_48dp : R.drawable.ic_comment_black_24dp));

            // The AlertWhen text is normalised and then shown relative to now, using the server
            // time offset.
            holder.timeView.setText(globals.utils.getRelativeTime(globals.utils.normalizeDate(msg.time), globals.serverTimeOffset));

            // The alert's own avatar comes first, then the launcher icon for "calnoza", then the
            // shared default avatar.
            if (msg.hasAvatar) {

                holder.avatar.setImageBitmap(msg.avatar);

            } else if (msg.userId.equals("calnoza")) {

                try {
                    // Any exception from setting the transparent background is ignored.
                    holder.avatar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                } catch (Exception e) {

                }
                holder.avatar.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
            } else {
                holder.avatar.setImageBitmap(globals.avatarBitmap);
            }

            return convertView;
        }

        /**
         * Caches one row's child views in its tag, so findViewById runs only when a row is first
         * inflated.
         */
        class ViewHolder {
            TextView timeView;
            TextView messageView;
            int position;
            String alertId;
            ImageView avatar;
            ImageView typeIcon;
        }
    }

    /**
     * getTintedIcon returns null here, so it is only reached while no activity is attached.
     */
    private static Callbacks noOpCallbacks = new Callbacks() {


        @Override
        public void onFirstButtonClicked() {
        }

        @Override
        public void onSecondButtonClicked() {
        }

        @Override
        public void openProfile(String chatId, String name, String msgBoxAllowed, String referral, String refererProfile, Bitmap profileAvatar, int index, String callId) {

        }

        @Override
        public void markAlert(String id, String alertSec, Boolean read) {

        }

        @Override
        public BitmapDrawable getTintedIcon(int resId, int color) {
            return null;
        }
    };
}
