package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ABSlots.GameMIDlet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the publisher's version server. It answers every GET on a loopback port with the
 * version text it was given; the game reaches it as its HTTP proxy.
 * Usage: VersionServer PORT [VERSION]: port 0 picks a free one, the version is the game's own by
 * default; it prints "port N".
 */
public final class VersionServer
{
	private VersionServer()
	{
	}

	public static HttpServer start(final int port, final String version) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final byte[] body = version.getBytes("UTF-8");
		server.createContext("/", new HttpHandler()
		{
			public void handle(final HttpExchange exchange) throws IOException
			{
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, body.length);
				final OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(final String[] args) throws IOException
	{
		final HttpServer server = start(Integer.parseInt(args[0]),
				args.length > 1 ? args[1] : GameMIDlet.VersionNumber);
		System.out.println("port " + server.getAddress().getPort());
	}
}
