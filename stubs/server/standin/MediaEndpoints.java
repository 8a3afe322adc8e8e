/*
 * The backend's media endpoints: /gnv/<id> serves a stored video's bytes (Backend.videos, which
 * the upload endpoints fill); /Video_Android stores a chat's video.
 */
package standin;

import java.util.UUID;

import standin.Backend.Reply;
import standin.Backend.Request;

public class MediaEndpoints {

	static void register(final Backend b) {
		b.on("gnv", new Backend.Endpoint() {
			public Reply handle(Request r) {
				byte[] video = b.videos.get(r.rest);
				return video == null ? new Reply(404, "text/plain", ("no video " + r.rest).getBytes())
						: new Reply(200, "video/mp4", video);
			}
		});

		// A video file (file) from the user UN with the session sec (both Uri-encoded); the reply's
		// ID names it under /gnv/<ID>.
		b.on("Video_Android", new Backend.Endpoint() {
			public Reply handle(Request r) {
				String user = b.sessions.get(Backend.percentDecode(String.valueOf(r.get("sec"))));
				if (user == null || !user.equals(Backend.percentDecode(String.valueOf(r.get("UN")))) || r.files.get("file") == null) {
					return Reply.xml("error");
				}
				String id = UUID.randomUUID().toString().substring(0, 8);
				b.videos.put(id, r.files.get("file"));
				return Reply.xml(Backend.el("ID", id));
			}
		});
	}
}
