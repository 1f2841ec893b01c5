/*
 * Drives each ApiService context call once through Retrofit against the local server from
 * LoyaltyServerStub, then prints the status code and raw body of every reply. The shared header
 * values and one timestamp are reused for all calls. The server is shut down in a finally block,
 * so its port is released even when a call throws.
 */
package ly.warp.sdk.example;

import java.io.IOException;

import ly.warp.sdk.io.volley.ApiService;
import ly.warp.sdk.stubs.LoyaltyServerStub;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockWebServer;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The README's example: starts the loyalty server's stand-in on loopback, creates ApiService with
 * Retrofit on the base URL (the loyalty.baseUrl property, by default the stand-in's), calls each
 * context call once and prints each answer.
 */
public class LoyaltyApiExample {
    private static final String APP_UUID = "example-app-uuid";
    private static final String BUNDLE_ID = "ly.warp.example";
    private static final String DEVICE_ID = "example-device";
    private static final String CHANNEL = "mobile";
    private static final String WEB_ID = "example-web-id";
    private static final String SIGNATURE = "example-signature";
    /**
     * The value includes the "Bearer " scheme because it is sent unchanged as the Authorization
     * header.
     */
    private static final String TOKEN = "Bearer example-token";

    public static void main(String[] args) throws IOException {
        MockWebServer server = LoyaltyServerStub.start();
        try {
            // When the system property is set, it takes precedence, and the local server is still
            // started and shut down. server.url("/") ends in a slash, which Retrofit requires of a
            // base URL.
            String baseUrl = System.getProperty("loyalty.baseUrl", server.url("/").toString());
            // No converter is registered; this works because every call takes a RequestBody and
            // returns Call<ResponseBody>.
            ApiService api = new Retrofit.Builder().baseUrl(baseUrl).build().create(ApiService.class);
            // Unix time in seconds, for example 1700000000, sent as the loyalty-date header of
            // each call.
            String date = String.valueOf(System.currentTimeMillis() / 1000);

            print("getMerchants", api.getMerchants(APP_UUID, body("merchants"), date, BUNDLE_ID,
                    DEVICE_ID, CHANNEL, WEB_ID, SIGNATURE));
            print("getCouponsets", api.getCouponsets(APP_UUID, body("couponsets"), date, BUNDLE_ID,
                    DEVICE_ID, CHANNEL, WEB_ID, SIGNATURE));
            print("getUserCoupons", api.getUserCoupons(APP_UUID, body("coupons"), date, BUNDLE_ID,
                    DEVICE_ID, CHANNEL, WEB_ID, SIGNATURE, TOKEN));
            // An overload of getCouponsets that takes a token and is sent to the oauth context
            // path instead of the mobile one.
            print("getCouponsets with token", api.getCouponsets(APP_UUID, body("couponsets"), date,
                    BUNDLE_ID, DEVICE_ID, CHANNEL, WEB_ID, SIGNATURE, TOKEN));
            print("getUnifiedCoupons", api.getUnifiedCoupons(APP_UUID, body("unified"), date,
                    BUNDLE_ID, DEVICE_ID, CHANNEL, WEB_ID, SIGNATURE, TOKEN));
        } finally {
            server.shutdown();
        }
    }

    /**
     * For example, body("coupons") gives {"coupons":{"action":"get"}}.
     */
    private static RequestBody body(String action) {
        return RequestBody.create("{\"" + action + "\":{\"action\":\"get\"}}",
                MediaType.get("application/json"));
    }

    private static void print(String name, Call<ResponseBody> call) throws IOException {
        Response<ResponseBody> response = call.execute();
        // A non-2xx reply has its content in errorBody(), so a 404 still prints instead of failing
        // on a null body(); string() reads and closes the body.
        ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();
        System.out.println(name + ": " + response.code() + " " + body.string());
    }
}
