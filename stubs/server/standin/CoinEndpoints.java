/*
 * Stand-in backend (see Backend): coins and payouts. Balances are the users' coins; it keeps the
 * payout amounts on offer, each user's payout requests and Play Store purchase records, and answers
 * /gppi, /pp, /zycoupmyco, /ppt and /pst from them. Requests signed with the app's X-Calnoza header
 * are checked against it, and an unknown user or a wrong signature is answered "error".
 */
package standin;

import standin.Backend.Reply;
import standin.Backend.Request;
import standin.Backend.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static standin.Backend.el;

public class CoinEndpoints {

	/** Coins that one US dollar of payout costs, as the app reckons. */
	public static final int COINS_PER_DOLLAR = 10000;

	public static class Payout {
		public String transactionId = UUID.randomUUID().toString().substring(0, 8), payPalId, payPalTransactionId = "";
		public String status = "pending";
		public int amount;
		public Date date = new Date();
	}

	public static class Purchase {
		public String productId;
		/** Purchase state, acknowledged and consumed flags, as "0-1-1" for a completed purchase. */
		public String status;
		public Date date = new Date();

		public Purchase(String productId, String status) {
			this.productId = productId;
			this.status = status;
		}
	}

	/** The payout amounts on offer, in US dollars. */
	public final List<Integer> payoutAmounts = new ArrayList<Integer>(Arrays.asList(5, 10, 20));
	public final Map<String, List<Payout>> payouts = new ConcurrentHashMap<String, List<Payout>>();
	public final Map<String, List<Purchase>> purchases = new ConcurrentHashMap<String, List<Purchase>>();

	public List<Payout> payouts(String userId) {
		return list(payouts, userId);
	}

	public List<Purchase> purchases(String userId) {
		return list(purchases, userId);
	}

	private static <T> List<T> list(Map<String, List<T>> map, String userId) {
		List<T> found = map.get(userId);
		if (found == null) {
			found = Collections.synchronizedList(new ArrayList<T>());
			map.put(userId, found);
		}
		return found;
	}

	static CoinEndpoints register(final Backend b) {
		final CoinEndpoints c = new CoinEndpoints();

		// Payout options: each amount on offer, which the app prices at COINS_PER_DOLLAR a dollar.
		b.on("gppi", new Backend.Endpoint() {
			public Reply handle(Request r) {
				if (signedUser(b, r, r.get("uri")) == null) return Reply.xml("error");
				StringBuilder xml = new StringBuilder(el("requestId", "getPayoutItems"));
				for (int amount : c.payoutAmounts) {
					xml.append("<payoutItem>").append(el("amount", (double) amount)).append(el("ccy", "USD")).append("</payoutItem>");
				}
				return Reply.xml(xml.toString());
			}
		});

		// A payout request for stk coins, to the user's linked PayPal account; granted only for an
		// amount on offer that the user's coins cover.
		b.on("pp", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = signedUser(b, r, Backend.percentDecode(String.valueOf(r.get("kfds"))));
				if (u == null || u != b.user(b.sessions.get(Backend.percentDecode(String.valueOf(r.get("sck")))))) {
					return Reply.xml(el("requestId", "pppayout") + el("auth", "no"));
				}
				int coins;
				try {
					coins = Integer.parseInt(Backend.percentDecode(String.valueOf(r.get("stk"))));
				} catch (NumberFormatException e) {
					coins = -1;
				}
				boolean granted = coins > 0 && coins % COINS_PER_DOLLAR == 0 && c.payoutAmounts.contains(coins / COINS_PER_DOLLAR)
						&& coins <= u.coins && u.paypalId.length() > 0;
				if (granted) {
					Payout p = new Payout();
					p.amount = coins / COINS_PER_DOLLAR;
					p.payPalId = u.paypalId;
					c.payouts(u.id).add(p);
					u.coins -= coins;
				}
				return Reply.xml(el("requestId", "pppayout") + el("auth", granted ? "yes" : "no") + el("premiumCoins", u.coins));
			}
		});

		// Links the PayPal account pid to the user whose session is sec.
		b.on("zycoupmyco", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = r.sessionUser(b, "sec");
				if (u == null || !u.id.equals(r.get("id")) || r.get("pid") == null) return Reply.xml(el("Status", "no"));
				u.paypalId = r.get("pid");
				return Reply.xml(el("Status", "yes"));
			}
		});

		// Payout history, oldest first.
		b.on("ppt", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = signedUser(b, r, r.get("uri"));
				if (u == null) return Reply.xml("error");
				StringBuilder xml = new StringBuilder();
				synchronized (c.payouts(u.id)) {
					for (Payout p : c.payouts(u.id)) {
						xml.append("<payoutTransactions>").append(el("date", Backend.formatDate(p.date))).append(el("amount", p.amount))
								.append(el("Status", p.status)).append(el("TransactionId", p.transactionId))
								.append(el("PayPalId", p.payPalId)).append(el("PayPalTransactionId", p.payPalTransactionId))
								.append("</payoutTransactions>");
					}
				}
				return Reply.xml(xml.toString());
			}
		});

		// Play Store purchase history, oldest first.
		b.on("pst", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = signedUser(b, r, r.get("uri"));
				if (u == null) return Reply.xml("error");
				StringBuilder xml = new StringBuilder();
				synchronized (c.purchases(u.id)) {
					for (Purchase p : c.purchases(u.id)) {
						xml.append("<PlayStoreTransactions>").append(el("ProductId", p.productId)).append(el("Status", p.status))
								.append(el("date", Backend.formatDate(p.date))).append("</PlayStoreTransactions>");
					}
				}
				return Reply.xml(xml.toString());
			}
		});
		return c;
	}

	/**
	 * The user userId when the request carries the app's signature for its secret sec: header
	 * "X-Calnoza-" + the secret's first (id length - 1) characters, whose value interleaves the id and
	 * the secret from their last characters on. Null otherwise.
	 */
	static User signedUser(Backend b, Request r, String userId) {
		User u = b.user(userId);
		String secret = r.get("sec") == null ? "" : Backend.percentDecode(r.get("sec"));
		if (u == null || u.id.length() == 0 || secret.length() < u.id.length()) return null;
		StringBuilder expected = new StringBuilder();
		for (int i = u.id.length() - 1; i >= 0; i--) expected.append(u.id.charAt(i)).append(secret.charAt(i));
		List<String> header = r.headers.get("X-Calnoza-" + secret.substring(0, u.id.length() - 1));
		return header != null && header.contains(expected.toString()) ? u : null;
	}
}
