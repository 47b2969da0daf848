// Stand-in for the QQ open SDK (com.tencent.open.utils), which no registry serves here: the two
// exception types of its HTTP helper.
package com.tencent.open.utils;

public final class HttpUtils {
    private HttpUtils() {
    }

    public static class NetworkUnavailableException extends Exception {
        public NetworkUnavailableException(String message) {
            super(message);
        }
    }

    public static class HttpStatusException extends Exception {
        public HttpStatusException(String message) {
            super(message);
        }
    }
}
