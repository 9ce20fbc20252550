// Stand-in for the game's servers (game-data, DLC, social web and payment caller-reference servers),
// which are not rebuilt: a plain file server. Run: java stubs/server/GameServer.java DIR PORT
// For GET and POST it answers the bytes of the file at the request path under DIR, 404 where there
// is none. It listens on 127.0.0.1 only.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class GameServer
{
	public static void main(String[] args) throws IOException
	{
		final Path root = Paths.get(args[0]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> answer(exchange, root));
		server.start();
		System.out.println("GameServer serving " + root + " on port " + server.getAddress().getPort());
	}

	private static void answer(HttpExchange exchange, Path root) throws IOException
	{
		exchange.getRequestBody().readAllBytes();
		String method = exchange.getRequestMethod();
		Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
		System.out.println(method + " " + exchange.getRequestURI());
		boolean found = ("GET".equals(method) || "POST".equals(method)) && file.startsWith(root) && Files.isRegularFile(file);
		byte[] body = found ? Files.readAllBytes(file) : new byte[0];
		exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
