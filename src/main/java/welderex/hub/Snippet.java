package welderex.hub;

/**
 * A named piece of content handed out by a {@link SnippetProvider}.
 */
public class Snippet {
}
