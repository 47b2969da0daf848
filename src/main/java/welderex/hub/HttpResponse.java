package welderex.hub;

/**
 * The outcome of one HttpTask: the arguments it was started with, whether it succeeded, and the
 * text it got.
 */
public class HttpResponse {
    public Object[] args;
    public boolean success;
    public String text;
}
