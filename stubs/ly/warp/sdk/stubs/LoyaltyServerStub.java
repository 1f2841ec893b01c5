/*
 * Stand-in for the loyalty server, which can't be had here: an okhttp MockWebServer dispatcher. It
 * answers each POST to the two context paths with a JSON made from the request it got: the app
 * uuid from the path, the loyalty headers, Authorization if sent, and the posted body. Any other
 * request gets 404. The README's example runs against it.
 */
package ly.warp.sdk.stubs;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class LoyaltyServerStub extends Dispatcher {
    private static final Pattern CONTEXT_PATH =
            Pattern.compile("/api/mobile/v2/([^/]+)/context/|/oauth/([^/]+)/context");
    private static final String[] ECHOED_HEADERS = {"loyalty-date", "loyalty-bundle-id",
            "unique-device-id", "channel", "loyalty-web-id", "loyalty-signature", "Authorization"};

    /** Starts the stand-in on a free loopback port. */
    public static MockWebServer start() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new LoyaltyServerStub());
        server.start(InetAddress.getLoopbackAddress(), 0);
        return server;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        Matcher path = CONTEXT_PATH.matcher(request.getPath());
        if (!"POST".equals(request.getMethod()) || !path.matches()) {
            return new MockResponse().setResponseCode(404);
        }
        Map<String, Object> headers = new LinkedHashMap<>();
        for (String name : ECHOED_HEADERS) {
            if (request.getHeader(name) != null) {
                headers.put(name, request.getHeader(name));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("appUuid", path.group(1) != null ? path.group(1) : path.group(2));
        answer.put("headers", headers);
        answer.put("body", request.getBody().readUtf8());
        return new MockResponse()
                .setHeader("Content-Type", "application/json")
                .setBody(new JSONObject(answer).toString());
    }
}
