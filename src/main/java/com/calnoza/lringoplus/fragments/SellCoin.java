/*
 * Shows a screen with two tabs: a cash tab that lists payout tiers fetched from the app server and
 * lets the user withdraw coins to a linked PayPal account, and a coins tab that lists in-app coin
 * packs from Google Play Billing and starts a purchase. selectTab drives both tabs. The cash side
 * sends a GET whose XML reply comes back through onResult into handlePayoutResponse, while the
 * coin side queries product details and fills coinAdapter. Linking PayPal is a chain: a WebView
 * login dialog captures an authorization code, AccessTokenTask trades it for a token,
 * UserInfoRequest reads the account email and ServerPostTask sends that email to the server. A
 * payout click runs PayoutRequestTask, which updates the shared coin balance held in globals.
 */
package com.calnoza.lringoplus.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.ProductDetailsResponseListener;

import com.google.common.collect.ImmutableList;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.HttpGetTask;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.ResultCallback;
import com.calnoza.lringoplus.activities.HomeActivity;
import com.calnoza.lringoplus.library.CustomWebView;
import com.calnoza.lringoplus.library.pay.PayPalUserDetails;
import com.paypal.core.object.AccessToken;
import com.paypal.http.HttpResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.StringBody;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import payments.AccessTokenRequest;
import payments.PayPalClient;
import payments.UserInfoHttpRequest;

public class SellCoin extends Fragment implements ResultCallback {
    public Global_objects globals;
    private String type;
    /**
     * Starts as the no-op implementation and is swapped for the host activity in onAttach, then
     * reset to it in onDetach.
     */
    private SellCoinCallbacks callbacks = emptyCallbacks;
    public PayoutItemAdapter payoutAdapter;
    public CoinProductAdapter coinAdapter;
    private ListView payoutList;
    private ListView productList;
    private LinearLayout containerLayout;
    private LinearLayout cashLayout;
    private LinearLayout coinsLayout;
    public TextView noteText;
    private ProgressBar progressBar;
    private TextView coinBalance;
    private Button cashButton;
    private Button coinsButton;
    public Button paypalButton;
    public Button transferButton;
    private Button withdrawButton;
    /**
     * Holds the HttpGetTasks started by requestPaymentInfo so that onDestroy can cancel them
     * through globals.utils.cancelTasks.
     */
    private List tasks = new ArrayList();
    private PayPalClient paypalClient;
    private BillingClient billingClient;
    private Activity activity;
    View rootView;
    /**
     * Filled by AccessTokenTask after a 200 reply and read by UserInfoRequest to build the Bearer
     * header.
     */
    private String accessToken = "";
    /**
     * Set to null each time the login dialog opens; the first code captured from the redirect is
     * kept, so a second full page load cannot start a second token request.
     */
    private String authCode;
    /**
     * Empty until an account is linked or loaded from the PAYPALACCOUNT setting; an empty value
     * makes a payout click open the login dialog instead of posting.
     */
    private String paypalEmail = "";
    /**
     * Counts product queries actually sent, not the one-second waits for billing readiness, so at
     * most three queries run for one fragment instance.
     */
    private int retryCount = 0;
    /**
     * Every method does nothing and returns 0, false or null, so calls made while no activity is
     * attached have no effect.
     */
    private static SellCoinCallbacks emptyCallbacks = new SellCoinCallbacks() {
        @Override
        public void onInfoClicked() {
        }

        @Override
        public void setMenuState(Boolean menuVisible, String mode) {
        }

        @Override
        public void trackEvent(String category, String action, String label) {
        }

        @Override
        public int getCoinCount() {
            return 0;
        }

        @Override
        public void openScreen(String screenName) {
        }

        @Override
        public boolean isSignedIn() {
            return false;
        }

        @Override
        public void showPayoutDialog(String title, String message, String imageName, String buttonLabel) {
        }

        @Override
        public void onNeedLogin() {

        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void showMessage(String text) {
        }

        @Override
        public void onPayoutRequested() {

        }

        @Override
        public void onHistoryOpen() {

        }

        @Override
        public BitmapDrawable getIconDrawable(int resId, int tintColor) {
            return null;
        }

        @Override
        public void onBillingUnavailable() {
        }

        @Override
        public void onPayoutSuccess(){

        }
    };

    /**
     * Polls every second until the billing client is ready, then queries the five coin pack ids as
     * one-time ("inapp") products.
     */
    public void loadCoinProducts() {
        if (retryCount >= 3) {
            return;
        }
        if (!billingClient.isReady()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadCoinProducts();
                }
            }, 1000);
            return;
        }

        // Incremented only after the client is ready, so the waiting loop above never uses up
        // attempts.
        retryCount++;
        List skus = new ArrayList<>();
        skus.add("calnoza.coins.500");
        skus.add("calnoza.coins.1000");
        skus.add("calnoza.coins.2000");
        skus.add("calnoza.coins.5000");
        skus.add("calnoza.coins.10000");

        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : (List<String>) skus) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType("inapp")
                    .build()
            );
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        // The listener may not run on the main thread, so the result is posted to the main looper
        // before any view is touched.
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                // Response code 0 is the Billing library's OK code; on any other
                                // code the bar is hidden and the lists are left as they were.
                                if (billingResult.getResponseCode() == 0) {
                                    coinAdapter.clearProducts();
                                    // Walks skus rather than the returned list so the coin packs
                                    // appear in the fixed 500 to 10000 order; ids missing from the
                                    // reply are skipped by addProduct.
                                    for (String sku : (List<String>) skus) {
                                        addProduct(sku, productDetailsList);
                                    }
                                    payoutAdapter.notifyDataSetChanged();
                                    payoutList.setVisibility(ListView.VISIBLE);
                                    withdrawButton.setVisibility(Button.VISIBLE);
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Adds a row for the first product whose id matches sku, ignoring case, and returns whether
     * one was found. The title is the third dot-separated piece of the id plus " Coins", so the
     * 500 pack becomes "500 Coins". The subtitle is the currency code, a space and the formatted
     * price of the one-time offer.
     */
    private boolean addProduct(String sku, List productDetailsList) {
        for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList) {
            if (productDetails.getProductId().equalsIgnoreCase(sku)) {
                coinAdapter.add(new CoinProduct(
                        productDetails.getProductId().split("\\.")[2] + " Coins",
                        productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() + " " + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice(),
                        productDetails));
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the XML reply of the payout tier request. An "error" reply, a requestId other than
     * getPayoutItems, or any parse failure leaves the current list unchanged.
     */
    public void handlePayoutResponse(String xmlResult) {
        progressBar.setVisibility(View.GONE);
        if (xmlResult.equalsIgnoreCase("error")) {
            return;
        }
        try {
            org.w3c.dom.Element root = globals.utils.parseXml(xmlResult);
            String requestId = globals.utils.getTagText(root, "requestId");

            if (requestId.equalsIgnoreCase("getPayoutItems")) {
                payoutAdapter.clear();
                NodeList items = root.getElementsByTagName("payoutItem");
                int itemCount = items.getLength();

                for (int i = 0; i < itemCount; i++) {
                    org.w3c.dom.Element item = (org.w3c.dom.Element) items.item(i);
                    // The amount tag holds a money value; ".0" is removed and the result times
                    // 10000 is the coin price. For "5.0": "5", then 50000, so the row stores
                    // amount "50000" and displayAmount "5.0".
                    String coinAmount = globals.utils.getTagText(item, "amount").replace(".0", "");
                    int multiplied = Integer.parseInt(coinAmount) * 10000;
                    String displayAmount = multiplied + "";

                    // The constructor takes the coin count first and the raw money text second, so
                    // PayoutItem.amount is coins and displayAmount is money.
                    payoutAdapter.add(new PayoutItem(
                            displayAmount,
                            globals.utils.getTagText(item, "amount"),
                            globals.utils.getTagText(item, "ccy")
                    ));
                }

                payoutAdapter.notifyDataSetChanged();
                withdrawButton.setVisibility(Button.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    private void setSelectedBackground(Button button) {
        button.setBackgroundResource(R.drawable.transparent);
    }

    private void setUnselectedBackground(Button button) {
        button.setBackgroundResource(R.drawable.black);
    }

    /**
     * For the cash tab the coins button gets the transparent background and the cash button the
     * black one, and the reverse for the coins tab; only the matching content layout stays
     * visible.
     */
    public void selectTab(boolean isCash) {
        setSelectedBackground(isCash ? coinsButton : cashButton);
        setUnselectedBackground(isCash ? cashButton : coinsButton);
        cashLayout.setVisibility(isCash ? View.VISIBLE : View.GONE);
        coinsLayout.setVisibility(isCash ? View.GONE : View.VISIBLE);
        if (isCash) {
            requestPaymentInfo();
        } else {
            // When billing is not ready the host is told at once instead of waiting, unlike the
            // wait loop inside loadCoinProducts.
            if (billingClient.isReady()) {
                loadCoinProducts();
            } else {
                callbacks.onBillingUnavailable();
            }
        }
    }

    /**
     * Called by the HttpGetTask from requestPaymentInfo, which receives this fragment as its
     * callback; the result is expected to be the reply text.
     */
    @Override
    public void onResult(Object result) {
        String data = (String) result;
        handlePayoutResponse(data);
    }

    /**
     * Each call uses a fresh random secret. It is sent in the query as sec, and it also builds the
     * header name, which is a fixed prefix plus the first userId.length() - 1 characters of the
     * secret. The header value interleaves userId with the secret.
     */
    private void requestPaymentInfo() {
        String secret = globals.utils.randomUuid();
        HttpGetTask getTask = new HttpGetTask(this, "X-Calnoza-" + secret.substring(0, globals.userId.length() - 1), globals.utils.interleave(globals.userId, secret));
        getTask.execute(globals.serverUrl + "/gppi" + "?uri=" + globals.userId + "&sec=" + secret);
        tasks.add(getTask);
    }

    public void refreshCashInfo() {
        coinBalance.setText("" + globals.premiumCoins);
        requestPaymentInfo();
    }

    /**
     * The dialog is shown before the WebView is set up, so the page loads inside the visible
     * dialog. The WebViewClient overrides are empty, which keeps navigation inside the WebView.
     */
    private void showPayPalLoginDialog(LayoutInflater inflater, String paypalUrl) {
        authCode = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = inflater.inflate(R.layout.paypal_login_dialog, null);
        builder.setView(dialogView);

        AlertDialog dialog = builder.show();
        CustomWebView webView = (CustomWebView) dialogView.findViewById(R.id.paypal);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Checks only when a load reaches 100 percent, using the original URL of the page,
                // so the code is read from the final redirect target.
                if (newProgress == 100) {
                    String palypalCode = null;
                    // Take the authorization code from the redirect URL
                    if (webView.getOriginalUrl().indexOf("code=") > -1) {
                        // For a URL ending "?code=abc&scope=x", split("code")[1] is
                        // "=abc&scope=x", split("&")[0] is "=abc", and substring(1) drops the "="
                        // to give "abc".
                        String code = webView.getOriginalUrl().split("code")[1].split("&")[0].substring(1);
                        palypalCode = code;
                    }

                    if (palypalCode != null) {
                        if (authCode == null) {
                            authCode = palypalCode;
                            requestAccessToken();
                        }
                        // The dialog closes whenever a code is present, even if a token request
                        // was already started by an earlier load.
                        dialog.dismiss();
                    }
                }
            }
        });
        // JavaScript is turned on before loadUrl so the login page runs its scripts on the first
        // load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(paypalUrl);
    }

    /**
     * A new PayPalClient is made on each link attempt; AccessTokenTask and UserInfoRequest both
     * read its environment and httpClient.
     */
    private void requestAccessToken() {
        paypalClient = new PayPalClient();
        AccessTokenTask tokenTask = new AccessTokenTask();
        tokenTask.execute("");
    }

    /**
     * Trades authCode for an access token off the main thread, then starts UserInfoRequest from
     * onPostExecute on a 200 reply.
     */
    public class AccessTokenTask extends AsyncTask {
        /**
         * isRefresh is not read; the request always carries the current authCode.
         */
        private AccessTokenRequest buildTokenRequest(boolean isRefresh) {
            return new AccessTokenRequest(paypalClient.environment, authCode);
        }

        protected HttpResponse requestToken(String... params) {
            AccessTokenRequest tokenRequest = buildTokenRequest(false);

            HttpResponse<AccessToken> response = null;

            // Any failure of the HTTP call is logged and turns into a null response, which
            // handleToken ignores.
            try {
                response = paypalClient.httpClient.execute(tokenRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        protected void handleToken(HttpResponse<AccessToken> response) {
            if (response == null) {
                return;
            }
            int statusCode = response.statusCode();
            if (statusCode == 200) {
                AccessToken token = response.result();
                accessToken = token.accessToken();
                fetchPayPalUserInfo();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The single "" passed by requestAccessToken is copied into a String array and not
            // read.
            return requestToken(java.util.Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object result) {
            HttpResponse<AccessToken> response = (HttpResponse) result;
            handleToken((HttpResponse<AccessToken>) response);
        }
    }

    private void fetchPayPalUserInfo() {
        UserInfoRequest userInfoRequest = new UserInfoRequest();
        userInfoRequest.execute("");
    }

    /**
     * Reads the linked account's details with the access token and decides whether the account can
     * receive payouts.
     */
    public class UserInfoRequest extends AsyncTask<String, Void, HttpResponse<PayPalUserDetails>> {
        @Override
        protected HttpResponse<PayPalUserDetails> doInBackground(String... params) {
            UserInfoHttpRequest userInfoRequest = buildUserInfoBody();
            try {
                HttpResponse<PayPalUserDetails> response = paypalClient.httpClient.execute(userInfoRequest);
                response.statusCode(); // Status code
                return response;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("payPalEmailID", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(HttpResponse<PayPalUserDetails> result) {
            try {
                // Only a verifiedAccount value of "true" (any case) links the account: the email
                // is HTML-escaped into the button label, saved as PAYPALACCOUNT and posted to the
                // server.
                if (result.result().verifiedAccount() != null && result.result().verifiedAccount().equalsIgnoreCase("true")) {
                    paypalEmail = result.result().getEmail();
                    paypalButton.setText(Html.fromHtml("<small>" + TextUtils.htmlEncode(paypalEmail) + "<br/>" + "<span style='color:#00BFFF;'>Change<span>" + "</small>"));
                    globals.putStringSetting("PAYPALACCOUNT", paypalEmail);
                    sendPayPalEmail(paypalEmail);
                } else if (result.result().getEmail() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Paypal Account not verified")
                            .setMessage("Please verify PayPal account " + result.result().getEmail() + " in PayPal website to request funds.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            } catch (Exception e) {
            }
        }

        private UserInfoHttpRequest buildUserInfoBody() {
            String authorizationString = String.format("Bearer %s", accessToken);
            UserInfoHttpRequest userInfoRequest = new UserInfoHttpRequest(paypalClient.environment, authorizationString);
            return userInfoRequest;
        }
    }

    /**
     * Arguments are passed by position; ServerPostTask sends them as the form fields id, sec and
     * pid.
     */
    private void sendPayPalEmail(String paypalEmail) {
        ServerPostTask postPayPalEmail = new ServerPostTask();
        postPayPalEmail.execute(globals.userId, globals.sessionId, paypalEmail, globals.serverUrl + "/zycoupmyco");
    }

    /**
     * Arguments are passed by position: userId, sessionId, the current coin balance, the chosen
     * coin amount and the /pp URL, which PayoutRequestTask.postPayout reads as requestInfo[0] to
     * [4].
     */
    private void requestPayout(String coinValue) {
        PayoutRequestTask payoutTask = new PayoutRequestTask();
        payoutTask.execute(globals.userId, globals.sessionId, String.valueOf(globals.premiumCoins), coinValue, globals.serverUrl + "/pp");
    }

    /**
     * Sets the button label to the add-coins string whatever coinCount is.
     */
    public void updateWithdrawButton(int coinCount) {
        withdrawButton.setText("+ " + getString(R.string.add_coins));
        if (payoutList.getCount() == 0) {
            return;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SellCoinCallbacks; otherwise attaching fails with
        // IllegalStateException.
        if (context instanceof SellCoinCallbacks) {
            callbacks = (SellCoinCallbacks) context;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be a Global_objects, and the fragment must be created with a
        // "Type" argument or the lookup below fails.
        globals = (Global_objects) getActivity().getApplication();
        globals.loadSession();
        type = getArguments().getString("Type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sellcoin, null);
        coinsLayout = (LinearLayout) rootView.findViewById(R.id.coinsLayout);
        payoutList = (ListView) rootView.findViewById(R.id.paymentList);
        productList = (ListView) rootView.findViewById(R.id.productList);
        // The host must be a HomeActivity, since its billingClient is shared here.
        billingClient = ((HomeActivity) (getActivity())).billingClient;
        coinAdapter = new CoinProductAdapter(getActivity());
        productList.setAdapter(coinAdapter);

        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                ImmutableList product = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(((CoinProduct) coinAdapter.getItem(position)).product)
                                .build()
                );

                String start = globals.utils.randomUuid();
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(product)
                        .setObfuscatedAccountId(globals.utils.interleave(globals.userId, start))
                        .build();

                // Uses the activity field, which is assigned near the end of onCreateView, before
                // any row can be clicked.
                Handler handler = new Handler(activity.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);
                        // Any result other than OK (0) from launching the flow shows the
                        // payment-cancelled toast.
                        if (responseCode.getResponseCode() != 0) {
                            Toast.makeText(getActivity(), getString(R.string.payment_cancelled), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });

        containerLayout = (LinearLayout) rootView.findViewById(R.id.containerLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        coinBalance = (TextView) rootView.findViewById(R.id.coinBalance);
        cashButton = (Button) rootView.findViewById(R.id.cashButton);
        coinsButton = (Button) rootView.findViewById(R.id.coinsButton);
        paypalButton = (Button) rootView.findViewById(R.id.paypal);
        transferButton = (Button) rootView.findViewById(R.id.transferButton);
        withdrawButton = (Button) rootView.findViewById(R.id.withdrawButton);
        ImageButton infoButton2 = (ImageButton) rootView.findViewById(R.id.info_button2);
        infoButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.showMessage(getString(R.string.sellcoin_info));
            }
        });

        cashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(true);
            }
        });

        coinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(false);
            }
        });

        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A signed-in user is sent to the EarnMoney screen; otherwise the login prompt
                // appears only when the host reports it is not ready.
                if (callbacks.isSignedIn()) {
                    callbacks.openScreen("EarnMoney");
                } else if (!callbacks.isReady()) {
                    callbacks.onNeedLogin();
                    updateWithdrawButton(0);
                }
            }
        });

        // getCoinCount is passed in, but the label set does not depend on it.
        updateWithdrawButton(callbacks.getCoinCount());

        ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.menuButton);
        cashLayout = (LinearLayout) rootView.findViewById(R.id.cashLayout);
        ImageButton moreButton = (ImageButton) rootView.findViewById(R.id.moreButton);
        BitmapDrawable drawable = callbacks.getIconDrawable(R.drawable.info, globals.primaryColor);
        menuButton.setImageDrawable(drawable);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                // Builds a two-item menu each time; both actions are forwarded to the host, and
                // any other id is still reported as handled.
                popupMenu.getMenu().add(0, R.id.action_request, 0, getString(R.string.action_request));
                popupMenu.getMenu().add(0, R.id.action_transactions, 1, getString(R.string.action_transactions));
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_request:
                                callbacks.onPayoutRequested();
                                return true;
                            case R.id.action_transactions:
                                callbacks.onHistoryOpen();
                                return true;
                            default:
                                return true;
                        }
                    }
                });
                popupMenu.show();
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onInfoClicked();
            }
        });
        noteText = (TextView) rootView.findViewById(R.id.noteText);

        paypalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPayPalLoginDialog(inflater, PayPalClient.WEB_URL + "/connect?flowEntry=static&client_id=YOUR_PAYPAL_CLIENT_ID&response_type=code%20id_Token&scope=openid email&redirect_uri=http://www.app.example/pplru");
            }
        });

        // A saved account is shown only if the setting is neither empty nor "none" (any case), and
        // it also fills paypalEmail so that payouts skip the login dialog.
        if (!globals.getSetting("PAYPALACCOUNT").isEmpty() && !globals.getSetting("PAYPALACCOUNT").equalsIgnoreCase("none")) {
            paypalEmail = globals.getSetting("PAYPALACCOUNT");
            paypalButton.setText(Html.fromHtml("<small>" + TextUtils.htmlEncode(paypalEmail) + "<br/>" + "<span style='color:#00BFFF;'>Change<span>" + "</small>"));
        }

        showCoinBalance();

        payoutAdapter = new PayoutItemAdapter(getActivity());
        payoutList.setAdapter(payoutAdapter);

        payoutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The row's amount is a coin count, so a tier is clickable only when the balance
                // covers it; for example 50000 against a balance of 30000 does nothing.
                if (Integer.parseInt(((PayoutItem) payoutAdapter.getItem(position)).amount) <= globals.premiumCoins) {
                    if (paypalEmail.isEmpty()) {
                        showPayPalLoginDialog(inflater, PayPalClient.WEB_URL + "/connect?flowEntry=static&client_id=YOUR_PAYPAL_CLIENT_ID&response_type=code%20id_Token&scope=openid email&redirect_uri=http://www.app.example/pplru");
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        requestPayout(((PayoutItem) payoutAdapter.getItem(position)).amount);
                    }
                }
            }
        });

        // Kept so the billing flow can be launched on the main looper from the product click
        // handler.
        activity = this.getActivity();
        callbacks.setMenuState(false, "EarnMoney");
        // Any Type value other than "cash" (any case) opens the coins tab.
        boolean isCash = type.equalsIgnoreCase("cash");
        selectTab(isCash);
        // Set after selectTab because the reply handlers run later on the main thread and hide the
        // bar again.
        progressBar.setVisibility(View.VISIBLE);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // coinBalance is null until onCreateView has run, and the balance may have changed while
        // the fragment was paused.
        if (coinBalance != null) {
            coinBalance.setText("" + globals.premiumCoins);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later async replies then reach the no-op callbacks instead of the detached host.
        this.callbacks = emptyCallbacks;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only tasks stored in tasks, that is, the payment info requests.
        globals.utils.cancelTasks(tasks);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Find friends is only tracked as an analytics event and reported as handled; other ids
        // are left to other handlers.
        if (id == R.id.action_findfriends) {
            callbacks.trackEvent("Find Friends", "Normal", "");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void showCoinBalance() {
        coinBalance.setText("" + globals.premiumCoins);
    }

    /**
     * Host contract: the activity supplies screen navigation, sign-in state, message and dialog
     * display, icons and analytics, and is told about billing problems and payout events.
     */
    public interface SellCoinCallbacks {
        void onInfoClicked();
        BitmapDrawable getIconDrawable(int id, int color);
        void trackEvent(String category, String action, String label);
        void openScreen(String name);
        boolean isSignedIn();
        boolean isReady();
        void onBillingUnavailable();
        void showMessage(String message);
        void onNeedLogin();
        void onHistoryOpen();
        void onPayoutRequested();
        void showPayoutDialog(String title, String message, String action, String button);
        int getCoinCount();
        void setMenuState(Boolean visible, String tag);
        void onPayoutSuccess();
    }

    /**
     * amount is the coin price as text and displayAmount is the money value from the server;
     * currency is stored as received.
     */
    public class PayoutItem {
        public String currency;
        public String amount;
        public String displayAmount;

        public PayoutItem(String amount, String displayAmount, String currency) {
            this.amount = amount;
            this.displayAmount = displayAmount;
            this.currency = currency;
        }
    }

    public class PayoutItemAdapter extends ArrayAdapter {
        public PayoutItemAdapter(Context context) {
            super(context, 0);
        }

        /**
         * Rows whose coin price exceeds premiumCoins get the incomplete colour, black background
         * and a "Need" line. For amount 50000 and a balance of 30000, the row shows "50000", "USD
         * 5.0" and "Need 20000".
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_payout, null);
            }

            RelativeLayout mainLayout = (RelativeLayout) convertView.findViewById(R.id.layout);
            TextView payoutText = (TextView) convertView.findViewById(R.id.payoutText);
            TextView needText = (TextView) convertView.findViewById(R.id.needText);
            payoutText.setText(((PayoutItem) getItem(position)).amount);
            TextView amountText = (TextView) convertView.findViewById(R.id.amountText);
            amountText.setText("USD " + ((PayoutItem) getItem(position)).displayAmount);
            amountText.setTextColor(getActivity().getColor(Integer.parseInt(((PayoutItem) getItem(position)).amount) > globals.premiumCoins ? R.color.colorIncomplete : R.color.colorComplete));
            needText.setVisibility(Integer.parseInt(((PayoutItem) getItem(position)).amount) > globals.premiumCoins ? View.VISIBLE : View.GONE);

            mainLayout.setBackground(Integer.parseInt(((PayoutItem) getItem(position)).amount) > globals.premiumCoins ? getResources().getDrawable(R.drawable.black) : getResources().getDrawable(R.drawable.whiteish));
            needText.setText("Need " + String.valueOf(Integer.parseInt(((PayoutItem) getItem(position)).amount) - globals.premiumCoins));

            return convertView;
        }
    }

    /**
     * Reuses the payout row layout and sets only the title and price text, so the layout's other
     * views keep their layout defaults.
     */
    public class CoinProductAdapter extends ArrayAdapter {
        public CoinProductAdapter(Context context) {
            super(context, 0);
        }

        public void clearProducts() {
            this.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_payout, null);
            }
            TextView payoutText = (TextView) convertView.findViewById(R.id.payoutText);
            payoutText.setText(((CoinProduct) getItem(position)).title);
            TextView amountText = (TextView) convertView.findViewById(R.id.amountText);
            amountText.setText(((CoinProduct) getItem(position)).subtitle);
            return convertView;
        }
    }

    public class CoinProduct {
        public String title;
        public String subtitle;
        /**
         * Kept so a row click can pass these details straight to the billing flow.
         */
        public ProductDetails product;

        public CoinProduct(String title, String subtitle, ProductDetails product) {
            this.title = title;
            this.subtitle = subtitle;
            this.product = product;
        }
    }

    /**
     * Posts a payout request as multipart form data off the main thread, then applies the server's
     * new balance on the main thread.
     */
    private class PayoutRequestTask extends AsyncTask {
        protected String postPayout(String... requestInfo) {
            String responseText = "";
            String payoutUrl = requestInfo[4];
            final String secret = globals.utils.randomUuid();
            // Each value is URI-encoded before being added as a part; a failure while adding parts
            // is ignored and the request still goes out.
            MultipartEntity payload = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            try {
                payload.addPart("kfds", new StringBody(Uri.encode(requestInfo[0])));
                payload.addPart("sck", new StringBody(Uri.encode(requestInfo[1])));
                payload.addPart("ptk", new StringBody(Uri.encode(requestInfo[2])));
                payload.addPart("stk", new StringBody(Uri.encode(requestInfo[3])));
                payload.addPart("sec", new StringBody(Uri.encode(secret)));
            } catch (Exception e) {
            }
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter("Content-type", "application/x-www-form-urlencoded;charset=windows-1251");
            HttpPost postRequest = new HttpPost(payoutUrl);
            // Same header scheme as requestPaymentInfo, but with a separate random secret that is
            // also sent as the sec part.
            postRequest.setHeader("X-Calnoza-" + secret.substring(0, globals.userId.length() - 1), globals.utils.interleave(globals.userId, secret));
            try {
                postRequest.setEntity(payload);
                org.apache.http.HttpResponse httpResponse = httpClient.execute(postRequest);
                InputStream responseStream = httpResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                String line;
                // Lines are joined with no separator, so the XML reply is read as one string; a
                // failed request returns what was read so far, often "".
                while ((line = reader.readLine()) != null) {
                    responseText += line;
                }
                return responseText;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseText;
        }

        protected void handlePayoutResult(String output) {
            progressBar.setVisibility(View.GONE);
            Element responseXml = globals.utils.parseXml(output);
            String requestId = globals.utils.getTagText(responseXml, "requestId");

            // Only a reply tagged pppayout is handled, and only when auth is "yes" (any case) is
            // the balance changed.
            if (!requestId.equalsIgnoreCase("pppayout")) {
                return;
            }

            String authResult = globals.utils.getTagText(responseXml, "auth");

            if (authResult.equalsIgnoreCase("yes")) {
                try {
                    // The server's premiumCoins replaces the local balance and is saved as
                    // MYPREMIUMCOINS before the balance text is redrawn; a value that does not
                    // parse skips the dialog and host calls.
                    globals.premiumCoins = Integer.parseInt(globals.utils.getTagText(responseXml, "premiumCoins"));
                    globals.putIntSetting("MYPREMIUMCOINS", globals.premiumCoins);
                    showCoinBalance();
                    callbacks.showPayoutDialog("", getString(R.string.payout_success), "payout", getString(R.string.help));
                    callbacks.onPayoutRequested();
                    callbacks.onPayoutSuccess();
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postPayout(java.util.Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object result) {
            handlePayoutResult((String) result);
        }
    }

    /**
     * Static, so it cannot touch fragment state; it only posts the linked email to the server.
     */
    private static class ServerPostTask extends AsyncTask {
        protected String postForm(String... data) {
            String result = "";
            String targetUrl = data[3];

            // Fields are mapped by position: data[0] becomes id, data[1] sec, data[2] pid, and
            // data[3] is the target URL.
            List formParams = new ArrayList(3);
            formParams.add(new BasicNameValuePair("id", data[0]));
            formParams.add(new BasicNameValuePair("sec", data[1]));
            formParams.add(new BasicNameValuePair("pid", data[2]));

            DefaultHttpClient client = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(targetUrl);

            try {
                postRequest.setEntity(new UrlEncodedFormEntity(formParams));
                org.apache.http.HttpResponse response = client.execute(postRequest);
                InputStream responseStream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void handleResponse(String output) {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postForm(java.util.Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((String) result);
        }
    }
}
