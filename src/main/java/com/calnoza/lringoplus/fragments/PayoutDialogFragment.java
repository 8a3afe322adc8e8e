/*
 * Shows the user's payout transactions as a striped table inside a titleless dialog. onCreateView
 * adds the header row and, when a userId is set, hides the table and calls requestPayouts. The
 * HttpGetTask reply comes back through onResult to parseTransactions, which adds one row per
 * payoutTransactions element and shows the table again. A failed or unparsable reply shows an
 * error dialog instead, and onDestroy passes the requests kept in tasks to cancelTasks.
 */
package com.calnoza.lringoplus.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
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

public class PayoutDialogFragment extends DialogFragment implements ResultCallback {
    /**
     * Holds the last fragment made by newInstance.
     */
    private static PayoutDialogFragment instance;
    /**
     * Seven column titles, one for each value that parseTransactions puts in a row.
     */
    private String[] headers = new String[]{"No.", "Amount", "Status", "Date", "Transaction Id", "Paypal Id", "PayPal Transaction Id"};

    private String[][] rows = new String[][]{};
    public Global_objects globals;
    PayoutDialogListener listener;
    private View rootView;
    private ProgressBar progressBar;
    private String requestMode;
    private TableLayout table;
    private List tasks = new ArrayList();

    /**
     * Builds one data row with a TextView per column, each with the same padding, colour and text
     * size.
     */
    private TableRow createRow(boolean evenRow, String[] columns) {

        TableRow row = new TableRow(getActivity());


        // evenRow picks between the two stripe colours. parseTransactions passes i % 2 == 0, so the
        // first data row uses tablerow.
        if (evenRow) {
            row.setBackgroundColor(getResources().getColor(R.color.tablerow));

        } else {
            row.setBackgroundColor(getResources().getColor(R.color.tableRowg));
        }

        row.setPadding(15, 10, 15, 10);


        for (int i = 0; i < columns.length; i++) {

            TextView tv = new TextView(getActivity());

            tv.setPadding(35, 5, 5, 5);
            tv.setTextColor(getResources().getColor(R.color.textcolor3));
            tv.setTextSize(14);


            tv.setText(columns[i]);

            row.addView(tv);

        }

        return row;
    }

    /**
     * Header text uses the tablerow colour on the tableheader background, in bold at size 15
     * against 14 for data rows.
     */
    private TableRow createHeaderRow(String[] strings) {
        TableRow row = new TableRow(getActivity());
        row.setBackgroundColor(getResources().getColor(R.color.tableheader));


        row.setPadding(15, 10, 15, 10);


        for (int i = 0; i < strings.length; i++) {

            TextView tv = new TextView(getActivity());
            tv.setPadding(35, 5, 5, 5);
            tv.setTextColor(getResources().getColor(R.color.tablerow));
            tv.setTypeface(null, android.graphics.Typeface.BOLD);
            tv.setTextSize(15);
            tv.setText(strings[i]);

            row.addView(tv);

        }

        return row;
    }

    /**
     * Assumes a non-null userId, which onCreateView checks before calling. The header name follows
     * the same rule as the alert feed: with a 3-character userId it is X-Calnoza- plus the first 2
     * characters of sec.
     */
    private void requestPayouts(Boolean refresh) {
        AsyncTask httpget;

        if (refresh) {
            requestMode = "refresh";
        } else {
            requestMode = "load";
        }
        String sec = globals.utils.randomUuid();

        httpget = new HttpGetTask(this, "X-Calnoza-" + sec.substring(0, globals.userId.length() - 1), globals.utils.interleave(globals.userId, sec));
        // Requests every payout for the user in one call, with no paging.
        httpget.execute(new String[]{globals.serverUrl + "/ppt?uri=" + globals.userId + "&sec=" + sec});

        // Kept so that onDestroy can pass it to cancelTasks.
        tasks.add(httpget);
    }

    public static PayoutDialogFragment newInstance() {

        // Each call makes a new fragment and stores it in instance.
        instance = new PayoutDialogFragment();

        return instance;

    }

    @Override

    public void onResult(Object result) {
        // The reply must be a String.
        parseTransactions((String) result);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented

        // the callback interface. If not, it throws an exception

        try {
            // Any activity that implements PayoutDialogListener is accepted, since the interface
            // has no methods; any other activity makes attaching fail with a ClassCastException.
            listener = (PayoutDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globals = (Global_objects) getActivity().getApplication();

        globals.loadSession();

        // Sets no title and the Holo theme; onCreateView also removes the window feature title and
        // clears the window background.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        rootView = inflater.inflate(R.layout.dialog_payout, null);

        progressBar = (ProgressBar) rootView.findViewById(R.id.loadingSpinner);

        table = (TableLayout) rootView.findViewById(R.id.table);
        table.setStretchAllColumns(true);
        table.bringToFront();

        // The header row is added once for each view, before any data rows.
        table.addView(createHeaderRow(headers));

        // Without a userId no request is made, and the table stays visible with only the header.
        if (globals.userId != null) {

            table.setVisibility(View.INVISIBLE);
            requestPayouts(true);
            progressBar.setVisibility(View.VISIBLE);
        }

        return rootView;

    }

    @Override

    public void onDestroy() {
        super.onDestroy();

        globals.utils.cancelTasks(tasks);
        rootView = null;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Same lookup as in the alert feed: the value of the first direct text child, or an empty
     * string.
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

    public String getChildText(Element e, String tagName) {

        // Searches all descendants of e and uses the first match.
        return getNodeText(e.getElementsByTagName(tagName).item(0));
    }

    public void showErrorDialog() {
        // Needs an attached activity for its builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        builder.setTitle(getString(R.string.notice));
        builder.setMessage(getString(R.string.payouts_error));
        builder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();

    }

    /**
     * "error" (any case), or a reply that does not parse, shows a dialog. Otherwise only & is
     * stripped before parsing, and % is kept.
     */
    public void parseTransactions(String resultData) {
        // The spinner is hidden and the table shown before the reply is checked, so an error still
        // leaves the header row visible.
        progressBar.setVisibility(View.GONE);
        table.setVisibility(View.VISIBLE);

        boolean errorFlag = false;

        if (resultData.equalsIgnoreCase("error")) {
            errorFlag = true;
        }

        if (errorFlag) {
            showErrorDialog();
        } else {
            try {

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = dbf.newDocumentBuilder();
                Document doc = builder.parse(new InputSource(new StringReader("<root>" + Uri.decode(resultData).replace("&", "") + "</root>")));

                NodeList nl = doc.getElementsByTagName("payoutTransactions");
                Element e;

                int count = nl.getLength();

                // With no payoutTransactions elements only the header remains, and no error is
                // shown.
                if (count == 0) return;

                for (int i = 0; i < count; i++) {

                    e = (Element) nl.item(i);


                    String dateString = "";

                    try {
                        // Converts dates from yyyy-MM-dd HH:mm:ss to dd/MM/yyyy; a missing or
                        // differently formatted date leaves the Date cell empty.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        Date converted = dateFormat.parse(getChildText(e, "date"));

                        dateFormat = new SimpleDateFormat("dd/MM/yyyy");

                        dateString = dateFormat.format(converted);
                    } catch (Exception ex) {

                    }

                    // Rows are numbered from 1 and striped by i % 2, and the amount gets a fixed "
                    // USD" suffix.
                    table.addView(createRow(i % 2 == 0, new String[]{String.valueOf(i + 1), getChildText(e, "amount") + " USD", getChildText(e, "Status"), dateString,
                            getChildText(e, "TransactionId"), getChildText(e, "PayPalId"), getChildText(e, "PayPalTransactionId")}));

                }

                // Returning here skips the error dialog below, which is reached only after a
                // parser exception.
                return;

            } catch (SAXException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (ParserConfigurationException e1) {
                e1.printStackTrace();
            }
            showErrorDialog();

        }

    }

    /**
     * Has no methods; onAttach only checks that the activity implements it.
     */
    public interface PayoutDialogListener {

    }

}
