/*
 * Stand-in for the ad network's servers (they can't be had here): a small HTTP server on a free
 * loopback port that answers the requests in MnwView's URL constants. The SDK's URLs name fixed
 * host names, so callers point the JVM's http.proxyHost/http.proxyPort at it; it then gets every
 * request whole and answers by path. Each request is printed on one line and kept in requests as
 * "host/path?query". Frame sizes come from frames.properties beside this file. A body put in bodies
 * under a path is answered for that path instead.
 */
package example.ads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdNetworkServer
{
	private static final String FRAMES_FILE = "stubs/example/ads/frames.properties";

	private static final String ADDEF = "{\"jsserver\":\"js.ads.example\",\"adserver\":\"ad.ads.example\","
			+ "\"staticserver\":\"static.ads.example\",\"adviewurl\":\"view.ads.example/ad/view\","
			+ "\"news\":{\"url\":\"static.ads.example/news\",\"wmargin\":\"0\",\"hmargin\":\"0\"}}";
	private static final Pattern SITEFRAME = Pattern.compile("/info/siteframe/[^/]*/([^/]*)\\.jsonp");

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, String> bodies = new ConcurrentHashMap<String, String>();

	private final Properties _frames = new Properties();
	private final HttpServer _server;

	public AdNetworkServer() throws IOException
	{
		try (Reader reader = new FileReader(FRAMES_FILE, StandardCharsets.UTF_8))
		{
			_frames.load(reader);
		}
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		_server.createContext("/", this::answer);
		_server.start();
	}

	public InetSocketAddress address()
	{
		return _server.getAddress();
	}

	public void stop()
	{
		_server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		String request = exchange.getRequestHeaders().getFirst("Host") + uri.getRawPath()
				+ (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
		System.out.println("ad network got: " + request);
		requests.add(request);

		String body = null;
		Matcher frame = SITEFRAME.matcher(path);
		if (path.equals("/html/addef.jsonp"))
		{
			body = "addef(" + ADDEF + ");";
		}
		else if (path.equals("/ad/AdAppInit"))
		{
			body = "init({\"mnwid\":\"" + UUID.randomUUID() + "\"});";
		}
		else if (path.equals("/ad/AdPageView") || path.equals("/ad/SetMbid") || path.equals("/ad/AdConversion"))
		{
			body = "";
		}
		else if (frame.matches() && _frames.getProperty(frame.group(1)) != null)
		{
			String[] size = _frames.getProperty(frame.group(1)).split("x");
			body = "siteframe({\"width\":\"" + size[0] + "\",\"height\":\"" + size[1] + "\"});";
		}
		body = bodies.getOrDefault(path, body);

		byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
