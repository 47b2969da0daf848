package welderex.hub;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Toolbar of the web and promotion pages, drawn in the app's theme color.
 */
public class ThemeToolbar extends RelativeLayout {

    public ThemeToolbar(Context context) {
        super(context);
    }

    public ThemeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThemeColor(int color) {
        setBackgroundColor(color);
    }
}
