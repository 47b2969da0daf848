// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v2), which no registry serves
// here, with the members the chart helpers call under the names they call them.
package com.github.mikephil.charting.charts;

import android.content.Context;

import welderex.hub.BarGroupData;

public class BarChart extends BarLineChartBase<BarGroupData> {
    private final BarGroupData data;

    public BarChart(Context context, BarGroupData data) {
        super(context);
        this.data = data;
    }

    /** The bar data (getBarData). */
    public BarGroupData a() {
        return data;
    }
}
