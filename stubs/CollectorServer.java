/*
 * Stands in for the collector server, which is not part of this project and cannot be had here.
 * It takes an HTTP PUT on any path, stores the body it received as a new file in FOLDER and
 * answers 200; other methods get 405.
 *
 * Run: java stubs/CollectorServer.java PORT FOLDER   (serves on 127.0.0.1:PORT)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class CollectorServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path folder = Files.createDirectories(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int status = 405;
            if ("PUT".equals(exchange.getRequestMethod())) {
                try (InputStream body = exchange.getRequestBody()) {
                    Path file = Files.createTempFile(folder, "upload-", ".csv");
                    Files.copy(body, file, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("Stored " + exchange.getRequestURI() + " as " + file);
                }
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Collector stand-in on 127.0.0.1:" + port + ", storing into " + folder);
    }
}
