/*
 * Runnable that zooms a chart view by the given factors and then translates it relative to a
 * chosen value point, refreshing the view after each step and posting a redraw.
 */
package welderex.hub;

import android.graphics.Matrix;
import android.view.View;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.YAxis;

public class ChartZoomRunnable extends ChartTransformer {

    protected float scaleX, scaleY;

    protected YAxis.AxisDependency axis;

    public ChartZoomRunnable(ChartContainer container, float scaleX, float scaleY, float xValue, float yValue, ChartTransformerBase transformer, YAxis.AxisDependency axis, View view) {
        super(container, xValue, yValue, transformer, view);

        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.axis = axis;
    }

    @Override
    public void run() {

        Matrix save = container.zoom(scaleX, scaleY);

        container.refresh(save, view, false);

        // Both spans are values read from the chart view divided by the container's current
        // scales, so they reflect the zoom just applied. The target is then offset by half of each
        // span; for example, xValue 10 with an x span of 4 gives 8.
        float yScale = ((BarLineChartBase<?>) view).v1(axis) / container.getScaleY();
        float xScale = ((BarLineChartBase<?>) view).n0().X().size() / container.getScaleX();

        points[0] = xValue - xScale / 2f;
        points[1] = yValue + yScale / 2f;

        transformer.valuesToPixels(points);
        save = container.translate(points);

        container.refresh(save, view, false);

        ((BarLineChartBase<?>) view).K();
        view.postInvalidate();
    }

}
