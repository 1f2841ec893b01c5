/*
 * Checks the requests that ApiService builds. Before each test a MockWebServer starts on a free
 * loopback port; each call then gets a queued empty JSON reply and is executed, and the recorded
 * request is inspected for method, path, headers and body. Mobile context calls go to a versioned
 * path and carry no Authorization, while oauth calls go to a separate path and send Authorization
 * only when a token is given.
 */
package ly.warp.sdk.io.volley;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import retrofit2.Call;
import retrofit2.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ApiServiceTest {
    /**
     * Serves both as the request body and as the expected text, which shows the body is sent
     * unchanged.
     */
    private static final String BODY = "{\"couponsets\":{\"action\":\"retrieve_multilingual\"}}";

    private MockWebServer server;
    private ApiService api;

    @Before
    public void startServer() throws IOException {
        server = new MockWebServer();
        // Port 0 lets the system pick any free port.
        server.start(InetAddress.getLoopbackAddress(), 0);
        api = new Retrofit.Builder().baseUrl(server.url("/")).build().create(ApiService.class);
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    @Test
    public void mobileContextCallsPostJsonWithLoyaltyHeaders() throws Exception {
        for (RecordedRequest request : new RecordedRequest[]{
                send(api.getMerchants("app-1", body(), "1700000000", "ly.warp.app", "device-1", "mobile", "web-1", "sig-1")),
                send(api.getCouponsets("app-1", body(), "1700000000", "ly.warp.app", "device-1", "mobile", "web-1", "sig-1"))}) {
            assertEquals("POST", request.getMethod());
            // The app uuid is placed in the path, and the mobile path ends in a slash.
            assertEquals("/api/mobile/v2/app-1/context/", request.getPath());
            // The expected value has no charset, even though body() creates the body with one.
            assertEquals("application/json", request.getHeader("Content-Type"));
            assertEquals("1700000000", request.getHeader("loyalty-date"));
            assertEquals("ly.warp.app", request.getHeader("loyalty-bundle-id"));
            assertEquals("device-1", request.getHeader("unique-device-id"));
            assertEquals("mobile", request.getHeader("channel"));
            assertEquals("web-1", request.getHeader("loyalty-web-id"));
            assertEquals("sig-1", request.getHeader("loyalty-signature"));
            assertNull(request.getHeader("Authorization"));
            assertEquals(BODY, request.getBody().readUtf8());
        }
    }

    @Test
    public void oauthContextCallsSendAuthorizationOnlyWithAToken() throws Exception {
        RecordedRequest userCoupons = send(api.getUserCoupons("app-1", body(), "1700000000", "ly.warp.app", "device-1", "mobile", "web-1", "sig-1", "Bearer t1"));
        // A null token is passed to show that no Authorization header is sent.
        RecordedRequest couponsets = send(api.getCouponsets("app-1", body(), "1700000000", "ly.warp.app", "device-1", "mobile", "web-1", "sig-1", null));
        RecordedRequest unified = send(api.getUnifiedCoupons("app-1", body(), "1700000000", "ly.warp.app", "device-1", "mobile", "web-1", "sig-1", "Bearer t2"));

        for (RecordedRequest request : new RecordedRequest[]{userCoupons, couponsets, unified}) {
            assertEquals("POST", request.getMethod());
            // Unlike the mobile path, the oauth path has no trailing slash.
            assertEquals("/oauth/app-1/context", request.getPath());
            assertEquals("application/json", request.getHeader("Content-Type"));
            assertEquals("sig-1", request.getHeader("loyalty-signature"));
            assertEquals(BODY, request.getBody().readUtf8());
        }
        assertEquals("Bearer t1", userCoupons.getHeader("Authorization"));
        assertNull(couponsets.getHeader("Authorization"));
        assertEquals("Bearer t2", unified.getHeader("Authorization"));
    }

    private static RequestBody body() {
        return RequestBody.create(BODY, MediaType.get("application/json; charset=utf-8"));
    }

    private RecordedRequest send(Call<ResponseBody> call) throws Exception {
        // One reply is queued per call, and takeRequest returns requests in arrival order, so each
        // result matches its own call.
        server.enqueue(new MockResponse().setBody("{}"));
        // 200 is MockResponse's default code.
        assertEquals(200, call.execute().code());
        return server.takeRequest();
    }
}
