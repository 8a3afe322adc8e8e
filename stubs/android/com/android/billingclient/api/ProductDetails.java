/*
 * Stand-in for Play Billing's ProductDetails (see BillingClient): an in-app product and its price.
 */
package com.android.billingclient.api;

public class ProductDetails {
	private final String productId, productType;
	private final OneTimePurchaseOfferDetails offer;

	ProductDetails(String productId, String productType, String formattedPrice, String currencyCode) {
		this.productId = productId;
		this.productType = productType;
		this.offer = new OneTimePurchaseOfferDetails(formattedPrice, currencyCode);
	}

	public String getProductId() {
		return productId;
	}

	public String getProductType() {
		return productType;
	}

	/**
	 * Always holds an offer, whatever the type; Play Billing returns null here for subscriptions.
	 */
	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return offer;
	}

	public static class OneTimePurchaseOfferDetails {
		private final String formattedPrice, priceCurrencyCode;

		OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode) {
			this.formattedPrice = formattedPrice;
			this.priceCurrencyCode = priceCurrencyCode;
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}

		public String getPriceCurrencyCode() {
			return priceCurrencyCode;
		}
	}
}
