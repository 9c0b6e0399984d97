/*
 * Stand-in for the survey and heat-map server that the app uploads to (SERVICE_URL) and fetches
 * heat maps from (HM_URL); the real one can't be had. JDK only:
 *   java stubs/HeatMapServer.java [port]      (default 80, as the app's addresses name no port)
 * POST /survey/submit takes the app's JSON (xpoints, ypoints, rssis, rates, ap_pos, fplan_size),
 * computes a heat map of the plan's size from the samples' RSSI by inverse-distance weighting,
 * keeps it under a new name and answers "file:NAME"; GET /hm/NAME.png serves it.
 * Point the app's host names at this machine with stubs/hosts (see README.md).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class HeatMapServer {
	/** RSSI drawn weakest (red) and strongest (green), in dBm. */
	private static final double WEAK = -90, STRONG = -30;
	/** Side of the square cells the weighting is computed for. */
	private static final int CELL = 4;

	private static final Map<String, byte[]> maps = new ConcurrentHashMap<>();
	private static final AtomicInteger counter = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/survey/submit", HeatMapServer::submit);
		server.createContext("/hm/", HeatMapServer::heatMap);
		server.start();
		System.out.println("Heat-map server on port " + port);
	}

	private static void submit(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] png;
		try {
			int[] xs = numbers(body, "xpoints"), ys = numbers(body, "ypoints"), rssis = numbers(body, "rssis");
			int[] size = numbers(body, "fplan_size");
			numbers(body, "rates");
			numbers(body, "ap_pos");
			if (!"POST".equals(ex.getRequestMethod()) || xs.length != ys.length || xs.length != rssis.length
					|| size.length != 2 || size[0] <= 0 || size[1] <= 0) {
				throw new IllegalArgumentException("inconsistent survey");
			}
			png = render(xs, ys, rssis, size[0], size[1]);
		} catch (IllegalArgumentException e) {
			reply(ex, 400, ("bad survey: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = "hm" + counter.incrementAndGet();
		maps.put(name, png);
		reply(ex, 200, ("file:" + name + "\r\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void heatMap(HttpExchange ex) throws IOException {
		String file = ex.getRequestURI().getPath().substring("/hm/".length());
		byte[] png = file.endsWith(".png") ? maps.get(file.substring(0, file.length() - 4)) : null;
		if (png == null) {
			reply(ex, 404, "no such heat map".getBytes(StandardCharsets.UTF_8));
		} else {
			ex.getResponseHeaders().set("Content-Type", "image/png");
			reply(ex, 200, png);
		}
	}

	/** The comma list held by a string field of the JSON body. */
	private static int[] numbers(String json, String field) {
		Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		if (!m.find() || m.group(1).isEmpty()) {
			throw new IllegalArgumentException("no " + field);
		}
		String[] parts = m.group(1).split(",");
		int[] res = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			res[i] = Integer.parseInt(parts[i].trim());
		}
		return res;
	}

	/** Inverse-distance weighting of RSSI, weak red to strong green, half transparent. */
	private static byte[] render(int[] xs, int[] ys, int[] rssis, int width, int height) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int cy = 0; cy < height; cy += CELL) {
			for (int cx = 0; cx < width; cx += CELL) {
				double px = cx + CELL / 2.0, py = cy + CELL / 2.0, sum = 0, weights = 0;
				for (int i = 0; i < xs.length; i++) {
					double d2 = (xs[i] - px) * (xs[i] - px) + (ys[i] - py) * (ys[i] - py);
					double w = 1 / Math.max(d2, 1);
					sum += w * rssis[i];
					weights += w;
				}
				double level = Math.min(1, Math.max(0, (sum / weights - WEAK) / (STRONG - WEAK)));
				int red = (int) Math.round(255 * Math.min(1, 2 * (1 - level)));
				int green = (int) Math.round(255 * Math.min(1, 2 * level));
				int argb = 0x80 << 24 | red << 16 | green << 8;
				for (int y = cy; y < Math.min(cy + CELL, height); y++) {
					for (int x = cx; x < Math.min(cx + CELL, width); x++) {
						img.setRGB(x, y, argb);
					}
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
