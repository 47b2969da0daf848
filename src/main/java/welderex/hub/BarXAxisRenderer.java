/*
 * Draws the x-axis grid lines and labels of a grouped bar chart, where each x index holds one bar
 * per data set plus a group gap. Both methods read the group data from the BarChart passed to the
 * constructor. They map index i to i * dataSetCount + i * groupSpace before the transformer turns
 * it into pixels. Any position outside the viewport's x bounds is skipped.
 */
package welderex.hub;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;

public class BarXAxisRenderer extends BaseXAxisRenderer {

    protected BarChart chart;

    public BarXAxisRenderer(ChartContainer chart, XAxis xAxis,
                            ChartTransformerBase trans, BarChart barChart) {
        super(chart, xAxis, trans);
        this.chart = barChart;
    }

    /**
     * Draws only when both xAxis.B() and xAxis.f() are true, at every step-th index from minIndex
     * up to, but not including, maxIndex.
     */
    @Override
    public void drawGridLines(Canvas c) {

        if (!xAxis.B())
            return;

        if (xAxis.f()) {

            float[] position = new float[]{0f, 0f};

            gridPaint.setColor(xAxis.t());
            gridPaint.setStrokeWidth(xAxis.v());

            BarGroupData bd = chart.a();
            int dataSetCount = bd.getDataSetCount();

            int step = xAxis.C;

            // step comes from xAxis.C and must be positive, or i never advances and the loop does
            // not end.
            for (int i = this.minIndex; i < maxIndex; i += step) {

                float dataSetSpace = i * dataSetCount;

                float groupSpace = i * bd.getGroupSpace();

                // The line sits half a unit before the group starts. With 3 data sets and a group
                // space of 0.8, index 2 maps to 6 + 1.6 - 0.5 = 7.1.
                position[0] = dataSetSpace + groupSpace - 0.5f;

                transformer.valuesToPixels(position);

                if (viewPortHandler
                        .isInBoundsX(position[0])) {

                    c.drawLine(position[0],
                            viewPortHandler.contentTop(),
                            position[0],
                            viewPortHandler.contentBottom(),
                            gridPaint);
                }
            }
        }
    }

    /**
     * Unlike the grid loop, this one includes maxIndex itself, and only indices that have an entry
     * in xAxis.X() get a label.
     */
    @Override
    protected void drawLabels(Canvas c, float posY, PointF anchor) {

        final float labelOffset = xAxis.T();

        float[] position = new float[]{0f, 0f};

        BarGroupData bd = chart.a();

        int dataSetCount = bd.getDataSetCount();

        int step = xAxis.C;

        for (int i = this.minIndex; i <= maxIndex; i += step) {
            float dataSetSpace = i * dataSetCount;

            float groupSpace = i * bd.getGroupSpace();

            // Centers the label under its group. With 3 data sets and a group space of 0.8, index
            // 2 gives 6 + 1.6 + 0.4 = 8.0, then adds (3 - 1) / 2 to reach 9.0.
            position[0] = dataSetSpace + groupSpace + bd.getGroupSpace() / 2f;

            if (dataSetCount > 1) {
                position[0] += (dataSetCount - 1) / 2f;
            }

            transformer.valuesToPixels(position);

            if (viewPortHandler
                    .isInBoundsX(position[0])) {

                if (i >= 0 && i < xAxis.X().size()) {

                    String label = ((String) xAxis.X()
                            .get(i));

                    // Keep the first and last labels inside the content area
                    if (xAxis.Y()) {

                        if (i == xAxis.X().size() - 1) {

                            float width = ChartUtils
                                    .calcTextWidth(labelPaint, label);

                            if (position[0] + width / 2f > viewPortHandler
                                    .contentRight()) {
                                // Moves the last label left so its right edge meets contentRight.
                                // For example, a label 40 wide at 490, with contentRight at 500,
                                // ends at 480.
                                position[0] = viewPortHandler.contentRight() - width / 2f;
                            }

                        } else if (i == 0) {

                            final float width = ChartUtils
                                    .calcTextWidth(labelPaint, label);

                            if (position[0] - width / 2f < viewPortHandler
                                    .contentLeft()) {
                                position[0] = viewPortHandler.contentLeft() + width / 2f;
                            }
                        }
                    }

                    drawLabel(c, label, i,
                            position[0], posY, anchor, labelOffset);
                }
            }
        }
    }
}
