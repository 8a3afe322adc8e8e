/*
 * Stand-in backend (see Backend): Find Friends. The users another user can find (/sau: all, new,
 * by text, language, country and gender; /nau: nearby), the play cards (/gpu) and friend requests
 * (/af), answered from the backend's users with paging. Hidden (not searchable), deactivated and
 * blocked accounts, and users either side blocks, are never listed.
 */
package standin;

import standin.Backend.Reply;
import standin.Backend.Request;
import standin.Backend.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static standin.Backend.el;

public class UsersEndpoints {

	/** The play cards served at once. */
	static final int PLAY_BATCH = 10;

	static void register(final Backend b) {

		// The users list: so=l orders by last use of the app, so=r (new users) by registration.
		b.on("sau", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = signer(b, r, "ur");
				if (me == null) return Reply.xml("error");
				List<User> found = new ArrayList<User>();
				for (User u : findable(b, me)) {
					if (contains(u.id + " " + u.fullName(), r.get("st")) && any(r.get("sl"), u.language)
							&& any(r.get("sll"), u.country) && any(r.get("sg"), u.gender)) found.add(u);
				}
				sort(found, "r".equals(r.get("so")));
				return page(b, found, r);
			}
		});

		// Nearby users: those with a known place within rad degrees of lat/lon, nearest first.
		b.on("nau", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = signer(b, r, "ur");
				if (me == null) return Reply.xml("error");
				final double lat = Double.parseDouble(r.get("lat")), lon = Double.parseDouble(r.get("lon"));
				double rad = Double.parseDouble(r.get("rad"));
				List<User> found = new ArrayList<User>();
				for (User u : findable(b, me)) {
					double ulat = Double.parseDouble(u.lat), ulon = Double.parseDouble(u.lon);
					if ((ulat != 0.0 || ulon != 0.0) && Math.abs(ulat - lat) <= rad && Math.abs(ulon - lon) <= rad) found.add(u);
				}
				Collections.sort(found, new Comparator<User>() {
					public int compare(User x, User y) {
						return Double.compare(distance(x, lat, lon), distance(y, lat, lon));
					}
				});
				return page(b, found, r);
			}
		});

		// Play cards: users of gender g who are not friends yet nor asked already.
		b.on("gpu", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = signer(b, r, "ur");
				if (me == null) return Reply.xml("error");
				List<User> found = new ArrayList<User>();
				for (User u : findable(b, me)) {
					if (u.gender.equalsIgnoreCase(r.get("g")) && !b.areFriends(me.id, u.id)
							&& !b.friendRequests.containsKey(me.id + "|" + u.id)) found.add(u);
				}
				sort(found, false);
				StringBuilder xml = new StringBuilder(el("requestId", "playusers"));
				for (int i = 0; i < Math.min(PLAY_BATCH, found.size()); i++) xml.append(card(b, found.get(i)));
				return Reply.xml(xml.toString());
			}
		});

		// A friend request from UN to FN with the message wm in the language wmlc; none is kept
		// between friends or where either side blocks the other, and the sender is not told.
		b.on("af", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = signer(b, r, "UN"), to = b.user(r.get("FN"));
				if (me == null || to == null || to == me) return Reply.xml("error");
				if (!b.areFriends(me.id, to.id) && !b.isBlocked(me.id, to.id) && !b.isBlocked(to.id, me.id)) {
					b.friendRequests.put(me.id + "|" + to.id, String.valueOf(r.get("wm")));
					b.requestLanguages.put(me.id + "|" + to.id, String.valueOf(r.get("wmlc")));
				}
				return Reply.xml(el("requestId", "addfriend"));
			}
		});
	}

	/**
	 * The user the parameter names, if the request carries that user's signature
	 * (CoinEndpoints.signedUser) and the account is live. Signing counts as using the app.
	 */
	static User signer(Backend b, Request r, String userParam) {
		User u = CoinEndpoints.signedUser(b, r, r.get(userParam));
		if (u == null || u.deactivated || u.blocked) return null;
		u.lastOnline = new Date();
		return u;
	}

	/** The users me may find. */
	static List<User> findable(Backend b, User me) {
		List<User> found = new ArrayList<User>();
		for (User u : b.users.values()) {
			if (u != me && u.activated && u.searchable && !u.deactivated && !u.blocked
					&& !b.isBlocked(me.id, u.id) && !b.isBlocked(u.id, me.id)) found.add(u);
		}
		return found;
	}

	static boolean contains(String value, String text) {
		return text == null || value.toLowerCase().contains(text.trim().toLowerCase());
	}

	/** Whether value is the one wanted; ALL and ANY want any. */
	static boolean any(String wanted, String value) {
		return wanted == null || wanted.equalsIgnoreCase("ALL") || wanted.equalsIgnoreCase("ANY") || wanted.equalsIgnoreCase(value);
	}

	static void sort(List<User> users, final boolean byRegistration) {
		Collections.sort(users, new Comparator<User>() {
			public int compare(User x, User y) {
				return byRegistration ? y.registered.compareTo(x.registered) : y.lastOnline.compareTo(x.lastOnline);
			}
		});
	}

	static double distance(User u, double lat, double lon) {
		double dlat = Double.parseDouble(u.lat) - lat, dlon = (Double.parseDouble(u.lon) - lon) * Math.cos(Math.toRadians(lat));
		return dlat * dlat + dlon * dlon;
	}

	/** RecCount users from start, with the total; start 0 asks for a new list, others for more. */
	static Reply page(Backend b, List<User> found, Request r) {
		int start = Integer.parseInt(r.get("start")), count = Integer.parseInt(r.get("RecCount"));
		StringBuilder xml = new StringBuilder(el("requestId", "getusers") + el("Count", found.size())
				+ el("requestType", start == 0 ? "refresh" : "load"));
		for (int i = start; i < Math.min(found.size(), start + count); i++) xml.append(card(b, found.get(i)));
		return Reply.xml(xml.toString());
	}

	static String card(Backend b, User u) {
		int friends = 0;
		for (String pair : b.friendships) if (pair.startsWith(u.id + "|") || pair.endsWith("|" + u.id)) friends++;
		boolean online = b.sessions.containsValue(u.id);
		// The status travels in the app's escapes, which the app undoes.
		String status = u.status.isEmpty() ? "None" : u.status.replace("&", "xx2277yy").replace("<", "xxlessyy")
				.replace(">", "xxgreatyy").replace("%", "xxpercentyy");
		return "<Friends>" + el("UserId", u.id) + el("FirstName", u.firstName) + el("LastName", u.lastName)
				+ el("Language", u.language) + el("loginstatus", online ? "online" : "offline")
				+ el("LastOnline", Backend.formatDate(u.lastOnline)) + el("gcm", online) + el("PhotoCount", 0)
				+ el("FriendCount", friends) + el("Year", u.birthYear.isEmpty() ? "YEAR" : u.birthYear)
				+ el("Gender", u.gender) + el("Country", u.country) + el("StatusMsg", status)
				+ el("ImageFlag", u.avatar.length() > 0) + el("avatar", u.avatar) + el("lat", u.lat) + el("lon", u.lon)
				+ "</Friends>";
	}
}
