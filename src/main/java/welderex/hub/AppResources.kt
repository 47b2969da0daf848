package welderex.hub

/**
 * Resource ids under the names the framework code reads them by.
 */
object AppResources {

    object StringResIds {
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
}
