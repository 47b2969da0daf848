package welderex.hub;

import java.util.regex.Pattern;

/**
 * The region the user chose, as an administrative division code: six digits for the city, then
 * the digits of the county.
 */
public class RegionUtils {

    private static final Pattern REGION_CODE = Pattern.compile("\\d{6,}");

    /**
     * The code of regionId, or "" when no region is set or the id is not such a code.
     */
    public static String getRegionCode(String regionId) {
        if (regionId == null || !REGION_CODE.matcher(regionId).matches()) {
            return "";
        }
        return regionId;
    }
}
