/*
 * Callback interface HttpTask uses to report a finished task by its type, passing the response
 * only on success.
 */
package welderex.hub;

public interface HttpResponseListener2 {
    public static final int STATUS_OK = 1;
    public static final int STATUS_FAILED = 2;

	public void OnHttpResponse(int taskType, HttpResponse result);

	public void OnHttpError(int taskType);
}
