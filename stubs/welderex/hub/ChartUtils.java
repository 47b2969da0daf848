// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v2), which no registry serves
// here, with the members the chart helpers call under the names they call them. Stands for Utils.
package welderex.hub;

import android.graphics.Paint;

public final class ChartUtils {
    private ChartUtils() {
    }

    public static int calcTextWidth(Paint paint, String text) {
        return (int) paint.measureText(text);
    }
}
