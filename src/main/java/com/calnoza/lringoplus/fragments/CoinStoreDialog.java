/*
 * Shows a dialog that lists in-app coin packs and starts a purchase for the row the user taps. It
 * uses the billing client owned by the host HomeActivity. loadCoinProducts asks that client for
 * details of four fixed product ids, then fills CoinListAdapter on the main thread in the order of
 * those ids. The host must implement PurchaseListener, and the dialog reports close, back, missing
 * products and an analytics event to it. The buttons, list and balance text are bound in
 * onCreateView, so the loading and balance methods rely on that having run.
 */
package com.calnoza.lringoplus.fragments;

import com.android.billingclient.api.ProductDetailsResponseListener;
import com.google.common.collect.ImmutableList;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.calnoza.lringoplus.Global_objects;
import com.calnoza.lringoplus.R;
import com.calnoza.lringoplus.activities.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class CoinStoreDialog extends DialogFragment {
	public Global_objects app;
	public CoinListAdapter adapter;
	View rootView;
	private ListView listView;
	private TextView balanceText;
	private TextView statusText;
	private Activity activity;
	private BillingClient billingClient;
	/**
	 * Counts product queries actually sent; loadCoinProducts stops once it reaches 3.
	 */
	private int retryCount = 0;
	private boolean initialized = false;

	/**
	 * Callbacks the hosting activity must provide; onAttach rejects any context that lacks them.
	 */
	public static interface PurchaseListener {
		public void onAnalyticsEvent(Boolean success, String message);

		public void onBackRequested();

		public void onCloseRequested();

		public void onProductsUnavailable();
	}

	/**
	 * Does nothing for every callback. It is installed before attach and again after detach, so
	 * listener calls outside that period have no effect.
	 */
	private static PurchaseListener noopListener = new PurchaseListener() {
		@Override
		public void onAnalyticsEvent(Boolean success, String message) {
		}

		@Override
		public void onBackRequested() {
		}

		@Override
		public void onCloseRequested() {
		}

		@Override
		public void onProductsUnavailable() {
		}
	};

	private PurchaseListener listener = noopListener;

	/**
	 * One list row: a coin label, a price line, and the ProductDetails handed to the billing flow
	 * when the row is tapped.
	 */
	public class CoinItem {
		public String title;
		public String subtitle;
		public ProductDetails product;

		public CoinItem(String title, String subtitle, ProductDetails product) {
			this.title = title;
			this.subtitle = subtitle;
			this.product = product;
		}
	}

	/**
	 * Built with resource 0, so getView inflates view_key_setting_row itself and reuses a recycled
	 * view when one is given.
	 */
	public class CoinListAdapter extends ArrayAdapter {
		public CoinListAdapter(Context context) {
			super(context, 0);
		}

		public void clearItems() {
			this.clear();
		}

		public View getView(int index, View view, ViewGroup parent) {
			View v = view;
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.view_key_setting_row, null);
			}

			TextView title = (TextView) v.findViewById(R.id.text_title);
			title.setText(((CoinItem) getItem(index)).title);

			TextView price = (TextView) v.findViewById(R.id.text_price);
			price.setText(((CoinItem) getItem(index)).subtitle);

			return v;
		}
	}

	/**
	 * The retry cap applies only to queries sent. Waiting for the client to become ready does not
	 * count, so at most three queries run for each dialog instance.
	 */
	public void loadCoinProducts() {
		if (retryCount >= 3) {
			return;
		}

		// Retry every second until the billing client is ready
		if (!billingClient.isReady()) {
			// new Handler() binds to the calling thread's Looper, so the retry runs on the same
			// thread about 1000 ms later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					loadCoinProducts();
				}
			}, 1000);
			return;
		}

		retryCount++;

		final List<String> skus = new ArrayList<>();
		skus.add("calnoza.coins.1000");
		skus.add("calnoza.coins.2000");
		skus.add("calnoza.coins.5000");
		skus.add("calnoza.coins.10000");

		List<QueryProductDetailsParams.Product> products = new ArrayList<>();
		for (String sku : skus) {
			// "inapp" is the billing library's one-time product type, which gives each product the
			// one-time offer details read in addCoinItemIfMatched.
			products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("inapp").build());
		}

		QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
		params.setProductList(products);
		params.build();

		billingClient.queryProductDetailsAsync(params.build(), new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(final BillingResult billingResult, final List details) {
				// The response can arrive off the main thread, so the adapter and list updates are
				// posted to the main Looper.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						// Response code 0 is the billing library's OK. On any other code the
						// current list and its visibility are left unchanged.
						if (billingResult.getResponseCode() == 0) {
							adapter.clearItems();

							// Rows follow the order of skus, not the order of the response, and
							// ids with no returned details get no row. For example, if only the
							// 1000 and 5000 packs come back, the list shows those two in that
							// order.
							for (String sku : skus) {
								addCoinItemIfMatched(sku, details);
							}

							adapter.notifyDataSetChanged();

							listView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
	}

	/**
	 * Adds a row for the first product whose id matches sku, ignoring case, and reports whether
	 * one was found.
	 */
	private boolean addCoinItemIfMatched(String sku, List<ProductDetails> details) {
		for (ProductDetails product : details) {
			if (product.getProductId().equalsIgnoreCase(sku)) {
				// The third part of the product id is the coin amount
				adapter.add(new CoinItem(product.getProductId().split("\\.")[2] + " Coins", product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() + " " + product.getOneTimePurchaseOfferDetails().getFormattedPrice(), product));
				return true;
			}
		}
		return false;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof PurchaseListener) {
			listener = (PurchaseListener) context;
		} else {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The session is loaded before any view is built, because updateBalanceText later reads
		// app.premiumCoins.
		app = (Global_objects) getActivity().getApplication();
		app.loadSession();

		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		rootView = inflater.inflate(R.layout.activity_key_setting_modal, null);

		// This cast requires the host to be HomeActivity; the dialog holds no billing client of
		// its own.
		billingClient = ((HomeActivity) getActivity()).billingClient;

		listView = (ListView) rootView.findViewById(R.id.layout_card_view);

		balanceText = (TextView) rootView.findViewById(R.id.text_balance);
		// Must run after balanceText is bound just above; updateBalanceText has no null check.
		updateBalanceText();

		statusText = (TextView) rootView.findViewById(R.id.load_status_text);

		ImageButton back = (ImageButton) rootView.findViewById(R.id.button_close);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCloseRequested();
			}
		});

		ImageButton navBack = (ImageButton) rootView.findViewById(R.id.button_buy_hint);
		navBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onBackRequested();
			}
		});

		adapter = new CoinListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Builds a billing flow for just the tapped product.
				ImmutableList productParams = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(((CoinItem) adapter.getItem(position)).product).build());

				// The user id is passed through app.utils.sha256Hex and attached as the purchase's
				// account id.
				final BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productParams).setObfuscatedAccountId(app.utils.sha256Hex(app.userId)).build();

				// activity is assigned at the end of onCreateView. Taps arrive after that, so it
				// is set by the time this runs.
				Handler handler = new Handler(activity.getMainLooper());

				handler.post(new Runnable() {
					public void run() {

						BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);

						// Any result other than OK (0) shows a short failure toast, and the dialog
						// stays open.
						if (responseCode.getResponseCode() != 0) {
							Toast.makeText(getActivity(), getString(R.string.str_collect_coin_failed), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});

		// A query is only started when the client is already ready. Otherwise the host is told
		// through onProductsUnavailable, and the list keeps its initial visibility.
		if (billingClient.isReady()) {
			loadCoinProducts();
		} else {
			listener.onProductsUnavailable();
		}

		activity = getActivity();

		// Fires each time the view is created, so recreating the dialog reports "addcoin" again.
		listener.onAnalyticsEvent(false, "addcoin");

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the departing activity, so later callbacks go to the no-op
		// listener.
		listener = noopListener;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Readiness check; the result is not used
		billingClient.isReady();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void updateBalanceText() {
		// For example, premiumCoins 250 displays as "250 Coins". It needs balanceText, which is
		// bound in onCreateView.
		balanceText.setText("" + app.premiumCoins + " Coins");
	}
}
