// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v2), which no registry serves
// here, with the members the chart helpers call under the names they call them. Stands for BarData.
package welderex.hub;

public class BarGroupData {
    private final int dataSetCount;
    private final float groupSpace;

    public BarGroupData(int dataSetCount, float groupSpace) {
        this.dataSetCount = dataSetCount;
        this.groupSpace = groupSpace;
    }

    public int getDataSetCount() {
        return dataSetCount;
    }

    /** The space between bar groups, in x units. */
    public float getGroupSpace() {
        return groupSpace;
    }
}
