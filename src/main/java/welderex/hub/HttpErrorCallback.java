/*
 * Callback contract that receives either the parsed JSON object on success or a failure. Each
 * failure kind has its own method: no network, malformed URL, timeout, I/O error, HTTP status
 * error, JSON error or a general exception.
 */
package welderex.hub;

import com.tencent.open.utils.HttpUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public interface HttpErrorCallback {
    void onSuccess(JSONObject json);
    void onNetworkUnavailable(HttpUtils.NetworkUnavailableException e);
    void onMalformedUrl(MalformedURLException e);
    void onTimeout(SocketTimeoutException e);
    void onIoError(IOException e);
    void onHttpStatusError(HttpUtils.HttpStatusException e);
    void onError(Exception e);
    void onJsonError(JSONException e);
}
