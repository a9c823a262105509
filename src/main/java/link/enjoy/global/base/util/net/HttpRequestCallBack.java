/*
 * The default onError only logs, so a caller that must react to failures has to override it;
 * onResponse always has to be implemented.
 */
package link.enjoy.global.base.util.net;

import com.google.gson.JsonObject;

import link.enjoy.global.base.util.LogUtil;

/**
 * Receives the answer to one HttpRequest on the main thread: the JSON object of a successful
 * answer, or the error code and message of a failed one.
 */
public abstract class HttpRequestCallBack {
    protected void onError(String errorCode, String errorMsg) {
        LogUtil.e("Http", "request failed. errorCode:" + errorCode + " errorMsg:" + errorMsg);
    }

    protected abstract void onResponse(JsonObject response);
}
