package welderex.hub;

import com.welderex.framework.base.AppBaseApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dictionary features configured for this build in resources.
 */
public class DictConfig {

    /**
     * Codes of the dictionaries that can be browsed in alphabetical order, in the configured
     * order; empty when the build has none.
     */
    public static List<String> getSupportedAbcSearchTypes() {
        String[] types = AppBaseApplication.Companion.getApplication().getResources().getStringArray(R.array.abc_search_types);
        return new ArrayList<>(Arrays.asList(types));
    }
}
