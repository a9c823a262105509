/*
 * Each post starts its own thread, which writes the object as UTF-8 JSON, reads the status, and
 * parses the success or error body as one JSON object. deliver then moves the outcome onto the
 * main looper, so callbacks never run on the worker thread. Calls share no state, so two posts may
 * answer in either order.
 */
package link.enjoy.global.base.util.net;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON object off the main thread. A 2xx answer's object goes to onResponse; any other
 * answer's code and msg, or "-1" with the failure for a server that can't be reached, go to onError.
 */
public class HttpRequest {
    public static void post(final String url, final JsonObject body, final HttpRequestCallBack callBack) {
        // A fresh thread for each call keeps network work off the caller's thread, since Android
        // refuses network calls on the main thread.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Closing the stream finishes the body; getResponseCode below then waits for the
                // server's answer.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Any 2xx status counts as success: 201 gives 201 / 100 = 2 and is ok, while 404
                // gives 4 and takes the error path.
                boolean ok = status / 100 == 2;
                // Error answers are read from getErrorStream because getInputStream throws on 4xx
                // and 5xx; if there is no error body, the null stream makes the reader throw, and
                // the catch reports code "-1".
                try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
                    // The body must be a single JSON object; bad JSON, an array or an empty body
                    // throws here and ends in the catch as code "-1".
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    if (ok) deliver(callBack, json, null, null);
                    else deliver(callBack, null,
                            json.has("code") ? json.get("code").getAsString() : String.valueOf(status),
                            json.has("msg") ? json.get("msg").getAsString() : "");
                }
            } catch (IOException | RuntimeException e) {
                // Failures to connect, write, read or parse, including a malformed URL, all become
                // code "-1" with the exception's text as the message.
                deliver(callBack, null, "-1", String.valueOf(e));
            }
        }).start();
    }

    /**
     * A Handler on the main looper makes every callback run on the UI thread; a new Handler per
     * delivery works because there is only one main looper per process.
     */
    private static void deliver(final HttpRequestCallBack callBack, final JsonObject response,
                                final String errorCode, final String errorMsg) {
        // A null callback makes the post fire-and-forget, as updateOrderState uses it: both the
        // answer and any failure are dropped.
        if (callBack == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Exactly one of response or error is set, because post passes either the parsed
            // object or the code and message.
            if (response != null) callBack.onResponse(response);
            else callBack.onError(errorCode, errorMsg);
        });
    }
}
