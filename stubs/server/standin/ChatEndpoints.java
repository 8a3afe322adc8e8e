/*
 * Stand-in backend (see Backend): chat. It stores each message (text, picture, video or coins)
 * for its receiver, marks it delivered when the receiver fetches it (/gom) or acknowledges its
 * push (/umds), and read when the receiver opens it (/umrs), which the sender asks after (/gmrs).
 * Coins move between the users' balances (/stk). It serves the pictures' thumbnails (/gci), the
 * users' avatars (/getThumb) and the friends list (/gaf), and keeps the push tokens
 * (/gcmRegister), the apps' states (/TestConnection) and the ringing video calls (/ivclr, /vclr).
 */
package standin;

import standin.Backend.Reply;
import standin.Backend.Request;
import standin.Backend.User;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static standin.Backend.el;

public class ChatEndpoints {

	public static class Message {
		public String id, from, to, text = "", language = "en", type = "chat", imageId = "", imageSecret = "", videoId = "";
		/** The time the sender's row shows: its own clock for text and coins, the server's for media. */
		public String rowTime;
		public boolean image, video, delivered, read;
		public Date when = new Date();
		public byte[] thumb;
	}

	public final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
	/** Push tokens by user id. */
	public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** Whether each user's app was last reported visible (/TestConnection). */
	public final Map<String, Boolean> visible = new ConcurrentHashMap<String, Boolean>();
	/** Incoming video calls ringing: the callee's id to the caller's. */
	public final Map<String, String> ringing = new ConcurrentHashMap<String, String>();

	public Message message(String id) {
		synchronized (messages) {
			for (Message m : messages) if (m.id.equals(id)) return m;
		}
		return null;
	}

	static ChatEndpoints register(final Backend b) {
		final ChatEndpoints c = new ChatEndpoints();

		// Text, picture and video messages: the multipart text parts come Uri-encoded.
		Backend.Endpoint send = new Backend.Endpoint() {
			public Reply handle(Request r) {
				String requestId = r.endpoint.equals("sc") ? "HandleChatMessage" : r.endpoint.equals("hci") ? "HandleChatImage" : "HandleChatVideo";
				Message m = c.newMessage(b, r);
				if (m == null) return Reply.xml(el("requestId", requestId) + el("MsgStatus", "failed"));
				m.text = part(r, "Message");
				m.language = part(r, "language");
				m.image = !r.endpoint.equals("sc");
				m.video = r.endpoint.equals("hcv");
				if (m.image) {
					m.type = m.video ? "video" : "image";
					m.imageId = UUID.randomUUID().toString().substring(0, 8);
					m.imageSecret = UUID.randomUUID().toString().substring(0, 8);
					m.videoId = part(r, "vid");
					m.thumb = r.files.get("chtt");
					m.rowTime = Backend.formatDate(m.when);
				}
				c.messages.add(m);
				return Reply.xml(el("requestId", requestId) + el("MsgStatus", "sent") + el("MsgTime", Backend.formatDate(m.when))
						+ el("Msg", m.text) + el("MsgID", m.id) + el("ImageSecret", m.imageSecret) + el("ImgID", m.imageId)
						+ el("VideoID", m.videoId));
			}
		};
		b.on("sc", send);
		b.on("hci", send);
		b.on("hcv", send);

		// Coins: signed by the sender, who must hold the amount.
		b.on("stk", new Backend.Endpoint() {
			public Reply handle(Request r) {
				Message m = c.newMessage(b, r);
				User from = CoinEndpoints.signedUser(b, r, part(r, "CurrentUser"));
				int amount;
				try {
					amount = Integer.parseInt(part(r, "Message").trim());
				} catch (NumberFormatException e) {
					amount = 0;
				}
				if (m == null || from == null || amount <= 0 || amount > from.coins) {
					return Reply.xml(el("requestId", "HandleSentTokens") + el("MsgStatus", "failed"));
				}
				from.coins -= amount;
				b.user(m.to).coins += amount;
				m.type = "tokens";
				m.text = String.valueOf(amount);
				c.messages.add(m);
				return Reply.xml(el("requestId", "HandleSentTokens") + el("MsgStatus", "sent")
						+ el("MsgTime", Backend.formatDate(m.when)) + el("MsgID", m.id));
			}
		});

		// The messages waiting for the user, newest first (the app stores them from the last on);
		// they count as delivered once fetched.
		// The app decodes the whole reply and drops every '&' and '%' before it parses it, so
		// the values keep to its placeholder escaping.
		b.on("gom", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = r.sessionUser(b, "sck");
				if (u == null || !u.id.equals(r.get("username"))) return Reply.xml(el("requestId", "error"));
				int requests = 0;
				for (String pair : b.friendRequests.keySet()) if (pair.endsWith("|" + u.id)) requests++;
				StringBuilder xml = new StringBuilder(el("requestId", "OfflineMessage") + el("NotifyCount", requests)
						+ el("premiumCoins", u.coins));
				synchronized (c.messages) {
					for (int i = c.messages.size() - 1; i >= 0; i--) {
						Message m = c.messages.get(i);
						if (!m.to.equals(u.id) || m.delivered) continue;
						m.delivered = true;
						xml.append("<Messages>").append(el("From", m.from)).append(el("Name", HomeEndpoints.escape(b.user(m.from).fullName())))
								.append(el("Message", HomeEndpoints.escape(m.text))).append(el("LanguageCode", m.language))
								.append(el("type", m.type)).append(el("when", Backend.formatDate(m.when)))
								.append(el("isImage", m.image)).append(el("isVideo", m.video)).append(el("ImageId", m.imageId))
								.append(el("VideoId", m.videoId)).append(el("MsgId", m.id)).append(el("MsgSecret", m.imageSecret))
								.append("</Messages>");
					}
				}
				return Reply.xml(xml.toString());
			}
		});

		// A pushed message reached the receiver.
		b.on("umds", new Backend.Endpoint() {
			public Reply handle(Request r) {
				Message m = c.message(r.get("mt"));
				User u = CoinEndpoints.signedUser(b, r, r.get("uri"));
				if (u != null && m != null && m.to.equals(u.id)) m.delivered = true;
				return Reply.xml(el("requestId", "updateMessageDeliveryStatus"));
			}
		});

		// The receiver read the chat up to message mt: it and the sender's earlier ones are read.
		b.on("umrs", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = CoinEndpoints.signedUser(b, r, r.get("uri"));
				Message last = c.message(r.get("mt"));
				if (u == null || last == null || !last.to.equals(u.id)) return Reply.xml("error");
				synchronized (c.messages) {
					for (Message m : c.messages) {
						if (m.to.equals(u.id) && m.from.equals(last.from) && !m.when.after(last.when)) m.delivered = m.read = true;
					}
				}
				return Reply.xml(el("requestId", "updateMessageReadStatus"));
			}
		});

		// Whether the friend read the sender's message mt, with the time the sender's row shows.
		b.on("gmrs", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = CoinEndpoints.signedUser(b, r, r.get("uri"));
				Message m = c.message(r.get("mt"));
				if (u == null || m == null || !m.from.equals(u.id)) return Reply.xml("error");
				return Reply.xml(el("requestId", "ReadMessageStatus") + el("ReadStatus", m.read ? "yes" : "no")
						+ el("MsgTime", m.rowTime) + el("MsgID", m.id));
			}
		});

		// A picture's or video's thumbnail, named by its id and secret.
		b.on("gci", new Backend.Endpoint() {
			public Reply handle(Request r) {
				synchronized (c.messages) {
					for (Message m : c.messages) {
						if (m.image && m.thumb != null && m.imageId.equals(r.get("KeyID")) && m.imageSecret.equals(r.get("fsec"))) {
							return Reply.xml(el("requestId", "getChatImage") + el("result", "Pass")
									+ el("ChatImage", Base64.getEncoder().encodeToString(m.thumb)));
						}
					}
				}
				return Reply.xml(el("requestId", "getChatImage") + el("result", "Fail"));
			}
		});

		b.on("getThumb", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = b.user(r.get("UserName"));
				if (u == null) return Reply.xml(el("requestId", "getthumb") + el("ImageFlag", false));
				return Reply.xml(el("requestId", "getthumb") + el("ImageFlag", u.avatar.length() > 0) + el("avatar", u.avatar)
						+ el("UserId", u.id));
			}
		});

		// The user's friends whose names hold the text sr, by name, RecCount from start.
		b.on("gaf", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = UsersEndpoints.signer(b, r, "ur");
				if (me == null) return Reply.xml("error");
				List<User> found = new ArrayList<User>();
				for (User u : b.users.values()) {
					if (b.areFriends(me.id, u.id) && UsersEndpoints.contains(u.fullName(), r.get("sr"))) found.add(u);
				}
				Collections.sort(found, new Comparator<User>() {
					public int compare(User x, User y) {
						return x.fullName().compareToIgnoreCase(y.fullName());
					}
				});
				return UsersEndpoints.page(b, found, r);
			}
		});

		b.on("gcmRegister", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = r.sessionUser(b, "sck");
				if (u == null || !u.id.equals(r.get("username")) || r.get("rgid") == null) return Reply.xml(el("requestId", "error"));
				c.tokens.put(u.id, r.get("rgid"));
				return Reply.xml(el("requestId", "gcmRegister"));
			}
		});

		b.on("TestConnection", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = r.sessionUser(b, "sck");
				if (u == null || !u.id.equals(r.get("UserName"))) return Reply.xml(el("requestId", "error"));
				c.visible.put(u.id, Boolean.parseBoolean(r.get("state")));
				return Reply.xml(el("requestId", "TestConnection"));
			}
		});

		// The callee's phone rings for caller c; /vclr ends the callee's ringing call.
		b.on("ivclr", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = r.sessionUser(b, "s");
				if (u != null && u.id.equals(r.get("u")) && r.get("c") != null) c.ringing.put(u.id, r.get("c"));
				return Reply.xml(el("requestId", "ivclr"));
			}
		});
		b.on("vclr", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = r.sessionUser(b, "s");
				if (u != null && u.id.equals(r.get("u"))) c.ringing.remove(u.id);
				return Reply.xml(el("requestId", "vclr"));
			}
		});
		return c;
	}

	/**
	 * A message from CurrentUser to ChannelId with the sender's id msgid and row time mt, or null
	 * when either user is unknown or the receiver blocks the sender.
	 */
	Message newMessage(Backend b, Request r) {
		User from = b.user(part(r, "CurrentUser")), to = b.user(part(r, "ChannelId"));
		if (from == null || to == null || b.isBlocked(to.id, from.id) || part(r, "msgid").isEmpty()) return null;
		Message m = new Message();
		m.id = part(r, "msgid");
		m.from = from.id;
		m.to = to.id;
		m.rowTime = part(r, "mt");
		return m;
	}

	/** A multipart text part, which the app sends Uri-encoded; "" when missing. */
	static String part(Request r, String name) {
		return r.get(name) == null ? "" : Backend.percentDecode(r.get(name));
	}
}
