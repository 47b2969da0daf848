/*
 * Contract pairing a protocol check with fetching by path and named snippet lookup.
 */
package welderex.hub;

public interface SnippetProvider {
    boolean provides(String protocol);
    String fetch(String path);
    String getProtocol();
    Snippet getSnippet(String name);
}
