/*
 * Callback for an OkHttp call: an exception on failure, the Response on success.
 */
package welderex.hub;

import okhttp3.Response;

public interface HttpTaskCallback {

    void onError(Exception exception);

    void onSuccess(Response response);
}
