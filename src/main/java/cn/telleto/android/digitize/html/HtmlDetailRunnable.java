package cn.telleto.android.digitize.html;

/**
 * Renders word detail pages. A page may ask for the template that shows the result of its next
 * ajax search, and the one that shows a stroke animation.
 */
public class HtmlDetailRunnable {

    private static volatile String ajaxTplName = null;
    private static volatile String strokeTplName = null;

    public static void setAjaxTplName(String tplName) {
        ajaxTplName = tplName;
    }

    public static void setStrokeTplName(String tplName) {
        strokeTplName = tplName;
    }
}
