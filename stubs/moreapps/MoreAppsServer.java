package moreapps;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the more-apps ad server (not rebuilt): serves apps.json, beside this file, on
 * this machine at any path that ends in the GLOB_ID it is given, and 404 elsewhere.
 * Run: java stubs/moreapps/MoreAppsServer.java [GLOB_ID [PORT]]
 */
public class MoreAppsServer {
    public static final Path APPS = Paths.get("stubs", "moreapps", "apps.json");

    public static HttpServer start(String globId, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith("/" + globId);
            byte[] body = found ? Files.readAllBytes(APPS) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? args[0] : "218",
                                  args.length > 1 ? Integer.parseInt(args[1]) : 8218);
        System.out.println("serving " + APPS + " at http://127.0.0.1:"
                           + server.getAddress().getPort() + "/");
    }
}
