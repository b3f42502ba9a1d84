/*
 * Runs HTTPNative.issueRequest end to end against a loopback GameServer and checks each result
 * from both sides. Each test issues a request under a fresh handle. The Robolectric shadow of the
 * native callbacks then records the headers, body and completion that the engine would receive.
 * Before each test, startServer adds three contexts: /seen keeps the exchange and its body and
 * replies with BODY plus a header set twice, /gzip sends BODY compressed, and /moved redirects to
 * /seen. Tests compare what the server saw with what the shadow received.
 */
package com.android.hotheadgames.ballisticsdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import engine.GameServer;
import engine.ShadowHTTPNative;
import engine.ShadowHTTPNative.Received;
import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPNativeTest {
    /**
     * Handles keep rising across the whole run because the shadow holds one Received per handle in
     * a static map; a reused handle would return old headers and a latch already counted down.
     */
    private static final AtomicLong handles = new AtomicLong(1000);
    private static final byte[] BODY = new byte[20000];
    static {
        // The fixed seed gives the same bytes every run, and random content makes it unlikely that
        // a cut or reordered body still matches.
        new Random(7).nextBytes(BODY);
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String host;
    /**
     * These are volatile because the server's handler thread writes them and the test thread reads
     * them after the completion. They hold only the latest /seen request.
     */
    private volatile HttpExchange seen;
    private volatile byte[] seenBody;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port. The folder stays empty, so a GET on any other
        // path gets GameServer's 404.
        server = GameServer.start(0, folder.getRoot().toPath());
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/seen", exchange -> {
            seen = exchange;
            seenBody = exchange.getRequestBody().readAllBytes();
            // Two values for one header let the test check that they reach the engine joined on
            // one line, in either order.
            exchange.getResponseHeaders().add("X-Reply", "a");
            exchange.getResponseHeaders().add("X-Reply", "b");
            reply(exchange, BODY);
        });
        server.createContext("/gzip", exchange -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(BODY);
            }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            reply(exchange, zipped.toByteArray());
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", host + "/seen");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Received issue(String host, String path, String method, byte[] data, Integer[] fileOffsets,
            String[] filePaths, String... headers) throws InterruptedException {
        long request = handles.incrementAndGet();
        HTTPNative.issueRequest(request, host, path, method, data, fileOffsets, filePaths, headers);
        Received received = ShadowHTTPNative.of(request);
        // A request that has not completed within 30 seconds fails the test instead of returning
        // partial data.
        assertTrue("completed", received.awaitCompletion(30));
        return received;
    }

    private Received get(String host, String path, String... headers) throws InterruptedException {
        return issue(host, path, "GET", new byte[0], new Integer[0], new String[0], headers);
    }

    @Test
    public void getSendsHeadersAndDeliversTheWholeResponse() throws Exception {
        // The header ": no key" has an empty name; the test only requires that the request still
        // succeeds with it present.
        Received received = get(host, "seen", "X-Game: level 3", ": no key");
        assertEquals("GET", seen.getRequestMethod());
        assertEquals("level 3", seen.getRequestHeaders().getFirst("X-Game"));
        assertTrue(received.headers.contains("X-reply: a, b") || received.headers.contains("X-reply: b, a"));
        // The status line must not be passed to onHeader as a header.
        assertFalse(received.headers.stream().anyMatch(header -> header.contains("HTTP/1.1")));
        assertArrayEquals(BODY, received.body.toByteArray());
        assertFalse(received.error);
        assertEquals(200, received.response);

        // Getting the plain BODY back shows that the gzip encoding is undone before onData.
        assertArrayEquals(BODY, get(host, "gzip").body.toByteArray());
        // Off, so that the code's own redirect handling, not the connection's, fetches the Location.
        HttpURLConnection.setFollowRedirects(false);
        try {
            Received moved = get(host, "moved", "X-Game: level 4");
            assertArrayEquals(BODY, moved.body.toByteArray());
            assertEquals(200, moved.response);
            // The request that follows the redirect still carries X-Game, so the headers are sent
            // again to the Location.
            assertEquals("level 4", seen.getRequestHeaders().getFirst("X-Game"));
        } finally {
            HttpURLConnection.setFollowRedirects(true);
        }
    }

    @Test
    public void postAndPutSendTheirBodies() throws Exception {
        for (String method : new String[] {"POST", "PUT"}) {
            byte[] data = ("score=42 by " + method).getBytes(UTF_8);
            Received received = issue(host, "seen", method, data, new Integer[0], new String[0]);
            assertEquals(200, received.response);
            assertEquals(method, seen.getRequestMethod());
            assertArrayEquals(data, seenBody);
        }
    }

    @Test
    public void filesUploadAsOneMultipartPartEach() throws Exception {
        byte[] data = "first filesecond, longer file".getBytes(UTF_8);
        // Offset 0 and offset 10 split data into "first file" (bytes 0 to 9) and "second, longer
        // file" (byte 10 to the end). Each path pairs with the offset at the same index.
        Received received = issue(host, "seen", "POST", data, new Integer[] {0, 10},
                new String[] {"saves/slot1.txt", "shot.png"});
        assertEquals(200, received.response);
        MimeMultipart parts = new MimeMultipart(
                new ByteArrayDataSource(seenBody, seen.getRequestHeaders().getFirst("Content-Type")));
        assertEquals(2, parts.getCount());
        String[] names = {"saves/slot1.txt", "shot.png"};
        // The content types are expected to follow the .txt and .png extensions.
        String[] types = {"text/plain", "image/png"};
        String[] contents = {"first file", "second, longer file"};
        for (int i = 0; i < 2; i++) {
            BodyPart part = parts.getBodyPart(i);
            assertEquals(names[i], part.getFileName());
            assertEquals(types[i], part.getContentType());
            assertArrayEquals(contents[i].getBytes(UTF_8), part.getInputStream().readAllBytes());
        }
    }

    @Test
    public void failuresAreReportedAsTheCodeDoes() throws Exception {
        Received missing = get(host, "missing.dat");
        // The 404 body still reaches onData, and the completion reports error false with status
        // 404.
        assertEquals("Not found: /missing.dat", missing.body.toString(UTF_8));
        assertFalse(missing.error);
        assertEquals(404, missing.response);

        int closedPort;
        // Binding port 0 and closing the socket gives a port with most likely no listener, so the
        // connect fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Received unreachable = get("http://127.0.0.1:" + closedPort, "file");
        assertTrue(unreachable.error);
        assertEquals(0, unreachable.response);

        // A host with no scheme completes with error false and response 0, unlike the failed
        // connection above.
        Received malformed = get("no-scheme", "file");
        assertFalse(malformed.error);
        assertEquals(0, malformed.response);
    }

    @Test
    public void engineDecliningDataStopsTheRequestWithoutCompletion() throws Exception {
        long request = handles.incrementAndGet();
        Received received = ShadowHTTPNative.of(request);
        // This is set before the request, so the first onData call returns false.
        received.declineData = true;
        HTTPNative.issueRequest(request, host, "seen", "GET", new byte[0], new Integer[0], new String[0], new String[0]);
        assertFalse(received.awaitCompletion(2));
        // The body holds at least one chunk but less than all 20000 bytes.
        assertTrue(received.body.size() > 0 && received.body.size() < BODY.length);
    }
}
