// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v2), which no registry serves
// here, with the members the chart helpers call under the names they call them. A plain view: no axes
// are laid out, so the y range is 0 and recalculating the offsets does nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

public abstract class BarLineChartBase<T> extends View {
    protected final XAxis xAxis = new XAxis();

    public BarLineChartBase(Context context) {
        super(context);
    }

    /** The visible y range of the axis (getDeltaY). */
    public float v1(YAxis.AxisDependency axis) {
        return 0f;
    }

    /** The x axis (getXAxis). */
    public XAxis n0() {
        return xAxis;
    }

    /** Recalculates the content offsets (calculateOffsets). */
    public void K() {
    }
}
