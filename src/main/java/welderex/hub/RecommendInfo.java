package welderex.hub;

/**
 * A recommended app: its page url, icon, name, developer, download size and description.
 */
public class RecommendInfo {
    public String url;
    public String iconUrl;
    public String name;
    public String developer;
    public String size;
    public String detail;
}
