/*
 * Merges two camera configurations: every option of the override config is written over a copy of
 * the base config with the override's priority, and the result is returned as a read-only
 * OptionsBundle. The resolution selector is the one option that is combined rather than replaced,
 * through ResolutionSelectorUtil. isMatchingForcedPriority is a standalone test of two priorities.
 */
package welderex.hub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ImageOutputConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.utils.ResolutionSelectorUtil;
import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.Objects;

public final class ConfigMerger {

    /**
     * True only when both priorities are ALWAYS_OVERRIDE or both are REQUIRED; mixed or weaker
     * pairs give false.
     */
    public static boolean isMatchingForcedPriority(@NonNull Config.OptionPriority
                                                           priority1, @NonNull Config.OptionPriority priority2) {
        if (priority1 == Config.OptionPriority.ALWAYS_OVERRIDE && priority2
                == Config.OptionPriority.ALWAYS_OVERRIDE) {
            return true;
        } else {
            return priority1 == Config.OptionPriority.REQUIRED && priority2
                    == Config.OptionPriority.REQUIRED;
        }
    }

    @NonNull
    public static Config mergeConfigs(@Nullable Config overrideConfig, @Nullable Config baseConfig) {
        // With both configs null an empty bundle comes back; with only the base null, the
        // override's options go into a fresh bundle.
        if (overrideConfig == null && baseConfig == null) {
            return OptionsBundle.emptyBundle();
        }
        final MutableOptionsBundle mergedConfig = baseConfig != null
                ? MutableOptionsBundle.from(baseConfig)
                : MutableOptionsBundle.create();

        if (overrideConfig != null) {
            for (Config.Option<?> opt : overrideConfig.listOptions()) {
                // The merged bundle is passed as both target and base, so a resolution selector is
                // combined with whatever value the bundle already holds from the base config.
                mergeOption(mergedConfig, mergedConfig, overrideConfig, opt);
            }
        }
        return OptionsBundle.from(mergedConfig);
    }

    public static void mergeOption(@NonNull MutableOptionsBundle mutableConfig,
                                   @NonNull Config baseConfig,
                                   @NonNull Config overrideConfig,
                                   @NonNull Config.Option<?> opt) {
        if (Objects.equals(opt, ImageOutputConfig.OPTION_RESOLUTION_SELECTOR)) {
            // Either value is null when that config lacks the option, and both are handed to
            // overrideResolutionSelectors as they are.
            Object overrideValue = overrideConfig.retrieveOption(opt, null);
            Object baseValue = baseConfig.retrieveOption(opt, null);
            @SuppressWarnings("unchecked") Config.Option<ResolutionSelector> resolutionSelectorOption =
                    (Config.Option<ResolutionSelector>) opt;
            mutableConfig.insertOption(resolutionSelectorOption,
                    overrideConfig.getOptionPriority(opt),
                    ResolutionSelectorUtil.overrideResolutionSelectors((ResolutionSelector) baseValue,
                            (ResolutionSelector) overrideValue));
        } else {
            @SuppressWarnings("unchecked") Config.Option<Object> objectOpt = (Config.Option<Object>) opt;
            mutableConfig.insertOption(objectOpt, overrideConfig.getOptionPriority(opt),
                    overrideConfig.retrieveOption(opt));
        }
    }
}
