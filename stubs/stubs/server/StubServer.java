/*
 * Stand-in for the outside HTTP servers the app calls: the map tile servers of TileType (z/x/y paths
 * and Bing quadkeys, fetched by MyTile and TileDownloader) and the licence server of LicenseProvider.
 * A local server on 127.0.0.1; runs and tests reach it through the JVM proxy settings (setProxy), so
 * the code's own http:// URLs stay. Each tile is drawn from its request: 256x256, a colour taken from
 * z/x/y, a border and "z/x/y" written on it (transparent for the overlay sources). The z=21 0/0 probe
 * that TileType.getCRC takes as the "no data" tile gets a 404, like any other URL. The licence server
 * always refuses: INVALID. The map source list server (TileType.getUrlTileFromWeb) answers with the
 * lines of UrlVersion_v02.txt, kept beside this file.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {
	// .../z/x/y.png and Bing's .../tiles/<a|h|r><quadkey>.<ext>
	private static final Pattern ZXY = Pattern.compile(".*/(\\d{1,2})/(\\d{1,7})/(\\d{1,7})\\.(\\w+)");
	private static final Pattern QUADKEY = Pattern.compile(".*/tiles/[a-z]([0-3]{1,21})\\.(\\w+)");
	// INFO and LIVE sources of TileType: drawn over a main tile, so mostly transparent
	private static final String[] OVERLAY_HOSTS = {"tiles.skimap.org", "tiles.openseamap.org"};
	// 3x5 pixel glyphs of "0123456789/", rows from the top
	private static final String CHARS = "0123456789/";
	private static final String[] GLYPHS = {"111101101101111", "010110010010111", "111001111100111",
			"111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
			"111101111101111", "111101111001111", "001001010100100"};

	private HttpServer server;
	private final AtomicInteger served = new AtomicInteger();
	private final Queue<String> asked = new ConcurrentLinkedQueue<String>();

	/**
	 * Starts on an ephemeral port of 127.0.0.1 and returns it.
	 */
	public int start() throws IOException {
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
		return getPort();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * Points the JVM's http:// connections at this server.
	 */
	public void setProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + getPort());
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Requests answered so far, refusals and 404s included.
	 */
	public int getServed() {
		return served.get();
	}

	/**
	 * The host and path of each request so far.
	 */
	public Queue<String> getAsked() {
		return asked;
	}

	private void answer(HttpExchange exchange) throws IOException {
		// Through a proxy the request line holds the absolute URI; sent directly, only the path
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
			host = (host == null) ? "" : host.replaceFirst(":\\d+$", "");
		}
		String path = uri.getPath();
		byte[] body = null;
		String type = null;

		asked.add(host + path);
		if (path.startsWith("/License/")) {
			body = "INVALID".getBytes("UTF-8");
			type = "text/plain";
		} else if (path.equals("/Download/UrlVersion_v02")) {
			InputStream list = StubServer.class.getResourceAsStream("UrlVersion_v02.txt");
			body = list.readAllBytes();
			list.close();
			type = "text/plain";
		} else {
			int z = -1, x = 0, y = 0;
			String ext = null;
			Matcher m = QUADKEY.matcher(path);
			if (m.matches()) {
				String quadkey = m.group(1);
				z = quadkey.length();
				for (int i = 0; i < z; i++) {
					int d = quadkey.charAt(i) - '0';
					x = (x << 1) | (d & 1);
					y = (y << 1) | (d >> 1);
				}
				ext = m.group(2);
			} else if ((m = ZXY.matcher(path)).matches()) {
				z = Integer.parseInt(m.group(1));
				x = Integer.parseInt(m.group(2));
				y = Integer.parseInt(m.group(3));
				ext = m.group(4);
			}
			boolean noData = z == 21 && x == 0 && y == 0;
			if (z >= 0 && z <= 21 && x < (1 << z) && y < (1 << z) && !noData) {
				boolean jpeg = ext.equals("jpeg") || ext.equals("jpg");
				boolean overlay = false;
				for (String h : OVERLAY_HOSTS)
					overlay |= host.equals(h);
				body = drawTile(z, x, y, jpeg, overlay && !jpeg);
				type = jpeg ? "image/jpeg" : "image/png";
			}
		}

		served.incrementAndGet();
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static byte[] drawTile(int z, int x, int y, boolean jpeg, boolean overlay) throws IOException {
		BufferedImage img = new BufferedImage(256, 256, overlay ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color colour = Color.getHSBColor(((x * 7 + y * 13 + z * 29) & 0xFF) / 256f, 0.3f, 0.95f);
		if (!overlay) {
			g.setColor(colour);
			g.fillRect(0, 0, 256, 256);
		}
		g.setColor(overlay ? colour.darker() : colour.darker().darker());
		g.drawRect(0, 0, 255, 255);

		String text = z + "/" + x + "/" + y;
		int s = 3;
		int px = 128 - text.length() * 4 * s / 2;
		for (int i = 0; i < text.length(); i++, px += 4 * s) {
			String glyph = GLYPHS[CHARS.indexOf(text.charAt(i))];
			for (int b = 0; b < 15; b++)
				if (glyph.charAt(b) == '1')
					g.fillRect(px + (b % 3) * s, 128 - 5 * s / 2 + (b / 3) * s, s, s);
		}
		g.dispose();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, jpeg ? "jpeg" : "png", out);
		return out.toByteArray();
	}
}
