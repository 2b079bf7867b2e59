/*
 * Stand-in for the publisher's content server, which can't be had here. It serves the files under
 * a folder (stubs/content) over HTTP on this machine: GET /<categoryId>.json gives a category's
 * items, and the pictures are files under the same folder.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {
	private final HttpServer mServer;
	
	public ContentServer(int port, final File root) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(root, exchange.getRequestURI().getPath());
				if (file.isFile()) {
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".json") ? "application/json" : "image/png");
					exchange.sendResponseHeaders(200, body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
	}
	
	public void start() {
		mServer.start();
	}
	
	public void stop() {
		mServer.stop(0);
	}
}
