package welderex.hub

import android.app.Activity
import androidx.core.view.WindowInsetsControllerCompat
import com.welderex.framework.base.AppBaseActivity

/**
 * Keeps the system bar icons readable on pages drawn behind the system bars.
 */
class EdgeToEdgeHelper private constructor() {

    /**
     * Light pages get dark icons and dark pages light ones. A page with edge-to-edge disabled, or
     * one drawn in Compose, styles its bars itself and is left alone.
     */
    fun applyStyle(activity: Activity, edgeToEdgeDisabled: Boolean, themeStyle: AppBaseActivity.ThemeStyle) {
        if (edgeToEdgeDisabled || themeStyle == AppBaseActivity.ThemeStyle.STYLE_COMPOSE) {
            return
        }
        val window = activity.window
        val lightBars = themeStyle == AppBaseActivity.ThemeStyle.STYLE_LIGHT_THEME
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = lightBars
            isAppearanceLightNavigationBars = lightBars
        }
    }

    companion object {
        val instance: EdgeToEdgeHelper by lazy { EdgeToEdgeHelper() }
    }
}
