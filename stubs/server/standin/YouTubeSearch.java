/*
 * Stand-in for the YouTube Data API v3 search (a remote service): GET .../youtube/v3/search
 * searches its own small list of videos for the words of q, in their titles and descriptions, and
 * answers the JSON the API answers, newest first for order=date and best match first otherwise,
 * at most maxResults (5 unless asked). Each result's medium thumbnail is served here too, as a
 * PNG of one colour. StandIns serves it under /youtube; the app's client reaches it through the
 * calnoza.youtubeUrl setting, http://127.0.0.1:PORT/youtube/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class YouTubeSearch implements HttpHandler {

	static class Video {
		final String id, title, description, publishedAt;

		Video(String id, String title, String description, String publishedAt) {
			this.id = id;
			this.title = title;
			this.description = description;
			this.publishedAt = publishedAt;
		}

		/** Title words count twice, description words once. */
		int score(String[] words) {
			int score = 0;
			for (String w : words) {
				if (title.toLowerCase(Locale.ROOT).contains(w)) score += 2;
				if (description.toLowerCase(Locale.ROOT).contains(w)) score += 1;
			}
			return score;
		}
	}

	static final List<Video> VIDEOS = new ArrayList<Video>();

	static {
		VIDEOS.add(new Video("pastaRome01", "Fresh pasta in Rome", "Cooking with a family in Rome, Italy", "2024-05-02T10:00:00Z"));
		VIDEOS.add(new Video("italyGuide1", "Italy travel guide", "Ten places to see in Italy, from Venice to Sicily", "2023-09-10T08:30:00Z"));
		VIDEOS.add(new Video("italyJazz01", "Jazz night", "Live music from a club in Milan, Italy", "2024-06-01T21:00:00Z"));
		VIDEOS.add(new Video("parisNight1", "Paris at night", "A walk along the Seine in Paris, France", "2024-03-15T22:10:00Z"));
		VIDEOS.add(new Video("guitarLes01", "Guitar lesson for beginners", "Three chords to play your first guitar song", "2022-11-20T16:00:00Z"));
		VIDEOS.add(new Video("duetLive001", "Piano and guitar duet", "Live music from a small stage", "2024-08-09T19:00:00Z"));
		VIDEOS.add(new Video("tokyoFood01", "Tokyo street food", "The best snacks of Tokyo, Japan", "2023-12-24T12:00:00Z"));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath().substring(exchange.getHttpContext().getPath().length());
		Map<String, String> query = new LinkedHashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String p : raw.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0) query.put(p.substring(0, eq), java.net.URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
			}
		}
		if (path.equals("/youtube/v3/search")) {
			// Only part is checked here, whereas the API refuses a request that carries no API key
			// or OAuth token; this stub serves such a request anyway.
			if (query.get("part") == null || !query.get("part").contains("snippet")) {
				send(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Required parameter: part\"}}".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, "application/json; charset=UTF-8", search(query, "http://" + exchange.getRequestHeaders().getFirst("Host")
						+ exchange.getHttpContext().getPath()).getBytes(StandardCharsets.UTF_8));
			}
		} else if (path.matches("/vi/[^/]+/mqdefault\\.png")) {
			BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = image.getGraphics();
			g.setColor(new Color(path.split("/")[2].hashCode() & 0xffffff));
			g.fillRect(0, 0, 320, 180);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(exchange, 200, "image/png", png.toByteArray());
		} else {
			send(exchange, 404, "text/plain", ("not found " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	static String search(Map<String, String> query, String base) {
		final String[] words = String.valueOf(query.get("q") == null ? "" : query.get("q")).toLowerCase(Locale.ROOT).trim().split("\\s+");
		List<Video> found = new ArrayList<Video>();
		for (Video v : VIDEOS) {
			if (words[0].isEmpty() || v.score(words) > 0) found.add(v);
		}
		// Any order other than date falls back to the match score here, while the API also sorts
		// by rating, title, viewCount and videoCount.
		if ("date".equals(query.get("order"))) {
			found.sort(Comparator.comparing((Video v) -> v.publishedAt).reversed());
		} else {
			found.sort(Comparator.comparingInt((Video v) -> v.score(words)).reversed());
		}
		int max = query.get("maxResults") == null ? 5 : Math.min(50, Integer.parseInt(query.get("maxResults")));
		// The reply lacks the API's pageInfo and nextPageToken, so a client cannot page past the
		// first maxResults. Every item is a video, whereas the API also returns channels and
		// playlists unless type=video is asked for.
		StringBuilder json = new StringBuilder("{\"kind\":\"youtube#searchListResponse\",\"items\":[");
		for (int i = 0; i < Math.min(max, found.size()); i++) {
			Video v = found.get(i);
			json.append(i > 0 ? "," : "").append("{\"kind\":\"youtube#searchResult\",\"id\":{\"kind\":\"youtube#video\",\"videoId\":\"")
					.append(v.id).append("\"},\"snippet\":{\"publishedAt\":\"").append(v.publishedAt)
					.append("\",\"title\":\"").append(v.title).append("\",\"description\":\"").append(v.description)
					.append("\",\"thumbnails\":{\"medium\":{\"url\":\"").append(base).append("/vi/").append(v.id)
					.append("/mqdefault.png\",\"width\":320,\"height\":180}}}}");
		}
		return json.append("]}").toString();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
