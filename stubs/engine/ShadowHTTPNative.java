/*
 * Stand-in for the game engine's native side of HTTPNative, which the real game implements in C through JNI.
 * A Robolectric shadow of the three native callbacks: for each request handle it keeps what the engine would
 * receive (headers, body, completion), lets a caller wait for the completion and can decline more data.
 */
package engine;

import com.android.hotheadgames.ballisticsdk.HTTPNative;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HTTPNative.class)
public class ShadowHTTPNative {

    /** What the engine received for one request handle. */
    public static class Received {
        public final List<String> headers = new CopyOnWriteArrayList<>();
        public final ByteArrayOutputStream body = new ByteArrayOutputStream();
        /** When set, the engine takes the next chunk and then wants no more data. */
        public volatile boolean declineData;
        public volatile boolean error;
        public volatile int response;
        private final CountDownLatch completed = new CountDownLatch(1);

        /** Waits at most the given seconds for onComplete; true if it came. */
        public boolean awaitCompletion(long seconds) throws InterruptedException {
            return completed.await(seconds, TimeUnit.SECONDS);
        }
    }

    private static final Map<Long, Received> requests = new ConcurrentHashMap<>();

    public static Received of(long request) {
        return requests.computeIfAbsent(request, handle -> new Received());
    }

    @Implementation
    protected static void onHeader(long request, byte[] header, int sz) {
        of(request).headers.add(new String(header, 0, sz));
    }

    @Implementation
    protected static boolean onData(long request, byte[] data, int sz) {
        Received received = of(request);
        received.body.write(data, 0, sz);
        return !received.declineData;
    }

    @Implementation
    protected static void onComplete(long request, boolean error, int response) {
        Received received = of(request);
        received.error = error;
        received.response = response;
        received.completed.countDown();
    }
}
