package payments;

import com.paypal.core.PayPalEnvironment;
import com.paypal.core.PayPalHttpClient;

/**
 * The app's PayPal client: the PayPal environment that its requests go to, and the HTTP client
 * that sends them. The setting calnoza.paypalUrl, when given, points both the connect page and the
 * API at one other host, such as a local stand-in.
 */
public class PayPalClient {

	public static final String WEB_URL = System.getProperty("calnoza.paypalUrl", "https://www.paypal.com");

	private static final String API_URL = System.getProperty("calnoza.paypalUrl", "https://api-m.paypal.com");

	public PayPalEnvironment environment = new PayPalEnvironment("YOUR_PAYPAL_CLIENT_ID", "YOUR_PAYPAL_CLIENT_SECRET", API_URL, WEB_URL);

	public PayPalHttpClient httpClient = new PayPalHttpClient(environment);
}
