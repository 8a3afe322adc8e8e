/*
 * Stand-in backend (see Backend): start-up tracking, sign-in, the account request,
 * registration, password reset and activation resend.
 */
package standin;

import standin.Backend.Reply;
import standin.Backend.Request;
import standin.Backend.User;

import java.util.Date;

import static standin.Backend.el;

public class AccountEndpoints {

	static void register(final Backend b) {

		// Start-up tracking; the app reads nothing from the reply.
		b.on("ft", new Backend.Endpoint() {
			public Reply handle(Request r) {
				return Reply.xml(el("requestId", "fasttrack"));
			}
		});

		// Password sign-in. The form values come Uri-encoded inside the form encoding.
		b.on("la", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = b.findByAccount(Backend.percentDecode(String.valueOf(r.get("username"))));
				String password = Backend.percentDecode(String.valueOf(r.get("Password")));
				if (u == null || u.deactivated || !password.equals(u.password)) return Reply.xml(outcome("No"));
				if (u.blocked) return Reply.xml(outcome("blocked"));
				if (!u.activated) return Reply.xml(outcome("NotActivated"));
				return Reply.xml(loginReply(u, b.newSession(u)));
			}
		});

		// The account request: an account name signs in a known account (Google's, or one just
		// registered); without one, the stored user id and session sign in again.
		b.on("ac", new Backend.Endpoint() {
			public Reply handle(Request r) {
				String account = r.get("android_user");
				if (account != null && !account.equals("null")) {
					User u = b.findByAccount(account);
					if (u == null || u.deactivated) return Reply.xml(outcome("newuser"));
					if (u.blocked) return Reply.xml(outcome("blocked"));
					return Reply.xml(loginReply(u, b.newSession(u)));
				}
				User u = r.sessionUser(b, "sck");
				if (u == null || !u.id.equals(r.get("CookieUser")) || u.deactivated) return Reply.xml(outcome("No"));
				if (u.blocked) return Reply.xml(outcome("blocked"));
				return Reply.xml(loginReply(u, r.get("sck")));
			}
		});

		// Registration. Text parts come Uri-encoded, except EmailId (raw) and Gender. An e-mail
		// field left empty arrives as a generated name, so only a value with "@" must be an
		// address. Guests start activated; others wait for the link in their activation e-mail.
		b.on("Register", new Backend.Endpoint() {
			public Reply handle(Request r) {
				String email = String.valueOf(r.get("EmailId")).trim();
				String username = Backend.percentDecode(String.valueOf(r.get("username")));
				if (email.contains("@") && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return registered("invalidemail");
				if (b.findByAccount(email) != null) return registered("email");
				if (b.findByAccount(username) != null) return registered("user");
				User u = b.addUser(username, email, part(r, "Password"), part(r, "FirstName"), part(r, "LastName"));
				u.gender = r.get("Gender");
				u.language = part(r, "Language");
				u.country = part(r, "Country");
				u.guest = "true".equals(part(r, "isGuestUser"));
				u.activated = u.guest;
				return registered("Yes");
			}
		});

		// Password reset: sent when an account has this e-mail.
		b.on("rp", new Backend.Endpoint() {
			public Reply handle(Request r) {
				String email = String.valueOf(r.get("EmailId"));
				User u = b.findByAccount(email);
				boolean sent = u != null && !u.deactivated && email.equalsIgnoreCase(u.email);
				return Reply.xml(el("requestId", "forgotpassword") + el("EmailStatus", sent ? "yes" : "no"));
			}
		});

		// Activation resend: sent when the user name or e-mail names an account not yet activated.
		b.on("ra", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = b.findByAccount(r.get("userName"));
				boolean sent = u != null && !u.deactivated && !u.activated;
				return Reply.xml(el("requestId", "resendactivation") + el("EmailStatus", sent ? "yes" : "no"));
			}
		});
	}

	static String part(Request r, String name) {
		return Backend.percentDecode(String.valueOf(r.get(name)));
	}

	static Reply registered(String outcome) {
		return Reply.xml(el("Registersuccess", outcome));
	}

	static String outcome(String loginSuccess) {
		return el("AppVersion", "1.3.9") + el("AppVersionCode", Backend.APP_VERSION_CODE) + el("LoginSuccess", loginSuccess);
	}

	static String loginReply(User u, String session) {
		return outcome("Yes") + el("username", u.id) + el("SessionId", session)
				+ el("FirstName", u.firstName) + el("LastName", u.lastName)
				+ el("ImageFlag", u.avatar.length() > 0) + el("avatar", u.avatar) + el("Profilepic", u.avatar.length() > 0)
				+ el("Language", u.language) + el("Country", u.country) + el("StatusMsg", u.status)
				+ el("Gender", u.gender) + el("lat", u.lat) + el("lon", u.lon) + el("PaypalId", u.paypalId)
				+ el("logintype", u.googleAccount != null ? "google" : "calnoza")
				+ el("ServerTime", Backend.formatDate(new Date())) + el("when", Backend.formatDate(u.registered))
				+ el("EmailNotify", u.emailNotify) + el("Searchable", u.searchable)
				+ el("show_chat_ad", true) + el("show_play_ad", true) + el("show_profile_ad", true)
				+ el("chat_count_for_ad", 10) + el("play_count_for_ad", 10) + el("earning_rate", 5)
				+ el("ai_welcome_txt", "Chat with me until you find a friend here.") + el("youtube_key", "")
				+ el("cturn_host", "") + el("cturn_user", "") + el("cturn_password", "") + el("gcm", "") + el("amzf", "");
	}
}
