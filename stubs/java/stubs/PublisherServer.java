/*
 * Stand-in for the publisher's server (guest login and GuestBind3rdByKey), for runs and tests.
 * Run: java stubs/java/stubs/PublisherServer.java PORT, then start the game with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT so that the game's own URLs reach it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PublisherServer
{
	/** The access key issued for each device id. */
	private static final Map<String, String> keys = new ConcurrentHashMap<String, String>();

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/public/GuestLogin", exchange -> {
			String key = keys.computeIfAbsent(param(exchange, "device_id"), id -> UUID.randomUUID().toString());
			answer(exchange, "{\"result\":{\"0\":{\"return\":\"1\",\"access_key\":\"" + key + "\"}}}");
		});
		server.createContext("/public/GuestBind3rdByKey", exchange -> answer(exchange, keys.containsValue(param(exchange, "access_key"))
				? "{\"result\":{\"0\":{\"return\":\"1\"}}}"
				: "{\"result\":{\"0\":{\"return\":\"0\"}},\"errCode\":\"1\",\"errStr\":\"unknown access_key\"}"));
		server.start();
		return server;
	}

	private static String param(HttpExchange exchange, String name)
	{
		for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
			if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return "";
	}

	private static void answer(HttpExchange exchange, String json) throws IOException
	{
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]));
		System.out.println("PublisherServer on 127.0.0.1:" + args[0]);
	}
}
