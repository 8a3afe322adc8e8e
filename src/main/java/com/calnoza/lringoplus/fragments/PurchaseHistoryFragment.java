/*
 * A full-screen dialog that fetches the signed-in user's purchase history from the server and
 * lists it as a table. onCreateView adds a header row and, when a user id is present, starts an
 * HttpGetTask. The task reports back through onResult, and showTransactions parses the XML reply
 * into one row per transaction, giving its number, token name, status and date. Started tasks are
 * kept in a list so onDestroy can cancel them. The hosting context must implement
 * PurchaseListener, or attaching fails.
 */
package com.calnoza.lringoplus.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PurchaseHistoryFragment extends DialogFragment  implements ResultCallback {

    /**
     * Holds the most recent instance made by newInstance.
     */
    private static PurchaseHistoryFragment instance;
    PurchaseListener listener;
    public Global_objects app;

    private ProgressBar progressBar;

    private View rootView;
    private TableLayout table;

    /**
     * Every HttpGetTask started here, kept so that onDestroy can cancel them.
     */
    private List tasks = new ArrayList();
    private String loadMode;

    private String headers[] = {"No.", "Tokens", "Status", "Date"};
    private String rows[][] = {};

    /**
     * Builds one data row with one TextView per field. The shaded flag picks whitish instead of
     * primary_opaque, and showTransactions uses it to stripe alternate rows.
     */
    private TableRow buildRow(boolean shaded, String[] fields) {
        TableRow row = new TableRow(getActivity());
        int color = shaded ? R.color.whitish : R.color.primary_opaque;

        row.setBackgroundColor(getResources().getColor(color));
        row.setPadding(15, 10, 15, 10);

        for (String value: fields) {
            TextView cell = new TextView(getActivity());
            cell.setPadding(35, 5, 5, 5);
            cell.setTextColor(getResources().getColor(R.color.primary_text));
            cell.setTextSize(14);
            cell.setText(value);
            row.addView(cell);
        }

        return row;
    }

    /**
     * Same layout as buildRow, but with bold white text at size 15 on the primary colour, so the
     * header stands out from the data rows.
     */
    private TableRow buildHeaderRow(String[] fields) {
        TableRow row = new TableRow(getActivity());
        int color = R.color.primary;
        row.setBackgroundColor(getResources().getColor(color));
        row.setPadding(15, 10, 15, 10);

        for (String value: fields) {
            TextView cell = new TextView(getActivity());
            cell.setPadding(35, 5, 5, 5);
            cell.setTextColor(getResources().getColor(R.color.whitish));
            cell.setTypeface(null, Typeface.BOLD);

            cell.setTextSize(15);
            cell.setText(value);
            row.addView(cell);
        }

        return row;
    }

    /**
     * Needs at least three dash-separated parts, or indexing throws
     * ArrayIndexOutOfBoundsException. For example, "0-1-1" gives success, "0-1-0" gives pending,
     * "1-..." gives failed, "2-..." gives pending, and "3-0-0" gives the literal "Error".
     */
    private String statusLabel(String statusCode) {
        String prefix = statusCode.split("-")[0];
        String sufix = statusCode.split("-")[1];
        String globalStatus = statusCode.split("-")[2];

        if (prefix.equalsIgnoreCase("0")) {
            if (sufix.equalsIgnoreCase("1") && globalStatus.equalsIgnoreCase("1")) {
                return getString(R.string.ps_success);
            }
            else return getString(R.string.ps_pending);
        }
        else if (prefix.equalsIgnoreCase("1")) {
            return getString(R.string.ps_failed);
        }
        else if (prefix.equalsIgnoreCase("2"))
            return getString(R.string.ps_pending);

        return "Error";

    }

    /**
     * Each request uses a fresh random value, sec. The header name is "X-Calnoza-" plus the first
     * userId.length()-1 characters of sec. For an 8-character userId that is 7 characters. The
     * substring throws if userId is empty or longer than sec plus one. The header value
     * interleaves userId with sec, and both are also sent in the query string.
     */
    private void fetchTransactions(Boolean refresh) {
        String httpUrl;

        if (refresh)
            loadMode = "refresh";
        else loadMode = "load";

        String sec = app.utils.randomUuid();

        HttpGetTask task = new HttpGetTask(this, "X-Calnoza-" + sec.substring(0, app.userId.length()-1), app.utils.interleave(app.userId, sec));

        httpUrl = app.serverUrl + "/pst?uri=" + app.userId + "&sec=" + sec;

        task.execute(httpUrl);
        // Tracked so that the task can be cancelled if the fragment is destroyed first.
        tasks.add(task);

    }

    public static PurchaseHistoryFragment newInstance() {
        instance = new PurchaseHistoryFragment();
        return instance;
    }

    @Override
    public void onResult(Object result) {
        // The task's result is expected to be the raw response string.
        showTransactions((String) result);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // Fails fast when the host does not implement PurchaseListener, rethrowing the cast
            // error with a message.
            listener = (PurchaseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app object and its session are loaded here, before onCreateView reads app.userId.
        app = ((Global_objects) getActivity().getApplication());
        app.loadSession();

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        rootView = inflater.inflate(R.layout.fragment_purchases, null);

        progressBar = rootView.findViewById(R.id.loading_indicator);

        table = (TableLayout) rootView.findViewById(R.id.purchases_table);
        table.setStretchAllColumns(true);
        table.bringToFront();

        // The header goes in first so that every data row added later sits below it.
        table.addView(buildHeaderRow(headers));

        // Without a user id no request is made, and the table shows only its header.
        if (app.userId != null) {
            table.setVisibility(View.INVISIBLE);
            fetchTransactions(true);
            progressBar.setVisibility(View.VISIBLE);
        }

        return rootView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending requests so that no result arrives after the fragment is gone.
        app.utils.cancelTasks(tasks);
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface PurchaseListener {
    }

    /**
     * Returns the value of the node's first direct text child, so "<Status>0-1-1</Status>" yields
     * "0-1-1". A null node, or one with no text child, yields "".
     */
    public final String getNodeText(Node node) {

        if (node != null && node.hasChildNodes()) {
            for (Node child = node.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE) {
                    return child.getNodeValue();
                }
            }
        }

        return "";
    }

    public String getChildText(Element node, String tag) {
        // item(0) is null when no such descendant exists, which getNodeText turns into "".
        return getNodeText(node.getElementsByTagName(tag).item(0));
    }

    public void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(R.string.error_title));
        builder.setMessage(getString(R.string.ps_error));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The progress bar is hidden and the table shown first, so this happens even when the reply is
     * an error or cannot be parsed.
     */
    public void showTransactions(String transactionsXml) {
        progressBar.setVisibility(View.GONE);
        table.setVisibility(View.VISIBLE);

        Document dom;

        String date;

        // The task signals failure with the string "error", in any case.
        if (transactionsXml.equalsIgnoreCase("error")) {
            showErrorDialog();
            return;
        }

        try {
            // The reply is URL-decoded and every '&' is removed before parsing. It is then wrapped
            // in a root element so that several top-level transaction elements parse as one
            // document.
            transactionsXml = Uri.decode(transactionsXml).replace("&", "");
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader("<root>" + transactionsXml + "</root>"));

            dom = db.parse(is);

            NodeList subscriptionsList = dom.getElementsByTagName("PlayStoreTransactions");

            int subscriptionsCount = subscriptionsList.getLength();
            // An empty history leaves only the header row.
            if (subscriptionsCount == 0) return;

            Element currentSubscription;

            for (int i = 0; i < subscriptionsCount; i++) {
                currentSubscription = (Element) subscriptionsList.item(i);

                date = "";

                // an unparsable date leaves the column empty
                try {
                    // Converts "yyyy-MM-dd HH:mm:ss" into "dd/MM/yyyy".
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date parsed = df.parse(getChildText(currentSubscription, "date"));
                    date = new SimpleDateFormat("dd/MM/yyyy").format(parsed);
                } catch (Exception e) {}

                // Even indexes are shaded. Numbering starts at 1. The token column is the third
                // dot-separated part of ProductId, so "a.b.c.d" shows "c", and a ProductId with
                // fewer than three parts throws.
                table.addView(buildRow(i % 2 == 0, new String[]{String.valueOf(i+1),
                        getChildText(currentSubscription, "ProductId").split("\\.")[2],
                        statusLabel(getChildText(currentSubscription, "Status")),
                        date}));
            }
        }
        catch (SAXException e) {
            // Parse failures are only logged, and any rows already added stay in the table.
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }
}
