/*
 * Searches the server for users, shows them in a paged list and passes the chosen user to the host
 * through FriendSearchCallbacks. requestFriends builds a GET URL that HttpGetTask runs; the
 * response comes back through onResult into parseFriendsXml, which fills the friends list that
 * FriendListAdapter displays. startIndex, totalCount and requestType carry paging state between
 * the two: a refresh restarts at offset 0, and a load continues from startIndex until it reaches
 * the server's Count. Every task started is kept in pendingTasks so onDestroy can pass them to
 * cancelTasks.
 */
package com.calnoza.lringoplus.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import adapters.FriendListAdapter;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.LoadMoreListView;
import com.calnoza.lringoplus.PullToRefreshListView2;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FriendSearchFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, ResultCallback {
    /**
     * Callbacks in force before onAttach and after onDetach; every method does nothing.
     */
    private static FriendSearchCallbacks NO_OP_CALLBACKS = new FriendSearchCallbacks() {
        @Override
        public void openChat(ArrayList chat, int isReadByFriend, String requestType) {
        }

        @Override
        public void showLoading() {
        }

        @Override
        public void hideEmptyState() {
        }
    };

    public Global_objects app;
    private LinearLayout emptyLayout;
    private FriendSearchCallbacks callbacks = NO_OP_CALLBACKS;
    private ProgressBar progressBar;
    private PullToRefreshListView2 resultList;
    private View rootView;
    private FriendListAdapter resultAdapter;
    /**
     * Shared with resultAdapter and changed in place, so each change is followed by
     * notifyDataSetChanged.
     */
    private ArrayList friends;
    /**
     * Every HttpGetTask started by requestFriends is added here; the list only grows.
     */
    private List pendingTasks = new ArrayList();
    private String searchType;
    private String searchValue;
    private String searchName;
    private String requestType;
    private Boolean loading = Boolean.valueOf(false);
    int selectedIndex = 0;
    /**
     * Offset of the next page, advanced by the number of Friends elements in each parsed response
     * and reset to 0 on refresh.
     */
    private int startIndex = 0;
    private int page = 0;
    /**
     * Server-reported number of matches from the last parsed Count; with startIndex it decides
     * when a load request is skipped.
     */
    private int totalCount = 0;

    /**
     * Sends fixed invitation text as a plain-text ACTION_SEND through a system chooser; it is
     * attached to the invite button shown with the empty state.
     */
    private void shareApp() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction("android.intent.action.SEND");
        sharingIntent.putExtra("android.intent.extra.TEXT", "Try this android app.  https://play.google.com/store/apps/details?id=com.calnoza.lringoplus");
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, null));
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    /**
     * Throws IllegalStateException unless the host context implements FriendSearchCallbacks.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FriendSearchCallbacks) {
            this.callbacks = (FriendSearchCallbacks) context;
            return;
        }
        throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.app = (Global_objects) getActivity().getApplication();
        this.app.loadSession();
        // getArguments must be non-null; the Value entry is sent as the UserName parameter of
        // every request.
        this.searchType = getArguments().getString("Type");
        this.searchValue = getArguments().getString("Value");
        this.searchName = getArguments().getString("Name");
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_friend_search, null);
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.friend_progress);
        this.emptyLayout = (LinearLayout) this.rootView.findViewById(R.id.friend_empty);
        ((Button) this.rootView.findViewById(R.id.friend_invite)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FriendSearchFragment.this.shareApp();
            }
        });
        this.friends = new ArrayList();
        this.resultAdapter = new FriendListAdapter(getActivity(), this.friends);
        this.resultList = (PullToRefreshListView2) this.rootView.findViewById(R.id.friend_list);
        this.resultList.setAdapter(this.resultAdapter);
        this.resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                FriendSearchFragment.this.onFriendClicked(i);
                FriendSearchFragment.this.selectedIndex = i;
            }
        });
        // Pull-to-refresh restarts the search from offset 0, then sleeps 1.5 seconds before
        // onPostExecute refreshes the adapter; the rows themselves arrive separately through
        // onResult.
        this.resultList.setOnUpdateTask(new PullToRefreshListView2.UpdateTask() {
            public void onPreExecute() {
            }

            public void runInBackground() {
                FriendSearchFragment.this.requestFriends(FriendSearchFragment.this.searchValue, Boolean.valueOf(true), "");
                try {
                    Thread.sleep(1500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            public void onPostExecute() {
                FriendSearchFragment.this.resultAdapter.notifyDataSetChanged();
            }
        });
        // requestFriends reads app.userId, so the first search runs only for a signed-in user.
        if (this.app.userId != null) {
            requestFriends(this.searchValue, Boolean.valueOf(true), "");
            this.progressBar.setVisibility(View.VISIBLE);
        }
        // Reaching the end of the list asks for the next page from startIndex.
        this.resultList.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            public void onLoadMore() {
                FriendSearchFragment.this.requestFriends(FriendSearchFragment.this.searchValue, Boolean.valueOf(false), "");
            }
        });
        return this.rootView;
    }

    public void onDestroy() {
        super.onDestroy();
        // Passes every task started by requestFriends to cancelTasks, since a result arriving
        // later would update views of a destroyed fragment.
        this.app.utils.cancelTasks(this.pendingTasks);
        this.rootView = null;
    }

    public void onDetach() {
        super.onDetach();
        this.callbacks = NO_OP_CALLBACKS;
    }

    /**
     * Each text change clears the shown results and sends a refresh request with the typed text as
     * the sr parameter; returning false leaves the SearchView's default handling in place.
     */
    public boolean onQueryTextChange(String newText) {
        this.progressBar.setVisibility(View.VISIBLE);
        this.emptyLayout.setVisibility(-1);
        this.friends.clear();
        this.resultAdapter.notifyDataSetChanged();
        this.callbacks.showLoading();
        this.loading = Boolean.valueOf(true);
        requestFriends(this.searchValue, this.loading, newText);
        return false;
    }

    /**
     * Submitting adds nothing, because every text change already sent a request.
     */
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    public boolean onClose() {
        if (this.loading.booleanValue()) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.emptyLayout.setVisibility(-1);
            this.callbacks.showLoading();
            requestFriends(this.searchValue, Boolean.valueOf(true), "");
        }
        return false;
    }

    /**
     * A refresh restarts at offset 0; a load continues from startIndex. Example: Count 30 and two
     * pages of 15 give startIndex 30, so the next load only calls finishLoading. Before any
     * response both values are 0, so a load is skipped in the same way.
     */
    private void requestFriends(String userName, Boolean refresh, String query) {
        if (refresh.booleanValue()) {
            this.startIndex = 0;
            this.requestType = "refresh";
            this.loading = Boolean.valueOf(false);
        } else {
            this.requestType = "load";
        }
        // Nothing more to load once every result has been fetched
        if (this.totalCount == this.startIndex && this.requestType.equalsIgnoreCase("load")) {
            this.resultList.finishLoading();
            return;
        }
        String timeNonce = this.app.utils.randomUuid();
        // The header name takes the first userId.length() - 1 characters of the nonce, so the
        // nonce must be at least that long or substring throws; with a 6-character user id the
        // header is "X-Calnoza-" plus 5 nonce characters. userId must be non-null here.
        HttpGetTask downloadTask = new HttpGetTask(this, "X-Calnoza-" + timeNonce.substring(0, this.app.userId.length() - 1), this.app.utils.interleave(this.app.userId, timeNonce));
        // The sr text goes through Uri.encode, but userName is appended without encoding; RecCount
        // fixes the page size at 15, and the nonce is sent as sec.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.app.serverUrl);
        stringBuilder.append("/gaf?ur=");
        stringBuilder.append(this.app.userId);
        stringBuilder.append("&UserName=");
        stringBuilder.append(userName);
        stringBuilder.append("&sr=");
        stringBuilder.append(Uri.encode(query));
        stringBuilder.append("&start=");
        stringBuilder.append(String.valueOf(this.startIndex));
        stringBuilder.append("&RecCount=15&sec=");
        stringBuilder.append(timeNonce);
        stringBuilder.append("&isv=");
        stringBuilder.append("all");
        downloadTask.execute(new String[]{stringBuilder.toString()});
        // Kept so onDestroy can cancel the task.
        this.pendingTasks.add(downloadTask);
    }

    /**
     * Expects a String result; the text "error" is handled inside parseFriendsXml.
     */
    public void onResult(Object result) {
        parseFriendsXml((String) result);
    }

    /**
     * Returns the value of the first direct text child, or "" for a null node, a node without
     * children or one with only element children. Example: a UserId element holding 42 gives "42".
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

    public String getChildText(Element element, String tagName) {
        // Searches all descendants and takes the first match in document order; a missing tag
        // makes item(0) null, so the result is "".
        return getNodeText(element.getElementsByTagName(tagName).item(0));
    }

    /**
     * OK hides the list's own progress bar and ends its loading state, so a failed request does
     * not leave the spinner running.
     */
    public void showErrorDialog() {
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity(), R.style.dialogTheme);
        errorDialog.setTitle(getString(R.string.error));
        errorDialog.setMessage(getString(R.string.friends_error));
        errorDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                FriendSearchFragment.this.resultList.progressBar.setVisibility(View.GONE);
                FriendSearchFragment.this.resultList.finishLoading();
                dialogInterface.dismiss();
            }
        });
        errorDialog.create().show();
    }

    public void onFriendClicked(int position) {
        // The row data at the tapped position is passed on with isReadByFriend 1 and request type
        // "Chat".
        this.callbacks.hideEmptyState();
        this.callbacks.openChat(this.resultAdapter.getRowData(position), 1, "Chat");
    }

    /**
     * The text "error" shows the error dialog. Other text is URL-decoded, stripped of every '&'
     * and '%' and wrapped in a root element so several top-level elements parse as one document. A
     * missing Count or requestType throws and ends in the catch block.
     */
    public void parseFriendsXml(String response) {
        this.progressBar.setVisibility(-1);
        if (response.equalsIgnoreCase("error")) {
            showErrorDialog();
        } else {
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource inStream = new InputSource();
                inStream.setCharacterStream(new StringReader("<root>" + Uri.decode(response).replace("&", "").replace("%", "") + "</root>"));
                Document doc = builder.parse(inStream);
                // The count is also copied into the list's previousTotal.
                this.totalCount = Integer.valueOf(doc.getElementsByTagName("Count").item(0).getFirstChild().getNodeValue()).intValue();
                // This local requestType, read from the response, not the field set in
                // requestFriends, decides below whether old rows are cleared.
                String requestType = doc.getElementsByTagName("requestType").item(0).getFirstChild().getNodeValue();
                this.resultList.previousTotal = this.totalCount;
                NodeList nodeFriends = doc.getElementsByTagName("Friends");
                int length = nodeFriends.getLength();
                // Count 0 clears the list and shows the empty layout; a nonzero Count with no
                // Friends elements only ends loading; otherwise rows are added. Example: a refresh
                // answered with Count 40 and 15 Friends clears the list, adds 15 rows and moves
                // startIndex from 0 to 15.
                if (this.totalCount == 0) {
                    this.friends.clear();
                    this.resultAdapter.notifyDataSetChanged();
                    this.page = 0;
                    this.emptyLayout.setVisibility(View.VISIBLE);
                } else if (length == 0) {
                    this.resultList.finishLoading();
                } else {
                    this.emptyLayout.setVisibility(-1);
                    if (requestType.equalsIgnoreCase("refresh")) {
                        this.friends.clear();
                        this.page = 0;
                    }
                    for (int i = 0; i < length; i++) {
                        Map<String, String> map = new HashMap();
                        Element detail = (Element) nodeFriends.item(i);
                        // First and last names are decoded separately and joined with one space.
                        map.put("FULL_NAME", Uri.decode(getChildText(detail, "FirstName")) + " " + Uri.decode(getChildText(detail, "LastName")));
                        map.put("USER_ID", getChildText(detail, "UserId"));
                        map.put("LANGUAGE", getChildText(detail, "Language"));
                        map.put("LOGINSTATUS", getChildText(detail, "loginstatus"));
                        map.put("ACCOUNTTYPE", getChildText(detail, "gcm"));
                        map.put("PHOTOCOUNT", getChildText(detail, "PhotoCount"));
                        map.put("FRIENDCOUNT", getChildText(detail, "FriendCount"));
                        map.put("YEAR", getChildText(detail, "Year"));
                        map.put("GENDER", getChildText(detail, "Gender"));
                        map.put("COUNTRY", getChildText(detail, "Country"));
                        map.put("STATUSMSG", this.app.utils.unescapeSpecialChars(getChildText(detail, "StatusMsg")));
                        // AVATAR is stored only when ImageFlag, trimmed, is "true" in any case.
                        if (getChildText(detail, "ImageFlag").trim().equalsIgnoreCase("true")) {
                            map.put("IMAGEFLAG", "true");
                            map.put("AVATAR", getChildText(detail, "avatar"));
                        } else {
                            map.put("IMAGEFLAG", "false");
                        }
                        this.friends.add(map);
                    }
                    this.resultList.finishLoading();
                    this.resultAdapter.notifyDataSetChanged();
                    this.startIndex += length;
                }
            } catch (Exception error) {
                // A parse failure prints the stack trace array, leaves the list unchanged and ends
                // loading.
                System.out.println("ERROR while parsing xml:----" + error.getStackTrace());
                this.resultList.finishLoading();
            }
        }
        // Runs on every path, including those that already called finishLoading.
        this.resultList.finishLoading();
    }

    /**
     * Implemented by the host activity; onAttach checks this, and onFriendClicked and
     * onQueryTextChange call into it.
     */
    public interface FriendSearchCallbacks {
        void openChat(ArrayList chattingData, int isReadByFriend, String requestType);

        void showLoading();

        void hideEmptyState();
    }
}
