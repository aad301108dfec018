// Loopback setting for the stand-in tracking server: with -Djava.protocol.handler.pkgs=standin.server
// every https:// request of the JVM goes over plain http to 127.0.0.1, to the port the running
// TrackingServer publishes, with the addressed host as the first part of the path. With no server
// started the port is unset and the request is refused on loopback.
package standin.server.https;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import standin.server.TrackingServer;

public class Handler extends URLStreamHandler {
    private static final int CLOSED_PORT = 1;

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        int port = Integer.getInteger(TrackingServer.PORT_PROPERTY, CLOSED_PORT);
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        return new URL("http", loopback, port, "/" + url.getHost() + url.getFile()).openConnection();
    }
}
