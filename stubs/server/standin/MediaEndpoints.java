/*
 * The backend's media endpoints: /gnv/<id> serves a stored video's bytes (Backend.videos, which
 * the upload endpoints fill).
 */
package standin;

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
	}
}
