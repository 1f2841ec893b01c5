/*
 * Declares Retrofit endpoints for loyalty "context" requests. Retrofit generates the
 * implementation, and each method returns an unstarted Call whose raw ResponseBody the caller must
 * execute or enqueue and then parse. Every method posts a JSON body to a context path keyed by
 * appUuid and sends the same six loyalty headers. The oauth variants also send an Authorization
 * header.
 */
package ly.warp.sdk.io.volley;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiService {

    /**
     * Because the path starts with a slash, Retrofit resolves it from the base URL's host root and
     * drops any path in the base URL. This endpoint and the eight-argument getCouponsets share the
     * same path and headers, so only the request body tells them apart.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/api/mobile/v2/{appUuid}/context/")
    Call<ResponseBody> getMerchants(
            @Path("appUuid") String appUuid,
            @Body RequestBody body,
            @Header("loyalty-date") String loyaltyDate,
            @Header("loyalty-bundle-id") String loyaltyBundleId,
            @Header("unique-device-id") String uniqueDeviceId,
            @Header("channel") String channel,
            @Header("loyalty-web-id") String loyaltyWebId,
            @Header("loyalty-signature") String loyaltySignature);

    @Headers({"Content-Type: application/json"})
    @POST("/api/mobile/v2/{appUuid}/context/")
    Call<ResponseBody> getCouponsets(
            @Path("appUuid") String appUuid,
            @Body RequestBody body,
            @Header("loyalty-date") String loyaltyDate,
            @Header("loyalty-bundle-id") String loyaltyBundleId,
            @Header("unique-device-id") String uniqueDeviceId,
            @Header("channel") String channel,
            @Header("loyalty-web-id") String loyaltyWebId,
            @Header("loyalty-signature") String loyaltySignature);

    /**
     * The oauth context methods need the caller to pass the full Authorization header value as the
     * token argument.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getUserCoupons(
            @Path("appUuid") String appUuid,
            @Body RequestBody body,
            @Header("loyalty-date") String loyaltyDate,
            @Header("loyalty-bundle-id") String loyaltyBundleId,
            @Header("unique-device-id") String uniqueDeviceId,
            @Header("channel") String channel,
            @Header("loyalty-web-id") String loyaltyWebId,
            @Header("loyalty-signature") String loyaltySignature,
            @Header("Authorization") String token);

    /**
     * This overload of getCouponsets differs from the other only by the trailing token. A
     * nine-argument call resolves here and goes to the oauth path, while an eight-argument call
     * goes to the v2 path with no Authorization header.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getCouponsets(
            @Path("appUuid") String appUuid,
            @Body RequestBody body,
            @Header("loyalty-date") String loyaltyDate,
            @Header("loyalty-bundle-id") String loyaltyBundleId,
            @Header("unique-device-id") String uniqueDeviceId,
            @Header("channel") String channel,
            @Header("loyalty-web-id") String loyaltyWebId,
            @Header("loyalty-signature") String loyaltySignature,
            @Header("Authorization") String token);

    /**
     * This method uses the same path and headers as getUserCoupons, so the caller's body decides
     * what the server returns.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getUnifiedCoupons(
            @Path("appUuid") String appUuid,
            @Body RequestBody body,
            @Header("loyalty-date") String loyaltyDate,
            @Header("loyalty-bundle-id") String loyaltyBundleId,
            @Header("unique-device-id") String uniqueDeviceId,
            @Header("channel") String channel,
            @Header("loyalty-web-id") String loyaltyWebId,
            @Header("loyalty-signature") String loyaltySignature,
            @Header("Authorization") String token);
}
