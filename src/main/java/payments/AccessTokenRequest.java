package payments;

import com.paypal.core.PayPalEnvironment;
import com.paypal.core.object.AccessToken;
import com.paypal.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Exchanges the authorization code that PayPal's connect page hands back for an access token,
 * signed with the app's client credentials.
 */
public class AccessTokenRequest extends HttpRequest<AccessToken> {

	public AccessTokenRequest(PayPalEnvironment environment, String authorizationCode) {
		super("/v1/oauth2/token", "POST", AccessToken.class);
		header("content-type", "application/x-www-form-urlencoded");
		header("authorization", environment.authorizationString());
		Map<String, String> body = new HashMap<String, String>();
		body.put("grant_type", "authorization_code");
		body.put("code", authorizationCode);
		requestBody(body);
	}
}
