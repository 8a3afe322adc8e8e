/*
 * Stand-in backend (see Backend): profiles and photos. A user's profile and avatar, the
 * relationship between two users (friends, requests, blocks) and its changes, reports on users,
 * a profile's public posts with their likes, reports and pictures, the user's gallery and the
 * stored pictures, all answered from the backend's state.
 */
package standin;

import standin.Backend.Image;
import standin.Backend.Photo;
import standin.Backend.Post;
import standin.Backend.Reply;
import standin.Backend.Request;
import standin.Backend.User;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static standin.Backend.el;

public class ProfileEndpoints {

	/** Users reported, each with the ids of those who reported them. */
	final Map<String, Set<String>> userReports = new ConcurrentHashMap<String, Set<String>>();

	static void register(final Backend b) {
		final ProfileEndpoints state = new ProfileEndpoints();

		b.on("FetchprofileAndroid", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = b.user(r.get("UserName"));
				String xml = el("requestId", "Fetchprofile")
						+ el("AccountStatus", u == null ? "notexist" : u.deactivated ? "deactivated" : "active");
				if (u != null && !u.deactivated) {
					xml += el("Language", u.language) + el("Loggedin", b.sessions.containsValue(u.id))
							+ avatar(u) + el("StatusMsg", u.status.isEmpty() ? "none" : u.status)
							+ el("Year", u.birthYear) + el("Gender", u.gender) + el("Country", u.country)
							+ el("lat", u.lat) + el("lon", u.lon);
				}
				return Reply.xml(xml);
			}
		});

		b.on("getavatarAndroid", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = b.user(r.get("UserName"));
				return Reply.xml(el("requestId", "getavatar") + (u == null ? el("ImageFlag", false) : avatar(u)));
			}
		});

		// The relationship of UserName to FriendName; a block by UserName is told apart.
		b.on("isFriend", new Backend.Endpoint() {
			public Reply handle(Request r) {
				String me = r.get("UserName");
				User other = b.user(r.get("FriendName"));
				if (b.user(me) == null || other == null) return Reply.xml("error");
				String status = other.deactivated ? "deactivated" : b.areFriends(me, other.id) ? "friend"
						: b.friendRequests.containsKey(me + "|" + other.id) ? "requestsent"
						: b.friendRequests.containsKey(other.id + "|" + me) ? "requestreceived" : "none";
				int friends = 0;
				for (String pair : b.friendships) if (pair.startsWith(other.id + "|") || pair.endsWith("|" + other.id)) friends++;
				return Reply.xml(el("requestId", "isFriend") + el("Status", status)
						+ el("PhotoCount", b.photosOf(other.id).size()) + el("FriendCount", friends)
						+ el("IgnoreStatus", b.isBlocked(me, other.id)));
			}
		});

		// Friend requests (/af) are UsersEndpoints'.
		// The relationship changes that name the signed-in user with their session.
		b.on("cfr", new Backend.Endpoint() {
			public Reply handle(Request r) {
				if (!signedIn(b, r, "un")) return Reply.xml("error");
				b.friendRequests.remove(r.get("un") + "|" + r.get("fn"));
				return Reply.xml(el("requestId", "CancelFriendRequest"));
			}
		});
		b.on("uf", new Backend.Endpoint() {
			public Reply handle(Request r) {
				if (!signedIn(b, r, "un")) return Reply.xml("error");
				b.friendships.remove(Backend.pair(r.get("un"), r.get("fn")));
				return Reply.xml(el("requestId", "unFriendUser"));
			}
		});
		b.on("IgnoreUser", new Backend.Endpoint() {
			public Reply handle(Request r) {
				if (!signedIn(b, r, "UserName") || b.user(r.get("FriendName")) == null) return Reply.xml("error");
				b.blocks.add(r.get("UserName") + "|" + r.get("FriendName"));
				return Reply.xml(el("requestId", "IgnoreUser"));
			}
		});
		b.on("unblockUser", new Backend.Endpoint() {
			public Reply handle(Request r) {
				if (!signedIn(b, r, "UserName")) return Reply.xml("error");
				b.blocks.remove(r.get("UserName") + "|" + r.get("FriendName"));
				return Reply.xml(el("requestId", "unblockUser"));
			}
		});

		b.on("rur", new Backend.Endpoint() {
			public Reply handle(Request r) {
				if (b.user(r.get("ru")) == null || b.user(r.get("ur")) == null) return Reply.xml("error");
				state.userReports.computeIfAbsent(r.get("ur"), k -> ConcurrentHashMap.newKeySet()).add(r.get("ru"));
				return Reply.xml(el("requestId", "reportUser"));
			}
		});

		// A profile's public posts, newest first, RecCount from start; the app reads most values as
		// they stand and decodes names, text and links.
		b.on("gnfs", new Backend.Endpoint() {
			public Reply handle(Request r) {
				String viewer = r.get("UserName");
				List<Post> found = new ArrayList<Post>();
				synchronized (b.posts) {
					for (Post p : b.posts) if (p.owner.equals(r.get("fdUserName")) && p.isPublic) found.add(0, p);
				}
				int start = Integer.parseInt(r.get("start")), count = Integer.parseInt(r.get("RecCount"));
				StringBuilder xml = new StringBuilder(el("requestId", "getnewsfeeds") + raw("Count", found.size())
						+ raw("requestType", start == 0 ? "refresh" : "load"));
				for (Post p : found.subList(Math.min(start, found.size()), Math.min(start + count, found.size()))) {
					User owner = b.user(p.owner);
					boolean youtube = p.type.equals("youtube");
					xml.append("<NewsFeed>").append(el("FirstName", owner.firstName)).append(el("LastName", owner.lastName))
							.append(raw("UserId", owner.id)).append(raw("UserImageFlag", owner.avatar.length() > 0))
							.append(raw("avatar", owner.avatar)).append(el("FeedMessage", p.text))
							.append(raw("FeedSec", p.sec)).append(raw("FeedLang", p.language)).append(raw("ID", p.id))
							.append(raw("FeedID", p.id)).append(raw("Comments", p.comments))
							.append(raw("FeedWhen", Backend.formatDate(p.time))).append(raw("isLikedCount", p.likes.size()))
							.append(raw("isUnLikedCount", 0)).append(raw("isLiked", p.likes.contains(viewer)))
							.append(raw("isUnLiked", false)).append(raw("UserActivated", !owner.deactivated))
							.append(raw("VideoId", youtube ? "" : p.videoId)).append(raw("FeedType", p.type))
							.append(el(youtube ? "YouTubeThumb" : "FeedLink", p.link))
							.append(raw("YouTubeVideoId", youtube ? p.videoId : "")).append("</NewsFeed>");
				}
				return Reply.xml(xml.toString());
			}
		});

		b.on("lnf", new Backend.Endpoint() {
			public Reply handle(Request r) {
				Post p = post(b, r);
				if (p == null) return Reply.xml("error");
				p.likes.add(r.get("ru"));
				return Reply.xml(el("requestId", "LikeNewsFeed") + raw("ID", p.id));
			}
		});
		b.on("ranf", new Backend.Endpoint() {
			public Reply handle(Request r) {
				Post p = post(b, r);
				if (p == null) return Reply.xml("error");
				p.reports.add(r.get("ru"));
				return Reply.xml(el("requestId", "reportNewsFeed"));
			}
		});
		b.on("gni", new Backend.Endpoint() {
			public Reply handle(Request r) {
				Post p = post(b, r);
				Image image = p == null ? null : b.images.get(p.imageId);
				return Reply.xml(el("requestId", "getNewsImage") + el("result", image == null ? "Fail" : "Pass")
						+ (image == null ? "" : el("avatar", base64(image.data))));
			}
		});
		b.on("gbi", new Backend.Endpoint() {
			public Reply handle(Request r) {
				Image image = b.images.get(String.valueOf(r.get("KeyID")));
				boolean found = image != null && image.sec.equals(r.get("fsec"));
				return Reply.xml(el("requestId", "getBigImage") + el("result", found ? "Pass" : "Fail")
						+ (found ? el("BigImage", base64(image.data)) : ""));
			}
		});

		// The gallery: thumbnails by page, one picture whole, uploads and removals.
		b.on("gp", new Backend.Endpoint() {
			public Reply handle(Request r) {
				List<Photo> photos = new ArrayList<Photo>(b.photosOf(r.get("PicUserId")));
				int start = Integer.parseInt(r.get("start")), count = Integer.parseInt(r.get("RecCount"));
				StringBuilder xml = new StringBuilder(el("requestId", "getpics") + raw("Count", photos.size()));
				for (Photo photo : photos.subList(Math.min(start, photos.size()), Math.min(start + count, photos.size()))) {
					xml.append("<pics>").append(raw("avatar", base64(photo.thumb))).append("</pics>");
				}
				return Reply.xml(xml.toString());
			}
		});
		b.on("gpa", new Backend.Endpoint() {
			public Reply handle(Request r) {
				List<Photo> photos = new ArrayList<Photo>(b.photosOf(r.get("pui")));
				int index = Integer.parseInt(r.get("idr"));
				boolean found = index >= 0 && index < photos.size();
				return Reply.xml(el("requestId", "getpicsavatar") + el("ImageFlag", found)
						+ (found ? el("avatar", base64(photos.get(index).image)) : ""));
			}
		});
		b.on("Pics_Android", new Backend.Endpoint() {
			public Reply handle(Request r) {
				User u = r.sessionUser(b, "sck");
				if (u == null || !u.id.equals(Backend.percentDecode(String.valueOf(r.get("UserName"))))
						|| r.files.get("avatar") == null || r.files.get("thumb") == null) return Reply.xml("error");
				Photo photo = new Photo();
				photo.image = r.files.get("avatar");
				photo.thumb = r.files.get("thumb");
				b.photosOf(u.id).add(photo);
				return Reply.xml(el("requestId", "uploadpics"));
			}
		});
		b.on("removepics", new Backend.Endpoint() {
			public Reply handle(Request r) {
				if (!signedIn(b, r, "UserName")) return Reply.xml("error");
				List<Photo> photos = b.photosOf(r.get("UserName"));
				int index = Integer.parseInt(r.get("idr"));
				synchronized (photos) {
					if (index >= 0 && index < photos.size()) photos.remove(index);
				}
				return Reply.xml(el("requestId", "removepics"));
			}
		});
	}

	/** Whether the session sck belongs to the user that the parameter names. */
	static boolean signedIn(Backend b, Request r, String userParam) {
		User u = r.sessionUser(b, "sck");
		return u != null && u.id.equals(r.get(userParam));
	}

	/** The post that KeyID names, if fsec is its secret. */
	static Post post(Backend b, Request r) {
		Post p = b.post(String.valueOf(r.get("KeyID")));
		return p != null && p.sec.equals(r.get("fsec")) ? p : null;
	}

	static String avatar(User u) {
		return el("ImageFlag", u.avatar.length() > 0) + raw("avatar", u.avatar);
	}

	/** An element whose value the app reads as it stands (ids, numbers, dates, Base64). */
	static String raw(String tag, Object value) {
		return "<" + tag + ">" + value + "</" + tag + ">";
	}

	static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
