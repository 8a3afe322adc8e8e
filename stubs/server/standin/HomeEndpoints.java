/*
 * Stand-in backend (see Backend): the home screen's side menu (status), the settings
 * (notifications, password, visibility, deactivation, log-out) and the profile editor.
 */
package standin;

import standin.Backend.Reply;
import standin.Backend.Request;
import standin.Backend.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static standin.Backend.el;

public class HomeEndpoints {

	static void register(final Backend b) {
		// Birth month and day by user id ("MONTH" and "DATE" when unknown); the year is User.birthYear.
		final Map<String, String[]> birthDays = new ConcurrentHashMap<String, String[]>();

		// Status text: an empty one clears it. The app sends it in its placeholder escaping.
		b.on("us", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = r.sessionUser(b, "sck");
				if (u == null || !u.id.equals(r.get("ur"))) return Reply.xml(el("requestId", "UpdateStatus") + el("Status", "no"));
				u.status = unescape(String.valueOf(r.get("smg")));
				return Reply.xml(el("requestId", "UpdateStatus") + el("Status", "yes") + el("StatusMsg", u.status));
			}
		});

		// E-mail notifications on or off.
		b.on("uNSet", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = r.sessionUser(b, "sck");
				if (u == null || !u.id.equals(r.get("username"))) return Reply.xml(el("requestId", "error"));
				u.emailNotify = Boolean.parseBoolean(r.get("enOps"));
				return Reply.xml(el("requestId", "updateNotification"));
			}
		});

		// Whether searches find the user.
		b.on("acinv", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = r.sessionUser(b, "sck");
				if (u == null || !u.id.equals(r.get("UserName"))) return Reply.xml(el("requestId", "error"));
				u.searchable = Boolean.parseBoolean(r.get("invOps"));
				return Reply.xml(el("requestId", "updateNotification"));
			}
		});

		// Password change: both entries must match and have six characters or more.
		b.on("zycomyco", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = b.user(r.get("un"));
				String password = r.get("zyco");
				boolean changed = u != null && password != null && password.length() > 5 && password.equals(r.get("myco"));
				if (changed) u.password = password;
				return Reply.xml(el("requestId", "changepassword") + el("Status", changed));
			}
		});

		// Deactivation ends every session of the user; a deactivated user no longer signs in.
		b.on("acbd", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = r.sessionUser(b, "sck");
				if (u == null || !u.id.equals(r.get("UserName"))) return Reply.xml(el("requestId", "error"));
				u.deactivated = true;
				b.sessions.values().removeIf(id -> id.equals(u.id));
				return Reply.xml(el("requestId", "logout"));
			}
		});

		b.on("lgo", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = r.sessionUser(b, "sck");
				if (u == null || !u.id.equals(r.get("UserName"))) return Reply.xml(el("requestId", "error"));
				b.sessions.remove(r.get("sck"));
				return Reply.xml(el("requestId", "logout"));
			}
		});

		// The profile as the editor reads it. The app decodes the whole reply before it parses it,
		// so the text keeps to the app's placeholder escaping.
		b.on("FetchprofileAndroidAccount", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = r.sessionUser(b, "sck");
				if (u == null || !u.id.equals(r.get("UserName"))) return Reply.xml(el("requestId", "error"));
				String[] day = birthDays.getOrDefault(u.id, new String[] { "1", "1" });
				return Reply.xml(el("requestId", "FetchProfile") + el("FirstName", escape(u.firstName))
						+ el("LastName", escape(u.lastName)) + el("EmailId", escape(u.email))
						+ el("Gender", u.gender) + el("Language", u.language) + el("Country", escape(u.country))
						+ el("Year", u.birthYear) + el("Month", day[0]) + el("Date", day[1])
						+ el("ImageFlag", u.avatar.length() > 0) + el("avatar", u.avatar)
						+ el("AccountType", u.googleAccount != null ? "openid" : "calnoza"));
			}
		});

		// Profile update; "MONTH", "DATE" and "YEAR" stand for no birth date.
		b.on("up", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = r.sessionUser(b, "sck");
				if (u == null || !u.id.equals(r.get("UserName"))) return Reply.xml(el("requestId", "error"));
				u.firstName = r.get("FirstName");
				u.lastName = r.get("LastName");
				u.gender = r.get("Gender");
				if (r.get("Email").length() > 0) u.email = r.get("Email");
				u.language = r.get("Language");
				u.country = r.get("Country");
				u.birthYear = r.get("Year");
				birthDays.put(u.id, new String[] { r.get("Month"), r.get("Date") });
				return Reply.xml(el("requestId", "UpdateProfile") + el("Status", "yes"));
			}
		});
	}

	/** The app's placeholder escaping, which its getTagText undoes. */
	static String escape(String s) {
		return s.replace("%", "xxpercentyy").replace("&", "xx2277yy").replace("<", "xxlessyy").replace(">", "xxgreatyy");
	}

	static String unescape(String s) {
		return s.replace("xx2277yy", "&").replace("xxlessyy", "<").replace("xxgreatyy", ">").replace("xxpercentyy", "%");
	}
}
