package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.server.TrackingServer;

/**
 * Starts the stand-in tracking server for one test and waits for what reaches it, idling the main
 * looper so that the SDK's AsyncTask answers arrive.
 */
public class TrackingServerRule extends ExternalResource {
    private TrackingServer server;

    @Override
    protected void before() throws IOException {
        // A fresh server for each test, so requests from one test never show up in the next.
        server = TrackingServer.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public List<TrackingServer.Request> requests(Predicate<TrackingServer.Request> filter) {
        return server.requests().stream().filter(filter).collect(Collectors.toList());
    }

    /** Waits until count requests that pass filter have arrived, and returns them. */
    public List<TrackingServer.Request> await(Predicate<TrackingServer.Request> filter, int count) {
        // Uses ">=", so extra requests do not fail the wait. The returned list may hold more than
        // count.
        until(() -> requests(filter).size() >= count);
        return requests(filter);
    }

    /** Idles the main looper until condition holds, ten seconds at most. */
    public void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Lists every request received, to show what arrived instead.
                throw new AssertionError("timed out; the server received " + server.requests());
            }
            idle();
        }
    }

    /** Requests on a path that contains pathPart and, where actionType is given, of that action. */
    public static Predicate<TrackingServer.Request> to(String pathPart, String actionType) {
        // The parameter name is the lowercase "actiontype", compared exactly.
        return r -> r.path.contains(pathPart) && (actionType == null || actionType.equals(param(r.query, "actiontype")));
    }

    /** Lets the background requests finish and their answers run on the main looper. */
    public static void idle() {
        try {
            // The sleep gives the background thread time to send its request and get an answer.
            // Idling alone runs only what is already queued on the looper.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects the Wi-Fi that context sees, with the given IPv4 address. */
    public static void connectWifi(Context context, String ip) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The value of a form or query parameter, decoded. */
    public static String param(String queryOrBody, String name) {
        if (queryOrBody == null) {
            return null;
        }
        for (String pair : queryOrBody.split("&")) {
            // Every pair must contain "=". Otherwise eq is -1 and substring throws.
            int eq = pair.indexOf('=');
            // The first pair with the name wins. A missing name gives null.
            if (pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The 32 hex digits of the MD5 of text, as the tracker's signatures are made. */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // "%02x" turns each byte, negative ones included, into two lowercase hex digits,
                // so 16 bytes give 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new AssertionError(e);
        }
    }
}
