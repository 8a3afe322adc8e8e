/*
 * Stand-in for Google Play Billing's BillingClient (Play Billing is not served): the called members
 * only. It connects at once and reports the products of its own catalog, which whoever plays the
 * store fills through offer(); it takes no payment, so every billing flow ends unpaid
 * (USER_CANCELED): no purchase completes and no coins are granted.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {

	static final int OK = 0, USER_CANCELED = 1, SERVICE_DISCONNECTED = -1, DEVELOPER_ERROR = 5;

	private static final Map<String, ProductDetails> catalog = new ConcurrentHashMap<String, ProductDetails>();

	private boolean ready;

	/** Puts an in-app product on sale in the stand-in store. */
	public static void offer(String productId, String formattedPrice, String currencyCode) {
		catalog.put(productId, new ProductDetails(productId, "inapp", formattedPrice, currencyCode));
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		public BillingClient build() {
			return new BillingClient();
		}
	}

	public void startConnection(BillingClientStateListener listener) {
		ready = true;
		listener.onBillingSetupFinished(new BillingResult(OK));
	}

	public void endConnection() {
		ready = false;
	}

	public boolean isReady() {
		return ready;
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
		List<ProductDetails> found = new ArrayList<ProductDetails>();
		if (ready) {
			for (QueryProductDetailsParams.Product product : params.products) {
				ProductDetails details = catalog.get(product.productId);
				if (details != null && details.getProductType().equals(product.productType)) found.add(details);
			}
		}
		listener.onProductDetailsResponse(new BillingResult(ready ? OK : SERVICE_DISCONNECTED), found);
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!ready) return new BillingResult(SERVICE_DISCONNECTED);
		if (activity == null || params.productDetailsParamsList.isEmpty()) return new BillingResult(DEVELOPER_ERROR);
		return new BillingResult(USER_CANCELED);
	}
}
