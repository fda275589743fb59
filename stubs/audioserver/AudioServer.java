/*
 * Stand-in for the radio station's and the podcast's servers, which cannot be had here: a small
 * HTTP server on this machine's loopback address (JDK HttpServer). It serves
 *   /stream         the live stream, a tone paced at its bitrate, for as long as a listener stays;
 *   /7.html         the stream's SHOUTcast status page, counted from the listeners it really has;
 *   /feed.xml       an RSS feed of its episodes;
 *   /episodes/NAME  and /music/NAME, the audio files it holds, as WAV.
 * The app's string resources point at it (localhost, port 48815). Run it by hand with
 *   java -cp target/classes audioserver.AudioServer
 */
package audioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class AudioServer {

	public static final int PORT = 48815;
	private static final int SAMPLE_RATE = 8000;
	private static final int MAX_LISTENERS = 32;

	private final HttpServer server;
	private final Map<String, byte[]> files = new LinkedHashMap<>();
	private final Map<String, String> episodeTitles = new LinkedHashMap<>();
	private final Set<String> listenerAddresses = new HashSet<>();
	private int currentListeners;
	private int peakListeners;
	private volatile boolean onAir = true;
	private volatile String songTitle = "";
	/** Bytes a second for files; 0 sends them at full speed. */
	private volatile int fileRate;

	public AudioServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		AudioServer server = new AudioServer(PORT);
		server.addFile("/music/night.wav", 3 * 1024 * 1024);
		server.addEpisode("first.wav", "First episode", 2);
		server.addEpisode("second.wav", "Second episode", 2);
		server.setSongTitle("Night music");
		server.start();
		System.out.println("Audio server on http://localhost:" + PORT);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	/** Serves a tone of about the given size at the path. */
	public synchronized void addFile(String path, int bytes) {
		files.put(path, wav(Math.max(bytes - 44, 0), 440));
	}

	/** Adds an episode of the given length to the feed. */
	public synchronized void addEpisode(String name, String title, int seconds) {
		files.put("/episodes/" + name, wav(seconds * SAMPLE_RATE, 330));
		episodeTitles.put(name, title);
	}

	public void setSongTitle(String title) {
		songTitle = title;
	}

	public void setOnAir(boolean onAir) {
		this.onAir = onAir;
	}

	public void setFileRate(int bytesPerSecond) {
		fileRate = bytesPerSecond;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/stream"))
				stream(exchange);
			else if (path.equals("/7.html"))
				send(exchange, "text/html", statusPage().getBytes(StandardCharsets.UTF_8), 0);
			else if (path.equals("/feed.xml"))
				send(exchange, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8), 0);
			else if (file(path) != null)
				send(exchange, "audio/wav", file(path), fileRate);
			else
				send(exchange, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8), 0, 404);
		} finally {
			exchange.close();
		}
	}

	private synchronized byte[] file(String path) {
		return files.get(path);
	}

	private synchronized String statusPage() {
		return "<html><body>" + currentListeners + "," + (onAir ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
				+ listenerAddresses.size() + "," + SAMPLE_RATE * 8 / 1000 + "," + songTitle + "</body></html>";
	}

	private synchronized String feed() {
		String base = "http://localhost:" + server.getAddress().getPort() + "/episodes/";
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Mivorio podcast</title>\n");
		for (Map.Entry<String, String> episode : episodeTitles.entrySet())
			rss.append("<item><title>").append(episode.getValue()).append("</title><description>").append(episode.getValue())
					.append(", ").append(files.get("/episodes/" + episode.getKey()).length / SAMPLE_RATE).append(" s</description><enclosure url=\"")
					.append(base).append(episode.getKey()).append("\" type=\"audio/wav\" length=\"")
					.append(files.get("/episodes/" + episode.getKey()).length).append("\"/></item>\n");
		return rss.append("</channel></rss>\n").toString();
	}

	private void send(HttpExchange exchange, String type, byte[] body, int bytesPerSecond) throws IOException {
		send(exchange, type, body, bytesPerSecond, 200);
	}

	private void send(HttpExchange exchange, String type, byte[] body, int bytesPerSecond, int code) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			int chunk = bytesPerSecond > 0 ? Math.max(bytesPerSecond / 10, 1) : body.length;
			for (int offset = 0; offset < body.length; offset += chunk) {
				out.write(body, offset, Math.min(chunk, body.length - offset));
				if (bytesPerSecond > 0)
					pause(100);
			}
		}
	}

	/** Sends a tone at the stream's bitrate until the listener goes. */
	private void stream(HttpExchange exchange) throws IOException {
		if (!onAir) {
			send(exchange, "text/html", "<html><body>Off the air</body></html>".getBytes(StandardCharsets.UTF_8), 0, 503);
			return;
		}
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			// Sends no icy- headers or in-stream metadata, unlike a SHOUTcast server; the song
			// title appears only on the status page.
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			byte[] tenth = wav(SAMPLE_RATE / 10, 523);
			out.write(tenth, 0, 44);
			while (onAir) {
				out.write(tenth, 44, tenth.length - 44);
				out.flush();
				pause(100);
			}
		} catch (IOException listenerLeft) {
			// the listener hung up
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private static void pause(long millis) throws IOException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** An 8 kHz, 8-bit mono WAV of a tone, with the given number of samples. */
	private static byte[] wav(int samples, int frequency) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(samples + 44);
		writeText(out, "RIFF");
		writeInt(out, 36 + samples);
		writeText(out, "WAVEfmt ");
		writeInt(out, 16);
		writeShort(out, 1);
		writeShort(out, 1);
		writeInt(out, SAMPLE_RATE);
		writeInt(out, SAMPLE_RATE);
		writeShort(out, 1);
		writeShort(out, 8);
		writeText(out, "data");
		writeInt(out, samples);
		for (int i = 0; i < samples; i++)
			out.write((int) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
		return out.toByteArray();
	}

	private static void writeText(ByteArrayOutputStream out, String text) {
		for (char c : text.toCharArray())
			out.write(c);
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		writeShort(out, value & 0xffff);
		writeShort(out, value >>> 16);
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value & 0xff);
		out.write((value >>> 8) & 0xff);
	}
}
