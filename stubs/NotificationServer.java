// Stand-in for the notification server that MainService.notification_url names: on 127.0.0.1:PORT it serves at
// /notification.php the JSON file FILE (notify_id, notify_ticker, notify_title, notify_content), read anew on each request.
// Run: java stubs/NotificationServer.java PORT FILE
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class NotificationServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/notification.php", exchange -> {
			byte[] json = Files.readAllBytes(Path.of(args[1]));
			exchange.sendResponseHeaders(200, json.length);
			exchange.getResponseBody().write(json);
			exchange.close();
		});
		server.start();
	}
}
