/*
 * Stand-in for the start that the game engine makes: it issues one request as the engine's native code would,
 * waits for the completion and prints what the engine received, then the time zone. Settings (-D):
 * engine.host, engine.path, engine.method (GET), engine.headers ("Key: value" entries separated by |),
 * engine.body (sent as data for POST or PUT) or engine.files (comma-separated files, packed for upload).
 * Run: mvn -q test -Dtest=EngineExample -Dengine.host=http://127.0.0.1:8000 -Dengine.path=...
 */
package engine;

import com.android.hotheadgames.ballisticsdk.HTTPNative;
import com.android.hotheadgames.ballisticsdk.SkyBindings;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    @Test
    public void run() throws Exception {
        String headers = System.getProperty("engine.headers", "");
        byte[] data = System.getProperty("engine.body", "").getBytes(StandardCharsets.UTF_8);
        List<Integer> fileOffsets = new ArrayList<>();
        List<String> filePaths = new ArrayList<>();
        String files = System.getProperty("engine.files", "");
        if (!files.isEmpty()) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            for (String file : files.split(",")) {
                fileOffsets.add(packed.size());
                filePaths.add(file);
                packed.write(Files.readAllBytes(Paths.get(file)));
            }
            data = packed.toByteArray();
        }
        HTTPNative.issueRequest(1, System.getProperty("engine.host"), System.getProperty("engine.path", ""),
                System.getProperty("engine.method", "GET"), data, fileOffsets.toArray(new Integer[0]),
                filePaths.toArray(new String[0]), headers.isEmpty() ? new String[0] : headers.split("\\|"));

        ShadowHTTPNative.Received received = ShadowHTTPNative.of(1);
        if (!received.awaitCompletion(660)) {
            throw new AssertionError("the request did not complete");
        }
        System.out.println("== engine received ==");
        received.headers.forEach(System.out::println);
        System.out.println(received.body.toString(StandardCharsets.UTF_8));
        System.out.println("== onComplete(error=" + received.error + ", response=" + received.response + ")");
        System.out.println("== time zone: " + SkyBindings.GetTimeZoneName());
    }
}
