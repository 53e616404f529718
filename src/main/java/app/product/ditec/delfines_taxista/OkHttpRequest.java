package app.product.ditec.delfines_taxista;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

/**
 * Asynchronous HTTP call to one full URL, query string included. The callback runs on OkHttp's
 * thread and gets every status code, so callers branch on response.code() themselves.
 */
public class OkHttpRequest {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();
    private final String url;

    public OkHttpRequest(String url) {
        this.url = url;
    }

    public void getNotParams(Callback callback) throws IOException {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    public void post(String json, Callback callback) throws IOException {
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        client.newCall(request).enqueue(callback);
    }
}
