// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v2), which no registry serves
// here, with the members the chart helpers call under the names they call them. Stands for
// XAxisRenderer: the paints, the visible index range and the label drawing of the x axis.
package welderex.hub;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.github.mikephil.charting.components.XAxis;

public abstract class BaseXAxisRenderer {
    protected XAxis xAxis;
    protected ChartTransformerBase transformer;
    protected ChartContainer viewPortHandler;
    protected Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The first and last x index in view. */
    protected int minIndex;
    protected int maxIndex;

    public BaseXAxisRenderer(ChartContainer viewPortHandler, XAxis xAxis, ChartTransformerBase transformer) {
        this.viewPortHandler = viewPortHandler;
        this.xAxis = xAxis;
        this.transformer = transformer;
        gridPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    public abstract void drawGridLines(Canvas c);

    protected abstract void drawLabels(Canvas c, float posY, PointF anchor);

    /** Draws label centred on (x, y), turned by angleDegrees about that point. */
    protected void drawLabel(Canvas c, String label, int index, float x, float y, PointF anchor, float angleDegrees) {
        c.save();
        c.rotate(angleDegrees, x, y);
        c.drawText(label, x, y, labelPaint);
        c.restore();
    }
}
