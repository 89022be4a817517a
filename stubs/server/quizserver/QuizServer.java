/*
 * Stand-in for the quiz's highscore and feedback servers, which can't be had here: a small HTTP
 * server on 127.0.0.1 port 80, reached through the host names that stubs/hosts points at this
 * machine. It answers the two forms that the app posts and keeps what they hold in memory.
 */
package quizserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class QuizServer {

	/** Per deviceid: the latest highscore and logos_richtig. */
	public static final Map<String, int[]> highscores = new HashMap<String, int[]>();
	/** Each feedback form as it came. */
	public static final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();

	private static HttpServer server;

	/** Starts the server once; later calls keep the running one. */
	public static synchronized void start() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/flaggenquiz/highscore_senden.php", ex -> answer(ex, highscore(form(ex))));
		server.createContext("/feedback/feedback.php", ex -> answer(ex, feedback(form(ex))));
		server.start();
	}

	public static synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		server = null;
	}

	/** Keeps the device's latest highscore; answers "rank;total", or "error" for a highscore that is not a number. */
	static synchronized String highscore(Map<String, String> form) {
		int highscore;
		try {
			highscore = Integer.parseInt(form.get("highscore"));
		} catch (NumberFormatException e) {
			return "error";
		}
		int logosRichtig = form.get("logos_richtig") == null ? 0 : Integer.parseInt(form.get("logos_richtig"));
		highscores.put(form.get("deviceid"), new int[] {highscore, logosRichtig});
		int rank = 1;
		for (int[] other : highscores.values()) {
			if (other[0] > highscore) rank++;
		}
		return rank + ";" + highscores.size();
	}

	static synchronized String feedback(Map<String, String> form) {
		feedbacks.add(form);
		return "Danke für dein Feedback! Es ist das " + feedbacks.size() + ". hier.";
	}

	/** Reads the url-encoded form in the charset that the request names (ISO-8859-1 when it names none). */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Charset charset = type.contains("charset=")
				? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.ISO_8859_1;
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), charset).split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
			form.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), charset));
		}
		return form;
	}

	private static void answer(HttpExchange ex, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
