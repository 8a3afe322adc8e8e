package com.calnoza.lringoplus.library.pay;

import com.paypal.http.annotations.Model;
import com.paypal.http.annotations.SerializedName;

/**
 * A PayPal user's details as PayPal's user-info service reports them.
 */
@Model
public class PayPalUserDetails {

	@SerializedName("email")
	private String email;

	@SerializedName("verified_account")
	private String verifiedAccount;

	public String getEmail() {
		return email;
	}

	/** "true" for an account that PayPal has verified. */
	public String verifiedAccount() {
		return verifiedAccount;
	}
}
