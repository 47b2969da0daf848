package welderex.hub

/**
 * Resource ids under the names the framework code reads them by.
 */
object AppResources {

    object StringResIds {
        val external_app_files get() = R.string.web_page_external_app_files
        val externalAppFiles get() = R.string.web_page_external_app_files
        val default_show_title get() = R.string.promotion_default_title
        val hongbao_title get() = R.string.promotion_hongbao_title
        val coupon_title get() = R.string.promotion_coupon_title
        val hongbao_coupon_title get() = R.string.promotion_hongbao_coupon_title
        val coupon_get_success get() = R.string.promotion_coupon_get_success
        val coupon_get_failed get() = R.string.promotion_coupon_get_failed

        val launchMessage get() = R.string.launch_message
        val confirmButton get() = R.string.confirm_button
        val cancelButton get() = R.string.cancel_button
        val debuggerDetectedTip get() = R.string.debugger_detected_tip
        val emulatorDetectedTip get() = R.string.emulator_detected_tip
        val debuggableBuildTip get() = R.string.debuggable_build_tip
        val aiStreamFailed get() = R.string.ai_stream_failed
    }

    @Suppress("ClassName")
    object array {
        val cdspSystemPartData get() = R.array.cdsp_system_part_data
        val cdspProductPartData get() = R.array.cdsp_product_part_data
        val educationalDevicesCdspWhitelist get() = R.array.educational_devices_cdsp_whitelist
    }

    object Layout {
        val loadingDialog get() = R.layout.loading_dialog
    }

    object Anim {
        val enterAnim get() = R.anim.enter_anim
        val exitAnim get() = R.anim.exit_anim
    }

    // Web page and promotion page toolbar and empty-state images.
    object DrawableResIds {
        val toolbar_back get() = R.drawable.toolbar_back
        val toolbar_back_alt get() = R.drawable.toolbar_back_alt
        val icBackNormal get() = R.drawable.toolbar_back
        val icBackArrow get() = R.drawable.toolbar_back_alt
        val empty_coupon_icon get() = R.drawable.empty_coupon_icon
        val empty_hongbao_icon get() = R.drawable.empty_hongbao_icon
    }
}
