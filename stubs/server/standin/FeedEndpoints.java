/*
 * Stand-in backend (see Backend): the news feed. It keeps the posts (Backend.posts) with their
 * likes, dislikes, reports, hides and comments, and answers the feed lists (/gnfs, /gnvfs, /gnfr,
 * /gnfrc), one post (/gnf) and its picture (/gni), the post call (/anf, whose video goes into
 * Backend.videos for /gnv), likes and who liked (/lnf, /gnlu), delete, hide, report and
 * block-and-hide (/dnf, /hnf, /ranf, /nfbh), comments (/gnfc, /anfc, /dnfc and the lucky draw's
 * /gldfc, /aldfc, /dldc), the banner strip (/gbl), the alerts that likes, comments, friends'
 * posts and friend requests make (/ga, read marks by /ma) and the friend requests received and
 * answered (/getAndroidNotification, /rfrwbh) from the backend's friend requests and friendships.
 */
package standin;

import standin.Backend.Reply;
import standin.Backend.Request;
import standin.Backend.User;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static standin.Backend.el;
import static standin.Backend.raw;

public class FeedEndpoints {

	/** One post. Text and links are kept in the app's escapes, as the app sends them. */
	public static class Post {
		public int id;
		public String owner, sec = UUID.randomUUID().toString(), type = "Text", text = "", link = "", lang = "en";
		public String visibility = "public", videoId = "", youtubeId = "", youtubeThumb = "";
		/** The picture, or the video's or YouTube video's preview (JPEG or PNG). */
		public byte[] image;
		public Date time = new Date();
		/** Who liked it, and when. */
		public final Map<String, Date> likes = Collections.synchronizedMap(new LinkedHashMap<String, Date>());
		public final Set<String> dislikes = ConcurrentHashMap.newKeySet(), reports = ConcurrentHashMap.newKeySet();
		public final Set<String> hiddenBy = ConcurrentHashMap.newKeySet();
		/** Oldest first. */
		public final List<Comment> comments = Collections.synchronizedList(new ArrayList<Comment>());
	}

	public static class Comment {
		public int id;
		public String user, text, lang = "en";
		public Date time = new Date();
	}

	/** Alerts marked read, as "user|alert id". */
	public final Set<String> readAlerts = ConcurrentHashMap.newKeySet();
	/** When each friend request ("from|to") was first listed as an alert. */
	private final Map<String, Date> requestSeen = new ConcurrentHashMap<String, Date>();
	private final AtomicInteger ids = new AtomicInteger();

	/** A new post by owner, at the top of the feeds. */
	public Post post(Backend b, String owner, String type, String text) {
		Post p = new Post();
		p.id = ids.incrementAndGet();
		p.owner = owner;
		p.type = type;
		p.text = text;
		b.posts.add(p);
		return p;
	}

	public Comment comment(Post p, String user, String text) {
		Comment c = new Comment();
		c.id = ids.incrementAndGet();
		c.user = user;
		c.text = text;
		p.comments.add(c);
		return c;
	}

	static FeedEndpoints register(final Backend b) {
		final FeedEndpoints feed = new FeedEndpoints();

		// A feed page: Scope wall (the user's and friends' posts), public (all the user may see),
		// mine and minepublic (fdUserName's posts, all the user may see or the public ones),
		// trending (this month's) and trendingyear (year ty's), most liked first; the others
		// newest first.
		b.on("gnfs", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = caller(b, r);
				if (me == null) return Reply.xml("error");
				return feedPage(b, scope(b, me, r.get("Scope"), r.get("fdUserName"), r.get("ty")), me, r, false);
			}
		});

		// The video tab: the video posts the user may see, with their previews.
		b.on("gnvfs", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = caller(b, r);
				if (me == null) return Reply.xml("error");
				List<Post> videos = new ArrayList<Post>();
				for (Post p : scope(b, me, "public", null, null)) {
					if (p.type.equalsIgnoreCase("Video") || p.type.equalsIgnoreCase("VideoLink") || p.type.equalsIgnoreCase("youtube")) videos.add(p);
				}
				return feedPage(b, videos, me, r, true);
			}
		});

		// How many posts of the scope are newer than fid, and the newest one's FeedID (0: none).
		b.on("gnfrc", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = caller(b, r);
				if (me == null) return Reply.xml("error");
				List<Post> newer = newer(scope(b, me, r.get("Scope"), r.get("fdUserName"), null), r.get("fid"));
				List<Post> all = scope(b, me, r.get("Scope"), r.get("fdUserName"), null);
				return Reply.xml(el("requestId", "getNewsFeedsRefreshCount") + el("Count", newer.size())
						+ el("FeedID", all.isEmpty() ? 0 : newest(all).id));
			}
		});

		// The posts of the scope newer than fid, up to RecCount.
		b.on("gnfr", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = caller(b, r);
				if (me == null) return Reply.xml("error");
				List<Post> newer = newer(scope(b, me, r.get("Scope"), r.get("fdUserName"), null), r.get("fid"));
				StringBuilder xml = new StringBuilder(el("requestId", "getnewsfeedsrefresh") + el("Count", newer.size()));
				for (int i = 0; i < Math.min(newer.size(), Integer.parseInt(r.get("RecCount"))); i++) xml.append(feedXml(b, newer.get(i), me, false));
				return Reply.xml(xml.toString());
			}
		});

		// One post, for the user who may see it.
		b.on("gnf", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = caller(b, r);
				Post p = post(b, r);
				if (me == null || p == null || !visible(b, p, me)) return Reply.xml("error");
				return Reply.xml(el("requestId", "getnewsfeed") + feedXml(b, p, me, false));
			}
		});

		// A post's picture or preview.
		b.on("gni", new Backend.Endpoint() {
			public Reply handle(Request r) {
				Post p = post(b, r);
				boolean has = p != null && p.image != null;
				return Reply.xml(el("requestId", "getNewsImage") + el("result", has ? "Pass" : "Fail")
						+ el("avatar", has ? Base64.getEncoder().encodeToString(p.image) : ""));
			}
		});

		// The post call: a multipart form from the signed-in user (UserName with its session sck)
		// with the post's text, type, link, visibility and language, the YouTube video's id and
		// preview address, and the picture or preview (image) and video (video) as files.
		b.on("anf", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = r.sessionUser(b, "sck");
				if (me == null || !me.id.equals(r.get("UserName"))) return Reply.xml(el("requestId", "addNewsFeed") + el("result", "Fail"));
				Post p = feed.post(b, me.id, r.get("FeedType"), value(r, "FeedMessage"));
				p.link = value(r, "FeedLink");
				p.lang = value(r, "FeedLang");
				p.visibility = "friends".equalsIgnoreCase(r.get("Visibility")) ? "friends" : "public";
				p.youtubeId = value(r, "YouTubeVideoId");
				p.youtubeThumb = value(r, "YouTubeThumb");
				p.image = r.files.get("image");
				if (r.files.get("video") != null) {
					p.videoId = "v" + p.id;
					b.videos.put(p.videoId, r.files.get("video"));
				}
				return Reply.xml(el("requestId", "addNewsFeed") + el("result", "Pass") + el("ID", p.id));
			}
		});

		// A like by ru; a second like by the same user is refused.
		b.on("lnf", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = caller(b, r);
				Post p = post(b, r);
				if (me == null || p == null) return Reply.xml("error");
				boolean liked = !p.likes.containsKey(me.id);
				if (liked) p.likes.put(me.id, new Date());
				p.dislikes.remove(me.id);
				return Reply.xml(el("requestId", "LikeNewsFeed") + el("result", liked ? "Pass" : "Fail") + el("ID", p.id));
			}
		});

		// Who liked a post, last first.
		b.on("gnlu", new Backend.Endpoint() {
			public Reply handle(Request r) {
				Post p = post(b, r);
				if (caller(b, r) == null || p == null) return Reply.xml("error");
				List<String> likers = new ArrayList<String>(p.likes.keySet());
				Collections.reverse(likers);
				int start = Integer.parseInt(r.get("start")), count = Integer.parseInt(r.get("RecCount"));
				StringBuilder xml = new StringBuilder(el("Count", likers.size()));
				for (int i = start; i < Math.min(likers.size(), start + count); i++) {
					xml.append(UsersEndpoints.card(b, b.user(likers.get(i))).replace("Friends>", "NewsFeedLIkes>"));
				}
				return Reply.xml(xml.toString());
			}
		});

		// Only the owner deletes a post.
		b.on("dnf", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = caller(b, r);
				Post p = post(b, r);
				if (me == null || p == null || !p.owner.equals(me.id)) return Reply.xml("error");
				b.posts.remove(p);
				return Reply.xml(el("requestId", "deleteNewsFeed") + el("ID", p.id));
			}
		});

		// Hides a post from the user's feeds.
		b.on("hnf", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = caller(b, r);
				Post p = post(b, r);
				if (me == null || p == null) return Reply.xml("error");
				p.hiddenBy.add(me.id);
				return Reply.xml(el("requestId", "hideNewsFeed"));
			}
		});

		b.on("ranf", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = caller(b, r);
				Post p = post(b, r);
				if (me == null || p == null) return Reply.xml("error");
				p.reports.add(me.id);
				return Reply.xml(el("requestId", "reportNewsFeed"));
			}
		});

		// Blocks user fr, whose posts then leave the user's feeds.
		b.on("nfbh", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = caller(b, r);
				if (me == null || b.user(r.get("fr")) == null) return Reply.xml("error");
				b.blocks.add(me.id + "|" + r.get("fr"));
				return Reply.xml(el("requestId", "BlockAndHidePosts"));
			}
		});

		// Comments, newest first: start counts from the newest.
		final String[][] comments = { { "gnfc", "anfc", "dnfc", "NewsFeed" }, { "gldfc", "aldfc", "dldc", "LuckyDraw" } };
		for (final String[] names : comments) {
			b.on(names[0], new Backend.Endpoint() {
				public Reply handle(Request r) {
					Post p = post(b, r);
					if (p == null) return Reply.xml("error");
					List<Comment> all = new ArrayList<Comment>(p.comments);
					Collections.reverse(all);
					int start = Integer.parseInt(r.get("start")), count = Integer.parseInt(r.get("RecCount"));
					StringBuilder xml = new StringBuilder(el("requestId", "get" + names[3] + ("NewsFeed".equals(names[3]) ? "sComments" : "Comments")) + el("Count", all.size()));
					for (int i = start; i < Math.min(all.size(), start + count); i++) {
						Comment c = all.get(i);
						User u = b.user(c.user);
						xml.append("<NewsFeedComments>" + el("FirstName", u.firstName) + el("LastName", u.lastName) + el("UserId", u.id)
								+ el("UserActivated", u.activated && !u.deactivated) + el("UserImageFlag", u.avatar.length() > 0)
								+ el("avatar", u.avatar) + el("CommentWhen", Backend.formatDate(c.time)) + el("FeedComment", escape(c.text))
								+ el("FeedLang", c.lang) + el("FeedCommentID", c.id) + "</NewsFeedComments>");
					}
					return Reply.xml(xml.toString());
				}
			});

			// A comment by fu in language fl.
			b.on(names[1], new Backend.Endpoint() {
				public Reply handle(Request r) {
					Post p = post(b, r);
					String text = value(r, "fcom");
					if (p == null || b.user(r.get("fu")) == null || text.trim().isEmpty()) return Reply.xml(el("requestId", "add" + names[3] + "Comment") + el("result", "Fail"));
					Comment c = feed.comment(p, r.get("fu"), text);
					c.lang = value(r, "fl");
					return Reply.xml(el("requestId", "add" + names[3] + "Comment") + el("result", "Pass") + el("Comment", escape(text)) + el("CommentID", c.id));
				}
			});

			// The comment's writer or the post's owner deletes a comment.
			b.on(names[2], new Backend.Endpoint() {
				public Reply handle(Request r) {
					User me = caller(b, r);
					Post p = post(b, r);
					Comment found = null;
					if (p != null) for (Comment c : new ArrayList<Comment>(p.comments)) if (String.valueOf(c.id).equals(r.get("fci"))) found = c;
					boolean deleted = me != null && found != null && (found.user.equals(me.id) || p.owner.equals(me.id)) && p.comments.remove(found);
					return Reply.xml(el("requestId", "delete" + names[3] + "Comment") + el("result", deleted ? "Pass" : "Fail") + el("ID", r.get("fci")));
				}
			});
		}

		// The banner strip: users the user may find, last seen first.
		b.on("gbl", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = caller(b, r);
				if (me == null) return Reply.xml("error");
				List<User> users = UsersEndpoints.findable(b, me);
				UsersEndpoints.sort(users, false);
				int start = Integer.parseInt(r.get("start")), count = Integer.parseInt(r.get("RecCount"));
				StringBuilder xml = new StringBuilder(el("requestId", "BannerList") + el("requestType", start == 0 ? "refresh" : "load"));
				for (int i = start; i < Math.min(users.size(), start + count); i++) {
					User u = users.get(i);
					xml.append(UsersEndpoints.card(b, u).replace("Friends>", "BannerList>").replace("<ImageFlag>", "<UserImageFlag>")
							.replace("</ImageFlag>", "</UserImageFlag>").replace("</BannerList>", el("BannerType", "User") + "</BannerList>"));
				}
				return Reply.xml(xml.toString());
			}
		});

		// The user's alerts, newest first.
		b.on("ga", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = caller(b, r);
				if (me == null) return Reply.xml("error");
				List<String[]> alerts = feed.alerts(b, me);
				int start = Integer.parseInt(r.get("start")), count = Integer.parseInt(r.get("RecCount"));
				StringBuilder xml = new StringBuilder(el("requestId", "getAlerts") + el("Count", alerts.size()) + el("requestType", start == 0 ? "refresh" : "load"));
				for (int i = start; i < Math.min(alerts.size(), start + count); i++) {
					String[] a = alerts.get(i);
					User from = b.user(a[2]);
					xml.append("<AlertFeed>" + el("FirstName", from.firstName) + el("LastName", from.lastName) + el("UserId", from.id)
							+ el("UserImageFlag", from.avatar.length() > 0) + el("avatar", from.avatar) + el("AlertText", escape(a[5]))
							+ el("AlertSec", a[4]) + el("AlertLang", "en") + el("ID", a[0]) + el("AlertWhen", a[6])
							+ el("AlertType", a[1]) + el("AlertID", a[3]) + "</AlertFeed>");
				}
				return Reply.xml(xml.toString());
			}
		});

		// Marks one of the user's alerts (KeyID) read, or unread again.
		b.on("ma", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = caller(b, r);
				if (me == null) return Reply.xml("error");
				if (Boolean.parseBoolean(r.get("read"))) feed.readAlerts.add(me.id + "|" + r.get("KeyID"));
				else feed.readAlerts.remove(me.id + "|" + r.get("KeyID"));
				return Reply.xml(el("requestId", "markAlert"));
			}
		});

		// The friend requests UserName has received, newest first; ID names the request.
		b.on("getAndroidNotification", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User me = b.user(r.get("UserName"));
				if (me == null) return Reply.xml("error");
				List<String> received = feed.requestsTo(b, me);
				int start = Integer.parseInt(r.get("start")), count = Integer.parseInt(r.get("RecCount"));
				StringBuilder xml = new StringBuilder(el("Count", received.size()));
				for (int i = start; i < Math.min(received.size(), start + count); i++) {
					String key = received.get(i);
					xml.append(UsersEndpoints.card(b, b.user(key.split("\\|")[0])).replace("Friends>", "Notification>")
							.replace("</Notification>", el("Name", b.user(key.split("\\|")[0]).fullName()) + el("ID", key)
									+ el("WelcomeMsg", escape(String.valueOf(b.friendRequests.get(key)))) + el("WelcomeMsgLangCode", b.requestLanguages.getOrDefault(key, "")) + "</Notification>"));
				}
				return Reply.xml(xml.toString());
			}
		});

		// The answer to request KeyID from FriendName: CONFIRM makes them friends; REJECT drops it,
		// and with isb=y blocks the sender too.
		b.on("rfrwbh", new Backend.Endpoint() {
			public Reply handle(Request r) {
				String me = r.get("UserName"), from = r.get("FriendName"), key = from + "|" + me;
				if (!key.equals(r.get("KeyID")) || b.friendRequests.remove(key) == null) return Reply.xml("error");
				if ("CONFIRM".equals(r.get("Flag"))) b.friendships.add(Backend.pair(me, from));
				else if ("y".equals(r.get("isb"))) b.blocks.add(me + "|" + from);
				return Reply.xml(el("requestId", "requestResponse"));
			}
		});
		return feed;
	}

	/** The friend requests to me, newest first. */
	List<String> requestsTo(Backend b, User me) {
		List<String> found = new ArrayList<String>();
		for (String key : b.friendRequests.keySet()) {
			if (key.endsWith("|" + me.id) && b.user(key.split("\\|")[0]) != null) {
				if (!requestSeen.containsKey(key)) requestSeen.put(key, new Date());
				found.add(key);
			}
		}
		Collections.sort(found, new Comparator<String>() {
			public int compare(String x, String y) {
				return requestSeen.get(y).compareTo(requestSeen.get(x));
			}
		});
		return found;
	}

	/**
	 * The alerts of me, newest first, each as { ID, AlertType, from user, AlertID, AlertSec, text,
	 * time }: likes of and comments on my posts by others, my friends' posts and the friend
	 * requests I have received.
	 */
	List<String[]> alerts(Backend b, User me) {
		List<String[]> alerts = new ArrayList<String[]>();
		for (Post p : new ArrayList<Post>(b.posts)) {
			if (p.owner.equals(me.id)) {
				for (Map.Entry<String, Date> like : new ArrayList<Map.Entry<String, Date>>(p.likes.entrySet())) {
					if (!like.getKey().equals(me.id)) alerts.add(alert("like" + p.id + "-" + like.getKey(), "LIKEDPOST", like.getKey(), p, "", like.getValue()));
				}
				for (Comment c : new ArrayList<Comment>(p.comments)) {
					if (!c.user.equals(me.id)) alerts.add(alert("comment" + c.id, "COMMENTEDPOST", c.user, p, c.text, c.time));
				}
			} else if (b.areFriends(p.owner, me.id) && visible(b, p, me)) {
				alerts.add(alert("post" + p.id, "FEEDADDED", p.owner, p, p.text, p.time));
			}
		}
		for (String key : requestsTo(b, me)) {
			User from = b.user(key.split("\\|")[0]);
			alerts.add(new String[] { "request" + from.id, "FRIENDREQUEST", from.id, "", "",
					"<b>" + from.fullName() + "</b> wants to be your friend.", Backend.formatDate(requestSeen.get(key)) });
		}
		Collections.sort(alerts, new Comparator<String[]>() {
			public int compare(String[] x, String[] y) {
				return y[6].compareTo(x[6]);
			}
		});
		return alerts;
	}

	private static String[] alert(String id, String type, String from, Post p, String text, Date time) {
		return new String[] { id, type, from, String.valueOf(p.id), p.sec, text, Backend.formatDate(time) };
	}

	/** The user who signed a request: X-Calnoza-(sec's first id length - 1 characters) holds the id and sec interleaved from the end. */
	static User caller(Backend b, Request r) {
		for (Map.Entry<String, List<String>> header : r.headers.entrySet()) {
			String name = header.getKey(), value = header.getValue().get(0);
			if (!name.toLowerCase().startsWith("x-calnoza-") || value.length() % 2 != 0) continue;
			StringBuilder id = new StringBuilder(), sec = new StringBuilder();
			for (int i = value.length() - 2; i >= 0; i -= 2) {
				id.append(value.charAt(i));
				sec.append(value.charAt(i + 1));
			}
			User u = b.user(id.toString());
			String prefix = name.substring(10);
			if (u != null && !u.blocked && !u.deactivated && prefix.length() == u.id.length() - 1
					&& sec.toString().toLowerCase().startsWith(prefix.toLowerCase())) return u;
		}
		return null;
	}

	/** The post KeyID, if fsec is its secret. */
	static Post post(Backend b, Request r) {
		for (Post p : new ArrayList<Post>(b.posts)) {
			if (String.valueOf(p.id).equals(r.get("KeyID")) && p.sec.equals(r.get("fsec"))) return p;
		}
		return null;
	}

	static boolean visible(Backend b, Post p, User me) {
		if (p.owner.equals(me.id)) return true;
		if (p.hiddenBy.contains(me.id) || b.isBlocked(me.id, p.owner) || b.isBlocked(p.owner, me.id)) return false;
		return p.visibility.equals("public") || b.areFriends(p.owner, me.id);
	}

	/** The posts of a scope that me may see, in the scope's order. */
	static List<Post> scope(Backend b, User me, String scope, String user, String year) {
		List<Post> found = new ArrayList<Post>();
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC")), at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		for (Post p : new ArrayList<Post>(b.posts)) {
			if (!visible(b, p, me)) continue;
			at.setTime(p.time);
			boolean in;
			if ("wall".equals(scope)) in = p.owner.equals(me.id) || b.areFriends(p.owner, me.id);
			else if ("mine".equals(scope)) in = p.owner.equals(user);
			else if ("minepublic".equals(scope)) in = p.owner.equals(user) && p.visibility.equals("public");
			else if ("trending".equals(scope)) in = at.get(Calendar.YEAR) == now.get(Calendar.YEAR) && at.get(Calendar.MONTH) == now.get(Calendar.MONTH);
			else if ("trendingyear".equals(scope)) in = String.valueOf(at.get(Calendar.YEAR)).equals(year);
			else in = true;
			if (in) found.add(p);
		}
		final boolean byLikes = String.valueOf(scope).startsWith("trending");
		Collections.sort(found, new Comparator<Post>() {
			public int compare(Post x, Post y) {
				int likes = byLikes ? y.likes.size() - x.likes.size() : 0;
				return likes != 0 ? likes : y.id - x.id;
			}
		});
		return found;
	}

	static List<Post> newer(List<Post> posts, String feedId) {
		List<Post> newer = new ArrayList<Post>();
		for (Post p : posts) if (p.id > Integer.parseInt(feedId)) newer.add(p);
		return newer;
	}

	static Post newest(List<Post> posts) {
		Post newest = posts.get(0);
		for (Post p : posts) if (p.id > newest.id) newest = p;
		return newest;
	}

	/** RecCount posts from start, with the total and where the next page starts. */
	static Reply feedPage(Backend b, List<Post> posts, User me, Request r, boolean previews) {
		int start = Integer.parseInt(r.get("start")), count = Integer.parseInt(r.get("RecCount"));
		int end = Math.min(posts.size(), start + count);
		StringBuilder xml = new StringBuilder(el("requestId", "getnewsfeeds") + el("Count", posts.size())
				+ el("QueryPointer", Math.max(start, end)) + el("requestType", start == 0 ? "refresh" : "load"));
		for (int i = start; i < end; i++) xml.append(feedXml(b, posts.get(i), me, previews));
		return Reply.xml(xml.toString());
	}

	static String feedXml(Backend b, Post p, User me, boolean preview) {
		User o = b.user(p.owner);
		return "<NewsFeed>" + el("FirstName", o.firstName) + el("LastName", o.lastName) + raw("UserId", o.id)
				+ raw("UserImageFlag", o.avatar.length() > 0) + raw("avatar", o.avatar) + el("FeedMessage", escape(p.text))
				+ raw("FeedSec", p.sec) + raw("FeedLang", p.lang) + raw("ID", p.id) + raw("FeedID", p.id)
				+ raw("Comments", p.comments.size()) + raw("FeedWhen", Backend.formatDate(p.time))
				+ raw("isLikedCount", p.likes.size()) + raw("LikedCount", p.likes.size()) + raw("isLiked", p.likes.containsKey(me.id))
				+ raw("isUnLikedCount", p.dislikes.size()) + raw("isUnLiked", p.dislikes.contains(me.id))
				+ raw("UserActivated", o.activated && !o.deactivated) + raw("VideoId", p.videoId) + raw("FeedType", p.type)
				+ el("FeedLink", escape(p.link)) + el("YouTubeThumb", escape(p.youtubeThumb)) + raw("YouTubeVideoId", p.youtubeId)
				+ (preview && p.image != null ? raw("FeedThumbImage", Base64.getEncoder().encodeToString(p.image)) : "")
				+ "</NewsFeed>";
	}

	/** Text in the app's escapes, which the app undoes. */
	static String escape(String s) {
		return s.replace("&", "xx2277yy").replace("<", "xxlessyy").replace(">", "xxgreatyy").replace("%", "xxpercentyy");
	}

	static String value(Request r, String name) {
		return r.get(name) == null ? "" : r.get(name);
	}
}
