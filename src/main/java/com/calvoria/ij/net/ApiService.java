/*
 * Sends JSON statistics to a base URL through HttpRequest, using a single eagerly built instance.
 * Each post method appends an endpoint name to the base, sets a JSON content type and runs the
 * request asynchronously. Only postDevice hands the result to the caller.
 */
package com.calvoria.ij.net;

import android.util.Log;

public class ApiService {

    private final String TAG = "ApiService";
    // The system property "ij.base_url" points it at another statistics server.
    private final String BASE_URL = System.getProperty("ij.base_url", "http://api.example:8090/api/");
    /**
     * Created when the class is initialised, so BASE_URL reads the system property at that moment;
     * setting the property later has no effect on this instance.
     */
    private static ApiService INSTANCE = new ApiService();

    private ApiService() {

    }

    public static ApiService getInstance() {
        return INSTANCE;
    }

    public void postDevice(String jsonData, ResponseCallback callback) {
        // The default base ends with a slash, so the endpoint name becomes the last path segment,
        // as in api/Device.
        String url = BASE_URL + "Device";
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder();
        builder.url(url)
                .method(HttpMethod.POST)
                .header("Content-Type", "application/json; charset=UTF-8")
                .body(jsonData);
        HttpRequest request = HttpRequest.create(builder, callback);
        request.executeAsync();
    }

    /**
     * Fire and forget: the outcome is only written to the log.
     */
    public void postTotal(String jsonData) {
        Log.e(TAG, "post total:" + jsonData);
        String url = BASE_URL + "Total";
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder();
        builder.url(url)
                .method(HttpMethod.POST)
                .header("Content-Type", "application/json; charset=UTF-8")
                .body(jsonData);
        HttpRequest request = HttpRequest.create(builder, new ResponseCallback() {
            @Override
            public void onComplete(HttpResponse response) {
                Log.e(TAG, "post total succ:" + response.getBody());
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "post total err:" + e.getMessage());
            }
        });
        request.executeAsync();

    }

    public String getBaseUrl() {
        return BASE_URL;
    }

    /**
     * As with postTotal, results are only logged; on success the log shows the HttpResponse object
     * itself, not its body.
     */
    public void postLogs(String jsonData) {
        String url = BASE_URL + "Logs";
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder();
        builder.url(url)
                .method(HttpMethod.POST)
                .header("Content-Type", "application/json; charset=UTF-8")
                .body(jsonData);
        HttpRequest request = HttpRequest.create(builder, new ResponseCallback() {
            @Override
            public void onComplete(HttpResponse response) {
                Log.d(TAG, "report:" + response);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "report:" + e.getMessage());
            }
        });
        request.executeAsync();
    }
}
