// Plain stand-in for the maker's tracking and portal servers, which can't be had: a local HTTP
// server on 127.0.0.1 that answers every request with {"Result":"1"} and keeps what it received.
// https.Handler sends every https:// request of the JVM here, to the port this server publishes in
// the system property PORT_PROPERTY.
package standin.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TrackingServer {
    public static final String PORT_PROPERTY = "standin.server.port";
    public static final String ANSWER = "{\"Result\":\"1\"}";

    /** One request as the server received it; path starts with the host the client addressed. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + "?" + query + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();

    private TrackingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(), body));
            }
            byte[] answer = ANSWER.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
    }

    public static TrackingServer start() throws IOException {
        TrackingServer trackingServer = new TrackingServer();
        trackingServer.server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(trackingServer.server.getAddress().getPort()));
        return trackingServer;
    }

    public void stop() {
        System.clearProperty(PORT_PROPERTY);
        server.stop(0);
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }
}
