// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v2), which no registry serves
// here, with the members the chart helpers call under the names they call them. Stands for
// ViewPortJob: a chart move to run once the chart is laid out.
package welderex.hub;

import android.view.View;

public abstract class ChartTransformer implements Runnable {
    protected float[] points = new float[2];
    protected ChartContainer container;
    protected float xValue;
    protected float yValue;
    protected ChartTransformerBase transformer;
    protected View view;

    public ChartTransformer(ChartContainer container, float xValue, float yValue, ChartTransformerBase transformer, View view) {
        this.container = container;
        this.xValue = xValue;
        this.yValue = yValue;
        this.transformer = transformer;
        this.view = view;
    }
}
