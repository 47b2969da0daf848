// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v2), which no registry serves
// here, with the members the chart helpers call under the names they call them. Holds the
// library's defaults.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class XAxis {
    /** Every C-th label is drawn (mAxisLabelModulus). */
    public int C = 1;

    private final List<String> values = new ArrayList<>();

    /** isEnabled */
    public boolean B() {
        return true;
    }

    /** isDrawGridLinesEnabled */
    public boolean f() {
        return true;
    }

    /** getGridColor */
    public int t() {
        return Color.GRAY;
    }

    /** getGridLineWidth */
    public float v() {
        return 1f;
    }

    /** getLabelRotationAngle */
    public float T() {
        return 0f;
    }

    /** getValues: the labels, one per x index. */
    public List<String> X() {
        return values;
    }

    /** isAvoidFirstLastClippingEnabled */
    public boolean Y() {
        return false;
    }
}
