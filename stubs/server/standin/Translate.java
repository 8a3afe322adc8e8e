/*
 * Stand-in for the Google Translate API v2 (a remote service): GET .../translate?key=&source=&target=&q=
 * translates q word by word through its own small glossary of English, Spanish, French, German
 * and Italian words, keeping words it does not know, and answers the JSON the API answers, the
 * text HTML-escaped as the API gives it. It takes every language the app offers; a language
 * outside those, or a missing key or text, is answered 400 with the API's error JSON. StandIns
 * serves it under /translate; the app reaches it through the calnoza.translateUrl setting,
 * http://127.0.0.1:PORT/translate.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Translate implements HttpHandler {

	/** The app's languages (its R.array.language_codes); the glossary has words for the first five. */
	static final List<String> LANGUAGES = Arrays.asList("en", "es", "fr", "de", "it", "pt", "nl", "ru", "pl", "tr", "ar", "hi", "id", "zh", "ja", "ko");

	/** Each row: one word in the first languages of LANGUAGES, in that order. */
	static final String[][] GLOSSARY = {
			{ "hello", "hola", "bonjour", "hallo", "ciao" },
			{ "friend", "amigo", "ami", "freund", "amico" },
			{ "good", "bueno", "bon", "gut", "buono" },
			{ "morning", "mañana", "matin", "morgen", "mattina" },
			{ "night", "noche", "nuit", "nacht", "notte" },
			{ "thanks", "gracias", "merci", "danke", "grazie" },
			{ "yes", "sí", "oui", "ja", "sì" },
			{ "no", "no", "non", "nein", "no" },
			{ "how", "cómo", "comment", "wie", "come" },
			{ "are", "estás", "vas", "geht", "stai" },
			{ "you", "tú", "tu", "du", "tu" },
			{ "my", "mi", "mon", "mein", "mio" },
			{ "type", "escribe", "tapez", "schreib", "scrivi" },
			{ "in", "en", "en", "auf", "in" },
			{ "english", "inglés", "anglais", "englisch", "inglese" },
			{ "spanish", "español", "espagnol", "spanisch", "spagnolo" },
			{ "french", "francés", "français", "französisch", "francese" },
			{ "german", "alemán", "allemand", "deutsch", "tedesco" },
			{ "italian", "italiano", "italien", "italienisch", "italiano" },
			{ "see", "ver", "voir", "sehen", "vedere" },
			{ "tomorrow", "mañana", "demain", "morgen", "domani" },
			{ "love", "amor", "amour", "liebe", "amore" },
			{ "coffee", "café", "café", "kaffee", "caffè" },
			{ "and", "y", "et", "und", "e" },
	};

	static final Pattern WORD = Pattern.compile("\\p{L}+");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String p : query.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0) params.put(p.substring(0, eq), Backend.percentDecode(p.substring(eq + 1)));
			}
		}
		String source = params.get("source"), target = params.get("target"), text = params.get("q");
		int status;
		String json;
		if (params.get("key") == null || text == null || !LANGUAGES.contains(source) || !LANGUAGES.contains(target)) {
			status = 400;
			json = "{\"error\":{\"code\":400,\"message\":\"Invalid Value\"}}";
		} else {
			status = 200;
			json = "{\"data\":{\"translations\":[{\"translatedText\":\"" + jsonString(html(translate(text, source, target))) + "\"}]}}";
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Translates each word the glossary knows, keeping its leading capital. */
	static String translate(String text, String source, String target) {
		int from = LANGUAGES.indexOf(source), to = LANGUAGES.indexOf(target);
		if (from >= GLOSSARY[0].length || to >= GLOSSARY[0].length) return text;
		Matcher m = WORD.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String word = m.group(), found = word;
			for (String[] row : GLOSSARY) {
				if (row[from].equals(word.toLowerCase(Locale.ROOT))) {
					found = Character.isUpperCase(word.charAt(0)) ? row[to].substring(0, 1).toUpperCase(Locale.ROOT) + row[to].substring(1) : row[to];
					break;
				}
			}
			m.appendReplacement(out, Matcher.quoteReplacement(found));
		}
		m.appendTail(out);
		return out.toString();
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	static String jsonString(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
