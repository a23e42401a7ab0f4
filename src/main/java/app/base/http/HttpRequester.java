package app.base.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import app.net.PageLoadCallback;
import app.network.ssl.RetrofitFactory;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a request with the user's token as the "token" query parameter. With a file name the
 * file is posted as the multipart part "file"; without one the request is a GET.
 */
public class HttpRequester {
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private static HttpRequester instance;

    private final Context context;
    private final OkHttpClient client = RetrofitFactory.buildClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpRequester(Context context) {
        this.context = context;
    }

    public static synchronized HttpRequester getInstance(Context context) {
        if (instance == null) {
            instance = new HttpRequester(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Blocks until the reply arrives. Returns the body, or null when the request failed or the
     * server answered with an error status.
     */
    public String request(String url, String fileName, String token) {
        try {
            Response response = client.newCall(buildRequest(url, fileName, token)).execute();
            try {
                return response.isSuccessful() && response.body() != null ? response.body().string() : null;
            } finally {
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The callback runs on the main thread with the HTTP status and body, or with -1 and null
     * when no reply arrived.
     */
    public void requestAsync(String url, String fileName, String token, final PageLoadCallback callback) {
        client.newCall(buildRequest(url, fileName, token)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, -1, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body;
                    try {
                        body = response.body() != null ? response.body().string() : null;
                    } catch (IOException e) {
                        deliver(callback, -1, null);
                        return;
                    }
                    deliver(callback, response.code(), body);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void deliver(final PageLoadCallback callback, final int code, final String data) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(code, data);
            }
        });
    }

    /**
     * A relative file name is taken from the app's files directory.
     */
    private Request buildRequest(String url, String fileName, String token) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (!TextUtils.isEmpty(token)) {
            urlBuilder.setQueryParameter("token", token);
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build());
        if (!TextUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            if (!file.isAbsolute()) {
                file = new File(context.getFilesDir(), fileName);
            }
            builder.post(new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), RequestBody.create(OCTET_STREAM, file))
                    .build());
        }
        return builder.build();
    }
}
