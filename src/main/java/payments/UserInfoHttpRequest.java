package payments;

import com.calnoza.lringoplus.library.pay.PayPalUserDetails;
import com.paypal.core.PayPalEnvironment;
import com.paypal.http.HttpRequest;

/**
 * Reads the signed-in PayPal user's details with the access token given as authorization
 * ("Bearer ..."). The environment's client sends it to the environment's API.
 */
public class UserInfoHttpRequest extends HttpRequest<PayPalUserDetails> {

	public UserInfoHttpRequest(PayPalEnvironment environment, String authorization) {
		super("/v1/identity/oauth2/userinfo?schema=openid", "GET", PayPalUserDetails.class);
		header("authorization", authorization);
	}
}
