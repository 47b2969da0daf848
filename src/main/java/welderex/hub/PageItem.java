package welderex.hub;

/**
 * One item of a page, built and updated by a {@link PageContentFactory}.
 */
public class PageItem {
}
