/*
 * Shows a paged list of incoming requests that the server returns as XML, and lets the user
 * accept, reject or translate each one. loadNotifications builds a GET URL and starts
 * FetchNotificationsTask. That task parses the reply into one HashMap of strings per row and
 * appends the rows to notificationItems. The same list object is handed to NotificationAdapter, so
 * clearing or filling it on one side changes what the adapter draws. Accept and reject go through
 * respondToFriendRequest, which empties the list at once. SendResponseTask then refreshes it from
 * the start when the reply arrives. The host activity must implement Callbacks; it supplies icons,
 * opens profiles and returns translations through applyTranslation.
 */
package com.calnoza.lringoplus.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.LoadMoreListView;
import com.calnoza.lringoplus.PullToRefreshListView2;
import com.calnoza.lringoplus.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Must be attached to an activity implementing Callbacks, and its application object must be a
 * Global_objects, or onAttach and onCreate fail.
 */
public class NotificationFragment extends Fragment {
    /**
     * Header text holding premiumCoins; it is rewritten in onCreateView, onResume and
     * updateCountText.
     */
    private TextView coinText;
    private Number balance = 0;
    /**
     * Starts as the no-op sDummyCallbacks, so calls made before attach or after detach do nothing
     * and getIcon yields null.
     */
    private Callbacks callbacks = sDummyCallbacks;
    private LinearLayout emptyNotificationLayout;
    /**
     * Application-wide state, set in onCreate, that supplies the server URL, user id and name,
     * coin count, colors, bitmaps and helper utils.
     */
    public Global_objects global_state;
    /**
     * One HashMap<String,String> per row, filled by parseNotifications; the adapter holds this
     * same instance.
     */
    private ArrayList notificationItems;
    NotificationAdapter nAdapter;
    private PullToRefreshListView2 nlistView;
    /**
     * Offset sent as "start". It is reset to 0 on a refresh and advanced by the number of rows
     * each reply adds, so pages of five ask for 0, then 5, then 10.
     */
    private int startIndex = 0;
    private int pageIndex = 0;
    /**
     * Value of the reply's Count element, copied to the list's previousTotal and to the global
     * notifyCount.
     */
    private int totalCount = 0;
    /**
     * Either "refresh" or "load"; parseNotifications calls finishLoading on the list only in
     * "load" mode.
     */
    private String loadMode;
    private ProgressBar riLoadingBar;
    int rowResId = 0;
    View rvmain;
    /**
     * Created in onCreateView, so respondToFriendRequest works only once the view exists; it is
     * shown while a response is being sent.
     */
    private ProgressDialog progressDialog;

    /**
     * Implemented by the host activity, which onAttach enforces by throwing IllegalStateException
     * otherwise.
     */
    public static interface Callbacks {

        public void onOpenProfile(ArrayList details, int mode, String tab);

        public BitmapDrawable getIcon(int resource, int color);

        /**
         * The adapter passes the row's ID, the section "Requests", the welcome message and its
         * language code; applyTranslation matches on that same ID.
         */
        public void onRequestAction(String requestId, String section, String message, String languageCode);

        public void onForwardClicked();

        public void onBackClicked();

        public void onFindFriends(String notification, String returnMessage, String flag);

        /**
         * Called after every fetch, whether parsing succeeded or failed, with "Requests" and
         * false.
         */
        public void onSectionLoaded(String returnMessage, Boolean flag);
    }

    /**
     * Sends the user's answer to one request: status becomes Flag, recipientId becomes KeyID, and
     * blocked becomes isb "y" or "n". The rows are emptied at once. The list fills again only
     * after SendResponseTask finishes and calls loadNotifications(true).
     */
    private void respondToFriendRequest(String senderId, String recipientId, String status, Boolean blocked) {
        this.progressDialog.setMessage(getString(R.string.sending_rsp));
        this.progressDialog.show();
        StringBuilder s = new StringBuilder();
        // With blocked true and status "REJECT", the query ends
        // "&Flag=REJECT&KeyID=<id>&CrntUserName=<name>&isb=y".
        s.append(this.global_state.serverUrl).append("/rfrwbh?UserName=").append(this.global_state.userId).append("&FriendName=").append(senderId).append("&Flag=").append(Uri.encode(status)).append("&KeyID=").append(Uri.encode(String.valueOf(recipientId))).append("&CrntUserName=").append(Uri.encode(this.global_state.userName)).append("&isb=").append(blocked ? "y" : "n");
        new SendResponseTask().execute(new String[]{s.toString()});
        // Clearing the shared list also empties the adapter, so no row's buttons can be pressed
        // again while the reply is pending.
        this.notificationItems.clear();
        this.nAdapter.notifyDataSetChanged();
    }

    /**
     * Marks every row whose ID equals senderId, ignoring case, as translated, then redraws on the
     * UI thread so it may be called from any thread. It does nothing until onCreateView has built
     * the adapter.
     */
    public void applyTranslation(String senderId, String translatedText) {
        if (this.nAdapter != null) {
            this.nAdapter.setTranslation(senderId, translatedText);
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    NotificationFragment.this.nAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * true means a refresh from the first row; false means fetch the next page from the current
     * startIndex. Each request asks for five records (RecCount=5).
     */
    public void loadNotifications(Boolean paging) {
        StringBuilder s;
        if (paging.booleanValue()) {
            setLoadingVisible(true);
            // A pull-to-refresh calls this off the UI thread, so the rows are cleared, and the
            // list told, on the UI thread, ahead of the reply's rows.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    NotificationFragment.this.notificationItems.clear();
                    NotificationFragment.this.nAdapter.clearItems();
                    NotificationFragment.this.nAdapter.notifyDataSetChanged();
                }
            });
            this.startIndex = 0;
            this.loadMode = "refresh";
        } else {
            this.loadMode = "load";
        }

        s = new StringBuilder();
        // On a third load-more with five rows per page, startIndex is 10 and the URL ends
        // "&start=10&RecCount=5".
        s.append(this.global_state.serverUrl).append("/getAndroidNotification?UserName=").append(this.global_state.userId).append("&start=").append(String.valueOf(this.startIndex)).append("&RecCount=5");
        new FetchNotificationsTask().execute(new String[]{s.toString()});
    }

    /**
     * Uses the application context, so it does not depend on the fragment still having an
     * activity.
     */
    public void showToast(String toast) {
        Toast.makeText(this.global_state, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * The title is who followed by the "for" string. Confirming sends status as the status flag,
     * along with whether "block" was ticked.
     */
    public void showRejectDialog(String who, final String senderId, String fullNamePartner, final String requestId, final String status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_DayNight_Dialog);
        StringBuilder s = new StringBuilder();
        s.append(who).append(" ").append(getString(R.string.for_gt)).append("?");
        builder.setTitle(s.toString());
        // A one-element array, so the final array can be written from the listener; it also gives
        // the checkbox its initial unticked state.
        final boolean[] blocked = new boolean[]{false};
        builder.setMultiChoiceItems(new String[]{getString(R.string.as_blocked)}, blocked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // which is always 0 here because the dialog lists a single item.
                blocked[which] = isChecked;
            }
        });
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // requestId travels as the KeyID and status as the status flag.
                NotificationFragment.this.respondToFriendRequest(senderId, requestId, status, Boolean.valueOf(blocked[0]));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Re-reads premiumCoins into the header; coinText exists only after onCreateView.
     */
    public void updateCountText() {
        this.coinText.setText(String.valueOf(this.global_state.premiumCoins));
    }

    /**
     * Posted to the UI thread so callers on any thread can toggle the spinner, also after the
     * fragment has left its activity.
     */
    public void setLoadingVisible(final boolean visible) {
        // Posting through the view's own queue puts the change on the UI thread without needing
        // getActivity().
        this.riLoadingBar.post(new Runnable() {
            public void run() {
                NotificationFragment.this.riLoadingBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    private static Callbacks sDummyCallbacks = new Callbacks() {

        public void onFindFriends(String flag, String key, String value) {
        }

        public BitmapDrawable getIcon(int resource, int color) {
            return null;
        }

        public void onBackClicked() {
        }

        public void onForwardClicked() {
        }

        public void onOpenProfile(ArrayList details, int mode, String tab) {
        }

        public void onRequestAction(String requestId, String section, String message, String languageCode) {
        }

        @Override
        public void onSectionLoaded(String returnMessage, Boolean flag) {
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public NotificationFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            this.callbacks = (Callbacks) context;
            return;
        }
        throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.global_state = (Global_objects) getActivity().getApplication();
        this.global_state.loadSession();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rvmain = inflater.inflate(R.layout.activity_dashboard, null);
        this.riLoadingBar = rvmain.findViewById(R.id.riProgressBar);
        this.emptyNotificationLayout = rvmain.findViewById(R.id.riEmptyNotificationLayout);
        ImageButton retryButton = rvmain.findViewById(R.id.riRetry);
        // Hides the empty panel and refreshes from the first row.
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NotificationFragment.this.emptyNotificationLayout.setVisibility(View.GONE);
                NotificationFragment.this.loadNotifications(Boolean.valueOf(true));
            }
        });
        this.coinText = (TextView) this.rvmain.findViewById(R.id.riHeaderCoin);
        this.coinText.setText(String.valueOf(this.global_state.premiumCoins));
        // A new list each time the view is made, handed to the adapter, which keeps the same
        // reference.
        this.notificationItems = new ArrayList();
        this.nAdapter = new NotificationAdapter(getActivity(), this.notificationItems);
        this.nlistView = (PullToRefreshListView2) this.rvmain.findViewById(R.id.riListView);
        this.nlistView.setAdapter(this.nAdapter);
        // runInBackground only starts the fetch. onPostExecute redraws what is present, and the
        // new rows arrive later through FetchNotificationsTask.
        this.nlistView.setOnUpdateTask(new PullToRefreshListView2.UpdateTask() {
            public void runInBackground() {
                NotificationFragment.this.loadNotifications(Boolean.valueOf(true));
            }

            public void onPreExecute() {
            }

            public void onPostExecute() {
                NotificationFragment.this.nAdapter.notifyDataSetChanged();
            }
        });
        // Scrolling to the end asks for the next page from startIndex, keeping the rows already
        // shown.
        this.nlistView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            public void onLoadMore() {
                NotificationFragment.this.loadNotifications(Boolean.valueOf(false));
            }
        });
        this.progressDialog = new ProgressDialog(getActivity());
        // The empty-state panel is only shown once a response reports a count of 0.
        this.emptyNotificationLayout.setVisibility(View.GONE);
        ImageButton back = (ImageButton) this.rvmain.findViewById(R.id.nButBack);
        ImageButton forward = (ImageButton) this.rvmain.findViewById(R.id.nButForward);
        // Both icons come from the host tinted with primaryColor; while detached they would be
        // null.
        forward.setImageDrawable(this.callbacks.getIcon(R.drawable.gps_white_24dp, this.global_state.primaryColor));
        back.setImageDrawable(this.callbacks.getIcon(R.drawable.push_hand_white_24dp, this.global_state.primaryColor));
        forward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NotificationFragment.this.callbacks.onForwardClicked();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NotificationFragment.this.callbacks.onBackClicked();
            }
        });
        // Every new view starts with a refresh, so startIndex goes back to 0.
        loadNotifications(Boolean.valueOf(true));
        return this.rvmain;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callbacks = sDummyCallbacks;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_find_friends:
                this.callbacks.onFindFriends("Find Friends", "Normal", "");
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        if (this.coinText != null) {
            this.coinText.setText(String.valueOf(this.global_state.premiumCoins));
        }
    }

    /**
     * Runs the GET off the UI thread, then parses on the UI thread in onPostExecute, where the
     * list and views are touched.
     */
    private class FetchNotificationsTask extends AsyncTask<String, Void, String> {
        /**
         * Returns the value of the first direct text child, or "" for a null node or one with no
         * text child. For example, <Year>abc</Year> gives "abc" and <Year/> gives "".
         */
        public final String getNodeText(Node node) {
            if (node != null && node.hasChildNodes()) {
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                }
            }
            return "";
        }
        /**
         * Looks at the first descendant with that tag; a missing tag gives a null node and
         * therefore "".
         */
        public String getChildText(Element element, String tag) {
            return getNodeText(element.getElementsByTagName(tag).item(0));
        }

        @Override
        protected String doInBackground(String... urls) {
            String readl = "";
            String str = urls[0];
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(str);

            try {
                InputStream instr = client.execute(get).getEntity().getContent();
                BufferedReader buffin = new BufferedReader(new InputStreamReader(instr));
                while (true) {
                    String next = buffin.readLine();
                    if (next == null) {
                        break;
                    }
                    readl = readl + next;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return readl;
        }

        @Override
        protected void onPostExecute(String result) {
            parseNotifications(result);
        }

        /**
         * Hides the spinner first, whatever the outcome. It URL-decodes the reply and removes
         * every "&" and "%" so no raw ampersand reaches the XML parser.
         */
        protected void parseNotifications(String notifications) {
            NotificationFragment.this.setLoadingVisible(false);
            try {
                notifications = Uri.decode(notifications).replace("&", "").replace("%", "");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // The response is a list of sibling elements, so it gets a single root.
                Document doc = db.parse(new InputSource(new StringReader("<root>" + notifications + "</root>")));
                // Count is required: if it is missing or not a number, the exception skips to the
                // catch and no rows change.
                NotificationFragment.this.totalCount = Integer.valueOf(doc.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue());
                NotificationFragment.this.nlistView.previousTotal = NotificationFragment.this.totalCount;
                NodeList nList = doc.getElementsByTagName("Notification");
                int nlen = nList.getLength();
                NotificationFragment.this.global_state.notifyCount = NotificationFragment.this.totalCount;
                // A count of 0 empties the list and shows the empty panel. A positive count with
                // no Notification elements adds nothing and leaves startIndex unchanged.
                if (NotificationFragment.this.totalCount == 0) {
                    NotificationFragment.this.notificationItems.clear();
                    NotificationFragment.this.nAdapter.notifyDataSetChanged();
                    NotificationFragment.this.emptyNotificationLayout.setVisibility(View.VISIBLE);
                } else if (nlen != 0) {
                    NotificationFragment.this.emptyNotificationLayout.setVisibility(View.GONE);
                    for (int n = 0; n < nlen; n++) {
                        HashMap<String, String> map = new HashMap();
                        Node node = nList.item(n);
                        Element notification = (Element) node;
                        map.put("FULL_NAME", getChildText(notification, "Name").trim());
                        map.put("USER_ID", getChildText(notification, "UserId").trim());
                        map.put("LANGUAGE", getChildText(notification, "Language").trim());
                        map.put("LOGINSTATUS", getChildText(notification, "loginstatus").trim());
                        map.put("ACCOUNTTYPE", getChildText(notification, "gcm").trim());
                        // These three values keep their surrounding whitespace; the other fields
                        // are trimmed.
                        map.put("PHOTOCOUNT", getChildText(notification, "PhotoCount"));
                        map.put("FRIENDCOUNT", getChildText(notification, "FriendCount"));
                        map.put("STATUSMSG", Uri.decode(NotificationFragment.this.global_state.utils.unescapeSpecialChars(getChildText(notification, "StatusMsg"))));
                        map.put("ID", getChildText(notification, "ID").trim());
                        map.put("YEAR", getChildText(notification, "Year").trim());
                        map.put("GENDER", getChildText(notification, "Gender").trim());
                        map.put("COUNTRY", getChildText(notification, "Country").trim());
                        map.put("WELCOMEMSG", Uri.decode(NotificationFragment.this.global_state.utils.unescapeSpecialChars(getChildText(notification, "WelcomeMsg"))).trim());
                        map.put("WELCOMEMSGLANGCODE", Uri.decode(getChildText(notification, "WelcomeMsgLangCode")).trim());
                        // Every row starts untranslated; setTranslation later sets ISTRANSLATED
                        // and TranslatedMessage.
                        map.put("TRANSLATEDMSG", "");
                        map.put("ISTRANSLATED", "false");
                        // AVATAR is stored only when ImageFlag is "true", ignoring case; otherwise
                        // the key is absent and getUserData returns null in that slot.
                        if (getChildText(notification, "ImageFlag").trim().equalsIgnoreCase("true")) {
                            map.put("IMAGEFLAG", "true");
                            map.put("AVATAR", getChildText(notification, "avatar"));
                        } else {
                            map.put("IMAGEFLAG", "false");
                        }
                        NotificationFragment.this.notificationItems.add(map);
                    }
                    // In refresh mode finishLoading is not called here.
                    if (!NotificationFragment.this.loadMode.equalsIgnoreCase("refresh")) {
                        NotificationFragment.this.nlistView.finishLoading();
                    }
                    NotificationFragment.this.nAdapter.notifyDataSetChanged();
                    // The offset grows by the rows received: five rows from start 0 make the next
                    // request use start 5.
                    NotificationFragment.this.startIndex = NotificationFragment.this.startIndex + nlen;
                }
            } catch (Exception e) {
                if (!NotificationFragment.this.loadMode.equalsIgnoreCase("refresh")) {
                    NotificationFragment.this.nlistView.finishLoading();
                }
                System.out.println("ERROR while parsing xml:----" + e.getStackTrace());
            }
            // Tells the host the section is done, after success or after a parse error alike.
            NotificationFragment.this.callbacks.onSectionLoaded("Requests", false);
        }
    }
    /**
     * Sends the accept or reject GET in the background. When it finishes it dismisses the progress
     * dialog, shows a toast and reloads the list.
     */
    private class SendResponseTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String rs = "";
            HttpGet get = new HttpGet(urls[0]);
            try {
                BufferedReader oin = new BufferedReader(new InputStreamReader(new DefaultHttpClient().execute(get).getEntity().getContent()));
                while (true) {
                    String nextline = oin.readLine();
                    if (nextline == null) {
                        // End of stream: returns the joined body, which can be empty.
                        return rs;
                    }
                    rs  = rs + nextline;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return rs;
            }
        }


        /**
         * The reply text is not checked. The req_sent toast appears and a full refresh follows in
         * every case.
         */
        protected void onSendComplete(String res) {
            NotificationFragment.this.progressDialog.dismiss();
            StringBuilder messageBuilder = new StringBuilder();
            showToast(messageBuilder.append(NotificationFragment.this.global_state.getString(R.string.req_sent)).append("..").toString());
            NotificationFragment.this.loadNotifications(true);
        }

        @Override
        protected void onPostExecute(final String res) {
            onSendComplete(res);
        }
    }



    /**
     * Binds rows of the shared list to views. Its lookups take zero-based positions, except
     * getUserData, which takes one-based positions.
     */
    public class NotificationAdapter extends BaseAdapter {
        private FragmentActivity context;
        private LayoutInflater inflater = null;
        /**
         * The fragment's notificationItems instance, so changes on either side show on the next
         * notifyDataSetChanged.
         */
        private ArrayList items;
        /**
         * USER_ID of the row most recently bound in getView.
         */
        private String curUserID;

        /**
         * Returns the row's ID value, the same key setTranslation matches and the value sent as
         * KeyID.
         */
        public String getUserId(int position) {
            return (String) ((HashMap) this.items.get(position)).get("ID");
        }

        /**
         * Relies on every row having ISTRANSLATED, which parseNotifications always sets.
         */
        public Boolean isTranslated(int position) {
            if (((HashMap) this.items.get(position)).get("ISTRANSLATED").toString().equalsIgnoreCase("true")) {
                return Boolean.valueOf(true);
            }
            return Boolean.valueOf(false);
        }

        // Expects a one-based position.
        public ArrayList getUserData(int position) {
            ArrayList al = new ArrayList();
            int curPosition = position - 1;
            al.add((String) ((HashMap) this.items.get(curPosition)).get("USER_ID"));
            al.add((String) ((HashMap) this.items.get(curPosition)).get("FULL_NAME"));
            al.add((String) ((HashMap) this.items.get(curPosition)).get("LANGUAGE"));
            al.add((String) ((HashMap) this.items.get(curPosition)).get("LOGINSTATUS"));
            al.add((String) ((HashMap) this.items.get(curPosition)).get("IMAGEFLAG"));
            al.add((String) ((HashMap) this.items.get(curPosition)).get("AVATAR"));
            al.add((String) ((HashMap) this.items.get(curPosition)).get("YEAR"));
            al.add((String) ((HashMap) this.items.get(curPosition)).get("GENDER"));
            al.add((String) ((HashMap) this.items.get(curPosition)).get("COUNTRY"));
            al.add((String) ((HashMap) this.items.get(curPosition)).get("PHOTOCOUNT"));
            al.add((String) ((HashMap) this.items.get(curPosition)).get("FRIENDCOUNT"));
            al.add((String) ((HashMap) this.items.get(curPosition)).get("STATUSMSG"));
            al.add((String) ((HashMap) this.items.get(curPosition)).get("ID"));
            return al;
        }

        public NotificationAdapter(FragmentActivity activity, ArrayList items) {
            this.context = activity;
            this.items = items;
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Clears the shared list, which is the same effect as clearing notificationItems.
         */
        public void clearItems() {
            this.items.clear();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return Integer.valueOf(i);
        }

        public String getWelcomeMessage(int position) {
            return (String) ((HashMap) this.items.get(position)).get("WELCOMEMSG");
        }

        public String getWelcomeLangCode(int position) {
            return (String) ((HashMap) this.items.get(position)).get("WELCOMEMSGLANGCODE");
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rootView = convertView;
            if (convertView == null) {
                rootView = this.inflater.inflate(R.layout.activity_receive_dialogue, null);
            }
            RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.nlTopLayout);
            RelativeLayout friendPanel = (RelativeLayout) rootView.findViewById(R.id.nlListLayout);
            LinearLayout adPanel = (LinearLayout) rootView.findViewById(R.id.adLayout);
            TextView memberName = (TextView) rootView.findViewById(R.id.nButTitle);
            TextView statusMsg = (TextView) rootView.findViewById(R.id.nTxtStatus);
            TextView tranMsg = (TextView) rootView.findViewById(R.id.nTxtTransStatus);
            layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    NotificationFragment.this.callbacks.onOpenProfile(NotificationAdapter.this.getUserData(position + 1), 0, "Profile");
                }
            });
            ImageButton translateBtn = (ImageButton) rootView.findViewById(R.id.translatebtn);
            Button acceptButton = (Button) rootView.findViewById(R.id.acceptbtn);
            try {
                adPanel.removeAllViews();
                // The ad view, when present, is given full width and a fixed height of 800 pixels.
                adPanel.addView(((String) ((HashMap) this.items.get(position)).get("FULL_NAME")).equals("sponsored") ? getSponsoredView(position) : null, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 800));
            } catch (Exception e) {
                // A missing ad view just leaves the panel empty.
            }
            // The ad panel shows only for sponsored rows, and the friend panel only for the rest.
            int adVisibility = View.GONE;
            friendPanel.setVisibility((((String) ((HashMap) this.items.get(position)).get("FULL_NAME")).equals("sponsored") ? View.GONE : View.VISIBLE));
            if (((String) ((HashMap) this.items.get(position)).get("FULL_NAME")).equals("sponsored")) {
                adVisibility = View.VISIBLE;
            }
            adPanel.setVisibility(adVisibility);
            Button rejectButton = (Button) rootView.findViewById(R.id.rejectbutton);
            ImageView photo = (ImageView) rootView.findViewById(R.id.riImgLocation);
            memberName.setText((String) ((HashMap) this.items.get(position)).get("FULL_NAME"));
            // Overwritten on each bind, so it tracks the last drawn row, not a selected one.
            this.curUserID = (String) ((HashMap) this.items.get(position)).get("USER_ID");
            statusMsg.setText((String) ((HashMap) this.items.get(position)).get("WELCOMEMSG"));
            // TranslatedMessage exists only after setTranslation; until then the text is null and
            // the view is hidden below.
            tranMsg.setText((String) ((HashMap) this.items.get(position)).get("TranslatedMessage"));
            tranMsg.setVisibility(isTranslated(position).booleanValue() ? View.VISIBLE : View.GONE);
            // IMAGEFLAG is always "true" or "false" from parsing, so this never sees null.
            if (((String) ((HashMap) this.items.get(position)).get("IMAGEFLAG")).equalsIgnoreCase("true")) {
                // AVATAR is Base64 image data.
                byte[] decodedString = Base64.decode(((String) ((HashMap) this.items.get(position)).get("AVATAR")).toString(), Base64.DEFAULT);
                // The decoded bitmap is cropped to a circle by the shared utils.
                photo.setImageBitmap(NotificationFragment.this.global_state.utils.toCircle(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length)));
            } else {
                // Without a photo, a gender of "Male", ignoring case, picks avatarBitmap; any
                // other value, including empty, picks placeholderBitmap.
                photo.setImageBitmap(((String) ((HashMap) this.items.get(position)).get("GENDER")).toString().equalsIgnoreCase("Male") ? NotificationFragment.this.global_state.avatarBitmap : NotificationFragment.this.global_state.placeholderBitmap);
            }

            /*Accept request*/
            acceptButton.setOnClickListener(new View.OnClickListener() {
                // Accepts directly, with no dialog: USER_ID goes as the friend name, ID as KeyID,
                // and the request is not blocked.
                public void onClick(View view) {
                    ArrayList userData = new ArrayList();
                    userData = NotificationAdapter.this.getUserData(position + 1);
                    NotificationFragment.this.respondToFriendRequest((String) userData.get(0), (String) userData.get(12), "CONFIRM", Boolean.valueOf(false));
                }
            });
            /*Reject request*/
            rejectButton.setOnClickListener(new View.OnClickListener() {
                // Rejects through a dialog whose title is the rejectrequest string and which
                // offers a block option.
                public void onClick(View view) {
                    ArrayList userData = new ArrayList();
                    userData = NotificationAdapter.this.getUserData(position + 1);
                    NotificationFragment.this.showRejectDialog(NotificationFragment.this.getString(R.string.rejectrequest), (String) userData.get(0), (String) userData.get(1), (String) userData.get(12), "REJECT");
                }
            });
            // Hidden when the message is already in the user's language or has been translated.
            translateBtn.setVisibility((getWelcomeLangCode(position).equalsIgnoreCase(NotificationFragment.this.global_state.languageCode) || isTranslated(position).booleanValue()) ? View.GONE : View.VISIBLE);
            // The same test clears the listener, so a recycled view does not keep the handler of
            // an earlier row.
            translateBtn.setOnClickListener((getWelcomeLangCode(position).equalsIgnoreCase(NotificationFragment.this.global_state.languageCode) || isTranslated(position).booleanValue()) ? null : new View.OnClickListener() {
                public void onClick(View view) {
                    // Passes the row's ID, which applyTranslation later uses to find the row.
                    NotificationFragment.this.callbacks.onRequestAction(NotificationAdapter.this.getUserId(position), "Requests", NotificationAdapter.this.getWelcomeMessage(position), NotificationAdapter.this.getWelcomeLangCode(position));
                }
            });

            return rootView;
        }

        /**
         * Updates every row whose ID matches, ignoring case, but does not redraw; applyTranslation
         * calls notifyDataSetChanged afterwards.
         */
        public void setTranslation(String senderId, String translatedText) {
            for (int i = 0; i < this.items.size(); i++) {
                if (senderId.equalsIgnoreCase((String) ((HashMap) this.items.get(i)).get("ID"))) {
                    ((HashMap) this.items.get(i)).put("TranslatedMessage", translatedText);
                    ((HashMap) this.items.get(i)).put("ISTRANSLATED", "true");
                }
            }
        }

        /**
         * Always returns null here, so addView in getView gets no view to add.
         */
        public View getSponsoredView(int position) {
            View ad = null;
            return ad;
        }
    }
}
